/*
 * Presents connections as a Swing tree model whose root is the model itself. Under the root sit a
 * fixed connection node and, when enabled and available, a log-setting holder. The fixed node
 * holds one ConnectionHolder per connection type, and each holder holds the ConnectionWrapper
 * objects. Holders fetch their wrappers from the controller on every call, so only the type list
 * is cached here. The model registers as a ConnectionListener and turns controller events into
 * TreeModelEvents for the registered tree listeners.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.flowbuilder2.event.ConnectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ConnectionTreeModel implements TreeModel, ConnectionListener
{
	private static final Icon ICON_CONNECTION_ROOT = IconConstants.getImageIcon("connectionholder.png");
	private static final Icon ICON_CONNECTION_HOLDER_OPEN = IconConstants.getImageIcon("folder_open.png");
	private static final Icon ICON_CONNECTION_HOLDER_CLOSE = IconConstants.getImageIcon("folder_close.png");
	private static final Icon ICON_LOG_HOLDER = IconConstants.getImageIcon("applogentryholder.png");
	
	/**
	 * Fixed first child of the root and parent of all type holders; the tree methods recognise it
	 * by equals, and its label comes from toString.
	 */
	private static final NodeIconProvider CONNECTION =
		new NodeIconProvider()
		{
			public Icon getLeafIcon() { return ICON_CONNECTION_ROOT; }
			public Icon getOpenIcon() { return ICON_CONNECTION_ROOT; }
			public Icon getClosedIcon() { return ICON_CONNECTION_ROOT; }
			public String toString() { return UI.LABEL_CONNECTION; }
		};
	
	private ConnectionController _ctrl;
	/**
	 * ConnectionHolder entries for every type except the log setting; the constructor leaves it
	 * empty, and only refresh (via calcModel) or connectionAdded fill it.
	 */
	private List _list = new ArrayList();
	/**
	 * Holder for the "LogSetting" type, shown as the root's second child; null when not requested
	 * or when the controller has no such metadata.
	 */
	private ConnectionHolder _logHolder = null;
	
	private EventListenerList _listenerList = new EventListenerList();

	/**
	 * With bShowLogSetting false, or without "LogSetting" metadata, the root gets a single child.
	 */
	public ConnectionTreeModel(ConnectionController ctrl, boolean bShowLogSetting)
	{
		_ctrl = ctrl;
		if (bShowLogSetting)
		{
			ctrl.getManager();
			ConnectionMetaData meta = ctrl.getMetaData("LogSetting");
			if (meta != null)
				_logHolder = new ConnectionHolder(meta, ICON_LOG_HOLDER);
		}
		
		ctrl.addConnectionListener(this);
	}

	/**
	 * Rebuilds the type list and tells listeners the whole tree changed, so expanded paths below
	 * the root are reset by the view.
	 */
	public void refresh()
	{
		calcModel();
		fireTreeStructureChanged();
	}
	
	
	/**
	 * Skips "LogSetting" because that type hangs off the root through _logHolder, and skips names
	 * without metadata so every holder has non-null metadata.
	 */
	private void calcModel()
	{
		_list.clear();
		String[] names = _ctrl.getExistConnectionTypes();
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			if (name.equals("LogSetting")) continue;
			
			ConnectionMetaData meta = _ctrl.getMetaData(name);
			if (meta == null) continue;
			
			_list.add(new ConnectionHolder(meta, meta.getIcon()));

		}
	}
	
	public Object getRoot()
	{
		return this;
	}

	/**
	 * Root index 0 is the connection node and index 1 the log holder; other root indices and
	 * unknown parents yield null.
	 */
	public Object getChild(Object parent, int index)
	{
		if (parent == this)
			switch (index)
			{
				case 0:
					return CONNECTION;
					
				case 1:
					return _logHolder;
			}
		else if (CONNECTION.equals(parent))
			return _list.get(index);
		else if (parent instanceof ConnectionHolder)
		{
			ConnectionHolder h = (ConnectionHolder)parent;
			return h.getConnections()[index];
		}
			
		return null;

	}
	
	
	public int getChildCount(Object parent)
	{
		if (parent == this)
			return _logHolder == null ? 1 : 2;
		else if (CONNECTION.equals(parent))
			return _list.size();
		else if (parent instanceof ConnectionHolder)
		{
			ConnectionHolder h = (ConnectionHolder)parent;
			return h.getConnections().length;
		}
		else
			return 0;
	}
	
	public boolean isLeaf(Object node)
	{
		if (node == this)
			return false;
		else if (CONNECTION.equals(node))
			return false;
		else if (node instanceof ConnectionHolder)
			return false;
		
		return true;
	}


	public void valueForPathChanged(TreePath path, Object newValue)
	{
		Object o = path.getLastPathComponent();
		if (o instanceof TreeEditable)
			((TreeEditable)o).setValueByTree(newValue);
		
	}
	

	/**
	 * For the root any child other than the connection node is reported at index 1, the log
	 * holder's slot.
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent == this)
		{
			if (CONNECTION.equals(child))
				return 0;
			else
				return 1;
		}
		else if (CONNECTION.equals(parent))
			return _list.indexOf(child);
		else if (parent instanceof ConnectionHolder)
		{
			ConnectionHolder h = (ConnectionHolder)parent;
			ConnectionWrapper[] connections = h.getConnections();
			// Compares by equals against a freshly fetched array, so the index reflects the
			// controller's current order.
			for (int i = 0; i < connections.length; i++)
			{
				if (connections[i].equals(child))
					return i;
			}
		}
		
		return -1;
	}
	
	
	public void addTreeModelListener(TreeModelListener l)
	{
		_listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		_listenerList.remove(TreeModelListener.class, l);
	}
	
	
	public String toString()
	{
		return "Root";
	}
	
	/**
	 * Builds root→log holder for the log type, otherwise root→connection node→matching holder;
	 * when no holder has the type's name the path stops at the connection node.
	 */
	private TreePath getParentPath(ConnectionWrapper cw)
	{
		String connectionType = cw.getObjectName();
		TreePath path = new TreePath(this);
		if (_logHolder != null && connectionType.equals(_logHolder.getName()))
		{
			path = path.pathByAddingChild(_logHolder);
			return path;
		}
			
		path = path.pathByAddingChild(CONNECTION);

		for (int i = 0; i < _list.size(); i++)
		{
			ConnectionHolder h = (ConnectionHolder)_list.get(i);
			if (connectionType.equals(h.getName()))
			{
				path = path.pathByAddingChild(h);
				break;
			}
		}
		
		return path;
	}	
	
	
	/**
	 * Returns null when the wrapper is not among its holder's current connections.
	 */
	public TreePath getPathToRoot(ConnectionWrapper cw)
	{
			
		TreePath path = getParentPath(cw);
		ConnectionHolder h = (ConnectionHolder)path.getLastPathComponent();
		if (getIndexOfChild(h, cw) == -1) return null;

		return path.pathByAddingChild(cw);		
		
	}	

	/**
	 * Returns the tree path of the named connection of the given type, or null when there is no
	 * such connection or its type has no holder in this tree.
	 */
	public TreePath getConnectionPath(String typeName, String connectionName)
	{
		ConnectionWrapper[] cons = _ctrl.getConnections(typeName);
		for (int i = 0; cons != null && i < cons.length; i++)
		{
			if (cons[i].getName().equals(connectionName))
			{
				// getPathToRoot casts the last path component to ConnectionHolder, so a type
				// without a holder is turned away here first.
				if (!(getParentPath(cons[i]).getLastPathComponent() instanceof ConnectionHolder)) return null;
				return getPathToRoot(cons[i]);
			}
		}
		return null;
	}

	public void providerChanged(ConnectionEvent e)
	{
		refresh();
		
	}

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
	 * For a type not yet in the tree a holder is created, the list is re-sorted by metadata order
	 * and the holder's insertion is announced at its sorted position. The wrapper insertion is
	 * announced after that, so listeners already know its parent. The wrapper's index comes from
	 * the event, not from this model.
	 */
	public void connectionAdded(ConnectionEvent e)
	{
		ConnectionWrapper cw = e.getConnection();
		int idx = e.getIndex();
		ConnectionHolder h = null;
		
		if (_logHolder != null && _logHolder.getMetaData().equals(cw.getMetaData()))
		{
			h = _logHolder;
		}
		else
		{
			for (int i = 0; i < _list.size(); i++)
			{
				ConnectionHolder h2 = (ConnectionHolder)_list.get(i);
				if (h2.getName().equals(cw.getObjectName()))
				{
					h = h2;
					break;
				}
			}
			
			if (h == null)
			{
				ConnectionMetaData meta = (ConnectionMetaData)cw.getMetaData();
				h = new ConnectionHolder(meta, meta.getIcon());
				_list.add(h);
				Collections.sort(_list);
				int idx2 = _list.indexOf(h);
				
				fireTreeNodesInserted(new Object[] { this, CONNECTION }, idx2, h);
			}
		}
			
		
		TreePath path = getParentPath(cw);
		fireTreeNodesInserted(path.getPath(), idx, cw);
	}

	public void connectionRemoved(ConnectionEvent e)
	{
		ConnectionWrapper cw = e.getConnection();
		int idx = e.getIndex();
		
		TreePath path = getParentPath(cw);
		// Removals for types without a holder are ignored, since no tree node exists for them.
		if (!(path.getLastPathComponent() instanceof ConnectionHolder)) return;
		fireTreeNodesRemoved(path.getPath(), idx, cw);
		
	}

	
	private void fireTreeStructureChanged()
	{
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) return;
		
		TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
		
		// Listeners are notified from last registered to first; each fire method returns early
		// when none are registered.
		for (int i = ls.length - 1; i >= 0; i--)
			ls[i].treeStructureChanged(e);
	}	
	
	private void fireNodeChanged(ConnectionWrapper cw)
	{
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) return;

		TreePath path = getParentPath(cw);
		if (!(path.getLastPathComponent() instanceof ConnectionHolder)) return;
		ConnectionHolder h = (ConnectionHolder)path.getLastPathComponent();
		
		int[] indices = new int[] { getIndexOfChild(h, cw) };
		Object[] children = new Object[] { cw };
		
		TreeModelEvent e = new TreeModelEvent(this, path, indices, children);
		for (int i = ls.length - 1; i >= 0; i--)
			ls[i].treeNodesChanged(e);
		
	}
	
	private void fireTreeNodesInserted(Object[] path, int idx, Object child)
	{
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) return;

		TreeModelEvent e = new TreeModelEvent(this, path, new int[] { idx }, new Object[] { child });
		for (int i = ls.length - 1; i >= 0; i--)
			ls[i].treeNodesInserted(e);
	}

	private void fireTreeNodesRemoved(Object[] path, int idx, Object child)
	{
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) return;

		TreeModelEvent e = new TreeModelEvent(this, path, new int[] { idx }, new Object[] { child });
		for (int i = ls.length - 1; i >= 0; i--)
			ls[i].treeNodesRemoved(e);
	}

	
	/**
	 * Groups the connections of one type; ordering comes from the metadata's compareTo, used when
	 * connectionAdded sorts _list.
	 */
	public class ConnectionHolder
	implements Comparable, NodeIconProvider
	{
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
		
		
		
		public ConnectionWrapper[] getConnections()
		{
			return _ctrl.getConnections(getName());	
		}
		
		public String toString()
		{
			return _meta.getDisplayName();
		}

		public int compareTo(Object o)
		{
			ConnectionHolder h = (ConnectionHolder)o;
			return _meta.compareTo(h.getMetaData());
		}

		public Icon getLeafIcon()
		{
			return _icon;
		}

		public Icon getOpenIcon()
		{
			return _icon;
		}

		public Icon getClosedIcon()
		{
			return _icon;
		}
		
	}
	
	

}
