package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter.tree;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws tables with a folder icon, even before their indexes are loaded, and indexes with a leaf
 * icon. Other nodes are drawn by the wrapped renderer as they are.
 */
public class DynamoDBTableTreeRenderer implements TreeCellRenderer {
	private final TreeCellRenderer _renderer;

	public DynamoDBTableTreeRenderer(TreeCellRenderer renderer) {
		_renderer = renderer;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		Component c = _renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (c instanceof JLabel) {
			if (value instanceof TableNode) {
				((JLabel) c).setIcon(UIManager.getIcon(expanded ? "Tree.openIcon" : "Tree.closedIcon"));
			} else if (value instanceof IndexNode) {
				((JLabel) c).setIcon(UIManager.getIcon("Tree.leafIcon"));
			}
		}
		return c;
	}
}
