/*
 * Supplies the project-and-flow tree for FlowSelectDialog, with the model object itself as the
 * hidden root. Project names are read once in the constructor and wrapped in ProjectWrapper, so
 * project rows can be told apart from flow-name Strings. Flow names are fetched from the provider
 * on every query about a project. Extra top-level choices set through setAdditionalAlternative are
 * placed before the projects in _children, and a structure change event makes listening trees
 * reload.
 */
package com.pelvonia.asteria.gui.dialog;

import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class FlowSelectModel implements TreeModel
{
    /**
     * Wraps a project name so that instanceof separates project nodes from flow Strings; toString
     * gives the label the tree shows.
     */
    public static class ProjectWrapper
    {
        public String project;

        public ProjectWrapper(String project)
        {
            this.project = project;
        }

        public String toString()
        {
            return project;
        }
    }

    private ProjectListProvider _provider;
    private ProjectWrapper  [ ] _projectNames;
    private Object          [ ] _addition = null;
    /**
     * Top-level nodes: the extras followed by the projects, or _projectNames itself when there are
     * no extras.
     */
    private Object          [ ] _children = null;
    private EventListenerList   _listenerList = new EventListenerList();

    public FlowSelectModel(ProjectListProvider provider)
    {
        _provider     = provider;
        String[] projects = provider.getProjectNames();
        _projectNames = new ProjectWrapper[projects.length];
        for (int i = 0; i < projects.length; i++)
        {
            _projectNames[i] = new ProjectWrapper(projects[i]);
        }
        _children = _projectNames;
    }

    public void setAdditionalAlternative(Object[ ] addition)
    {
        _addition = addition;

        if (_addition == null)
        {
            _children = _projectNames;
        }
        else
        {
            // With 2 extras and 3 projects this gives a 5-slot array, with extras at 0 and 1 and
            // projects at 2 to 4.
            _children = new Object[_addition.length  +
                                   _projectNames.length];
            System.arraycopy(_addition, 0, _children, 0, _addition.length);
            System.arraycopy(_projectNames, 0, _children, _addition.length, _projectNames.length);
        }

        fireTreeStructureChanged();
    }

    /**
     * Matches by identity, so only the very objects passed in count, not equal copies.
     */
    public boolean isAdditionalAlternative(Object o)
    {
        if (_addition == null)
        {
            return false;
        }

        for (int i = 0; i < _addition.length; i++)
        {
            if (_addition[i] == o)
            {
                return true;
            }
        }

        return false;
    }

    public Object[ ] getAdditionalAlternative()
    {
        return _addition;
    }

    // TreeModel
    public Object getRoot()
    {
        return this;
    }

    /**
     * The index is used directly, so an index outside the array throws; each call on a project
     * asks the provider for its flow names again.
     */
    public Object getChild(Object parent, int index)
    {
        if (parent == this)
        {
            return _children[index];
        }
        else if (parent instanceof ProjectWrapper)
        {
            String[] flowNames = _provider.getFlowNames(((ProjectWrapper) parent).project);
            return flowNames[index];
        }
        else
        {
            return null;
        }
    }

    public int getChildCount(Object parent)
    {
        if (parent == this)
        {
            return _children.length;
        }
        else if (parent instanceof ProjectWrapper)
        {
            String[] flowNames = _provider.getFlowNames(((ProjectWrapper) parent).project);
            return flowNames.length;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Only the root and project wrappers can have children; flows and extra choices are leaves.
     */
    public boolean isLeaf(Object node)
    {
        if (node == this)
        {
            return false;
        }

        if (node instanceof ProjectWrapper)
        {
            return false;
        }

        return true;
    }

    /**
     * Node values are never changed through this model, so edits are ignored.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    /**
     * Top-level children are found by identity. Flow names are compared with equals because they
     * are looked up again from the provider. Returns -1 when nothing matches.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent == this)
        {
            for (int i = 0; i < _children.length; i++)
            {
                if (_children[i] == child)
                {
                    return i;
                }
            }
        }
        else if (parent instanceof ProjectWrapper)
        {
            String[] flowNames = _provider.getFlowNames(((ProjectWrapper) parent).project);
            for (int i = 0; i < flowNames.length; i++)
            {
                if (flowNames[i].equals(child))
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

    public void removeTreeModelListener(TreeModelListener l)
    {
        _listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * Label of the hidden root node.
     */
    public String toString()
    {
        return "Project";
    }

    /**
     * Tells listeners, iterating from last added to first, that everything below the root changed;
     * returns at once when none are registered.
     */
    private void fireTreeStructureChanged()
    {
        TreeModelListener listeners[ ] =
            _listenerList.getListeners(TreeModelListener.class);

        if (listeners == null || listeners.length == 0)
        {
            return;
        }

        TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
        for (int i = listeners.length - 1; i >= 0; i--)
        {
            listeners[i].treeStructureChanged(e);
        }
    }
}
