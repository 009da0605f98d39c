/*
 * Navigation contract FlowTreeModel relies on: parent link, indexed children and leaf test.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

/**
 * FlowTreeModel에서 사용하기 위함
 * 
 */
public interface FlowTreeNode {
	FlowTreeNode getParent();
	Object getChild(int idx);
	int getChildCount();
	int indexOf(Object o);
	boolean isLeaf();
}
