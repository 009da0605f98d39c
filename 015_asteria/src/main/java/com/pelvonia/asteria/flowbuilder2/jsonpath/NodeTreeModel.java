/*
 * Swing TreeModel over a NestedFieldDefinition. Field 0 of the definition is the root, and each
 * node's children come from the definition's getChildren, so queries read the current definition
 * rather than a copied tree. Replacing the definition notifies listeners with a structure-changed
 * event rooted at the new root.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;

import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class NodeTreeModel implements TreeModel{

    /**
     * Null means an empty tree, and each query method checks for it.
     */
    private NestedFieldDefinition _fieldDefinition = null;
    private EventListenerList _listenerList = new EventListenerList();

    public NestedFieldDefinition getFieldDefinition() {
        return _fieldDefinition;
    }

    public void setFieldDefinition(NestedFieldDefinition definiton) {
        // Compares by identity, so setting the same instance again fires no event, even if its
        // contents have changed.
        if (_fieldDefinition != definiton) {
            _fieldDefinition = definiton;
            fireTreeStructureChanged();
        }
    }

    @Override
    public Object getRoot() {
        // A missing or empty definition gives no root, so a JTree shows nothing.
        if (_fieldDefinition == null || _fieldDefinition.size() == 0) {
            return null;
        }

        return _fieldDefinition.getField(0);
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (_fieldDefinition == null) {
            return null;
        }

        List<NestedField> children = _fieldDefinition.getChildren((NestedField) parent);
        // An empty child list gives null. A non-empty list is indexed directly by List.get.
        if (children.isEmpty()) {
            return null;
        }
        return children.get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (_fieldDefinition == null) {
            return 0;
        }

        List<NestedField> children = _fieldDefinition.getChildren((NestedField) parent);
        return children.size();
    }

    @Override
    public boolean isLeaf(Object node) {
        if (_fieldDefinition == null) {
            return true;
        }
        // A node is a leaf when the definition lists no children for it.
        return getChildCount(node) == 0;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // valueForPathChanged 는 사용되지 않는다. 그러나 호출될 수 있으므로 아무 동작도 하지 않아야 한다.
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (_fieldDefinition == null) {
            return -1;
        }

        List<NestedField> children = _fieldDefinition.getChildren((NestedField) parent);
        // Returns -1 when there is no definition or when the child is not in the parent's list;
        // List.indexOf matches by equals.
        return children.indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        _listenerList.add(TreeModelListener.class, l);

    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        _listenerList.remove(TreeModelListener.class, l);
    }

    private void fireTreeStructureChanged() {
        TreeModelListener ls[] = _listenerList.getListeners(TreeModelListener.class);

        if ((ls == null) || (ls.length == 0)) {
            return;
        }

        // No event fires without a root, because a TreePath cannot be built from a null element.
        if(getRoot() == null){
            return;
        }
        
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(getRoot()));
        // Listeners are notified from last registered to first.
        for (int i = ls.length - 1; i >= 0; --i) {
            ls[i].treeStructureChanged(e);
        }

    }

}
