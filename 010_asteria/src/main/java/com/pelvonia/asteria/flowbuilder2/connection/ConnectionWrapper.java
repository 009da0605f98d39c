/*
 * Wraps one stored connection entry as an editable object for the connection tree, the property
 * inspector and drag and drop. The type's metadata copies field values between the entry and this
 * object, and the wrapper tracks whether those values were changed. Its icon, its editability and
 * its source type depend on whether an entry exists and on that entry's user-defined flag.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.dnd.ConnectionTransferable;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorCustomizer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.util.DefaultDragSourceListener;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

public class ConnectionWrapper
extends BaseObject
implements NodeIconProvider, InspectorCustomizer, DragGestureListener, TreeEditable
{
	private static final Icon SYSTEM_ICON = IconConstants.getImageIcon("connection_system.png");
	private static final Icon USER_ICON = IconConstants.getImageIcon("connection_user.png");
	private static final Icon LOG_ICON = IconConstants.getImageIcon("applogentry.png");
	
	/**
	 * Accepts a non-empty name made only of ASCII digits, ASCII letters and the characters ( ) [ ]
	 * { } . ? _ - \. For example, "db_1" passes and "my db" fails at the space.
	 */
	public static final boolean isValidConnectionName(String s)
	{
		if (s == null || s.length() == 0) return false;
		
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') continue;
			if (c >= 'A' && c <= 'Z') continue;
			if (c >= 'a' && c <= 'z') continue;
			if ("()[]{}.?_-\\".indexOf(c) != -1) continue;
			
			return false;
			
		}
		
		return true;
	}
		
	private ConnectionEntry _entry = null;
	/**
	 * Set by callers through setModified; toString appends the modified marker while it is true.
	 */
	private boolean _bModified = false;
	private Component _addonComponent;
	
	public ConnectionWrapper(ConnectionMetaData meta)
	{
		super(meta);
		
		setReadOnly(meta.isReadOnly());
		
		getNameProperty().setDisplayName(UI.LABEL_CONNECTION_NAME);
	}
	
	public ConnectionEntry getConnectionEntry() { return _entry; }

	/**
	 * When the entry is non-null, its values are loaded into this wrapper through the metadata
	 * before it is stored. A null entry only clears the reference, which makes the wrapper count
	 * as user defined again.
	 */
	public void setConnectionEntry(ConnectionEntry entry)
	{
		if (entry != null)
		{
			ConnectionMetaData meta = (ConnectionMetaData)getMetaData();
			meta.setupWrapper(this, entry);
		}
		
		_entry = entry;
	}
	
	public boolean isModified() { return _bModified; }
	public void setModified(boolean b) { _bModified = b; }
		
	public boolean isTestEnabled()
	{
		return ((ConnectionMetaData)getMetaData()).isTestEnabled();
	}
	
	/**
	 * Discards edits by reloading values from the stored entry and clearing the modified flag.
	 */
	public void cancelUpdate()
	{
		ConnectionMetaData meta = (ConnectionMetaData)getMetaData();
		meta.setupWrapper(this, _entry);
		_bModified = false;
	}
	
	public ConnectionEntry createConnectionEntry()
	{
		ConnectionMetaData meta = (ConnectionMetaData)getMetaData();
		return meta.createEntry(this);
	}
	
	/**
	 * A wrapper with no entry yet counts as user defined, so it gets the user icon and may be
	 * edited.
	 */
	public boolean isUserDefined()
	{
		if (_entry == null) return true;
		
		return _entry.isUserDefined();
	}

	// A connection has no connectors
	public Connector getConnectorByPoint(Point p) { return null; }
	public Connector getConnectorByPoint(Point p, boolean bInput) { return null; }
	public Point getConnectorPoint(Connector con) { return null; }
	
	public Iterator getConnectors() { return Collections.EMPTY_LIST.iterator(); }
	public Connector getDefaultInputConnector() { return null; }
	public Connector getDefaultOutputConnector() { return null; }	
	
	/**
	 * Drops the entry before the base release and clears the modified flag afterwards, leaving the
	 * wrapper in its unsaved, unmodified state.
	 */
	protected void doRelease()
	{
		_entry = null;
		super.doRelease();
		_bModified = false;
	}
	
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String name = getName();
		if (name != null)
			buf.append(getName());
		else
			buf.append("(no name)");
		
		if (_bModified)
			buf.append(UI.TITLE_MODIFIED);
		
		return buf.toString();
	}

	
	public Icon getLeafIcon() { return getClosedIcon(); }
	public Icon getOpenIcon() { return getClosedIcon(); }
	/**
	 * Log-setting connections keep their own icon regardless of origin; every other connection
	 * shows a user or system icon.
	 */
	public Icon getClosedIcon()
	{
		if ("LogSetting".equals(getObjectName()))
			return LOG_ICON;
		
		if (isUserDefined())
			return USER_ICON;
		else
			return SYSTEM_ICON;
	}

	public Component getAddonComponent() { return _addonComponent; }
	
	void setAddonComponent(Component c) { _addonComponent = c; }
	public void releaseAddonComponent(Component c) { }
	
	/**
	 * Starts a copy drag carrying this wrapper, beginning with the no-drop cursor.
	 */
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		dge.startDrag(DragSource.DefaultCopyNoDrop, new ConnectionTransferable(this), new DefaultDragSourceListener());
	}

	/**
	 * Only user-defined connections that are not read-only can be renamed in the tree.
	 */
	public boolean isEditable()
	{
		if (isReadOnly()) return false;
		if (!isUserDefined()) return false;
		
		return true;
	}
	
	/**
	 * Called by the tree model after an in-place edit; the edited value's text becomes the new
	 * name, and null is ignored.
	 */
	public void setValueByTree(Object o)
	{
		if (o != null)
			setName(o.toString());
	}

	public TreeCellEditor getCellEditor(JTree tree) { return null; }

}
