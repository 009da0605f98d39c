/*
 * Builds the right-click popup menu for home nodes and directory nodes in the file tree, and
 * connects a home when it is double-clicked. getPopupMenu picks one of two layouts by node type.
 * It enables or disables the create actions by whether the owning home is connected and writable,
 * then appends the shared tree entries through addTreeMenu. Each nested Action captures its node
 * when it is constructed and sets its enabled state from that node's state at that moment; most
 * check the state again when fired. DisconnectAction.disconnect is static, so other code can run
 * the same close-then-disconnect sequence without a menu.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectDirectoryAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectServerAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileRenameAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewAspectAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewFunctionLibAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewProjectAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.swing.tree.NodeMouseListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class HomeNodeMenu extends TreeMenu implements NodeMouseListener 
{
	public HomeNodeMenu(JTree tree)
	{
		super(tree);
	}
	
	/**
	 * Returns null, so no popup is shown, for any node that is neither a HomeNode nor a
	 * DirectoryNode. A node that passes both tests gets the home layout, because hn is tested
	 * first.
	 */
	public JPopupMenu getPopupMenu(Object node, Point p) 
	{
		HomeNode hn = (node instanceof HomeNode) ? (HomeNode)node : null;
		DirectoryNode dn = (node instanceof DirectoryNode) ? (DirectoryNode)node : null;
		
		if (hn != null || dn != null) {
			
		} else {
			return null;
		}

		JPopupMenu menu = new JPopupMenu();
		// Version-control state is read once here. In either branch it decides whether a
		// VersionControlMenu and its separator are added.
		boolean bVersionControl = isVersionControl(node);
		Action action;
		
		if (hn != null) {
			menu.add(new ConnectAction(hn));
			menu.add(new DisconnectAction(hn));
			menu.add(new DeleteHomeAction(hn));
			menu.addSeparator();
			menu.add(new OpenFSMCAction(hn));
			menu.addSeparator();
			menu.add(new MkdirAction(hn));
			// The project, function-library and aspect actions are created fresh and disabled
			// unless the home is connected and not read-only. The external-variables entry comes
			// from AppUtil, and its enabled state is not changed here.
			action = new NewProjectAction();
			action.setEnabled(hn.isConnected() && !hn.isReadOnly());
			menu.add(action);
			action = new NewFunctionLibAction();
			action.setEnabled(hn.isConnected() && !hn.isReadOnly());
			menu.add(action);
			menu.add(AppUtil.getMenuAction("Application.NewExternalVariables"));
			action = new NewAspectAction();
			action.setEnabled(hn.isConnected() && !hn.isReadOnly());
			menu.add(action);
			menu.addSeparator();
			menu.add(new TreeDnDAction.FilePasteAction(hn));
			menu.addSeparator();
			if (bVersionControl) {
				menu.add(new VersionControlMenu(hn, null));
				menu.addSeparator();
			}
			menu.add(new RefreshAction(hn));
		} else {
			// A directory has no connection state of its own, so the enclosing home found by
			// TreeUtil decides which create actions are enabled. Only this layout has the rename,
			// copy and delete entries for the directory.
			hn = TreeUtil.getHomeNode(dn);
 			menu.add(new MkdirAction(dn));
			action = new NewProjectAction();
			action.setEnabled(hn.isConnected() && !hn.isReadOnly());
			menu.add(action);
			action = new NewFunctionLibAction();
			action.setEnabled(hn.isConnected() && !hn.isReadOnly());
			menu.add(action);
			menu.add(AppUtil.getMenuAction("Application.NewExternalVariables"));
			action = new NewAspectAction();
			action.setEnabled(hn.isConnected() && !hn.isReadOnly());
			menu.add(action);
			menu.addSeparator();
			menu.add(new FileRenameAction(dn));
			menu.add(new TreeDnDAction.CopyDirectoryAction(dn));
			menu.add(new TreeDnDAction.FilePasteAction((HomeNode)dn.getRootContext(),dn));
			menu.add(new RemoveDirAction(dn));
			menu.addSeparator();
			if (bVersionControl) {
				menu.add(new VersionControlMenu((HomeNode)dn.getRootContext(), dn.getFilePath()));
				menu.addSeparator();
			}
			menu.add(new RefreshAction(dn));
		}

		menu.addSeparator();
		addTreeMenu(menu);
		
		return menu;

	}
	
	/*
	 * @see com.pelvonia.swing.tree.NodeMouseListener#mousePressed(java.lang.Object, java.awt.event.MouseEvent)
	 */
	public void mousePressed(Object node, MouseEvent e) 
	{

	}
	/*
	 * @see com.pelvonia.swing.tree.NodeMouseListener#mouseReleased(java.lang.Object, java.awt.event.MouseEvent)
	 */
	public void mouseReleased(Object node, MouseEvent e) 
	{

	}
	/*
	 * @see com.pelvonia.swing.tree.NodeMouseListener#mouseClicked(java.lang.Object, java.awt.event.MouseEvent)
	 */
	public void mouseClicked(Object node, MouseEvent e) 
	{
		// Only a left-button double click goes on; single clicks and other buttons return at once.
		if ((e.getModifiers() & e.BUTTON1_MASK) == e.BUTTON1_MASK
			&& e.getClickCount() == 2) {
		} else {
			return;
		}
		if (node instanceof HomeNode) {
		} else {
			return;
		}
		HomeNode hn = (HomeNode)node;
		// Double-clicking a home that is already connected does nothing. Otherwise doAction
		// connects directly, since the isConnected test that actionPerformed would make is already
		// done here.
		if (hn.isConnected()) {
		} else {
			new ConnectAction(hn).doAction();
		}
	}
	/**
	 * Walks up from a node through any chain of DirectoryNode parents to its home and returns the
	 * matching connect action. For example, a directory two levels below a LocalHomeNode yields
	 * ConnectDirectoryAction. Any other root, or a null node, throws IllegalStateException.
	 */
	protected Action createNewConnectAction(FlowTreeNode node)
	{
		while (node instanceof DirectoryNode) {
			node = node.getParent();
		}
		if (node instanceof ServerHomeNode) {
			return new ConnectServerAction();
		} else if (node instanceof LocalHomeNode) {
			return new ConnectDirectoryAction();
		} else {
			throw new IllegalStateException();
		}
	}
	/**
	 * Disconnects the captured home; enabled only if that home was connected when the menu was
	 * built.
	 */
	public static class DisconnectAction extends AbstractAction
	{
		private HomeNode _node;
		public DisconnectAction(HomeNode node)
		{
			_node = node;
			int key = KeyEvent.VK_D;
			putValue(Action.NAME, UI.POPUPMENU_DISCONNECT + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			setEnabled(node.isConnected());
		}
		
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			disconnect(_node);
		}
		/**
		 * Closes every opened file under the home and then disconnects it, returning false if
		 * anything refuses to close. A home that is already disconnected returns true at once,
		 * with nothing done.
		 */
		public static boolean disconnect(HomeNode hn)
		{
			if (hn.isConnected()) {
			} else {
				return true;
			}
			// Walks the home's subtree and collects only the FileNodes that report isOpened. The
			// list stays null when none are open, and both checks below rely on that.
			Iterator it = new FlowTreeNodeIterator(hn);
			ArrayList list = null;
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof FileNode) {
					FileNode node = (FileNode)o;
					if (node.isOpened()) {
						if (list == null) {
							list = new ArrayList();
						}
						list.add(node);
					}
				}
			}
			if (list != null) {
				// Files are closed in the order set by FileNodeComparator.
				Collections.sort(list, new FileNodeComparator());
			}
			if (list != null) {
				int i;
				for (i=0; i<list.size(); i++) {
					FileNode node = (FileNode)list.get(i);
					// canClose(true) may ask the user. The first refusal returns false, so files
					// closed earlier in the loop stay closed and the home stays connected.
					if (node.canClose(true)) {
						node.close();
					} else {
						return false;
					}
				}
			}
			DesignerApp app = (DesignerApp)Application.getInstance();
			// After the files are closed, the connection pane's controller must also agree to
			// close before the home itself is disconnected.
			if (app.getConnectionPane().getController().canClose()) {
			} else {
				return false;
			}

			hn.disconnect();
			
			return true;
		}
	}
	/**
	 * Creates a directory through the home's FileManager, either at the home's root or under a
	 * given directory.
	 */
	public static class MkdirAction extends AbstractAction
	{
		private HomeNode _home;
		private DirectoryNode _dir = null;

		public MkdirAction(HomeNode home)
		{
			// The cast selects the (HomeNode, DirectoryNode) constructor. A null directory means
			// the new directory goes at the home's root.
			this(home, (DirectoryNode)null);
		}
		public MkdirAction(HomeNode home, String dir)
		{
			this(home, home.getDirectoryNode(dir));
		}
		public MkdirAction(DirectoryNode dir)
		{
			this((HomeNode)dir.getRootContext(), dir);
		}
		public MkdirAction(HomeNode home, DirectoryNode dir)
		{
			_home = home;
			_dir = dir;
			
			int key = KeyEvent.VK_M;
			putValue(Action.NAME, UI.POPUPMENU_MKDIR + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newfolder.png"));
			
			// Enabled only when the home is connected and writable.
			setEnabled(home.isConnected() && !home.isReadOnly());
		}
		
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			Application app = Application.getInstance();
			String dirname = JOptionPane.showInputDialog(
				app.getMainFrame(), 
				UI.LABEL_DIRECTORY_NAME, 
				UI.POPUPMENU_MKDIR, 
				JOptionPane.QUESTION_MESSAGE);
			// Cancelling the dialog (null) or entering an empty name ends the action with no
			// message. A name that fails FileHelper.checkFileName also ends it.
			if (dirname != null && dirname.length() != 0) {
				
			} else {
				return;
			}
			if (FileHelper.checkFileName(dirname)) {
			} else {
				return;
			}
			// The path is relative to the home. With no directory, "docs" stays "docs"; under a
			// directory whose path is "a/b" it becomes "a/b/docs".
			String filepath = (_dir == null) ? dirname : _dir.getFilePath() + "/" + dirname;
			FileManager fm = _home.getFileManager();
			try {
				// If the path already exists, error 2084 is shown with the name and nothing is
				// created.
				if (fm.exists(filepath)) {
					MessageDialog.showError(2084, dirname);
					return;
				}
				fm.mkdir(filepath);
				// After creation the whole home is refreshed, not only the parent directory.
				_home.refresh();
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
	/**
	 * Removes a disconnected home from the tree after the user confirms; enabled only while the
	 * home is disconnected.
	 */
	public static class DeleteHomeAction extends AbstractAction
	{
		private HomeNode _node;
		public DeleteHomeAction(HomeNode node)
		{
			_node = node;
			int key = KeyEvent.VK_R;
			putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			setEnabled(!node.isConnected());
		}
		
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			// The home may have connected after the menu was built, so its state is checked again
			// here.
			if (_node.isConnected()) {
				return;
			}
			String msg = BuilderInfo.getInstance().getFormatString(1010, _node);
			int ret = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION) {
				return;
			}
			// The home is removed as a root context of the tree model; no FileManager call is made
			// here.
			_node.getTreeModel().removeRootContext(_node);
		}
	}
	/**
	 * Deletes a directory through its home's FileManager after the user confirms.
	 */
	public static class RemoveDirAction extends AbstractAction
	{
		private DirectoryNode _node;
		public RemoveDirAction(DirectoryNode node)
		{
			_node = node;
			int key = KeyEvent.VK_R;
			putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));

			setEnabled(canDelete());
		}
		/**
		 * Returns false when the home is read-only, or when the FileManager check throws an
		 * IOException, so a failed check counts as not deletable.
		 */
		private boolean canDelete()
		{
			HomeNode home = (HomeNode)_node.getRootContext();
			if (home.isReadOnly()) {
				return false;
			}
			try {
				return home.getFileManager().canDelete(_node.getFileInfo());
			} catch (IOException e) {
				return false;
			}
		}
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Checked again when fired, because the enabled state was fixed at construction. A
			// failed check shows error 2244 with the directory path.
			if (canDelete()) {
			} else {
				MessageDialog.showError(2244, _node.getFilePath());
				return;
			}
			String msg = BuilderInfo.getInstance().getFormatString(1005, UI.DIRECTORY, _node);
			int ret = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION) {
				return;
			}
			HomeNode home = (HomeNode)_node.getRootContext();
			try {
				// A false result from delete is reported with the same error 2244 as a failed
				// check; an IOException is shown as its own error.
				if (home.getFileManager().delete(_node.getFileInfo(), true)) {
				} else {
					MessageDialog.showError(2244, _node.getFilePath());
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}

	/**
	 * Refreshes a home, or one directory in it, and then the application's file pane.
	 */
	public static class RefreshAction extends AbstractAction
	{
		private HomeNode _node;
		private String _dir;
		public RefreshAction(HomeNode node)
		{
			// "." names the home's root directory when passed to refresh(String).
			this(node, ".");
		}
		public RefreshAction(DirectoryNode node)
		{
			this((HomeNode)node.getRootContext(), node.getFilePath());
		}
		public RefreshAction(HomeNode node, String dir)
		{
			_node = node;
			_dir = dir;
			int key = KeyEvent.VK_F;
			putValue(Action.NAME, UI.POPUPMENU_REFRESH + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));

			setEnabled(_node.isConnected());
		}
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (_node.isConnected()) {
			} else {
				return;
			}
			try {
				// The home is refreshed at _dir first and the file pane model second. If the first
				// call throws, the file pane is not refreshed.
				_node.refresh(_dir);
				DesignerApp app = (DesignerApp)Application.getInstance();
				app.getFilePane().getModel().refresh(false);
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
	/**
	 * Connects a disconnected home and expands it in the main tree.
	 */
	public static class ConnectAction extends AbstractAction
	{
		private HomeNode _node;
		
		public ConnectAction(HomeNode node)
		{
			_node = node;
			
			int key = KeyEvent.VK_C;
			putValue(Action.NAME, UI.POPUPMENU_CONNECT + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			
			setEnabled(!node.isConnected());
		}
		
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (_node.isConnected()) {
				return;
			}
			doAction();
		}
		/**
		 * Also called directly from mouseClicked. The home is expanded only when connect() returns
		 * true; false leaves the tree as it is, and an IOException is shown as an error.
		 */
		public void doAction()
		{
			try {
				if (_node.connect()) {
					DesignerApp app = (DesignerApp)Application.getInstance();
					TreePane tree = app.getTreePane();
					tree.expandPath(_node);
				} else {
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
	/**
	 * Opens a browser at a URL built from a server home's server info; disabled for every other
	 * kind of home.
	 */
	public static class OpenFSMCAction extends AbstractAction
	{
		private HomeNode _node;
		
		public OpenFSMCAction(HomeNode node)
		{
			_node = node;
			
			putValue(Action.NAME, UI.POPUPMENU_OPEN_FSMC);
			
			setEnabled(node instanceof ServerHomeNode);
		}
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			URL url = null;
			if (_node instanceof ServerHomeNode) {
				ServerHomeNode shn = (ServerHomeNode)_node;
				url = LoginUtil.getFSMCURL(shn.getServerInfo());
			} else {
			}
			// When the URL is null, no browser is opened.
			if (url != null) {
				Browser.getInstance().run(url);
			}
		}
	}
}
