/*
 * Wraps a JTreeEx over a FlowTreeModel in a scrolling panel and sets up its per-node-class popup
 * menus and mouse listeners, its key bindings for popup, delete, copy, paste and edit, and its
 * drag-and-drop rules. Selection is pushed to the application by doSelectionChanged, which sets
 * the current context and the inspector's target. That happens on mouse release, on double click
 * when _bSelectByDoubleClick is set, before a popup is shown, and after a failed drag from this
 * tree. The pane also listens to its own model so that it can scroll inserted nodes into view and
 * expand restructured paths. initMenuProvider must run before collectProfile or setupProfile,
 * because both use the toolbar it creates.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectMenu;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextProvider;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContextMenu;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesMenu;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNodeMenu;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowMenu;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectMenu;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibMenu;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionMenu;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeEditAction;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.JTreeEx;
import com.pelvonia.swing.tree.NodeIconEditor;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * ツリーペインです。
 */
public class TreePane
	extends JPanel
	implements TreeModelListener
{
	private FlowTreeModel _model;
	private JTreeEx _tree;
	private JToolBar _toolBar;
	/**
	 * When true, selection reaches the application only on a double click rather than on every
	 * mouse release; the value is saved and restored through the user profile.
	 */
	private boolean _bSelectByDoubleClick = false;

	public TreePane(FlowTreeModel model)
	{
		super(new BorderLayout());

		// showPopup is overridden so that a right-click, which also selects the node through
		// setRightClickSelect, updates the application's context and inspector before the menu
		// appears.
		_tree = new JTreeEx(model) {
			protected void showPopup(Object node,
					PopupMenuProvider provider, MouseEvent e) {
				TreePane.this.doSelectionChanged(getSelectionPath());
				super.showPopup(node, provider, e);
			}
		};
		JScrollPane sc = new JScrollPane(_tree);
		add(sc);
		_tree.setRightClickSelect(true);
		_tree.setAcceptDrop();
		_tree.setDragAction(DnDConstants.ACTION_COPY_OR_MOVE);
		_tree.setCellEditor(
				new NodeIconEditor(_tree, (DefaultTreeCellRenderer) _tree.getCellRenderer()));

		_model = model;
		_model.addTreeModelListener(this);

		MyListener l = new MyListener();
		_tree.addMouseListener(l);
		// The listener is added to the shared default DragSource, so it hears drags started in any
		// component; dragDropEnd checks the source component itself.
		DragSource.getDefaultDragSource().addDragSourceListener(l);

		_tree.addMenuProvider(HistoryContext.class, new HistoryContextMenu(_tree));

		// One FileOpenHandler instance handles mouse events for both project and function library
		// nodes.
		FileOpenHandler foh = new FileOpenHandler();

		ProjectMenu pm = new ProjectMenu(_tree);
		_tree.addMenuProvider(ProjectNode.class, pm);
		_tree.addNodeMouseListener(ProjectNode.class, foh);

		_tree.addMenuProvider(FlowContext.class, new FlowMenu(_tree));

		FunctionLibMenu flm = new FunctionLibMenu(_tree);
		_tree.addMenuProvider(FunctionLibNode.class, flm);
		_tree.addNodeMouseListener(FunctionLibNode.class, foh);

		_tree.addMenuProvider(FunctionContext.class, new FunctionMenu(_tree));

		// The same HomeNodeMenu supplies popups for server, local and directory nodes, but it is
		// registered as a mouse listener only for the two home node types.
		HomeNodeMenu hnm = new HomeNodeMenu(_tree);
		_tree.addMenuProvider(ServerHomeNode.class, hnm);
		_tree.addMenuProvider(LocalHomeNode.class, hnm);
		_tree.addMenuProvider(DirectoryNode.class, hnm);
		_tree.addNodeMouseListener(ServerHomeNode.class, hnm);
		_tree.addNodeMouseListener(LocalHomeNode.class, hnm);

		ExternalVariablesMenu evm = new ExternalVariablesMenu(_tree);
		_tree.addMenuProvider(ExternalVariablesNode.class, evm);
		_tree.addNodeMouseListener(ExternalVariablesNode.class, evm);

		AspectMenu am = new AspectMenu(_tree);
		_tree.addMenuProvider(AspectNode.class, am);
		_tree.addNodeMouseListener(AspectNode.class, am);

		// TreeMenu is registered under the runtime class of the tree, which is the anonymous
		// subclass created above.
		_tree.addMenuProvider(_tree.getClass(), new TreeMenu(_tree));

		InputMap imap = _tree.getInputMap();
		// With the release flag true, Shift+F10, Delete and F2 fire when the key is released,
		// while Ctrl+C and Ctrl+V fire when it is pressed.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10,
				InputEvent.SHIFT_MASK, true), "MenuPopup");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true),
				"DeleteNode");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
				"CopyNode");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
				"PasteNode");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true), "EditNode");

		ActionMap amap = _tree.getActionMap();
		amap.put("MenuPopup", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				TreePath path = _tree.getSelectionPath();
				// With no selection the node stays null, so the lookup falls through to the
				// default menu provider and the menu is asked for a null node.
				FlowTreeNode node = (path == null) ?
						null : (FlowTreeNode) path.getLastPathComponent();

				PopupMenuProvider mp = null;
				if (node != null)
					mp = _tree.getMenuProvider(node.getClass());
				if (mp == null)
					mp = _tree.getDefaultMenuProvider();
				if (mp == null) return;

				// The menu opens at the right edge of the selected row; when there is no selection
				// or the row has no bounds, for example under a collapsed parent, it opens at the
				// tree origin (0,0).
				int x = 0; int y = 0;
				if (path != null) {
					Rectangle r = _tree.getPathBounds(path);
					if (r != null) {
						x = r.x + r.width;
						y = r.y;
					}
				}

				JPopupMenu menu = mp.getPopupMenu(node, new Point(x, y));
				if (menu != null)
					menu.show(_tree, x, y);
			}
		});
		amap.put("DeleteNode", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				FlowTreeNode node = getSelectedNode();
				// Delete, copy and paste each fetch the node-specific action from TreeDnDAction
				// and run it only when it exists and is enabled; the selected node is null when
				// nothing is selected and is passed on as it is.
				Action action = TreeDnDAction.getDeleteAction(node);
				if (action != null && action.isEnabled())
					action.actionPerformed(e);
			}
		});
		amap.put("CopyNode", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				FlowTreeNode node = getSelectedNode();
				Action action = TreeDnDAction.getCopyAction(node);
				if (action != null && action.isEnabled())
					action.actionPerformed(e);
			}
		});
		amap.put("PasteNode", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				FlowTreeNode node = getSelectedNode();
				Action action = TreeDnDAction.getPasteAction(node);
				if (action != null && action.isEnabled())
					action.actionPerformed(e);
			}
		});
		amap.put("EditNode", new TreeEditAction(_tree));
	}

	public void addTreeSelectionListener(TreeSelectionListener l)
	{
		_tree.addTreeSelectionListener(l);
	}
	public void removeTreeSelectionListener(TreeSelectionListener l)
	{
		_tree.removeTreeSelectionListener(l);
	}

	public FlowTreeModel getTreeModel()
	{
		return _model;
	}
	public void expandPath(FlowTreeNode node)
	{
		_tree.expandPath(_model.getPathToRoot(node));
	}
	public void makeVisible(FlowTreeNode node)
	{
		_tree.makeVisible(_model.getPathToRoot(node));
	}

	/**
	 * Returns the last component of the selection path, or null when nothing is selected.
	 */
	public FlowTreeNode getSelectedNode()
	{
		TreePath path = _tree.getSelectionPath();
		if (path == null) return null;
		return (FlowTreeNode) path.getLastPathComponent();
	}
	public void setSelectedNode(FlowTreeNode node) {
		setSelectedNode(node, false);
	}
	/**
	 * When bSwitch is true the new selection is also pushed to the application. The method returns
	 * early when the node has no path in the model or is already selected, and in that case
	 * nothing is pushed even if bSwitch is true.
	 */
	public void setSelectedNode(FlowTreeNode node, boolean bSwitch)
	{
		TreePath path = getTreeModel().getPathToRoot(node);
		if (path == null) return;
		if (path.equals(_tree.getSelectionPath()))
			return;

		_tree.makeVisible(path);
		_tree.setSelectionPath(path);
		if (bSwitch) doSelectionChanged(path);
	}

	public void treeNodesChanged(TreeModelEvent e)
	{
	}
	public void treeNodesInserted(TreeModelEvent e)
	{
		// Only the last child of an insertion batch is scrolled to, and a null parent or an empty
		// child list is ignored. The scroll is posted with invokeLater so that it runs after the
		// tree has handled the same insertion event.
		TreePath parent = e.getTreePath();
		Object[] children = e.getChildren();
		if (parent == null || children == null || children.length == 0)
			return;

		final TreePath path =
			parent.pathByAddingChild(children[children.length - 1]);
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				_tree.scrollPathToVisible(path);
			}
		});
	}
	public void treeNodesRemoved(TreeModelEvent e)
	{
	}
	public void treeStructureChanged(TreeModelEvent e)
	{
		// Every structure change of the model expands the changed path, so a reloaded subtree
		// opens again instead of staying collapsed.
		TreePath path = e.getTreePath();
		_tree.expandPath(path);
	}

	private void doSelectionChanged(TreePath path)
	{
		// A node that is itself a Context takes priority over one that only provides a Context; if
		// it is neither, the current context is left unchanged. The inspector is updated only for
		// PropertyEditableProvider nodes, so any other node leaves the previous inspector content
		// in place.
		if (path == null) return;
		DesignerApp app = (DesignerApp) Application.getInstance();

		Object o = path.getLastPathComponent();
		Context context = null;
		if (o instanceof Context) {
			context = (Context) o;
		} else if (o instanceof ContextProvider) {
			context = ((ContextProvider) o).getContext();
		}
		if (context != null)
			app.setCurrentContext(context);

		if (o instanceof PropertyEditableProvider)
		{
			PropertyEditable pe = ((PropertyEditableProvider) o).getPropertyEditable();
			app.getInspectorPane().setPropertyEditable(pe);
		}
	}

	private class MyListener
		extends MouseAdapter implements DragSourceListener
	{
		/**
		 * In single-click mode every mouse release pushes the selection again, even when the
		 * selection did not change.
		 */
		public void mouseReleased(MouseEvent e)
		{
			if (!_bSelectByDoubleClick)
				doChange();
		}
		public void mouseClicked(MouseEvent e)
		{
			if (!_bSelectByDoubleClick) return;
			if (e.getClickCount() != 2) return;
			doChange();
		}
		private void doChange()
		{
			doSelectionChanged(_tree.getSelectionPath());
			// Focus is given back to the tree on a later pass of the event queue, after the
			// handling triggered by the selection change.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					_tree.requestFocus();
				}
			});
		}
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
			// The drag source listener is shared, so drags that ended in other components are
			// ignored here.
			if (dsde.getDragSourceContext().getComponent() != _tree)
				return;
			// Only a drop that failed or was cancelled updates the application, and only in
			// single-click mode.
			if (!dsde.getDropSuccess()) {
				if (!_bSelectByDoubleClick)
					doSelectionChanged(_tree.getSelectionPath());
			}
		}
		public void dragEnter(DragSourceDragEvent dsde) {}
		public void dragExit(DragSourceEvent dse) {}
		public void dragOver(DragSourceDragEvent dsde) {}
		public void dropActionChanged(DragSourceDragEvent dsde) {}
	}

	public int getDropTargetAction(Point p, int action, Transferable t)
	{
		// The point arrives in this pane's coordinates and is converted to tree coordinates before
		// the hit test. Only file transfers are accepted, and only onto a Dropable HomeNode or
		// DirectoryNode whose home is connected and writable.
		p = SwingUtilities.convertPoint(this, p, _tree);
		TreePath path = _tree.getPathForLocation(p.x, p.y);
		if (path == null) return DnDConstants.ACTION_NONE;

		Object o = path.getLastPathComponent();
		if (!(o instanceof Dropable)) return DnDConstants.ACTION_NONE;

		if (t.isDataFlavorSupported(FileTransferable.FILE_FLAVOR))
		{
			try {
				FileTransferable.Data data = (FileTransferable.Data)
						t.getTransferData(FileTransferable.FILE_FLAVOR);

				HomeNode hn = null;
				DirectoryNode dn = null;
				if (o instanceof HomeNode)
					hn = (HomeNode) o;
				else if (o instanceof DirectoryNode) {
					dn = (DirectoryNode) o;
					hn = (HomeNode) dn.getRootContext();
				}
				if (hn == null)
					return DnDConstants.ACTION_NONE;
				if (!hn.isConnected() || hn.isReadOnly())
					return DnDConstants.ACTION_NONE;

				// Within the same home, a drop onto the home root is refused when the first
				// dragged file's relative path has no '/', meaning it is already at the top; only
				// that first file is checked, so "a.xfp" is refused and "dir/a.xfp" is allowed. A
				// drop onto a directory is refused when its path starts with any dragged path, so
				// dragging "proj" onto "proj/sub" gives ACTION_NONE.
				if (hn == data.getHomeNode())
				{
					if (dn == null) {
						String filepath = data.getFiles()[0].getRelativePath();
						if (filepath.indexOf('/') == -1)
							return DnDConstants.ACTION_NONE;
						return action;
					}
					String dir = dn.getFilePath();
					for (int i = 0; i < data.getFiles().length; i++) {
						String filepath = data.getFiles()[i].getRelativePath();
						if (dir.startsWith(filepath))
							return DnDConstants.ACTION_NONE;
					}
					return action;
				}

				// Between different homes, move and copy swap places: a move gesture becomes a
				// copy and a copy gesture becomes a move, while any other action,
				// ACTION_COPY_OR_MOVE included, is refused.
				if (action == DnDConstants.ACTION_MOVE)
					return DnDConstants.ACTION_COPY;
				if (action == DnDConstants.ACTION_COPY)
					return DnDConstants.ACTION_MOVE;
				return DnDConstants.ACTION_NONE;

			} catch (IOException e) {
				return DnDConstants.ACTION_NONE;
			} catch (UnsupportedFlavorException e) {
				return DnDConstants.ACTION_NONE;
			}
		}
		return DnDConstants.ACTION_NONE;
	}

/////////////////////////////////////////////////////////////////////////////
//
// ツールバ
//
/////////////////////////////////////////////////////////////////////////////
	public void initMenuProvider(MenuProvider provider)
	{
		// Each call creates a new toolbar from the provider's named actions, in the order listed,
		// and docks it at the top of the pane.
		_toolBar = new JToolBar();
		_toolBar.add(provider.getAction("Application.NewDirectory"));
		_toolBar.add(provider.getAction("Application.NewProject"));
		_toolBar.add(provider.getAction("Application.NewFlow"));
		_toolBar.add(provider.getAction("Application.NewFunctionLib"));
		_toolBar.add(provider.getAction("Application.NewFunction"));
		_toolBar.add(provider.getAction("Application.NewExternalVariables"));
		_toolBar.add(provider.getAction("Application.NewAspectOrientated"));
		add(_toolBar, BorderLayout.NORTH);
	}
	public JToolBar getToolBar() {
		return _toolBar;
	}

/////////////////////////////////////////////////////////////////////////////
//
// プロファイル
//
/////////////////////////////////////////////////////////////////////////////
	public void collectProfile(UserProfile profile)
	{
		// Needs initMenuProvider to have run first, since _toolBar is created there.
		profile.set("TreePane.toolBarVisible", _toolBar.isVisible());
		profile.set("TreePane.selectByDoubleClick", _bSelectByDoubleClick);
	}
	public void setupProfile(UserProfile profile)
	{
		// When the keys are missing, the toolbar is shown and selection follows single clicks.
		_toolBar.setVisible(profile.getBoolean("TreePane.toolBarVisible", true));
		_bSelectByDoubleClick = profile.getBoolean("TreePane.selectByDoubleClick", false);
	}
}
