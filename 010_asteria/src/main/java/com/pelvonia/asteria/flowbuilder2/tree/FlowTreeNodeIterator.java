package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;

import java.util.Iterator;

/**
 * @node 및 그 하위노드의 collection을 iterator로 가져온다.
 * FlowTreeModel을 Iterator로 구현한다.
 * 
 * iterator로서 사용하면 tree의 order대로 접근할수만 있다.
 * tree struct상 어떤 특정 노드에 접근하기 위해서는 부적합하다.
 * 
 * 
 * simulate order : 
 * @node will be included in iterator
 * 0, 0-0, 0-0-0, 0-0-0-0, (end), 0-0-1, (end), 0-1, (end)
 */
public class FlowTreeNodeIterator implements Iterator {
	private FlowTreeNode _first;
	private FlowTreeNode _current;
	private boolean _bExpandDir;
	
	public FlowTreeNodeIterator(FlowTreeNode node) {
		this(node, false);
	}
	public FlowTreeNodeIterator(FlowTreeNode node, boolean bExpandDir) {
		_first = node;
		_current = node;
		_bExpandDir = bExpandDir;
	}
	public boolean hasNext() {
		return _current != null;
	}
	/**
	 * Pre-order walk: returns the current node, then advances.
	 */
	public Object next() {
		FlowTreeNode ret = _current;
		boolean bCheckChild = true;  // 자식 node로 내려간다.
		// Unless _bExpandDir is set, the children of an uninitialized DirectoryNode are not
		// visited.
		if (! _bExpandDir
				&& _current instanceof DirectoryNode
				&& ! ((DirectoryNode)_current).isInitialized()) {
			bCheckChild = false;
		}
		if (bCheckChild && _current.getChildCount() > 0) {
			_current = (FlowTreeNode)_current.getChild(0);
		} else {
			// When the start node has no children to descend into, iteration ends after it.
			if (_current != _first) {
				FlowTreeNode node = _current;
				while (node != null) {
					FlowTreeNode parent = node.getParent();
					if (parent == null) {
						node = null;
						continue;
					}
					int idx = parent.indexOf(node);
					// Moves to the next sibling; otherwise climbs up. It stops at _first, so
					// _first's own siblings are never visited.
					if (idx + 1 < parent.getChildCount()) {
						node = (FlowTreeNode)parent.getChild(idx + 1);
						break;
					}
					if (parent == _first) {
						node = null;
						break;
					}
					node = parent;
				}
				_current = node;
			} else {
				_current = null;
			}
		}
		return ret;
	}
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
