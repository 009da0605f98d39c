/*
 * Shows the external connections of the current flow file as a tree, and routes tree selection,
 * mouse, keyboard, popup menu and toolbar actions to a ConnectionController and a ConnectionMenu.
 * A new RootContext moves the HomeNodeListener registration to it, hands its ConnectionProvider to
 * the controller, re-expands the first tree level and recomputes menu enablement. Connect and
 * disconnect events on that home node swap the provider and the tree background. Picking a
 * connection puts it into the inspector pane, where this pane listens to its name property and
 * vetoes invalid or duplicate renames. The toolbar exists only after initMenuProvider, so the
 * profile methods and getToolBar depend on that call coming first.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.flowbuilder2.GlobalFlags;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.Properties;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneEvent;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeEditAction;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

//-------------------------------------------------------------------------
/** 外部接続の一覧ペイン
 */
public class ConnectionPane extends JPanel
	implements HomeNodeListener, ApplicationListener,
		InspectorPaneListener, PropertyChangeListener, ConnectionListener, TreeSelectionListener {

	/** 本アプリケーションのインスタンス */
	private DesignerApp _app;
	/** 接続コントローラ */
	private ConnectionController _ctrl;
	/** ツリーのデータモデル */
	private ConnectionTreeModel _model;
	/** 接続されているフローファイル */
	private RootContext _root = null;
	/** ツリーコントロール */
	private JTreeEx _tree;
	/** マウス用のポップアップメニュー */
	private ConnectionMenu _menu;
	/** ツールバー */
	private JToolBar _toolBar;

	/** コンストラクタ */
	public ConnectionPane(DesignerApp app) {
		// The scroll pane fills the center; the toolbar is added to NORTH later by
		// initMenuProvider.
		super(new BorderLayout());
		_app = app;
		_ctrl = new ConnectionController(_app.getConnectionManager());
		// Registering here lets add, change and remove events from the controller drive tree
		// selection, the menu target and inspector clearing.
		_ctrl.addConnectionListener(this);
		_model = new ConnectionTreeModel(_ctrl, GlobalFlags.SHOW_LOGSETTING);
		_tree = new JTreeEx(_model);
		// Right-click first selects the row under the cursor, so the popup menu acts on the
		// clicked node.
		_tree.setRightClickSelect(true);
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				doValueChanged(e.getPath());
			}
		});
		_tree.addMouseListener(new MouseAdapter() {
			// Clicking an already selected node fires no selection event, so a left-button release
			// re-runs doValueChanged to push the connection to the inspector again.
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					doValueChanged(_tree.getSelectionPath());
				}
			}
		});
		_tree.addTreeWillExpandListener(new TreeExpandListener());
		_menu = new ConnectionMenu(this);
		_tree.addMenuProvider(JTreeEx.class, _menu);
		_tree.setDragAction(DnDConstants.ACTION_COPY_OR_MOVE);
		add(new JScrollPane(_tree));
		InputMap imap = _tree.getInputMap();
		// The true flag binds the action to key release rather than key press.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "DeleteNode");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true), "EditNode");
		ActionMap amap = _tree.getActionMap();
		amap.put("DeleteNode", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				TreePath path = _tree.getSelectionPath();
				if (path == null) return;
				Object o = path.getLastPathComponent();
				// Only connection nodes are deleted; Delete on a type or root node does nothing.
				if (o instanceof ConnectionWrapper) {
					_menu.remove((ConnectionWrapper)o);
				}
			}
		});
		// F2 starts inline renaming; TreeEditActionEx saves once editing stops.
		amap.put("EditNode", new TreeEditActionEx());
	}

	/** 接続コントローラを取得する */
	public ConnectionController getController() {
		return _ctrl;
	}

	/** 接続されているフローファイルを取得する */
	public RootContext getRootContext() {
		return _root;
	}

	/** ツリーに表示するフローファイルを設定します */
	private void setRootContext(RootContext root) {
		// Reselecting a node in the same flow file leaves the provider, expansion and listener
		// untouched.
		if (_root != root) {
			// Only the displayed home node keeps this pane as listener, so connect and disconnect
			// events come from the shown root alone.
			if (_root != null && _root instanceof HomeNode) {
				((HomeNode)_root).removeHomeNodeListener(this);
			}
			_root = root;
			if (_root != null && _root instanceof HomeNode) {
				((HomeNode)_root).addHomeNodeListener(this);
			}
			// A null root gives the controller a null provider.
			ConnectionProvider cp = (_root == null) ? null : _root.getConnectionProvider();
			_ctrl.setConnectionProvider(cp);
			setupInitialState();
			_menu.calcEnabled();
			// The background is only recomputed when the new root is a ServerHomeNode; for other
			// roots the previous color stays.
			if (_root != null && _root instanceof ServerHomeNode) {
				ServerHomeNode serverHomeNode = (ServerHomeNode)_root;
				setServerBackgroundColor(getServerBackgroundColor(serverHomeNode));
			}
		}
	}

	/** サーバーの背景色を取得します（未接続・未設定の場合は白） */
	private Color getServerBackgroundColor(HomeNode homeNode) {
		Color backgroundColor = Color.WHITE;
		if (homeNode instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = (ServerHomeNode)homeNode;
			final String color = serverHomeNode.getBackgroundColorString();
			// A custom color applies only when a color string is set and the server is connected;
			// otherwise white is returned.
			if (!StringUtil.isEmpty(color) && serverHomeNode.isConnected()) {
				backgroundColor = ParserUtil.hexStringToColor(color);
			}
		}
		return backgroundColor;
	}

	/** 接続ツリーの背景色を設定します */
	public void setServerBackgroundColor(Color backgroundColor) {
		_tree.setBackground(backgroundColor);
		TreeCellRenderer renderer = _tree.getCellRenderer();
		((DefaultTreeCellRenderer)renderer).setBackgroundNonSelectionColor(backgroundColor);
		// Setting the renderer again makes the tree pick up the changed renderer color.
		_tree.setCellRenderer(renderer);
	}

	/** 接続をツリー上で選択状態にします */
	public void selectConnection(String typeName, String connectionName) {
		if (_root != null && _root instanceof HomeNode) {
			for (int i = 0; i < _root.getChildCount(); i++) {
				// The path is looked up by type and name; on the first hit the node is selected,
				// its ancestors expanded and the loop left, and with no children under the root
				// nothing happens.
				TreePath tp = _model.getConnectionPath(typeName, connectionName);
				if (tp != null) {
					if (_tree.isPathSelected(tp)) {
						// 選択済みの場合は一旦親ノードを選択してから選択し直す
						TreePath parent = tp.getParentPath();
						if (parent != null) {
							_tree.setSelectionPath(parent);
						}
					}
					_tree.setSelectionPath(tp);
					// 親パスを順に展開する
					for ( ; tp != null; tp = tp.getParentPath()) {
						if (!_tree.isExpanded(tp)) _tree.expandPath(tp);
					}
					break;
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	// HomeNodeListener
	//-------------------------------------------------------------------------
	/** 接続された場合 */
	public void connected(HomeNodeEvent e) {
		HomeNode homeNode = e.getHomeNode();
		setServerBackgroundColor(getServerBackgroundColor(homeNode));
		// The provider is read again from the bound root, which this pane only listens to while it
		// is set.
		_ctrl.setConnectionProvider(_root.getConnectionProvider());
		setupInitialState();
		_menu.calcEnabled();
	}

	/** 切断された場合 */
	public void disconnected(HomeNodeEvent e) {
		// On disconnect the tree turns white and the controller loses its provider, but the tree
		// is not re-expanded.
		setServerBackgroundColor(java.awt.Color.WHITE);
		_ctrl.setConnectionProvider(null);
		_menu.calcEnabled();
	}

	public void refreshed(HomeNodeEvent e) {
	}

	/** ルート直下のノードを展開する */
	private void setupInitialState() {
		ConnectionTreeModel model = (ConnectionTreeModel)_tree.getModel();
		// The model object itself serves as the root node; child 0 is the first node under it, and
		// expanding that path shows its children.
		TreePath path = new TreePath(model);
		path = path.pathByAddingChild(model.getChild(model, 0));
		_tree.expandPath(path);
	}

	//-------------------------------------------------------------------------
	// InspectorPaneListener
	//-------------------------------------------------------------------------
	public void propertyEditableChanging(InspectorPaneEvent e) { }

	/** プロパティエディタの編集対象の変更
	 * (対象の名前プロパティに PropertyChangeListener を着脱)
	 */
	public void propertyEditableChanged(InspectorPaneEvent e) {
		if (e.getOldValue() instanceof ConnectionWrapper) {
			ConnectionWrapper cw = (ConnectionWrapper)e.getOldValue();
			// The listener follows the inspector's edit target, so only the connection being
			// edited has its rename checked by propertyChanging.
			cw.getNameProperty().removePropertyChangeListener(this);
		}
		if (e.getNewValue() instanceof ConnectionWrapper) {
			ConnectionWrapper cw = (ConnectionWrapper)e.getNewValue();
			cw.getNameProperty().addPropertyChangeListener(this);
		}
	}

	/** 変更された接続を確認ダイアログを表示して更新、または変更を取り消す */
	private void processModifiedConnection(final ConnectionWrapper cw) {
		int n = MessageDialog.showConfirm(1009, cw.getObjectName(), cw.getName(), 0);
		if (n == 0) {
			try {
				_ctrl.updateConnection(cw);
			} catch (IOException e) {
				MessageDialog.showError(e);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_app.setCurrentContext(_root);
						TreePath path = _model.getPathToRoot(cw);
						if (path != null) {
							_tree.setSelectionPath(path);
						}
					}
				});
			}
		} else {
			_ctrl.cancelModified(cw);
		}
	}

	private void cancelConnection(ConnectionWrapper cw) {
	}

	//-------------------------------------------------------------------------
	// ConnectionListener
	//-------------------------------------------------------------------------
	public void providerChanged(ConnectionEvent e) {
	}

	/** 追加された接続を表示・選択する */
	public void connectionAdded(ConnectionEvent e) {
		ConnectionWrapper cw = e.getConnection();
		TreePath path = _model.getPathToRoot(cw);
		// makeVisible expands every ancestor first; the selection then fires the tree's selection
		// listener, which loads the new connection into the inspector.
		_tree.makeVisible(path);
		_tree.setSelectionPath(path);
	}

	public void connectionChanged(ConnectionEvent e) {
		ConnectionWrapper cw = e.getConnection();
		// Retargets the menu at the changed connection and recomputes which actions are enabled.
		_menu.setConnection(cw);
		_menu.calcEnabled();
	}

	/** 処理は connectionChanged() と同じ */
	public void connectionUpdated(ConnectionEvent e) {
		connectionChanged(e);
	}

	public void connectionRemoved(ConnectionEvent e) {
		// 削除された接続がプロパティエディタに表示されている場合はクリアする
		ConnectionWrapper cw = e.getConnection();
		InspectorPane inspector = _app.getInspectorPane();
		// Compared by identity: only the exact removed wrapper clears the inspector.
		if (inspector.getPropertyEditable() == cw) inspector.setPropertyEditable(null);
		_menu.setConnection(null);
	}

	public void refresh() {
		// The controller is cleared before the model refreshes so the model rebuilds from freshly
		// loaded data; row 0 is then expanded again.
		_ctrl.clear();
		_model.refresh();
		_tree.expandRow(0);
	}

	/** TreeSelectionListener
	 * 選択されたノードのフローファイルを設定する
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath path = e.getPath();
		if (path == null) return;
		// TreeUtil maps the selected node to its flow file; setRootContext ignores the call when
		// that file is already bound.
		RootContext rc = TreeUtil.getRootContext(path.getLastPathComponent());
		setRootContext(rc);
	}

	/** 選択された接続をメニューとプロパティエディタに設定する */
	private void doValueChanged(TreePath path) {
		// A bound root is required because it becomes the application's current context below.
		if (_root == null || path == null)
			return;
		Object o = path.getLastPathComponent();
		ConnectionWrapper cw = null;
		if (o instanceof ConnectionWrapper) {
			cw = (ConnectionWrapper)o;
		}
		// A non-connection node sets the menu target to null and leaves the inspector as it was.
		_menu.setConnection(cw);
		if (cw != null) {
			_app.setCurrentContext(_root);
			_app.getInspectorPane().setPropertyEditable(cw);
		}
	}

	//-------------------------------------------------------------------------
	// PropertyChangeListener
	//-------------------------------------------------------------------------
	public void propertyChanged(PropertyChangeEvent e) {
	}

	/** 接続名の変更を検証する
	 * (不正な名前や重複する名前の場合は変更を拒否する)
	 */
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
		Properties props = (Properties)e.getProperty().getOwner();
		// The owner chain runs property, then Properties, then ConnectionWrapper; it holds because
		// this listener is only attached to connection name properties.
		ConnectionWrapper cw = (ConnectionWrapper)props.getOwner();
		String name = (String)e.getNewValue();
		if (!ConnectionWrapper.isValidConnectionName(name)) {
			MessageDialog.showError(2000, UI.LABEL_CONNECTION, name);
			// Throwing the veto rejects the new name, leaving the old one in place.
			throw new PropertyChangeVetoException();
		}
		// Duplicates are checked only within the same connection type, and identity excludes the
		// edited wrapper itself: with db1 and db2 in one type, renaming db2 to db1 is vetoed,
		// while keeping db2 passes.
		ConnectionWrapper[] cons = _ctrl.getConnections(cw.getObjectName());
		for (int i = 0; i < cons.length; i++) {
			if (cons[i] != cw && name.equals(cons[i].getName())) {
				MessageDialog.showError(2005, name);
				throw new PropertyChangeVetoException();
			}
		}
	}

	//-------------------------------------------------------------------------
	// ApplicationListener
	//-------------------------------------------------------------------------
	public void switchContext(ApplicationEvent e) {
	}

	public void stateChanged(ApplicationEvent e) {
		// Any application state change recomputes menu enablement.
		_menu.calcEnabled();
	}

	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	public void initMenuProvider(MenuProvider provider) {
		// Menu actions are set up first so the toolbar can fetch the same named actions from the
		// provider.
		_menu.initMenuProvider(provider);
		_toolBar = new JToolBar();
		// 新規接続、外部接続のリフレッシュ
		_toolBar.add(provider.getAction("Application.NewConnection"));
		_toolBar.add(provider.getAction("Connection.Refresh"));
		_toolBar.addSeparator();
		// 保存、キャンセル、接続テスト
		_toolBar.add(provider.getAction("Connection.Save"));
		_toolBar.add(provider.getAction("Connection.Cancel"));
		_toolBar.add(provider.getAction("Connection.Test"));
		add(_toolBar, BorderLayout.NORTH);
	}
	public JToolBar getToolBar() { return _toolBar; }

	//-------------------------------------------------------------------------
	// ProfileHandler
	//-------------------------------------------------------------------------
	/** パネルプロファイルの保存
	 */
	public void collectProfile(UserProfile profile) {
		// _toolBar is created only in initMenuProvider, so this must run after it.
		profile.set(CONNECTION_TOOLBAR_VISIBLE, _toolBar.isVisible());
	}
	/** パネルプロファイルを適用
	 */
	public void setupProfile(UserProfile profile) {
		// With no stored entry the toolbar is shown.
		_toolBar.setVisible(profile.getBoolean(CONNECTION_TOOLBAR_VISIBLE, true));
	}
	private final static String CONNECTION_TOOLBAR_VISIBLE = "ConnectionPane.toolBarVisible";

	//-------------------------------------------------------------------------	
	// 名前変更処理
	//-------------------------------------------------------------------------	
	private class TreeEditActionEx extends TreeEditAction {
		/** コンストラクタ */
		public TreeEditActionEx() {
			// Uses the enclosing pane's tree, which the constructor assigns before creating this
			// action.
			super(_tree);
		}
		/** 名前の変更後に保存する */
		public void editingStopped(ChangeEvent e) {
			super.editingStopped(e);
			// Saving is deferred with invokeLater so the finished edit is applied before the save
			// action runs on it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_menu.getSaveAction().actionPerformed(null);
				}
			});
		}
	}
	//-------------------------------------------------------------------------
	/** ルート直下のノードの折りたたみを禁止する */
	private class TreeExpandListener implements TreeWillExpandListener {
		public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		}
		public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			TreePath path = event.getPath();
			TreePath parentPath = path.getParentPath();
			// A path whose parent has no parent is a direct child of the root, so only those nodes
			// are kept from collapsing; the root itself may still collapse.
			if (parentPath != null && parentPath.getParentPath() == null) {
				throw new ExpandVetoException(event);
			}
		}
	}
}
