/*
 * Serves as both the Swing tree model and the root node of a tree whose top level holds server
 * nodes followed by directory nodes. The constructor and addNode fill the root list. The
 * ServerInfo or DirectoryInfo behind each top-level node is also kept in a separate info list, so
 * adding and removing should go through addNode and removeNode to keep the lists in step. Child
 * queries on the root are answered from the root list, and queries on deeper nodes are passed to
 * that TreeNode. Each change method fires a TreeModelEvent whose path is the root alone. The three
 * lists are static, so all instances share them, and collectProfile writes the info lists into a
 * user profile.
 */
package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServerTreeModel implements TreeModel,
                                        TreeNode {
    /**
     * Top-level nodes in display order, servers first and then directories; being static, it is
     * shared by all instances and appended to by every constructor call.
     */
    private static Vector _list = new Vector();
    /**
     * Holds the registered TreeModelListeners, which each fire method reads when it sends an
     * event.
     */
    private EventListenerList _listenerList = new EventListenerList();
    /**
     * ServerInfo objects of the top-level server nodes, kept in step with _list by addInfoList and
     * removeInfoList and read by collectProfile and getServerInfoes.
     */
    private static Vector _serverList = new Vector();
    /**
     * DirectoryInfo objects of the top-level directory nodes, kept in step the same way and read
     * by collectProfile and getDirectoryInfoes.
     */
    private static Vector _dirList = new Vector();
    
    /**
     * Appends one ServerNode per server and then one DirectoryNode per directory, which gives the
     * servers-first order that addNode relies on. A null or empty array adds nothing, and a
     * directory whose file path is null gets no node and stays out of _dirList.
     */
    public ServerTreeModel(ServerInfo[] server, DirectoryInfo[] dirs) {
        if(server != null && server.length > 0) {
            int scount=server.length;
            for(int i=0;i<scount;i++) {
                _list.add(new ServerNode(this, server[i]));
                _serverList.add(server[i]);
            }
        }
        
        if(dirs != null && dirs.length > 0) {
            int dcount=dirs.length;
            for(int i=0;i<dcount;i++) {
                if(dirs[i].getFilePath() != null) {
                    _list.add(new DirectoryNode(this, dirs[i]));
                    _dirList.add(dirs[i]);
                }
            }
        }
    }
    
	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
	 */
	@Override
    public void addTreeModelListener(TreeModelListener l) {
        this._listenerList.add(TreeModelListener.class, l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
	 */
	@Override
    public Object getChild(Object parent, int index) {
        // The model is its own root, so its children come from _list, and an out-of-range index
        // throws from Vector.get. A deeper TreeNode answers for itself, and any object that is not
        // a TreeNode has no child.
        if(parent == this) {
            return _list.get(index);
        } else {
        	if(parent instanceof TreeNode) {
        		return ((TreeNode)parent).getChildAt(index);
        	}

        	return null;
        }
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
	 */
	@Override
    public int getChildCount(Object parent) {
        // Mirrors getChild: the root count is the list size, a TreeNode reports its own count, and
        // any other object counts as zero.
        if(parent == this) {
            return _list.size();
        } else {
        	if(parent instanceof TreeNode) {
        		return ((TreeNode)parent).getChildCount();
        	}

        	return 0;
        }
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getIndexOfChild(
	 * java.lang.Object, java.lang.Object)
	 */
	@Override
    public int getIndexOfChild(Object parent, Object child) {
        return 0;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getRoot()
	 */
	@Override
    public Object getRoot() {
        return this;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
	 */
	@Override
    public boolean isLeaf(Object node) {
        // The root is never a leaf, even when the list is empty; other TreeNodes decide for
        // themselves, and any other object is treated as a leaf.
        if(node == this) {
            return false;
        } else {
        	if(node instanceof TreeNode) {
        		return ((TreeNode)node).isLeaf();
        	}

        	return true;
        }
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
	 */
	@Override
    public void removeTreeModelListener(TreeModelListener l) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
	 */
	@Override
    public void valueForPathChanged(TreePath path, Object newValue) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#children()
	 */
	@Override
    public Enumeration children() {
        return _list.elements();
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	@Override
    public boolean getAllowsChildren() {
        return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	@Override
    public TreeNode getChildAt(int childIndex) {
        return (TreeNode)_list.get(childIndex);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	@Override
    public int getChildCount() {
        return _list.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	@Override
    public int getIndex(TreeNode node) {
        // Vector.indexOf returns -1 for a node that is not a top-level child; removeNode,
        // changeNode and structureChangedNode all take their event index from here.
        return _list.indexOf(node);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	@Override
    public TreeNode getParent() {
        return (TreeNode)this.getRoot();
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	@Override
    public boolean isLeaf() {
        return _list==null||_list.size()==0;
	}
    
    public EventListenerList getEventListenerList() {
        return this._listenerList;
    }
    
    /**
     * Adds a node to the root list; server nodes go after the existing
     * server nodes, directory nodes at the end.
     * @param obj tree node 
     */
    @SuppressWarnings("element-type-mismatch")
	public void addNode(Object obj) {
    	
    	// A node equal to one already at the top level is ignored, so it never reaches _list or
    	// the info lists twice; both obj and each compared element must be HomeNodes, or the cast
    	// throws ClassCastException.
    	int cnt = _list.size();
    	
    	for(int i=0;i<cnt;i++) {
    		if(((HomeNode)obj).equals((HomeNode)_list.get(i))) {
    			return;
    		}
    	}
    	
    	// A node that is neither a ServerNode nor a DirectoryNode keeps index 0 and goes to the
    	// front.
    	int index=0;

        if(obj instanceof ServerNode) {
        	int maxCount = _list.size();
        	
        	// Counting the server nodes gives the slot just after the last one, because servers
        	// come first: for [S1, S2, D1] the count is 2, so a new server lands between S2 and
        	// D1.
        	for(int i=0;i<maxCount;i++) {
        		if(_list.get(i) instanceof ServerNode) {
        			index++;
        		}
        	}
        } else if(obj instanceof DirectoryNode) {
        	index = _list.size();
        }

        TreePath path = new TreePath(this);
        int[] childother = new int[1];
        childother[0] = index;
        Object[] children = new Object[1];
        children[0] = obj;

        // The node is inserted before the event is fired, so listeners that query the model find
        // it at the index they are given.
        this._list.insertElementAt(obj, index);
        addInfoList(obj);
        fireTreeNodesInserted(this, path, childother, children);
    }
    
    /**
     * Removes a node from the root list.
     * @param obj tree node 
     */
    public void removeNode(TreeNode obj) {
        TreePath path = new TreePath(this);
        int[] childother = new int[1];
        // The index is read before the node is removed, because after removal getIndex would
        // return -1 and the event would carry no real position.
        childother[0] = this.getIndex(obj);
        Object[] children = new Object[1];
        children[0] = obj;

        this._list.remove(obj);
        removeInfoList(obj);
        fireTreeNodesRemoved(this, path, childother, children);
    }
    
    /**
     * Used when the status of a node changes.
     * @param node tree node
     */
    public void changeNode(TreeNode node) {
        TreePath path = new TreePath(this);
        int[] childother = new int[1];
        childother[0] = this.getIndex(node);
        Object[] children = new Object[1];
        children[0] = node;
        fireTreeNodesChanged(this, path, childother, children);
    }
    
    /**
     * Used when the tree structure of a server or directory node changes.
     * @param node tree node
     */
    public void structureChangedNode(TreeNode node) {
        TreePath path = new TreePath(this);
        int[] childother = new int[1];
        childother[0] = this.getIndex(node);
        Object[] children = new Object[1];
        children[0] = node;
        fireTreeStructureChanged(this, path, childother, children);
    }

    /**
     * Adds the node's info to _serverList or _dirList.
     * @param obj tree node 
     */
    public void addInfoList(Object obj) {
        // Only ServerNode and DirectoryNode carry info objects; any other node leaves both lists
        // as they are.
        if(obj instanceof ServerNode) {
            _serverList.add(((ServerNode)obj).getServerInfo());
        } else if(obj instanceof DirectoryNode) {
            _dirList.add(((DirectoryNode)obj).getDirectoryInfo());
        }
    }
    
    /**
     * Removes the node's info from _serverList or _dirList.
     * @param obj tree node 
     */
    public void removeInfoList(Object obj) {
        if(obj instanceof ServerNode) {
            // Vector.remove drops only the first element equal to the info object, so matching
            // relies on the info class's equals.
            _serverList.remove(((ServerNode)obj).getServerInfo());
        } else if(obj instanceof DirectoryNode) {
            _dirList.remove(((DirectoryNode)obj).getDirectoryInfo());
        }
    }
    
    /**
     * All four fire methods follow the same pattern. They fetch the listeners and return early
     * when none are registered, so no event is built. Otherwise they build one event and hand it
     * to every listener, starting with the one registered last and ending with the first.
     */
    public void fireTreeNodesInserted(Object source,
            final TreePath path, int[] childIndices, Object[] children) {
        TreeModelListener[] listeners =
                                            this.getEventListenerList().getListeners(
                                            TreeModelListener.class);
        TreeModelEvent event = null;

        if(listeners == null || listeners.length == 0) {
            return;
        }

        event = new TreeModelEvent(source, path, childIndices, children);

        for(int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].treeNodesInserted(event);
        }
    }
    
    public void fireTreeNodesRemoved(Object source,
            final TreePath path, int[] childIndices, Object[] children) {
        TreeModelListener[] listeners =
                                            this.getEventListenerList().getListeners(
                                            TreeModelListener.class);
        TreeModelEvent event = null;

        if(listeners == null || listeners.length == 0) {
            return;
        }

        event = new TreeModelEvent(source, path, childIndices, children);

        for(int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].treeNodesRemoved(event);
        }
    }

    public void fireTreeNodesChanged(Object source, final TreePath path,
	        int[] childIndices, Object[] children) {
	    TreeModelListener[] listeners =
	                                        this.getEventListenerList().getListeners(
	                                                TreeModelListener.class);
	    TreeModelEvent event = null;
	
	    if(listeners == null || listeners.length == 0) {
	        return;
	    }
	
	    event = new TreeModelEvent(source, path, childIndices, children);
	
	    for(int i = listeners.length - 1; i >= 0; i--) {
	        listeners[i].treeNodesChanged(event);
	    }
	}
    
    public void fireTreeStructureChanged(Object source, final TreePath path,
            int[] childIndices, Object[] children) {
        TreeModelListener[] listeners =
                                            this.getEventListenerList().getListeners(
                                                    TreeModelListener.class);
        TreeModelEvent event = null;

        if(listeners == null || listeners.length == 0) {
            return;
        }

        event = new TreeModelEvent(source, path, childIndices, children);

        for(int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].treeStructureChanged(event);
        }
    }
    
    /**
     * Servers go through setServers, and directories are stored under DirectoryInfo.PROFILE_KEY as
     * the toString of each DirectoryInfo. An empty list leaves the matching profile entry as it
     * was.
     */
    public static void collectProfile(final UserProfile profile) {
        // Reads the static lists, so the profile gets whatever top-level entries the shared lists
        // hold, in list order, with servers passed as ServerInfo objects and directories passed as
        // strings.
        if(_serverList != null && _serverList.size() > 0) {
            ServerInfo[] info = new ServerInfo[_serverList.size()];
            int size = _serverList.size();
            for(int i=0;i<size;i++) {
                info[i] = (ServerInfo)_serverList.get(i);
            }
            profile.setServers(info);
        }
        
        if(_dirList != null && _dirList.size() > 0) {
            String[] dir = new String[_dirList.size()];
            int size = _dirList.size();
            for(int i=0;i<size;i++) {
                dir[i] = ((DirectoryInfo)_dirList.get(i)).toString();
            }
            profile.set(DirectoryInfo.PROFILE_KEY, dir);
        }
    }
    
    public DirectoryInfo[] getDirectoryInfoes() {
    	// toArray fills and returns the exactly sized new array it is given, so a caller can
    	// change the result without touching _dirList.
    	return (DirectoryInfo[])_dirList.toArray(new DirectoryInfo[_dirList.size()]);
    }
    
    public ServerInfo[] getServerInfoes() {
    	// Same as getDirectoryInfoes: the returned array is new, and changing it leaves
    	// _serverList as it is.
    	return (ServerInfo[])_serverList.toArray(new ServerInfo[_serverList.size()]);
    }
}
