/*
 * Walks a FlowTreeNode subtree in depth-first pre-order. It yields the start node first, then only
 * the nodes whose checkbox path is fully or partially selected in the given CheckBoxTree. next
 * descends into the first selected child; otherwise it hands off to getNextNode, which moves on to
 * later siblings and climbs toward the start node without going above it. The tree's model must be
 * a SpecTreeModel, because selection is tested on that model's paths to the root.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;

import java.util.Iterator;

import javax.swing.tree.TreePath;

/**
 * FlowTreeNode에 대해서 checkedNode만 순차적으로 Iteration 제공한다.
 */
class CheckedNodeIterator implements Iterator{

    private FlowTreeNode _first;
    private FlowTreeNode _current;
    /**
     * When false, directory nodes whose children are not yet initialized are treated as leaves, so
     * the walk does not descend into them.
     */
    private boolean _bExpandDir;

    private SpecTreeModel _treeModel;
    private CheckBoxTreeSelectionModel _checkboxmodel;

    public CheckedNodeIterator(FlowTreeNode node,CheckBoxTree tree){
        this(node,tree,false);
    }

    public CheckedNodeIterator(FlowTreeNode node,CheckBoxTree tree, boolean bExpandDir){
        if(tree == null)
            throw new IllegalArgumentException("CheckBoxTree is null"+tree);
        _first = node;
        _current = node;
        _bExpandDir = bExpandDir;
        
        _treeModel = (SpecTreeModel)tree.getModel();
        _checkboxmodel =  tree.getCheckBoxTreeSelectionModel(); 
        if(_treeModel == null || _checkboxmodel == null)
            throw new IllegalArgumentException("Model is null!!");
    }

    public boolean hasNext() {
        return _current != null;
    }

    /**
     * Returns the current node and advances. The start node is returned even if it is not itself
     * selected.
     */
    public Object next() {
        FlowTreeNode ret = _current;

        boolean bCheckChild = true;
        if (!_bExpandDir && (_current instanceof DirectoryNode)){
            DirectoryNode dir = (DirectoryNode)_current;
            if (!dir.isInitialized())  bCheckChild = false; 
        }
            
        if (bCheckChild && _current.getChildCount() > 0){
            Object child = null;
            int len = _current.getChildCount();
            for (int i = 0; i< len ; i++){
                Object node = _current.getChild(i);

                if(isNodeSelected((FlowTreeNode)node)){
                    child = node;
                    break;
                }
            }

            // No child is selected: the walk ends if this is the start node; otherwise it
            // continues with the next selected node after this subtree.
            if (child==null){
                if (_current == _first)
                    _current = null;
                else
                    _current = getNextNode(_current);
                return ret;
            }

            _current = (FlowTreeNode)child;
        }else{
            if (_current == _first)
                _current = null;
            else
                _current = getNextNode(_current);
        }
        

        return ret;
    }

    /**
     * Looks at the next sibling of node; if there is none, it moves to the parent and retries from
     * there. It stops with null at the start node or at a node without a parent. Unselected
     * siblings are skipped by looping again from them. Climbing to a parent skips the selection
     * test, because the walk only descends through nodes it has already returned.
     */
    private FlowTreeNode getNextNode(FlowTreeNode node){
        while (true){
            if (node==null) break;

            FlowTreeNode parent = node.getParent();
            if (parent==null){
                node = null;
                break;
            }else{
                int idx = parent.indexOf(node);
                if (idx + 1 < parent.getChildCount()){
                    node = (FlowTreeNode)parent.getChild(idx + 1);
                }else{
                    if (parent == _first){
                    	node = null;
                        break;
                    }else{
                        node = parent;
                         continue;
                    }
                }
            }

            if (node==null) break;
            if (isNodeSelected(node))   break;                
        }


        return node;
    }

    private boolean isNodeSelected(FlowTreeNode node){
        TreePath path = _treeModel.getPathToRoot(node);
        if (path == null)   return false;

        // A node counts as selected when isPathSelected, asked with dig-in enabled, accepts its
        // path, or when it is partially selected.
        if (_checkboxmodel.isPathSelected(path, true) || _checkboxmodel.isPartiallySelected(_treeModel.getPathToRoot(node))){
            return true;
        }
        return false;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
