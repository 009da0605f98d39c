package com.pelvonia.tool.report.ui.tree;

import javax.swing.tree.TreeNode;

/**
 * Base for nodes in the server tree. equals(TreeNode) overloads Object.equals, so collection
 * lookups such as indexOf do not use it.
 */
public abstract class HomeNode implements TreeNode {
	protected static int VIEW_PAST_COUNT = 5;

	/**
	 * 화면에 보여질 이름을 반환한다.
	 * 
	 * @return
	 */
	public abstract String getName();

	/**
	 * 노드의 전체 이름을 반환한다.
	 * 
	 * @return
	 */
	public abstract String getFullName();

	/**
	 * 같은 종류의 노드 객체인지 체크한다.
	 * 
	 * @param node
	 * @return
	 */
	public abstract boolean equals(TreeNode node);

}
