/*
 * Holds an ordered list of child BaseHolder objects, together with a name property, file path,
 * creation and update stamps and a per-binder id counter. Child insertion, removal, swapping and
 * sorting change the list in place, notify BinderListener objects, and return an UndoableEdit
 * command that shares the same list; on undo or redo the command's delegate sends the matching
 * event again. One NameChecker instance is attached to the name property of each child inserted
 * through insertChild, so renaming a child to a name another child already uses is vetoed. release
 * detaches children, context and properties, and marks the binder as released.
 */
package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.command.CommandDelegate;
import com.pelvonia.asteria.flowbuilder2.command.ListAddCommand;
import com.pelvonia.asteria.flowbuilder2.command.ListRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.command.ListSortCommand;
import com.pelvonia.asteria.flowbuilder2.command.ListSwapCommand;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BinderChildEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderListener;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.version.ProductInfo;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public abstract class Binder extends AbstractPropertyEditable implements DescriptionHolder {
	public static final String PROPERTY_CREATED_DATE = "CreatedDate";
	public static final String PROPERTY_CREATED_VERSION = "CreatedVersion";
	public static final String PROPERTY_UPDATE_DATE = "UpdateDate";
	public static final String PROPERTY_UPDATE_VERSION = "UpdateVersion";

	/**
	 * Counter for getNextId; it is incremented before use, so a fresh binder's first id ends in
	 * "1".
	 */
	private int _idSeq = 0;
	private StringProperty _nameProp = new StringProperty("Name");
	private String _filepath;
	private long _createdTime, _lastModified;
	private String _id;
	/**
	 * Raw list whose elements are cast to BaseHolder; the same list object is handed to the list
	 * commands, which change it directly on undo and redo.
	 */
	private List _childList = new ArrayList();
	private BinderContext _context = null;
	/**
	 * A single shared instance, so that removePropertyChangeListener gets the same object that
	 * addPropertyChangeListener registered on a child's name property.
	 */
	private NameChecker _nameChecker = new NameChecker();
	private Description _desc = null;
	private boolean _bReleased = false;
	private boolean _bBackupTarget = true;

	/**
	 * A failure to set the name is ignored. When meta is given, the properties it applies are
	 * filled with the current product version and the creation time, so the created and updated
	 * stamps start out equal. Only properties that already exist are set; missing ones are skipped
	 * through the null checks.
	 */
	protected Binder(BinderMetaData meta, String name, String filepath, String id) {
		_nameProp.setDisplayName(UI.LABEL_NAME);
		try {
			_nameProp.setValue(name);
		} catch (PropertyException e) {
			// 無視する
		}
		_filepath = filepath;
		addProperty(_nameProp);
		_createdTime = System.currentTimeMillis();
		_lastModified = _createdTime;
		_id = id;
		if (meta != null) {
			meta.applyBinderProperties(this);
			// CreatedVersion, UpdateVersion, CreatedDate, UpdateDateを設定し直す
			try {
				String version = ProductInfo.getVersion();
				Date d = new Date(_createdTime);
				Property prop = getProperty(PROPERTY_CREATED_VERSION);
				if (prop != null) {
					prop.setValue(version);
				}
				prop = getProperty(PROPERTY_UPDATE_VERSION);
				if (prop != null) {
					prop.setValue(version);
				}
				prop = getProperty(PROPERTY_CREATED_DATE);
				if (prop != null) {
					prop.setValue(d);
				}
				prop = getProperty(PROPERTY_UPDATE_DATE);
				if (prop != null) {
					prop.setValue(d);
				}
			} catch (PropertyException e) {
				e.printStackTrace();
			}
		}
	}

	public StringProperty getNameProperty() {
		return _nameProp;
	}

	public String getName() {
		return _nameProp.getValueAsString();
	}

	public boolean isBackupTarget() {
		return _bBackupTarget;
	}

	//バックアップ対象か否かを設定する
	public void setBackupTarget(boolean backupTarget) {
		_bBackupTarget = backupTarget;
	}

	public String getId() {
		return _id;
	}

	public Date getCreatedTime() {
		return new Date(_createdTime);
	}

	/**
	 * Does nothing when the time is unchanged. CreatedVersion is filled only while it is still
	 * empty, but CreatedDate is always overwritten with the new time.
	 */
	public void setCreatedTime(long time) {
		if (_createdTime != time) {
			_createdTime = time;
			try {
				Property prop = getProperty(PROPERTY_CREATED_VERSION);
				if (prop != null && prop.getValue() == null) {
					prop.setValue(ProductInfo.getVersion());
				}
				prop = getProperty(PROPERTY_CREATED_DATE);
				if (prop != null) {
					prop.setValue(new Date(time));
				}
			} catch (PropertyException e) {
				e.printStackTrace();
			}
		}
	}

	public Date lastModified() {
		return new Date(_lastModified);
	}

	/**
	 * Unlike setCreatedTime, this always overwrites UpdateVersion with the current product version
	 * whenever the time changes.
	 */
	public void setLastModified(long t) {
		if (_lastModified != t) {
			_lastModified = t;
			try {
				Property prop = getProperty(PROPERTY_UPDATE_VERSION);
				if (prop != null) {
					prop.setValue(ProductInfo.getVersion());
				}
				prop = getProperty(PROPERTY_UPDATE_DATE);
				if (prop != null) {
					prop.setValue(new Date(t));
				}
			} catch (PropertyException e) {
				e.printStackTrace();
			}
		}
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String filePath) {
		_filepath = filePath;
	}

	/**
	 * Needs a non-null file path. For example, "a/b/c.xml" gives "a/b", while "c.xml" (no slash)
	 * gives null.
	 */
	public String getBaseDirectory() {
		int idx = _filepath.lastIndexOf('/');
		return idx == -1 ? null : _filepath.substring(0, idx);
	}

	/**
	 * Makes a path relative to the base directory when it lies under it. With base "a/b",
	 * "a/b/x/y.xml" becomes "x/y.xml", and "a/c/z.xml" is returned unchanged.
	 */
	public String getTargetPath(String filepath) {
		String dir = getBaseDirectory();
		if (dir == null) {
			return filepath;
		}
		dir += "/";
		if (filepath.startsWith(dir)) {
			return filepath.substring(dir.length());
		}
		return filepath;
	}

	/**
	 * For example, "a/b/c.xml" gives "c.xml"; a path without a slash is returned whole.
	 */
	public String getFileName() {
		int idx = _filepath.lastIndexOf('/');
		return idx == -1 ? _filepath : _filepath.substring(idx + 1);
	}

	public String getDisplayCategoryName(String name) {
		return "";
	}

	protected int getIdSeq() {
		return _idSeq;
	}

	/**
	 * Setting the counter lower than before makes getNextId hand out ids it has already issued.
	 */
	void setIdSeq(int seq) {
		_idSeq = seq;
	}

	/**
	 * With prefix "F" and a counter of 3, this returns "F4" and leaves the counter at 4.
	 */
	public String getNextId() {
		return getIdPrefix() + Integer.toString(++_idSeq);
	}

	protected abstract String getIdPrefix();

	/**
	 * Each child loses the name checker before it is itself released. Properties are removed from
	 * the last to the first, so the indices still to be visited stay valid if removeProperty
	 * shrinks _propList.
	 */
	public void release() {
		for (int i = 0; i < _childList.size(); i++) {
			BaseHolder child = getChild(i);
			child.getNameProperty().removePropertyChangeListener(_nameChecker);
			child.release();
		}
		_childList.clear();
		if (_context != null) {
			_context.release();
			_context = null;
		}
		// プロパティリストから削除
		for (int i = _propList.size() - 1; i >= 0; i--) {
			removeProperty((Property) _propList.get(i));
		}
		_propList.clear();
		_bReleased = true;
	}

	public boolean isReleased() {
		return _bReleased;
	}

	public BinderContext getBinderContext() {
		return _context;
	}

	public void setBinderContext(BinderContext context) {
		_context = context;
	}

	public int getChildCount() {
		return _childList.size();
	}

	public int indexOfChild(BaseHolder child) {
		return _childList.indexOf(child);
	}

	public BaseHolder getChild(int idx) {
		return (BaseHolder)_childList.get(idx);
	}

	/**
	 * Linear search that returns the first child whose name equals the argument, or null if there
	 * is none.
	 */
	public BaseHolder getChild(String name) {
		for(int i = 0; i < _childList.size(); i++){
			BaseHolder child = (BaseHolder)_childList.get(i);
			if(child.getName().equals(name)){
				return child;
			}
		}
		return null;
	}

	public BaseHolder getChildById(String id) {
		for (int i = 0; i < _childList.size(); i++) {
			BaseHolder child = (BaseHolder) _childList.get(i);
			if (child.getId().equals(id)) {
				return child;
			}
		}
		return null;
	}

	public boolean existsChild(String name) {
		return getChild(name) != null;
	}

	/**
	 * idx must be between 0 and the current size. No duplicate-name check is made here, because
	 * NameChecker only guards later renames. The returned command fires a removed event on undo
	 * and an added event on redo.
	 */
	protected UndoableEdit insertChild(final BaseHolder child, final int idx) {
		child.getNameProperty().addPropertyChangeListener(_nameChecker);
		_childList.add(idx, child);
		fireBinderEvent(child, idx, 1);
		return new ListAddCommand(_childList, child, idx, new CommandDelegate() {
			public void onUndo() {
				fireBinderEvent(child, idx, 2);
			}
			public void onRedo() {
				fireBinderEvent(child, idx, 1);
			}
		});
	}

	/**
	 * Returns null when the child is not in the list, so callers must allow for a null edit.
	 */
	protected UndoableEdit removeChild(final BaseHolder child) {
		final int idx = _childList.indexOf(child);
		if (idx == -1) {
			return null;
		}
		return removeChild(child, idx);
	}

	/**
	 * An index out of range makes the list throw IndexOutOfBoundsException instead of returning
	 * null.
	 */
	protected UndoableEdit removeChild(final int idx) {
		final BaseHolder child = getChild(idx);
		if (child == null) {
			return null;
		}
		return removeChild(child, idx);
	}

	/**
	 * Removes the first element equal to child, and reports idx in the event. Undo attaches the
	 * name checker again and redo detaches it, so only children in the list are guarded.
	 */
	private UndoableEdit removeChild(final BaseHolder child, final int idx) {
		child.getNameProperty().removePropertyChangeListener(_nameChecker);
		_childList.remove(child);
		fireBinderEvent(child, idx, 2);
		return new ListRemoveCommand(_childList, child, idx, new CommandDelegate() {
			public void onUndo() {
				child.getNameProperty().addPropertyChangeListener(_nameChecker);
				fireBinderEvent(child, idx, 1);
			}
			public void onRedo() {
				child.getNameProperty().removePropertyChangeListener(_nameChecker);
				fireBinderEvent(child, idx, 2);
			}
		});
	}

	/**
	 * Both indices must be valid. Listeners get a single childSwaped event that carries no
	 * indices, so they must read the list again.
	 */
	public UndoableEdit swap(final int idx1, int idx2) {
		Object o1 = _childList.get(idx1);
		Object o2 = _childList.get(idx2);
		_childList.set(idx1, o2);
		_childList.set(idx2, o1);
		fireChildSwaped();
		return new ListSwapCommand(_childList, idx1, idx2, new SortCommandDelegate());
	}

	/**
	 * The list is copied before sorting so that ListSortCommand can restore the previous order.
	 * Collections.sort is stable, so children the comparator treats as equal keep their relative
	 * order.
	 */
	public UndoableEdit sort(Comparator<BaseHolder> comp) {
		List oldList = new ArrayList(_childList);
		Collections.sort(_childList, comp);
		fireChildSwaped();
		return new ListSortCommand(_childList, oldList, new SortCommandDelegate());
	}

	/**
	 * When there are no listeners, no event object is created. Event id 3 marks a reordering.
	 */
	private void fireChildSwaped() {
		BinderListener[] ls = _listenerList.getListeners(BinderListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		BinderEvent e = new BinderEvent(this, 3);
		for (int i = 0; i < ls.length; i++) {
			ls[i].childSwaped(e);
		}
	}

	public void addBinderListener(BinderListener l) {
		_listenerList.add(BinderListener.class, l);
	}

	public void removeBinderListener(BinderListener l) {
		_listenerList.remove(BinderListener.class, l);
	}

	/**
	 * Id 1 calls childAdded and id 2 calls childRemoved; any other id is sent to no one. One event
	 * object is shared by all listeners.
	 */
	private void fireBinderEvent(BaseHolder child, int idx, int id) {
		BinderListener[] ls = _listenerList.getListeners(BinderListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		BinderChildEvent e = new BinderChildEvent(this, id, child, idx);
		for (int i = 0; i < ls.length; i++) {
			switch (id) {
				case 1:
					ls[i].childAdded(e);
					break;
				case 2:
					ls[i].childRemoved(e);
					break;
			}
		}
	}

	private class NameChecker implements PropertyChangeListener {
		public void propertyChanged(PropertyChangeEvent event) {
		}
		/**
		 * Runs before the new name is applied. A clash shows an error dialog and then throws the
		 * veto again, so the rename is refused.
		 */
		public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException {
			String name = (String)event.getNewValue();
			try {
				checkChildName(name);
			} catch (PropertyChangeVetoException e) {
				MessageDialog.showError(e);
				throw e;
			}
		}
	}

	/**
	 * Vetoes any name that getChild finds among the current children; the message comes from
	 * format 2005 with the name as its parameter.
	 */
	protected void checkChildName(String name) throws PropertyChangeVetoException {
		if (getChild(name) != null) {
			String msg = BuilderInfo.getInstance().getFormatString(2005, name);
			throw new PropertyChangeVetoException(msg);
		}
	}

	public Description getDescription() {
		return _desc;
	}

	public void setDescription(Description desc) {
		_desc = desc;
	}

	/**
	 * This method, canDescriptionVisible and the two setters below it are fixed at false or do
	 * nothing here, so a binder never shows its description unless a subclass overrides them.
	 */
	public boolean isDescriptionVisible() {
		return false;
	}

	public boolean canDescriptionVisible() {
		return false;
	}

	public void setDescriptionVisible(boolean b) {
	}

	public void setDescriptionLocationToDefault() {
	}

	/**
	 * Used for both swap and sort. Undo and redo each change the order, so both fire childSwaped.
	 */
	private class SortCommandDelegate implements CommandDelegate {
		public void onUndo() {
			fireChildSwaped();
		}
		public void onRedo() {
			fireChildSwaped();
		}
	}
}
