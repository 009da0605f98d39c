package com.pelvonia.asteria.tm.table;

import com.pelvonia.asteria.gui.profile.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The columns a table of one kind of row can show. Each column has a name and a renderer that
 * takes the value out of a row object. The user chooses which columns are shown; listeners hear
 * when that choice changes, and the choice is kept in the user profile.
 */
public abstract class ConfigurableColumnInfo {
	/** Takes the value of one column out of a row object. */
	public interface ColumnRenderer {
		public Object getColumn(Object row);
	}

	private String _type;
	private Map<String, ColumnRenderer> _renderers = new LinkedHashMap<String, ColumnRenderer>();
	private List<String> _defaultColumns = new ArrayList<String>();
	private List<String> _selectedColumns = null;
	private EventListenerList _listenerList = new EventListenerList();

	protected ConfigurableColumnInfo(String type) {
		_type = type;
	}

	public String getType() {
		return _type;
	}

	/** The title shown for this set of columns. */
	public abstract String getTitle();

	public abstract void setupProfile(UserProfile profile);

	public abstract void collectProfile(UserProfile profile);

	/** Registers a column that is shown until the user chooses otherwise. */
	protected void registerColumnRenderer(String name, ColumnRenderer renderer) {
		registerColumnRenderer(name, renderer, true);
	}

	/** Registers a column; bSelected tells whether it is shown until the user chooses otherwise. */
	protected void registerColumnRenderer(String name, ColumnRenderer renderer, boolean bSelected) {
		_renderers.put(name, renderer);
		if (bSelected && !_defaultColumns.contains(name)) {
			_defaultColumns.add(name);
		}
	}

	public ColumnRenderer getColumnRenderer(String name) {
		return _renderers.get(name);
	}

	/** The value of the named column of a row; null for an unknown column. */
	public Object getColumn(Object row, String name) {
		ColumnRenderer r = _renderers.get(name);
		return r == null ? null : r.getColumn(row);
	}

	/** Every registered column name, in registration order. */
	public List<String> getColumnNames() {
		return new ArrayList<String>(_renderers.keySet());
	}

	/** The shown column names, in registration order. */
	public List<String> getSelectedColumnNames() {
		List<String> ret = new ArrayList<String>();
		List<String> selected = (_selectedColumns != null) ? _selectedColumns : _defaultColumns;
		for (String name : _renderers.keySet()) {
			if (selected.contains(name)) {
				ret.add(name);
			}
		}
		return ret;
	}

	/** Names that are not registered are ignored. Listeners are told when the choice changed. */
	public void setSelectedColumnNames(List<String> names) {
		List<String> old = getSelectedColumnNames();
		_selectedColumns = new ArrayList<String>();
		for (String name : names) {
			if (_renderers.containsKey(name)) {
				_selectedColumns.add(name);
			}
		}
		if (!old.equals(getSelectedColumnNames())) {
			fireStateChanged();
		}
	}

	/** Reads the shown columns stored under key; without an entry the defaults stay. */
	protected void loadSelectedColumnNames(UserProfile profile, String key) {
		String[] names = profile.getArray(key);
		if (names != null) {
			List<String> list = new ArrayList<String>();
			Collections.addAll(list, names);
			setSelectedColumnNames(list);
		}
	}

	protected void saveSelectedColumnNames(UserProfile profile, String key) {
		List<String> names = getSelectedColumnNames();
		profile.set(key, names.toArray(new String[names.size()]));
	}

	public void addChangeListener(ChangeListener l) {
		_listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		_listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		ChangeListener[] listeners = _listenerList.getListeners(ChangeListener.class);
		if (listeners.length == 0) {
			return;
		}
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].stateChanged(e);
		}
	}
}
