/*
 * Represents one connection as a node that works in the tree, the property inspector and drag and
 * drop. Its property values are loaded from a ConnectionEntry by the metadata's setupWrapper, and
 * they are written back through createEntry. A modified flag is added to the displayed name. The
 * icon depends on whether the connection is the log type, user-defined or system. Renaming from
 * the tree is allowed only for connections that are writable and user-defined.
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

public class ConnectionWrapper extends BaseObject 
implements NodeIconProvider, InspectorCustomizer, DragGestureListener, TreeEditable
{
	/////////////////////////////////////////////////////////////////////////////////
	// static members
	/////////////////////////////////////////////////////////////////////////////////
	
	private static final Icon SYSTEM_ICON = IconConstants.getImageIcon("connection_system.png");
	private static final Icon USER_ICON = IconConstants.getImageIcon("connection_user.png");
	private static final Icon LOG_ICON = IconConstants.getImageIcon("applogentry.png");
	
	/**
	 * Accepts only non-empty strings made of ASCII letters, digits and the characters ()[]{}.?_-\.
	 * For example, "db_main(1)" passes, while "my db" fails because of the space, and null fails.
	 */
	public static final boolean isValidConnectionName(String s)
	{
		if ( s == null || s.length() == 0 ) return false;
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt(i);
			if ( c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' ||
				"()[]{}.?_-\\".indexOf(c) != -1 )
			{
				continue;
			}
			return false;
		}
		return true;
	}
	/////////////////////////////////////////////////////////////////////////////////
	// members
	/////////////////////////////////////////////////////////////////////////////////
	
	private ConnectionEntry _entry = null;
	/**
	 * Set by callers while edits are pending, and shown in toString.
	 */
	private boolean _bModified = false;
	private Component _addonComponent;
	
	/////////////////////////////////////////////////////////////////////////////////
	// constructors
	/////////////////////////////////////////////////////////////////////////////////
	
	public ConnectionWrapper(ConnectionMetaData meta)
	{
		super(meta);
		setReadOnly(meta.isReadOnly());
		getNameProperty().setDisplayName(UI.LABEL_CONNECTION_NAME);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// methods
	/////////////////////////////////////////////////////////////////////////////////
	
	public ConnectionEntry getConnectionEntry() { return _entry; }
	/**
	 * The metadata copies the entry's values into this wrapper before the entry is stored. A null
	 * entry is stored without touching the properties.
	 */
	public void setConnectionEntry(ConnectionEntry entry)
	{
		if ( entry != null )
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
	 * Reloads the properties from the stored entry, discarding any edits, and clears the modified
	 * flag.
	 */
	public void cancelUpdate()
	{
		ConnectionMetaData meta = (ConnectionMetaData)getMetaData();
		meta.setupWrapper(this, _entry);
		_bModified = false;
	}
	/**
	 * Builds a new entry from the current property values. Neither the stored entry nor the flag
	 * is changed.
	 */
	public ConnectionEntry createConnectionEntry()
	{
		ConnectionMetaData meta = (ConnectionMetaData)getMetaData();
		return meta.createEntry(this);
	}
	/**
	 * A wrapper without an entry counts as user-defined, so it gets the user icon and can be
	 * edited.
	 */
	public boolean isUserDefined()
	{
		if ( _entry == null ) return true;
		return _entry.isUserDefined();
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// interfaces
	/////////////////////////////////////////////////////////////////////////////////
	
	//com.pelvonia.asteria.flowbuilder2.base.BaseObject
	public Connector getConnectorByPoint(Point p) { return null; }
	/**
	 * This is not a diagram node, so it has no connectors or connector points.
	 */
	public Connector getConnectorByPoint(Point p, boolean bInput) { return null; }
	
	public Point getConnectorPoint(Connector con) { return null; }
	
	public Iterator getConnectors() { return Collections.EMPTY_LIST.iterator(); }
	
	public Connector getDefaultInputConnector() { return null; }
	public Connector getDefaultOutputConnector() { return null; }
	
	/**
	 * Drops the entry before the base release runs, then clears the modified flag.
	 */
	protected void doRelease()
	{
		_entry = null;
		super.doRelease();
		_bModified = false;
	}
	protected String getDisplayNameOfNameProperty()
	{
		return UI.LABEL_CONNECTION_NAME;
	}
	
	/**
	 * This string is the tree label: the name, or "(no name)", followed by the modified marker
	 * when edits are pending.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String name = getName();
		if ( name != null )
		{
			buf.append(getName());
		}
		else
		{
			buf.append("(no name)");
		}
		if ( _bModified ) buf.append(UI.TITLE_MODIFIED);
		return buf.toString();
	}
	
	//com.pelvonia.swing.tree.NodeIconProvider
	public Icon getLeafIcon() { return getClosedIcon(); }
	public Icon getOpenIcon() { return getClosedIcon(); }
	/**
	 * The log type is checked first, so it gets the log icon whether or not it is user-defined.
	 */
	public Icon getClosedIcon()
	{
		if ( "LogSetting".equals(getObjectName()) )
		{
			return LOG_ICON;
		}
		if ( isUserDefined() ) return USER_ICON;
		return SYSTEM_ICON;
	}
	
	//com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorCustomizer
	public Component getAddonComponent() { return _addonComponent; }
	/**
	 * Package-private, so only code in this package can attach the inspector add-on.
	 */
	void setAddonComponent(Component c) { _addonComponent = c; }
	public void releaseAddonComponent(Component c) {}
	
	//java.awt.dnd.DragGestureListener
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		// The drag carries this wrapper inside a ConnectionTransferable and starts with the copy
		// no-drop cursor.
		dge.startDrag(DragSource.DefaultCopyNoDrop, new ConnectionTransferable(this),
		new DefaultDragSourceListener());
	}
	
	//com.pelvonia.swing.tree.TreeEditable
	public boolean isEditable()
	{
		// System connections from an entry, and read-only ones, cannot be renamed in the tree.
		if ( isReadOnly() ) return false;
		if ( isUserDefined() == false ) return false;
		return true;
	}
	public void setValueByTree(Object o)
	{
		// A null value is ignored; otherwise the new name is the value's toString.
		if ( o != null )
		{
			setName(o.toString());
		}
	}
	
	/**
	 * No custom editor is supplied for tree editing.
	 */
	public TreeCellEditor getCellEditor(JTree tree) { return null; }
	
	
}
