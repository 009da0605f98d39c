/*
 * Positions the editing field after the icon that a NodeIconProvider node supplies, so editing
 * keeps the node's own icon and indentation.
 */
package com.pelvonia.swing.tree;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

/**
 * @desc 
 * 		NodeIconProvider의 아이콘을 편집 시에도 제대로 적용시키기 위한 class.
 * 		editor tree에 사용해야 한다.
 */
public class NodeIconEditor 
	extends DefaultTreeCellEditor {
	
	public NodeIconEditor(JTree tree,DefaultTreeCellRenderer renderer) {
		super(tree,renderer);
	}
	
	public NodeIconEditor(JTree tree,DefaultTreeCellRenderer renderer,TreeCellEditor editor) {
		super(tree,renderer,editor);
	}
	
	/**
	 * Picks the leaf, open or closed icon in the same order as NodeIconRenderer; the offset is the
	 * icon width plus the renderer's gap, e.g. 16 + 4 = 20. A null icon or a node that is not a
	 * provider falls back to the default calculation.
	 */
	protected void determineOffset(
		JTree tree,
		Object value,
		boolean isSelected,
		boolean expanded,
		boolean leaf,
		int row
		) {
			
		Icon icon = null;
			
		if(value instanceof NodeIconProvider) {
			NodeIconProvider ti = (NodeIconProvider)value;
			
			if(leaf) {
				icon = ti.getLeafIcon();
			}
			else if(expanded) {
				icon = ti.getOpenIcon();
			}
			else {
				icon = ti.getClosedIcon();
			}
		}
		
		if(icon!=null) {
			int gap = (renderer==null) ? 0:renderer.getIconTextGap();
			
			editingIcon = icon;
			offset = icon.getIconWidth() + gap;
		}
		else {
			super.determineOffset(tree,value,isSelected,expanded,leaf,row);
		}
	}
}
