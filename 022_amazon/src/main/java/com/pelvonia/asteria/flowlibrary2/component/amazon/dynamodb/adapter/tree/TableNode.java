package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Amazon DynamoDB's 테이블 노드.
 */
public class TableNode extends DefaultMutableTreeNode {
	/**
	 * 테이블명.
	 */
	private String _name = null;

	/**
	 * 생성자.
	 *
	 * @param name the table name.
	 */
	public TableNode(String name) {
		// The table name is also the node's user object, so the tree shows it as the label.
		super(name);
		_name = name;
	}

	/**
	 * 테이블명을 반환.
	 *
	 * @return the table name.
	 */
	public String getName() {
		return _name;
	}
}
