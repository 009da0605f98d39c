/*
 * Builds a tree model that groups triggers under the project and flow they act on, all beneath one
 * server root. refresh rebuilds the tree from the controller's trigger list and leaves out
 * triggers whose type needs a license that is not held. addTrigger places each trigger under the
 * existing target node that matches it, or under a project node that it creates. Trigger events
 * update the tree in place: additions reuse addTrigger with events fired, removals also prune
 * emptied ancestors, and an update that changes a trigger's project causes a full rebuild.
 * getSummary builds target node labels from the current display mode.
 */
package com.pelvonia.asteria.tm.trigger.tree;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingAction;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.tm.event.TriggerEvent;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

/** 
 * ServerNode -- TargetNode -- ... -- TriggerNode
 * e.g. @local -- projectName -- TriggerA
 */
public class TriggerTargetTreeModel extends TriggerTreeModel {
    /**
     * These are the display modes read by getSummary. Project nodes use the four name and filename
     * modes, and flow nodes use NAME_ONLY and NAME_FLOWNAME. Any other mode gives "Unknown".
     */
    public static final int NAME_ONLY = 0;
    public static final int NAME_FILENAME = 1;
    public static final int FILENAME_NAME = 2;
    public static final int FILENAME_ONLY = 3;
    public static final int NAME_FLOWNAME = 4;
    
    private int _displayMode;
    
    public TriggerTargetTreeModel() {
        _displayMode = NAME_ONLY;
    }

    public void refresh() {
        // The root is the ServerNode set by the superclass.
        TriggerTreeNode.ServerNode serverNode = (TriggerTreeNode.ServerNode) getRoot();
        TriggerSettingController ctrl = getController();

        //remove old nodes
        serverNode.removeAllChildren();
        if (ctrl == null) {
            reload();
            return;
        }
        
        LicenseInfo licenseInfo = ctrl.getLicenseInfo(); 
        for (int i = 0; i < ctrl.getTriggerCount(); i++) {
            Trigger t = ctrl.getTrigger(i);
            String license;
            
            // A trigger is shown if there is no license info, if its type's license string is
            // empty, or if that license is held. Because of short-circuiting, the license string
            // is read only when licenseInfo is non-null.
            if(licenseInfo==null ||
                    StringUtil.isEmpty(license = TriggerTypeManager.getTriggerType(t).getLicenseString()) ||
                    	licenseInfo.hasLicense(license)) {
                    // No per-node events are fired while rebuilding, because reload() follows.
                    addTrigger(serverNode, serverNode, t, false);
            }
        }

        reload();
    }

    
    /**
     * @param projectRoot - root node (TriggerHolder, not parent) to which specified trigger should be added
     * @param scenarioRoot - parent node (TriggerHolder, not root) to which specified trigger should be added
     * @param t - trigger to be added to projectRoot/scenarioRoot tree
     * @param bFire - whether node changed events should be fired; false while the tree is rebuilt before reload()
     */
    private void addTrigger(TriggerTreeNode.TriggerHolderNode projectRoot,
            TriggerTreeNode.TriggerHolderNode scenarioRoot, Trigger t, boolean bFire) {

        //find target 
        TriggerObject target = t.getTriggerObject();
        // Triggers without a target object get no node.
        if (target == null) {
            return;
        }
        
        TriggerTreeNode.TriggerNode triggerNode = new TriggerTreeNode.TriggerNode(t);
        // Searches the whole tree from the root for a node matching this exact target.
        TriggerTreeNode.TargetNode parent = findTriggerTarget(target);

        if (parent != null) {
            //target node already present
            if (bFire) {
                insertNodeInto(triggerNode, parent, parent.getChildCount());
            } else {
                parent.insert(triggerNode, parent.getChildCount());
            }
        } else if (target.getProjectId() != null) {
            //target node not present
            TriggerTreeNode newNode = triggerNode;
            // A target with a null flow name is the key for the project-level node.
            TriggerObject projectTarget = new TriggerObject(target.getProjectId(), null);

            //find project
            parent = findTriggerTarget(projectTarget);
            if (parent != null) {
                //project node present
                insertNodeInto(newNode, parent, parent.getChildCount());
            } else {
                //project node not present
                TriggerTreeNode.TargetNode projectNode = new TriggerTreeNode.TargetNode(
                        projectTarget);

                // The trigger is attached before the project node is linked in, so one insertion
                // covers both nodes.
                projectNode.add(newNode);

                if (bFire) {
                    insertNodeInto(projectNode, projectRoot, projectRoot
                            .getChildCount());
                } else {
                    projectRoot.insert(projectNode, projectRoot
                            .getChildCount());
                }
            }
        }
    }
     
    /**
     * reload() makes the tree redraw its labels in the new mode.
     */
    public void setDisplayMode(int mode) {
        this._displayMode = mode;
        reload();
    }

    /**
     * Example: for a flow node with flow "F" in project "P", NAME_FLOWNAME gives "P.F" and
     * NAME_ONLY gives "F". A project node whose project name is null shows UI.LABEL_FLOW in every
     * mode.
     */
    public String getSummary(TriggerTreeNode.TargetNode node) {
        TriggerObject _targetObject = node.getTriggerTarget();
        if (_targetObject == null) {
            return "";
        }

        if (_targetObject.getProjectId() != null) {
            if (_targetObject.getFlowName() == null) {
                //project node
                if (_targetObject.getProjectId().getName() == null) {
                    return UI.LABEL_FLOW;
                } else if (_displayMode == NAME_ONLY) {
                    return _targetObject.getProjectId().getName();
                } else if (_displayMode == FILENAME_ONLY) {
                    return _targetObject.getProjectId().getFileName();
                } else if (_displayMode == NAME_FILENAME) {
                    return MessageUtil.getFormatString(
                    	UI.TEMPLATE_NAME_FILENAME,
                    	_targetObject.getProjectId().getName(), _targetObject.getProjectId()
                        .getFileName());
                } else if (_displayMode == FILENAME_NAME) {
                    return MessageUtil.getFormatString(
                    	UI.TEMPLATE_FILENAME_NAME,
                    	_targetObject.getProjectId().getFileName(), _targetObject.getProjectId()
                        .getName());
                }
            } else {
                //flow node
                if(_displayMode == NAME_ONLY) {
                    return _targetObject.getFlowName();
                } else if(_displayMode == NAME_FLOWNAME) {
                    return _targetObject.getProjectId().getName() + "." + _targetObject.getFlowName();
                }
            }
        }

        return "Unknown";
    }

    private TriggerTreeNode.TargetNode findTriggerTarget(
            TriggerObject target) {
        return findTriggerTarget(null, (TriggerTreeNode) getRoot(), target);
    }

    /**
     * Searches depth-first and tests each TargetNode before its subtree, so the first match in
     * child order wins. Nodes of other types are neither matched nor descended. When list is
     * non-null, each ancestor is prepended on the way back, so the list runs from the top-level
     * child down to the match, without the root.
     */
    private TriggerTreeNode.TargetNode findTriggerTarget(List list, 
            TriggerTreeNode parent, TriggerObject target) {
        
        for (int i = 0; i < parent.getChildCount(); ++i) {
            TreeNode child = parent.getChildAt(i);
            if(child instanceof TriggerTreeNode.TargetNode) {
                TriggerTreeNode.TargetNode foundNode = null;
                
                if (((TriggerTreeNode.TargetNode) child).matchTarget(target, false)) {
                    //Found
                    foundNode = (TriggerTreeNode.TargetNode) child;
                } else {
                    foundNode = findTriggerTarget(list, (TriggerTreeNode) child, target);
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
     * Finds the trigger's target path first, then looks only among the last node's direct children
     * for the TriggerNode holding t.
     */
    public TriggerTreeNode[] getTriggerPath(Trigger t) {
        TriggerTreeNode[] parentPath = getTriggerParentPath(t);
        if (parentPath == null) {
            return null;
        }

        TriggerTreeNode parent = parentPath[parentPath.length - 1];

        for (int i = 0; i < parent.getChildCount(); ++i) {
            TreeNode child = parent.getChildAt(i);
            if((child instanceof TriggerTreeNode.TriggerNode) &&
                ((TriggerTreeNode.TriggerNode) child).hasUserObject(t)) {
                //Found

                TriggerTreeNode[] ret = new TriggerTreeNode[parentPath.length + 1];
                System.arraycopy(parentPath, 0, ret, 0, parentPath.length);
                ret[parentPath.length] = (TriggerTreeNode)child;
                return ret;
            }
        }

        return null;        
    }
    
    /**
     * The target comes from the trigger's related object. The returned path runs from the root to
     * the deepest matching target node.
     */
    public TriggerTreeNode[] getTriggerParentPath(Trigger t) {
        if(t==null) {
            return null;
        }
        
        Object ro = t.getRelatedObject();
        
        // A polling action carries its own TriggerObject, which is the one used for the lookup.
        if (ro instanceof PollingAction) {
            ro = ((PollingAction) ro).getTriggerObject();
        }
        
        if(!(ro instanceof TriggerObject)) {
            return null;
        }
        
        TriggerObject to = (TriggerObject)ro;
        List list = new LinkedList();
        
        if(findTriggerTarget(list, (TriggerTreeNode) getRoot(), to) != null) {
            list.add(0, getRoot());
            return (TriggerTreeNode[]) list.toArray(new TriggerTreeNode[list
                    .size()]);
        } else {
            return null;
        }
    }
    
    /**
     * The project key is built from the controller's user name, so a controller must be set. The
     * returned path always has two elements, even when the found node lies deeper.
     */
    public TriggerTreeNode[] getPathForProject(String projectName) {
        ProjectId pid = new ProjectId(getController().getUserName(),projectName);
        TriggerObject to = new TriggerObject(pid, null);
        TriggerTreeNode.TargetNode node = findTriggerTarget(to);
        
        if(node == null) {
            return null;
        }
        
        TriggerTreeNode[] ret = new TriggerTreeNode[2];
        ret[0] = (TriggerTreeNode) getRoot();
        ret[1] = node;
        
        return ret;
    }

    
    /*
     * Event Handling
     */
    public void triggerAdded(TriggerEvent t) {
        TriggerTreeNode.ServerNode serverNode = (TriggerTreeNode.ServerNode) getRoot();
        // Unlike refresh, this passes true so listeners are told about each insertion.
        addTrigger(serverNode, serverNode, t.getTrigger(), true);
    }
    
    /**
     * Resolves the target the same way as getTriggerParentPath, returning null when there is no
     * TriggerObject.
     */
    protected TriggerObject getTriggerObject(Trigger t) {
        if(t==null) {
            return null;
        }
        
        Object ro = t.getRelatedObject();
        
        if (ro instanceof PollingAction) {
            ro = ((PollingAction) ro).getTriggerObject();
        }
        
        if(!(ro instanceof TriggerObject)) {
            return null;
        }
        
        return (TriggerObject)ro;
    }
    
    /**
     * Example: an old project id of null and a new non-null one gives true, and both null gives
     * false. A missing target on either side gives false, so the update is handled as a relabel.
     */
    protected boolean isProjectChanged(TriggerEvent e) {
        TriggerObject old = getTriggerObject(e.getTrigger());
        TriggerObject up = getTriggerObject(e.getUpdatedTrigger());
        
        if( old == null || up ==null ) {
            return false;
        }

        ProjectId pid = old.getProjectId();
        ProjectId uppid = up.getProjectId();
        
        return pid == null ? uppid != null : !pid.equals(uppid);   
    }
    
    public void triggerUpdated(TriggerEvent e) {
        //if project is changed, rebuild the tree.
        //else, just update node.
        if(isProjectChanged(e)) {
            // The trigger has to move under another project node, so the tree is rebuilt.
            refresh();
        } else {
            super.triggerUpdated(e);
        }
    }

    public void triggerRemoved(TriggerEvent t) {
        TriggerTreeNode[] path = getTriggerPath(t.getTrigger());
        if(path==null) {
            return;
        }
        
        TriggerTreeNode node = path[path.length-1];
        // getTriggerPath returns at least the root, one target node and the trigger, so index
        // length-2 is always valid.
        TreeNode parent = path[path.length-2];

        //remove unused parent
        do {
            removeNodeFromParent(node);
            node = (TriggerTreeNode) parent;
            parent = parent.getParent();
        } while (parent != null && node != getRoot()
            && node.getChildCount() <= 0);        
    }
}
