/*
 * Renders each tree row as a shared panel holding a separate icon label and the default renderer's
 * text label. The icon comes from the node when it implements NodeIconProvider, otherwise from the
 * look-and-feel defaults, and is swapped for its disabled form when the tree is disabled.
 * ServerHomeNode rows whose background color is not white get that color behind the icon.
 */
package com.pelvonia.swing.tree;

import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * @title FlowBuilder
 * @desc 
 		TreeCellRenderer에서 TreeNode에서 설정된
		각 노드에 해당하는 아이콘을 처리한다.
		DefaultTreeCellRenderer로 처리하여 selection에 대한
		안정적인 처리
 */

public class NodeIconRenderer extends DefaultTreeCellRenderer {
	
	/**
	 * Reused on every call, so the returned panel is valid only for painting the current row.
	 */
	private JPanel _panel = new JPanel();
	private JLabel _iconLabel = new JLabel();

	public NodeIconRenderer() {
	}	
	
	public Component getTreeCellRendererComponent(
		JTree tree,
		Object value,
		boolean sel,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus
		) {
		
		if(value instanceof NodeIconProvider) {
			NodeIconProvider ti = (NodeIconProvider)value;
			
			setLeafIcon(ti.getLeafIcon());
			setClosedIcon(ti.getClosedIcon());
			setOpenIcon(ti.getOpenIcon());
		}
		else {
			setLeafIcon(getDefaultLeafIcon());
			setClosedIcon(getDefaultClosedIcon());
			setOpenIcon(getDefaultOpenIcon());
		}
		
		Icon icon = null;
		
		if(leaf) {
			icon = getLeafIcon();
		}
		else if(expanded) {
			icon = getOpenIcon();
		}
		else {
			icon = getClosedIcon();
		}
		
		// 비활성화시 아이콘 처리
		if(!tree.isEnabled()) {
			LookAndFeel laf = UIManager.getLookAndFeel();
			Icon disabledIcon = laf.getDisabledIcon(tree,icon);
			if(disabledIcon!=null)
				icon = disabledIcon;
		}

		// 아이콘은 별도 label로 그리므로 기본 renderer의 아이콘은 비운다.
		setLeafIcon(null);
		setClosedIcon(null);
		setOpenIcon(null);
		// The super call must come after the icons are cleared, since it picks its icon inside
		// this call; otherwise the icon would be drawn twice.
		JComponent component = (JComponent)super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
		
		if(value instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = (ServerHomeNode)value;
			
			Color color = serverHomeNode.getBackgroundColor();
			if(!color.equals(Color.WHITE))
				return toPanel(component,icon,color);
		}
		
		component.setOpaque(false);
		return toPanel(component,icon,null);
		
	}
	
	private Component toPanel(Component component,Icon icon,Color color) {
		_iconLabel.setIcon(icon);
		
		if(color!=null) {
			_iconLabel.setBackground(color);
			_iconLabel.setOpaque(true);
		}
		else {
			_iconLabel.setBackground(null);
			_iconLabel.setOpaque(false);
		}
		
		((JComponent)component).setBorder(
			new EmptyBorder(0,5,0,0)
		);
		// Re-adding the same two children each call moves them rather than duplicating them, since
		// a component has only one parent.
		_panel.setLayout(new GridBagLayout());
		_panel.add(_iconLabel);
		_panel.add(component);
		
		_panel.setOpaque(false);
		
		return _panel;
	}
}
