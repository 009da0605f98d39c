package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Toolbar action (also bound to Backspace in the file pane) that moves the selection of the tree,
 * and so the file pane listing, from the current directory to its parent.
 */
public class UpDirAction extends AbstractHomeNodeAction {

	public UpDirAction() {
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("navi_up16.png"));
		putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_UPDIR);
	}

	/**
	 * At the home directory there is no parent to go to.
	 */
	protected boolean isEnabled(RootContext rc) {
		return super.isEnabled(rc) && getTargetNode() instanceof DirectoryNode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		FlowTreeNode node = getTargetNode();
		if (!(node instanceof DirectoryNode)) {
			return;
		}
		FlowTreeNode parent = node.getParent();
		if (parent == null) {
			return;
		}
		((DesignerApp) Application.getInstance()).getTreePane().setSelectedNode(parent);
	}
}
