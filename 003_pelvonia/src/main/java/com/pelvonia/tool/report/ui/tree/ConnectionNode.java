package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Leaf node for one RDB connection of a server. It is open while a pane shows the connection's
 * tables.
 */
public class ConnectionNode extends HomeNode implements NodeIconProvider {
	private static final Icon CONNECTION_ICON = IconConstants.getImageIcon("connection_user.png");

	private final ServerNode _parent;
	private final String _name;
	private boolean _open = false;

	public ConnectionNode(ServerNode parent, String name) {
		_parent = parent;
		_name = name;
	}

	/**
	 * 화면에 보여질 이름(커넥션명)을 반환한다.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * 서버의 전체 이름 + 커넥션명
	 */
	public String getFullName() {
		return _parent.getFullName() + _name;
	}

	public String toString() {
		return getName();
	}

	public boolean isOpen() {
		return _open;
	}

	public void open() {
		setOpen(true);
	}

	public void close() {
		setOpen(false);
	}

	private void setOpen(boolean open) {
		if (_open != open) {
			_open = open;
			// repaint the server's subtree so the state shows
			ServerTreeModel model = _parent.getServerModel();
			if (model != null) {
				model.changeNode(_parent);
			}
		}
	}

	public boolean equals(TreeNode node) {
		if (node instanceof ConnectionNode) {
			ConnectionNode cn = (ConnectionNode) node;
			return _name.equals(cn._name) && _parent.equals((TreeNode) cn._parent);
		}
		return false;
	}

	public Enumeration children() {
		return Collections.emptyEnumeration();
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public TreeNode getChildAt(int childIndex) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndex(TreeNode node) {
		return -1;
	}

	public TreeNode getParent() {
		return _parent;
	}

	public boolean isLeaf() {
		return true;
	}

	public Icon getLeafIcon() {
		return CONNECTION_ICON;
	}

	public Icon getClosedIcon() {
		return CONNECTION_ICON;
	}

	public Icon getOpenIcon() {
		return CONNECTION_ICON;
	}
}
