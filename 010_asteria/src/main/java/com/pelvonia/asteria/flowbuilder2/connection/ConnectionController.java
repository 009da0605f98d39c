/*
 * Keeps a per-type cache of connection wrappers loaded from the current provider, tracks which of
 * them have unsaved edits, and writes or deletes their entries through the provider.
 * getConnections fills the cache lazily for each type, and addConnection, removeConnection and
 * updateConnection replace the cached array and then notify ConnectionListeners through fireEvent.
 * The controller registers itself as a listener on each wrapper and on its category properties, so
 * any edit marks the wrapper modified and fires a change event, except while cancelModified is
 * reverting it. Swapping the provider drops the whole cache.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionListener;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

public class ConnectionController  
	implements PropertyEditableListener, CategoryPropertyListener {

	private EventListenerList _listenerList = new EventListenerList();

	private ConnectionManager _manager;
	
	private ConnectionProvider _provider = null;

	/**
	 * Maps a connection type name to the array of wrappers for that type; add and remove put a new
	 * array in place of the old one.
	 */
	private Map _map = new HashMap();

	/**
	 * Set only while cancelModified reverts a wrapper, so that doChangeEvent ignores the events
	 * the revert raises and the wrapper is not marked modified again.
	 */
	private boolean _bCancelFlag = false;
	
	public ConnectionController(ConnectionManager cm) {
		_manager = cm;
	}

	public ConnectionProvider getConnectionProvider() { return _provider; }
	public void setConnectionProvider(ConnectionProvider provider) {
		if (_provider != provider) {
			// Cached wrappers came from the old provider, so they are dropped before switching;
			// listeners then get a provider-changed event (id 1) that carries no wrapper.
			this.clear();
			_provider = provider;
			fireEvent(null, -1, 1);
		}
	}
	
	/**
	 * Looks only at types already loaded into the cache, so wrappers of types that were never
	 * fetched are not checked.
	 */
	private Iterator getEditingConnections() {
		if (_provider == null) 
			return Collections.EMPTY_LIST.iterator();

		List list = new ArrayList();
		
		Iterator it = _map.values().iterator();
		while (it.hasNext()) {
			ConnectionWrapper[] cons = (ConnectionWrapper[]) it.next();
			for (int i = 0; i < cons.length; i++) {
				if (cons[i].isModified()) {
					list.add(cons[i]);
				}
			}
		}
		return list.iterator();
	}
	
	/**
	 * Asks about each modified wrapper in turn. Yes saves it and No skips it. Cancel, closing the
	 * dialog or a failed save stops and returns false. True means every prompt was passed.
	 */
	public boolean canClose() {
			Iterator it = getEditingConnections();
			while (it.hasNext()) {
				ConnectionWrapper cw = (ConnectionWrapper) it.next();
				String msg = BuilderInfo.getInstance().getFormatString(
										1009, UI.LABEL_CONNECTION, cw.getName());
				int ret = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_CANCEL_OPTION);
				switch (ret) {
					case JOptionPane.YES_OPTION:
						try {
							updateConnection(cw);	
						} catch(IOException e) {
							MessageDialog.showError(e);
							return false;
						}						
						break;
					case JOptionPane.NO_OPTION:
						break;
					default:
						return false;
				}
			}
		return true;
	}

	public void clear() {
		_map.clear();
	}
	
	public ConnectionManager getManager() { return _manager; }

	public ConnectionMetaData getMetaData(String type) {
		return (ConnectionMetaData) _manager.getMetaData(type);
	}
	
	public String[] getExistConnectionTypes() {
		if (_provider == null) 
			return new String[0];
		
		// A provider read failure is treated as having no types rather than being passed on.
		try {
			return _provider.getExistConnectionTypes();
		} catch (IOException e) {
			return new String[0];
		}
	}
	
	public void addConnectionListener(ConnectionListener l) {
		_listenerList.add(ConnectionListener.class, l);
	}
	
	public void removeConnectionListener(ConnectionListener l) {
		_listenerList.remove(ConnectionListener.class, l);
	}


	// id: 1 provider changed, 11 added, 12 changed, 13 updated, 14 removed
	private void fireEvent(ConnectionWrapper cw, int idx, int id) {
		ConnectionListener[] ls =
				_listenerList.getListeners(ConnectionListener.class);
		if (ls == null || ls.length == 0) return;

		ConnectionEvent e = null;
		if (cw == null) {
			e = new ConnectionEvent(this, id);
		} else {
			// An idx of -1 means the position is unknown, so it is looked up in the cached array
			// for the wrapper's type; indexOf gives -1 again if the wrapper is not there.
			if (idx == -1) {
				ConnectionWrapper[] cons = getConnections(cw.getObjectName());
				idx = Arrays.asList(cons).indexOf(cw);
			}
			e = new ConnectionEvent(this, id, cw, idx);
		}

		for (int i = 0; i < ls.length; i++) {
			ConnectionListener l = ls[i];
			switch (id) {
				case 1 :
					l.providerChanged(e);
					break;
				case 11 :
					l.connectionAdded(e);
					break;
				case 12 :
					l.connectionChanged(e);
					break;
				case 13 :
					l.connectionUpdated(e);
					break;
				case 14 :
					l.connectionRemoved(e);
					break;
			}
		}
	}

	public ConnectionWrapper[] getConnections(String type) {
		if (_provider == null) 
			return new ConnectionWrapper[0];
		
		ConnectionWrapper[] ret = (ConnectionWrapper[]) _map.get(type);
		// On the first request for a type, wrappers are built from the provider's entries and
		// hooked to this controller. If the read fails, an empty array is cached, so the type
		// stays empty until clear or a provider change.
		if (ret == null) {
			try {
				ConnectionEntry[] entries = _provider.getConnectionList(type);
				ret = new ConnectionWrapper[entries.length];
				for (int i = 0; i < entries.length; i++) {
					ret[i] = _manager.newInstance(entries[i]);
					setupListeners(ret[i]);
				}
			} catch (IOException e) {
				ret = new ConnectionWrapper[0];
			}
			_map.put(type, ret);
		}
		return ret;
	}

	public boolean nameExists(String type, String name) {
		ConnectionWrapper[] cons = getConnections(type);
		for (int i = 0; i < cons.length; i++) {
			if (cons[i].getName().equals(name)) return true;
		}
		return false;
	}

	public void addConnection(ConnectionWrapper cw) {
		setupListeners(cw);
		
		String type = cw.getObjectName();
		ConnectionWrapper[] cons = getConnections(type);
		// Example: with 2 cached wrappers the new array has 3 slots, cw goes at index 2, and that
		// index is sent with the added event.
		ConnectionWrapper[] newCons = new ConnectionWrapper[cons.length+1];
		System.arraycopy(cons, 0, newCons, 0, cons.length);
		newCons[cons.length] = cw;
		_map.put(type, newCons);
		fireEvent(cw, newCons.length - 1, 11);
	}

	public void removeConnection(ConnectionWrapper cw) throws IOException {
		String type = cw.getObjectName();
		// A wrapper with no entry was never stored, so only the cache is changed.
		if (cw.getConnectionEntry() != null) {
			_provider.removeConnectionEntry(type, cw.getName());
		}
		ConnectionWrapper[] cons = getConnections(type);
		// The new array is one shorter and keeps the other wrappers in their order; ret records
		// cw's former index for the removed event.
		ConnectionWrapper[] newCons = new ConnectionWrapper[cons.length-1];
		int ret = -1;
		for (int i = 0, idx = 0; i < cons.length; i++) {
			if (cons[i] == cw) ret = i; 
			else newCons[idx++] = cons[i];
		}
		_map.put(type, newCons);

		releaseListeners(cw);

		fireEvent(cw, ret, 14);
	}
	
	public void cancelModified(ConnectionWrapper cw) {
		// A stored wrapper is reverted with the cancel flag set, so its own property events do not
		// mark it modified, and a single change event follows. A wrapper that was never stored has
		// nothing to revert to, so it is removed instead.
		if (cw.getConnectionEntry() != null) {
			
			_bCancelFlag = true;
			cw.cancelUpdate();
			_bCancelFlag = false;
			
			fireEvent(cw, -1, 12);
		} else {
			try {
				removeConnection(cw);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateConnection(ConnectionWrapper cw) throws IOException {
		// With no provider it returns without saving. Otherwise it validates first: an empty name,
		// or any required property with an empty value, throws IOException with a formatted
		// message, and nothing is written.
		if (_provider == null) return;
		ConnectionEntry ov = cw.getConnectionEntry();
		ConnectionEntry nv = cw.createConnectionEntry();
		
		String name = nv.getName();
		if (name == null || name.length() == 0) {
			String msg = BuilderInfo.getInstance().getFormatString(
					2000, UI.LABEL_CONNECTION, name);
			throw new IOException(msg);
		}
		
		Iterator it = cw.getProperties(true);
		while (it.hasNext()) {
			FlowProperty prop = (FlowProperty)it.next();
			if (prop.isRequired()) {
				String s = prop.getValueAsString();
				if (s == null || s.length() == 0) {
					String msg = BuilderInfo.getInstance().getFormatString(
							2281, prop.getDisplayName());
					throw new IOException(msg);
				}
			}
		}
		_provider.registConnectionEntry(nv);
		// On a rename, the entry under the old name is removed once the new one is stored, so it
		// does not remain beside the new one.
		if (ov != null && !ov.getName().equals(nv.getName())) {
			_provider.removeConnectionEntry(ov.getConnectionType(), ov.getName());	
		}
		// Once stored, the new entry becomes the wrapper's saved state, so a later cancelModified
		// reverts to it.
		cw.setConnectionEntry(nv);
		cw.setModified(false);
		fireEvent(cw, -1, 13);
	}
	
	/**
	 * The controller listens to the wrapper and to each CategoryProperty among its additional
	 * properties, so edits in either reach doChangeEvent; releaseListeners removes the same set.
	 */
	private void setupListeners(ConnectionWrapper cw) {
		cw.addPropertyEditableListener(this);
		Iterator it = cw.getAdditionalProperties();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof CategoryProperty) {
				((CategoryProperty)o).addCategoryPropertyListener(this);
			}
		}
	}
	
	private void releaseListeners(ConnectionWrapper cw) {
		cw.removePropertyEditableListener(this);
		Iterator it = cw.getAdditionalProperties();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof CategoryProperty) {
				((CategoryProperty)o).removeCategoryPropertyListener(this);
			}
		}		
	}
	
	private void doChangeEvent(ConnectionWrapper cw) {
		if (_bCancelFlag) return;
		cw.setModified(true);
		fireEvent(cw, -1, 12);
	}
	
	public void valueChanged(PropertyEditableEvent e) {
		ConnectionWrapper cw = (ConnectionWrapper) e.getPropertyEditable();
		doChangeEvent(cw);
	}
	
	/**
	 * Structure changes are treated like value changes and mark the wrapper modified.
	 */
	public void structureChanged(PropertyEditableEvent e) {
		valueChanged(e);
	}
	
	public void propertyChanged(CategoryPropertyEvent e) {
		ConnectionWrapper cw = (ConnectionWrapper)
				e.getCategoryProperty().getOwner();
		doChangeEvent(cw);
	}
	
	/**
	 * Adding or removing a category item counts as an edit of the wrapper that owns the category.
	 */
	public void itemAdded(CategoryPropertyEvent e) {
		propertyChanged(e);
	}
	
	public void itemRemoved(CategoryPropertyEvent e) {
		propertyChanged(e);
	}
}
