/*
 * Presents connection types and their connections as a Swing tree model. The model object itself
 * is the root. Its first child is the shared CONNECTION group, which holds one holder per
 * connection type; an optional second child holds the log-setting type. Holders ask the controller
 * for their connections on every call, so child lists always reflect the controller's current
 * state. The model also listens to the controller and turns connection events into
 * TreeModelEvents, using paths built by getParentPath. The holder list stays empty until refresh
 * runs, either from a direct call or from a providerChanged event.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ConnectionTreeModel implements TreeModel, ConnectionListener
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// static members
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final Icon ICON_CONNECTION_ROOT = IconConstants.getImageIcon("connectionholder.png");
	private static final Icon ICON_CONNECTION_HOLDER_OPEN = IconConstants.getImageIcon("folder_open.png");
	private static final Icon ICON_CONNECTION_HOLDER_CLOSE = IconConstants.getImageIcon("folder_close.png");
	private static final Icon ICON_LOG_HOLDER = IconConstants.getImageIcon("applogentryholder.png");
	
	/**
	 * Single group node under the root, with the same icon in every state. Tree methods compare
	 * nodes against it with equals, which here means identity, since no equals is defined.
	 */
	private static final NodeIconProvider CONNECTION = new NodeIconProvider()
	{
		public Icon getLeafIcon() { return ICON_CONNECTION_ROOT; }
		public Icon getOpenIcon() { return ICON_CONNECTION_ROOT; }
		public Icon getClosedIcon() { return ICON_CONNECTION_ROOT; }
		
		public String toString() { return UI.LABEL_CONNECTION; }
	};
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private ConnectionController _ctrl;
	/**
	 * Holders for every non-log type that passed the license check, in the order
	 * getExistConnectionTypes returns them. connectionAdded may append to this list and then sort
	 * it.
	 */
	private List _list = new ArrayList();
	/**
	 * Null when the log setting is hidden or has no metadata. The root has one child while this is
	 * null and two otherwise.
	 */
	private ConnectionHolder _logHolder = null;
	
	/**
	 * Tree listeners that are notified by the fire methods below.
	 */
	private EventListenerList _listenerList = new EventListenerList();
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public ConnectionTreeModel(ConnectionController ctrl, boolean bShowLogSetting)
	{
		_ctrl = ctrl;
		// When the flag is set, the log type gets its own holder beside CONNECTION instead of
		// appearing inside it.
		if ( bShowLogSetting )
		{
			ctrl.getManager();
			ConnectionMetaData meta = ctrl.getMetaData("LogSetting");
			if ( meta != null )
			{
				_logHolder = new ConnectionHolder(meta, ICON_LOG_HOLDER);
			}
		}
		// Registration happens here, so connection events can arrive even before the first
		// refresh.
		ctrl.addConnectionListener(this);
	}
	/**
	 * Rebuilds the holders and then reports a structure change from the root, so views reload the
	 * whole tree.
	 */
	public void refresh()
	{
		calcModel();
		fireTreeStructureChanged();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private void calcModel()
	{
		_list.clear();
		String[] names = _ctrl.getExistConnectionTypes();
		for ( int i = 0; i < names.length; i++ )
		{
			String name = names[i];
			// The log type is always left out of the group, because it can only appear as the
			// separate root-level holder.
			if ( name.equals("LogSetting") )
			{
				continue;
			}
			ConnectionMetaData meta = _ctrl.getMetaData(name);
			if ( meta != null )
			{
				//check required license
				String license = meta.getRequiredLicense();
				// A type that names a required license is dropped only when a root context with
				// license info exists and that info lacks the license. If there is no context or
				// no license info, the type is kept.
				if ( StringUtil.isEmpty(license) == false )
				{
					RootContext rootContext = Application.getInstance().getCurrentRootContext();
					if ( rootContext != null )
					{
						LicenseInfo licenseInfo = rootContext.getLicenseInfo();
						if ( licenseInfo != null && licenseInfo.hasLicense(license) == false )
						{
							continue;
						}
					}
				}
				_list.add(new ConnectionHolder(meta, meta.getIcon()));
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// interfaces
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	// javax.swing.tree.TreeModel
	
	public Object getRoot() { return this; }
	/**
	 * Root index 0 gives CONNECTION and index 1 gives _logHolder, which may be null. Any other
	 * root index falls through to null. A holder's children are fetched fresh from the controller
	 * on each call.
	 */
	public Object getChild(Object parent, int index)
	{
		if ( parent == this )
		{
			switch ( index )
			{
			case 0:
				return CONNECTION;
			case 1:
				return _logHolder;
			}
		}
		else if ( CONNECTION.equals(parent) )
		{
			return _list.get(index);
		}
		else if ( parent instanceof ConnectionHolder )
		{
			ConnectionHolder h = (ConnectionHolder)parent;
			return h.getConnections()[index];
		}
		return null;
	}
	/**
	 * A holder with no connections reports 0 children but is still not treated as a leaf.
	 */
	public int getChildCount(Object parent)
	{
		if ( parent == this )
		{
			return _logHolder == null ? 1 : 2;
		}
		if ( CONNECTION.equals(parent) )
		{
			return _list.size();
		}
		else if ( parent instanceof ConnectionHolder )
		{
			ConnectionHolder h = (ConnectionHolder)parent;
			return h.getConnections().length;
		}
		return 0;
	}
	/**
	 * Searches only the holders in _list, so connections under the log holder are never found
	 * here. Returns null when the type or the name has no match.
	 */
	public TreePath getConnectionPath(String type, String name)
	{
		for ( Iterator it = _list.iterator(); it.hasNext(); )
		{
			ConnectionHolder ch = (ConnectionHolder)it.next();
			if ( ch.getName().equals(type) )
			{
				ConnectionWrapper[] cws = ch.getConnections();
				for ( int i = 0; i < cws.length; i++ )
				{
					ConnectionWrapper cw = cws[i];
					if ( cw.getName().equals(name) )
					{
						return getPathToRoot(cw);
					}
				}
			}
		}
		return null;
	}
	/**
	 * The root, the group and every holder count as branches; every other node is a leaf.
	 */
	public boolean isLeaf(Object node) 
	{
		if ( node == this ) return false;
		if ( CONNECTION.equals(node) ) return false;
		if ( node instanceof ConnectionHolder ) return false;
		return true;
	}
	/**
	 * Tree edits go straight to the node; a ConnectionWrapper, for example, renames itself. No
	 * event is fired from here.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		Object o = path.getLastPathComponent();
		if ( o instanceof TreeEditable )
		{
			((TreeEditable)o).setValueByTree(newValue);
		}
	}
	/**
	 * Under the root, any child other than CONNECTION is reported at index 1, the log holder's
	 * slot.
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		if ( parent == this )
		{
			if ( CONNECTION.equals(child) )
			{
				return 0;
			}
			return 1;
		}
		if ( CONNECTION.equals(parent) )
		{
			return _list.indexOf(child);
		}
		else if ( parent instanceof ConnectionHolder )
		{
			ConnectionHolder h = (ConnectionHolder)parent;
			ConnectionWrapper[] connections = h.getConnections();
			for ( int i = 0; i < connections.length; i++ )
			{
				// Matching uses equals against the controller's current array. Returns -1 when the
				// wrapper is no longer listed.
				if ( connections[i].equals(child) )
				{
					return i;
				}
			}
		}
		return -1;
	}
	public void addTreeModelListener(TreeModelListener l)
	{
		_listenerList.add(TreeModelListener.class, l);
	}
	public void removeTreeModelListener( TreeModelListener l)
	{
		_listenerList.remove(TreeModelListener.class, l);
	}
	// java.lang.Object	
	public String toString() { return "Root"; }
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private TreePath getParentPath(ConnectionWrapper cw)
	{
		// The path is root, then CONNECTION, then the holder whose name equals the wrapper's type.
		// Example: when the type equals the log holder's name, the path is [root, logHolder]. When
		// no holder matches, the path stops at CONNECTION, and callers check for that with
		// instanceof.
		String connectionType = cw.getObjectName();
		TreePath path = new TreePath(this);
		if ( _logHolder == null || connectionType.equals(_logHolder.getName()) == false )
		{
			path = path.pathByAddingChild(CONNECTION);
			for ( int i = 0; i < _list.size(); i++ )
			{
				ConnectionHolder h2 = (ConnectionHolder)_list.get(i);
				if ( connectionType.equals(h2.getName()) )
				{
					path = path.pathByAddingChild(h2);
					break;
				}
			}
		}
		else
		{
			path = path.pathByAddingChild(_logHolder);
		}
		return path;
	}
	/**
	 * Returns null when the holder no longer lists the wrapper, so a stale wrapper yields no path.
	 */
	public TreePath getPathToRoot(ConnectionWrapper cw)
	{
		TreePath path = getParentPath(cw);
		ConnectionHolder h = (ConnectionHolder)path.getLastPathComponent();
		if ( getIndexOfChild(h, cw) == -1 )
		{
			return null;
		}
		return path.pathByAddingChild(cw);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ConnectionListener
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void providerChanged(ConnectionEvent e) 
	{
		//refresh from events
		refresh();
	}
	/**
	 * A change redraws only that one node; the tree structure is left alone.
	 */
	public void connectionChanged(ConnectionEvent e) 
	{
		ConnectionWrapper cw = e.getConnection();
		fireNodeChanged(cw);
	}
	public void connectionUpdated(ConnectionEvent e) 
	{
		connectionChanged(e);
	}
	/**
	 * Finds the holder for the wrapper's type. When none exists, it creates one without the
	 * license check, sorts the list, and announces the holder at its sorted index. Only after that
	 * does it announce the connection itself.
	 */
	public void connectionAdded(ConnectionEvent e) 
	{
		ConnectionWrapper cw = e.getConnection();
		int idx = e.getIndex();
		ConnectionHolder h = null;
		if ( _logHolder == null || _logHolder.getMetaData().equals(cw.getMetaData()) == false )
		{
			for ( int i = 0; i < _list.size(); i++ )
			{
				ConnectionHolder h2 = (ConnectionHolder)_list.get(i);
				if ( h2.getName().equals(cw.getObjectName()) )
				{
					h = h2;
					break;
				}
			}
			if ( h == null )
			{
				ConnectionMetaData meta = (ConnectionMetaData)cw.getMetaData();
				h = new ConnectionHolder(meta, meta.getIcon());
				_list.add(h);
				// The order comes from ConnectionHolder.compareTo, which compares metadata.
				// Indexes taken before this sort may no longer be valid.
				Collections.sort(_list);
				int idx2 = _list.indexOf(h);
				fireTreeNodesInserted(new Object[] {this, CONNECTION}, idx2, h);
			}
		}
		else
		{
			h = _logHolder;
		}
		TreePath path = getParentPath(cw);
		
		// The child index comes from the event, not from the holder's current array.
		fireTreeNodesInserted(path.getPath(), idx, cw);
	}
	public void connectionRemoved(ConnectionEvent e) 
	{
		ConnectionWrapper cw = e.getConnection();
		int idx = e.getIndex();
		TreePath path = getParentPath(cw);
		// If the type has no holder, the path ends at CONNECTION and no event is fired.
		if ( (path.getLastPathComponent() instanceof ConnectionHolder) == false )
		{
			return;
		}
		
		fireTreeNodesRemoved(path.getPath(), idx, cw);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private void fireTreeStructureChanged()
	{
		// Guaranteed to return a non-null array
		TreeModelListener[] ls = (TreeModelListener[])_listenerList.getListeners(TreeModelListener.class);
		// Each fire method builds its event only when at least one listener exists.
		if ( ls != null && ls.length != 0 )
		{
			// Lazily create the event:
			TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
			
			// Make a copy of the listener array in case one the listener is 
			// removed in the firing method.
			
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = ls.length-1; i>=0; i--) 
			{
				// The whole tree under the root is marked as changed.
				ls[i].treeStructureChanged(e);
			}
		}
	}
	/**
	 * Returns without notifying anyone when the wrapper's type has no holder.
	 */
	private void fireNodeChanged(ConnectionWrapper cw)
	{
		// Guaranteed to return a non-null array
		TreeModelListener[] ls = (TreeModelListener[])_listenerList.getListeners(TreeModelListener.class);
		if ( ls != null && ls.length != 0 )
		{
			// Lazily create the event:
			TreePath path = getParentPath(cw);
			if ( (path.getLastPathComponent() instanceof ConnectionHolder) == false )
			{
				return;
			}
			ConnectionHolder h = (ConnectionHolder)path.getLastPathComponent();
			// The index is looked up from the holder's current connections and can be -1 if the
			// wrapper has gone.
			int[] indices = new int[] { getIndexOfChild(h, cw) };
			Object[] children = new Object[] { cw };
			TreeModelEvent e = new TreeModelEvent(this, path, indices, children);
			
			// Make a copy of the listener array in case one the listener is 
			// removed in the firing method.
			
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = ls.length-1; i>=0; i--) 
			{
				ls[i].treeNodesChanged(e);
			}
		}
	}
	/**
	 * Announces a single inserted child at idx under the given path of nodes.
	 */
	private void fireTreeNodesInserted(Object[] path, int idx, Object child)
	{
		// Guaranteed to return a non-null array
		TreeModelListener[] ls = (TreeModelListener[])_listenerList.getListeners(TreeModelListener.class);
		if ( ls != null && ls.length != 0 )
		{
			// Lazily create the event:
			TreeModelEvent e = new TreeModelEvent(this, path, new int[]{idx},new Object[]{child});
			
			// Make a copy of the listener array in case one the listener is 
			// removed in the firing method.
			
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = ls.length-1; i>=0; i--) 
			{
				ls[i].treeNodesInserted(e);
			}
		}
	}
	/**
	 * Announces a single removed child at idx. The child is already gone from the controller, so
	 * its index has to come from the caller.
	 */
	private void fireTreeNodesRemoved(Object[] path, int idx, Object child)
	{
		// Guaranteed to return a non-null array
		TreeModelListener[] ls = (TreeModelListener[])_listenerList.getListeners(TreeModelListener.class);
		if ( ls != null && ls.length != 0 )
		{
			// Lazily create the event:
			TreeModelEvent e = new TreeModelEvent(this, path, new int[]{idx},new Object[]{child});
			
			// Make a copy of the listener array in case one the listener is 
			// removed in the firing method.
			
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = ls.length-1; i>=0; i--) 
			{
				ls[i].treeNodesRemoved(e);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// public classes
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public class ConnectionHolder implements Comparable, NodeIconProvider
	{
		/**
		 * The type's metadata supplies the holder's name, its display label and its sort order.
		 */
		private ConnectionMetaData _meta;
		private ConnectionWrapper[] _connections = null;
		private Icon _icon;
		
		public ConnectionHolder(ConnectionMetaData meta, Icon icon)
		{
			_meta = meta;
			_icon = icon;
		}
		public String getName() { return _meta.getName(); }
		public ConnectionMetaData getMetaData() { return _meta; }
		/**
		 * Asks the controller every time instead of caching, so counts and indexes follow live
		 * changes.
		 */
		public ConnectionWrapper[] getConnections()
		{
			return _ctrl.getConnections(getName());
		}
		public String toString() { return _meta.getDisplayName(); }
		
		/**
		 * Ordering is taken from the metadata's compareTo. The cast throws if the argument is not
		 * a holder.
		 */
		public int compareTo(Object o)
		{
			ConnectionHolder h = (ConnectionHolder)o;
			return _meta.compareTo(h.getMetaData());
		}
		public Icon getLeafIcon() { return _icon; }
		public Icon getOpenIcon() { return _icon; }
		public Icon getClosedIcon() { return _icon; }
	}
}
