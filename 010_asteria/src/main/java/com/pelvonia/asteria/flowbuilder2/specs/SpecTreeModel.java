/*
 * Presents the flow tree as a Swing TreeModel for choosing what a spec covers. It delegates to a
 * FlowTreeModel but hides project nodes that are not registered, and it treats non-project binder
 * nodes as leaves. For a ServerHomeNode root it also groups that server's triggers by project name
 * and shows them as the children of matching project nodes. Child lookups rebuild one shared work
 * list on each call. The checkbox tree, the dialog's selection walk and getPathToRoot all rely on
 * these child rules.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model to generate specification.<br>
 * Trigger nodes are contained.
 */
public class SpecTreeModel implements TreeModel
{
    private FlowTreeModel _model;
    private RootContext _root;
    /**
     * Reused on every getChildList call, so a returned list stays valid only until the next
     * lookup.
     */
    private List _workList = new ArrayList();//Object: FlowTreeNode, TriggerWrapper
    /**
     * Maps a project name to a List of TriggerWrapper. It stays null unless the root is a
     * ServerHomeNode with at least one trigger.
     */
    private Map _triggerMap  = null;


    public SpecTreeModel(FlowTreeModel model, RootContext root)
    {
        this._model = model;
        this._root = root;

        if(root instanceof ServerHomeNode)
        {
            // Only a server root has triggers; any other root leaves the map null, and project
            // nodes then have no children.
            Trigger[] triggers = ((ServerHomeNode) root).getAllTriggers();

            if(triggers != null && triggers.length >0)
            {
                _triggerMap = new HashMap();

                for (int i = 0; i < triggers.length; i++)
                {
                    Trigger trigger = triggers[i];
                    TriggerObject triggerObject = trigger.getTriggerObject();
                    // Triggers without a trigger object or project id are skipped and never appear
                    // in the tree.
                    if(triggerObject != null && triggerObject.getProjectId() != null)
                    {
                        String name = triggerObject.getProjectId().getName();
                        List list = (List) _triggerMap.get(name);
                        if(list == null)
                        {
                            list = new ArrayList();
                            _triggerMap.put(name, list);
                        }
                        // Triggers sharing a project name go into one list, in the order the
                        // server returned them.
                        list.add(new TriggerWrapper(trigger));
                    }
                }
            }
        }
    }
    /*-----------------------------------------------------------------
     * From TreeModel
     *-----------------------------------------------------------------*/
    public Object getRoot()
    {
        return _root;
    }
    /**
     * @param parent ProjectNode, others
     * @return
     */
    private List getChildList(Object parent)
    {
        // Clearing the shared list means the previous result is overwritten.
        _workList.clear();
        if(parent instanceof ProjectNode)
        {
            // A project's only children are its triggers, found by project name; they come from
            // the trigger map, not from the flow model.
            if(_triggerMap != null)
            {
                ProjectNode pn = (ProjectNode) parent;
                List list = (List) _triggerMap.get(pn.getProjectName());

                if(list != null)
                {
                    _workList.addAll(list);
                }
            }
        }
        else
        {
            int cnt = _model.getChildCount(parent);
            for(int i = 0; i < cnt; i++)
            {
                Object child = _model.getChild(parent, i);
                if(child instanceof ProjectNode)
                {
                    // Unregistered projects are hidden, so indexes here can differ from those in
                    // the flow model.
                    if(((ProjectNode)child).isRegistered())
                    {
                        _workList.add(child);
                    }
                }
                else
                {
                    _workList.add(child);
                }
            }
        }
        return _workList;
    }
    /**
     * @param parent FlowTreeNode, ProjectNode
     * @param index
     * @return FlowTreeNode, TriggerWrapper
     */
    public Object getChild(Object parent, int index)
    {
        // Non-project binder nodes have no children here, so null is returned.
        if(parent instanceof BinderNode)
        {
            if(parent instanceof ProjectNode)
            {
                ;
            }
            else
            {
                return null;
            }
        }
        // Index bounds are checked by List.get, which throws for an index outside the list.
        List list = getChildList(parent);
        return list.get(index);
    }
    /**
     * @param parent FlowTreeNode, ProjectNode
     * @return
     */
    public int getChildCount(Object parent)
    {
        // Answered from the trigger map directly; the shared work list is left as it was.
        if(parent instanceof ProjectNode)
        {
            if(_triggerMap == null)
            {
                return 0;
            }

            List list = (List) _triggerMap.get(((ProjectNode)parent).getProjectName());
            return list != null ? list.size() : 0;
        }
        // Matches getChild and isLeaf: other binder nodes always report zero children.
        if(parent instanceof BinderNode)
        {
            return 0;
        }
        else
        {
            List list = getChildList(parent);
            return list.size();
        }
    }
    /**
     * Get all nodes traversing tree.
     *
     * @return Iterator(FlowTreeNode, TriggerWrapper)
     */
    public Iterator getAllNodes()
    {
        // The flow-tree nodes come first. Trigger wrappers, when there are any, are appended after
        // all of them instead of after their projects.
        Iterator it = new FlowTreeNodeIterator(_root, true);

        if(_triggerMap == null)
        {
            return it;
        }
        else
        {
            List list = new ArrayList();
            while (it.hasNext())
            {
                list.add(it.next());
            }

            it = _triggerMap.values().iterator();
            while(it.hasNext())
            {
                list.addAll((List) it.next());
            }

            return list.iterator();
        }
    }
    /**
     * Get All trigger object in container.
     *
     * @return
     */
    public Iterator getTriggerValues()
    {
        // Each value is a List of TriggerWrapper for one project; the dialog iterates these lists.
        if(_triggerMap == null)
        {
            return Collections.EMPTY_LIST.iterator();
        }
        else
        {
            return _triggerMap.values().iterator();
        }
    }
    /**
     *
     * @param o FlowTreeNode or TriggerWrapper.
     * @return Null is returned if the path can not be found
     */
    public TreePath getPathToRoot(Object o)
    {
        // Unregistered projects are hidden from this model, so they have no path and return null.
        if(o instanceof FlowTreeNode)
        {
            FlowTreeNode node = (FlowTreeNode) o;

            if(node instanceof ProjectNode && (!((ProjectNode)node).isRegistered()))
            {
                return null;
            }
            else if(node == _root)
            {
                return new TreePath(node);
            }
            else
            {
                ArrayList list = new ArrayList();

                // Climbs parent links, collecting nodes from leaf to top, until the current node
                // is the wrapped model object.
                while(node != _model)
                {
                    list.add(node);
                    node = node.getParent();
                }
                Object[] ret = new Object[list.size()];
                int idx = 0;
                // Reverses the collected nodes so the path runs from top to leaf, as TreePath
                // expects.
                for(int i = list.size() - 1; i >= 0; i--)
                {
                    ret[idx++] = list.get(i);
                }
                return new TreePath(ret);
            }
        }
        else if(o instanceof TriggerWrapper)
        {
            TriggerWrapper tw = (TriggerWrapper) o;
            // A trigger is placed by its project's file name, resolved to a node through the
            // server root.
            String filepath = tw.getTrigger().getTriggerObject().getProjectId().getFileName();

            FileNode fileNode = ((ServerHomeNode) _root).getFileNode(filepath);

            if(fileNode != null)
            {
                TreePath projectPath = getPathToRoot(fileNode);
                // The trigger path is the project's path plus the wrapper; it is null if the
                // project is not found or is hidden.
                return projectPath == null ? null : projectPath.pathByAddingChild(tw);
            }
        }
        return null;
    }
    /**
     * @param node ProjectNode, others
     * @return
     */
    public boolean isLeaf(Object node)
    {
        // A project is a leaf unless triggers exist for its name, which keeps isLeaf consistent
        // with getChildCount.
        if(node instanceof ProjectNode)
        {
            return (_triggerMap == null
                    || _triggerMap.get(((ProjectNode) node).getProjectName()) == null);
        }
        if(node instanceof BinderNode)
        {
            return true;
        }
        // Everything else is answered by the flow model, so its leaf rules apply unchanged.
        return _model.isLeaf(node);
    }
    /**
     * The model keeps no listeners and fires no events, so a view is not told about changes in the
     * underlying tree.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }
    public void addTreeModelListener(TreeModelListener l)
    {
    }
    public void removeTreeModelListener(TreeModelListener l)
    {
    }
    public int getIndexOfChild(Object parent, Object child)
    {
        // Uses the same filtered child list as getChild; a child that is not in it gives -1.
        List list = getChildList(parent);
        return list.indexOf(child);
    }
}
