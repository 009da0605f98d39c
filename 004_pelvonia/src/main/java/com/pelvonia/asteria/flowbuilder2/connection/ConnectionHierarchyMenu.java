/*
 * Builds the actions and popup menu for a pane that shows a connection hierarchy: picking a
 * connection through a dialog, re-running the pane's search, and jumping to the chosen connection
 * in the main "Connection" docking frame. The same three action instances are shared by the popup
 * menu and by the application menu registered through initMenuProvider, so enabling or disabling
 * them through calcEnabled or enable updates both places. Whether they are enabled depends on the
 * debugging flag and on the pane's root being a connected ServerHomeNode.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.jidesoft.docking.DockableFrame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * ConnectionHierarchyのメニュー。
 */
public class ConnectionHierarchyMenu implements PopupMenuProvider
{
	/** このメニューを持つペイン。 */
	private ConnectionHierarchyPane _pane;
	/** 接続選択のアクション。 */
	private SelectConnectionAction _select;
	/** ツリーの再検索アクション。 */
	private RefreshConnectionAction _refresh;
	/** 接続の表示アクション。 */
	private ShowConnectionAction _show;
	
	/**
	 * 唯一のコンストラクタ。
	 * @param pane このメニューを持つペイン
	 */
	public ConnectionHierarchyMenu(ConnectionHierarchyPane pane)
	{
		// The pane must be set before the actions are built, because two action constructors call
		// doCalcEnabled, which reads _pane.
		_pane = pane;
		// A null type is passed on to the dialog, so the selection is not narrowed to a single
		// connection kind here.
		_select = new SelectConnectionAction(null);
		_refresh = new RefreshConnectionAction();
		_show = new ShowConnectionAction();
	}

	/**
	 * 接続選択のアクション。
	 */
	private class SelectConnectionAction extends AbstractAction
	{
		/** 選択ダイアログに渡す接続の種類 */
		private ConnectionMetaData _type;
		/**
		 * コンストラクタ。
		 * @param type 選択ダイアログに渡す接続の種類
		 */
		public SelectConnectionAction(ConnectionMetaData type)
		{
			_type = type;
			// Letter VK_ codes equal their uppercase character, so the label ends in "(N)" and the
			// mnemonic matches it.
			int n = KeyEvent.VK_N;
			putValue(Action.NAME, UI.POPUPMENU_SELECT_CONNECTION+"("+(char)n+")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newConnection.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_SELECT_CONNECTION);
			setEnabled(doCalcEnabled());
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			RootContext root = _pane.getRootContext();
			if (root == null)
				return;
			ConnectionProvider cp = root.getConnectionProvider();
			if (cp == null)
				return;
			// Without a root context or connection provider the action does nothing and shows no
			// message.
			ConnectionManager cm = _pane.getController().getManager();
			
			// ダイアログ表示。
			DockableFrame df = (DockableFrame)SwingUtilities.getAncestorOfClass(DockableFrame.class, _pane);
			// A hidden dock frame holding this pane is shown first, so the chosen entry appears in
			// a visible pane.
			if (df != null && df.isHidden())
				df.getDockingManager().showFrame(df.getKey(), false);
			ConnectionSelectDialog dlg = new ConnectionSelectDialog(
					Application.getInstance().getMainFrame(),
					cm,
					_pane.getController(),
					_type);
			try
			{
				// The finally block disposes the dialog on every path, including cancel and
				// exceptions.
				UIUtil.showWindowFitOntoScreen(dlg);
				
				// キャンセル
				if (!dlg.isOK())
					return;
				
				// 選択。
				ConnectionEntry entry = dlg.getConnection();
				// A null entry after OK leaves the pane's current connection unchanged.
				if (entry != null)
				{
					_pane.setConnectionEntry(entry);
				}
			}
			finally
			{
				dlg.dispose();
			}
		}
	}
	
	/**
	 * ツリーの再検索アクション。
	 */
	private class RefreshConnectionAction extends AbstractAction
	{
		/**
		 * コンストラクタ。
		 */
		public RefreshConnectionAction()
		{
			int n = KeyEvent.VK_R;
			putValue(Action.NAME, UI.POPUPMENU_REFRESH+"("+(char)n+")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
			setEnabled(doCalcEnabled());
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The search itself is left to the pane.
			_pane.reSearch();
		}
	}
	
	/**
	 * 接続を開くアクション。
	 */
	private class ShowConnectionAction extends AbstractAction
	{
		/**
		 * コンストラクタ。
		 */
		public ShowConnectionAction()
		{
			int n = KeyEvent.VK_S;
			putValue(Action.NAME, UI.POPUPMENU_SHOW_CONNECTION+"("+(char)n+")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connection24.png"));
			// Unlike the other two actions, this one does not compute its enabled state here, so
			// it starts enabled until calcEnabled or enable runs.
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_SHOW_CONNECTION);
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			RootContext root = _pane.getRootContext();
			if (root == null)
				return;
			ConnectionProvider cp = root.getConnectionProvider();
			if (cp == null)
				return;
			ConnectionEntry entry = _pane.getConnectionEntry();
			if (entry != null)
			{
				// フレーム表示。
				Application app = Application.getInstance();
				MainFrame mf = (MainFrame)app.getMainFrame();
				// The frame is found by its "Connection" key; a hidden frame is shown and a
				// visible one is activated.
				DockableFrame df = mf.getDockingManager().getFrame("Connection");
				if (df != null && df.isHidden())
					df.getDockingManager().showFrame(df.getKey(), false);
				else if (df != null)
					df.getDockingManager().activateFrame(df.getKey());
				
				// 接続選択。
				ConnectionPane pane = ((DesignerApp)app).getConnectionPane();
				// Selection goes by connection type and name. The casts to MainFrame and
				// DesignerApp throw if the application is another kind.
				pane.selectConnection(entry.getConnectionType(), entry.getName());
				pane.requestFocusInWindow();
			}
		}
	}
	
	/**
	 * @see com.pelvonia.swing.menu.PopupMenuProvider#getPopupMenu(java.lang.Object, java.awt.Point)
	 */
	@Override
	public JPopupMenu getPopupMenu(Object node, Point p)
	{
		// A new menu is built on each call, and the node and point arguments are unused. The
		// select action is offered only through the menu provider, not in this popup.
		JPopupMenu menu = new JPopupMenu();
		menu.add(_refresh);
		menu.add(_show);
		menu.addSeparator();
		menu.add(new JCheckBoxMenuItemEx(new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE,
				_pane.getToolBar())));
		// Docking-related items for the pane are added to the menu last.
		DockingMenuCustomizer.customize(menu, _pane, false);
		return menu;
	}
	
	/**
	 * {@link MenuProvider#addMenuItem(String, Action)}でメニューにアクションを追加する。
	 * @param provider メニュープロバイダ
	 */
	public void initMenuProvider(MenuProvider provider)
	{
		provider.addMenuItem("ConnectionHierarchy.Select", _select);
		provider.addMenuItem("ConnectionHierarchy.Refresh", _refresh);
		// The show action is registered under a "Connection" key rather than a
		// "ConnectionHierarchy" one.
		provider.addMenuItem("Connection.Open", _show);
	}
	
	/**
	 * アクションの有効、無効を診断する。
	 */
	public void calcEnabled()
	{
		enable(doCalcEnabled());
	}
	
	/**
	 * アクションの有効、無効を設定する。
	 * @param b true ⇒ 有効にする
	 */
	public void enable(boolean b)
	{
		// All three actions always share one enabled state.
		_select.setEnabled(b);
		_refresh.setEnabled(b);
		_show.setEnabled(b);
	}
	
	/**
	 * 有効、無効を診断する。
	 * @return 有効ならtrue
	 */
	private boolean doCalcEnabled()
	{
		Application app = Application.getInstance();
		// While the application is debugging, every action is disabled.
		if (app.isDebugging())
			return false;
		
		RootContext root = _pane.getRootContext();
		// A null root also fails the instanceof test, so any root other than a ServerHomeNode
		// disables the actions.
		if (root == null || !(root instanceof ServerHomeNode))
			return false;
		
		return ((ServerHomeNode)root).isConnected();
	}
}
