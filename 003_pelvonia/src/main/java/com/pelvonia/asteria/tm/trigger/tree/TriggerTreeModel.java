/*
 * Abstract base for trigger tree models. It holds the controller, listens for its trigger events,
 * and provides a depth-first search for the node holding a given object. The constructor creates
 * only an empty root; setController installs a root for the controller and calls refresh, which
 * subclasses implement to fill the tree. Subclasses also handle additions and removals. The
 * default update handler swaps the user object of the node found by getTriggerPath.
 */
package com.pelvonia.asteria.tm.trigger.tree;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.event.TriggerEvent;
import com.pelvonia.asteria.tm.event.TriggerListener;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

//This class Inherits DefaultTreeModel  
public abstract class TriggerTreeModel extends DefaultTreeModel 
        implements TriggerListener {
    
    /**
     * This is null until setController is given a controller. Events arrive only while this model
     * is registered with it.
     */
    private TriggerSettingController _ctrl;

    public TriggerTreeModel() {
        //pass empty root to super 
        super(new TriggerTreeNode.ServerNode(), true);
    }
    
    public TriggerSettingController getController() {
        return _ctrl;
    }
    
    public void setController(TriggerSettingController ctrl) {
        // Setting the same controller again does nothing, so the model is not registered twice and
        // no extra refresh runs.
        if(_ctrl != ctrl) {
            if(_ctrl != null) {
                _ctrl.removeTriggerListener(this);
            }

            this._ctrl = ctrl;
            
            if(_ctrl !=null) {
                // A new ServerNode for the controller replaces the root, and setRoot tells
                // listeners the structure changed. With a null controller the old root stays in
                // place.
                setRoot(new TriggerTreeNode.ServerNode(_ctrl));
                _ctrl.addTriggerListener(this);
            }

            // Runs after the root swap, so subclasses fill the new root.
            refresh();
        }
    }
    
    /* 
     * Client should implement below methods
     */
    public abstract void refresh();
    public abstract void triggerAdded(TriggerEvent t);
    public abstract void triggerRemoved(TriggerEvent t);
    //get <rootnode>-><childnodes (depends on tree type)>-><TriggerNode> path that contains specified trigger  
    //if not found, returns null
    public abstract TriggerTreeNode[] getTriggerPath(Trigger t); 
    //get <rootnode>-><childnodes (depends on tree type)>-><TriggerTarget holder Node> path that contains specified trigger  
    //if not found, returns null
    public abstract TriggerTreeNode[] getTriggerParentPath(Trigger t);

    /*
     * for tree implementaion
     */
    private TriggerTreeNode findNodeForObject(List list, 
            TriggerTreeNode parent, Object o) {
        
        // Depth-first: each child is tested before its subtree, and the first match in child order
        // wins. When list is non-null, ancestors are prepended as the recursion unwinds, ending up
        // root-excluded and top-down.
        for (int i = 0; i < parent.getChildCount(); ++i) {
            TreeNode child = parent.getChildAt(i);
            if(child instanceof TriggerTreeNode) {
                TriggerTreeNode foundNode = null;
                
                if (((TriggerTreeNode) child).hasUserObject(o)) {
                    //Found
                    foundNode = (TriggerTreeNode) child;
                } else {
                    foundNode = findNodeForObject(list, 
                            (TriggerTreeNode) child, o);
                }

                if (foundNode != null) {
                    if (list != null) {
                        list.add(0, child);
                    }

                    return foundNode;
                }
            }
        }

        return null;
    }
    
    /**
     * Returns a root-first path to the node holding o, ready for a TreePath. It returns null when
     * o is null or no node holds it.
     */
    public TriggerTreeNode[] getPathForObject(Object o) {
        if(o == null) {
            return null;
        }
        
        List list = new LinkedList();

        if (findNodeForObject(list, (TriggerTreeNode) getRoot(), o) != null) {
            list.add(0, getRoot());
            return (TriggerTreeNode[]) list.toArray(new TriggerTreeNode[list
                    .size()]);
        } else {
            return null;
        }
    }

    /*
     * Event Handling
     */
    public void triggerUpdated(TriggerEvent e) {
        // The node is looked up by the old trigger, which the tree still holds. Its user object is
        // then replaced, and nodeChanged redraws it.
        TriggerTreeNode[] path = getTriggerPath(e.getTrigger());
        if(path==null) {
            return;
        }
        
        TriggerTreeNode.TriggerNode node = (TriggerTreeNode.TriggerNode) path[path.length-1];
        node.setUserObject(e.getUpdatedTrigger());
        nodeChanged(node);
    }
}
