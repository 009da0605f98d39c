/*
 * Popup menu source for the tree. It offers connect-server and connect-directory actions according
 * to GlobalFlags, a toggle for the toolbar of the enclosing TreePane, and the docking
 * customizations. A new menu is built on each request.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.GlobalFlags;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectDirectoryAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectServerAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class TreeMenu implements PopupMenuProvider {
	private JTree _tree;
	public TreeMenu(JTree tree) {
		super();
		_tree = tree;
	}

	// connect server / connect directory menu와 tree menu를 보여준다.
	public JPopupMenu getPopupMenu(Object node, Point p) {
		JPopupMenu menu = new JPopupMenu();
        if (GlobalFlags.SUPPORT_SERVER) {
        	menu.add(new ConnectServerAction());
        }
        if (GlobalFlags.SUPPORT_LOCAL) {
        	menu.add(new ConnectDirectoryAction());
        }
		addTreeMenu(menu);
		return menu;
	}

	protected void addTreeMenu(JPopupMenu menu) {
		// The toolbar toggle is added only when the tree sits inside a TreePane.
		TreePane pane = (TreePane)SwingUtilities.getAncestorOfClass(TreePane.class, _tree);
		if (pane != null) {
			menu.add(new JCheckBoxMenuItemEx(new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE, pane.getToolBar())));
		}
		DockingMenuCustomizer.customize(menu, _tree, false);
	}
	
	protected boolean isVersionControl(Object node) {
		if (node instanceof HomeNode) {
			return ((HomeNode)node).isVersionControl();
		}
		// A FileNode defers to its RootContext, which counts only if it is a HomeNode (or a
		// FileNode, recursing again); anything else is false.
		if (node instanceof FileNode) {
			return isVersionControl(((FileNode)node).getRootContext());
		} else {
			return false;
		}
	}

	protected Point getScreenPoint(Point p) {
		// Converts a copy, so the caller's point stays in tree coordinates.
		Point ret = new Point(p);
		SwingUtilities.convertPointToScreen(ret, _tree);
		return ret;
	}
}
