/*
 * Supplies the function library tree for FunctionSelectDialog, with the model object as the hidden
 * root. Nothing is cached, and every call asks the provider again. The root is listed with
 * getFunctionLibList("."), a type 0 SourceInfo with getFunctionLibList of its file path, and any
 * other SourceInfo with getFunctionList. A null list from the provider counts as empty. Listeners
 * are stored, but the model fires no events.
 */
package com.pelvonia.asteria.gui.dialog;

import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class FunctionSelectModel implements TreeModel
{
    private FunctionLibListProvider _provider;
    private EventListenerList       _listenerList = new EventListenerList();

    public FunctionSelectModel(FunctionLibListProvider provider)
    {
        _provider = provider;
    }

    // TreeModel
    public Object getRoot()
    {
        return this;
    }

    /**
     * Returns null instead of failing for a null list or an index past its end.
     */
    public Object getChild(Object parent, int index)
    {
        if (parent == this)
        {
            SourceInfo[ ] sources = _provider.getFunctionLibList(".");

            return sources != null && index < sources.length ?
                sources[index] : null;
        }
        else if (parent instanceof SourceInfo)
        {
            SourceInfo source = (SourceInfo) parent;
            // type 0: a folder holding further function libraries
            if (source.getType() == 0)
            {
                SourceInfo[ ] sources = _provider.getFunctionLibList(source.getFilePath());

                return sources != null && index < sources.length ?
                    sources[index] : null;
            }
            else
            {
                String[ ] names = _provider.getFunctionList(source);

                return names != null && index < names.length ?
                    names[index] : null;
           }
        }
        else
        {
            return null;
        }
    }

    /**
     * Uses the same three provider calls as getChild, so count and children agree only while the
     * provider returns the same lists.
     */
    public int getChildCount(Object parent)
    {
        if (parent == this)
        {
            SourceInfo[ ] sources = _provider.getFunctionLibList(".");
            return sources != null ?
                sources.length : 0;
        }
        else if (parent instanceof SourceInfo)
        {
            SourceInfo source = (SourceInfo) parent;
            if (source.getType() == 0)
            {
                SourceInfo[ ] sources = _provider.getFunctionLibList(source.getFilePath());
                return sources != null ?
                    sources.length : 0;
            }
            else
            {
                String[ ] names = _provider.getFunctionList(source);
                return names != null ?
                    names.length : 0;
            }

        }
        else
        {
            return 0;
        }
    }

    /**
     * Every SourceInfo is treated as expandable, even one whose list turns out empty; function
     * names are leaves.
     */
    public boolean isLeaf(Object node)
    {
        if (node == this)
        {
            return false;
        }

        if (node instanceof SourceInfo)
        {
            return false;
        }

        return true;
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    /**
     * Fetches the same list as getChild and compares by identity, returning -1 for an unknown
     * parent or child.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        Object[ ] children = null;

        if (parent == this)
        {
            children = _provider.getFunctionLibList(".");
        }
        else if (parent instanceof SourceInfo)
        {
            SourceInfo source = (SourceInfo) parent;
            if (source.getType() == 0)
            {
                children = _provider.getFunctionLibList(source.getFilePath());
            }
            else
            {
                children = _provider.getFunctionList(source);
            }
        }

        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                if (children[i] == child)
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
     * Label of the hidden root.
     */
    public String toString()
    {
        return "FunctionLib";
    }
}
