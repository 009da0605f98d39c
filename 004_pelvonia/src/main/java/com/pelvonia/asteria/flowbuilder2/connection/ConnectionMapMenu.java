/*
 * Provides the connection map pane's popup menu and registers the same three actions with a menu
 * provider. calcEnabled first disables everything. Outside debugging, it then ties select and
 * refresh to the server connection state and ties show to the pane. The actions re-run the pane's
 * search, bring up the connection pane focused on the current entry, or let the user pick a flow,
 * loading its project when needed, and hand it to the pane.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.gui.dialog.FlowSelectDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.jidesoft.docking.DockableFrame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

public class ConnectionMapMenu implements PopupMenuProvider {
	private ConnectionMapPane _pane;
	/**
	 * The action objects are created once and put both in every popup and in the provider, so one
	 * setEnabled call affects every place they appear.
	 */
	private SelectFlowAction _select;
	private RefreshConnectionAction _refresh;
    private ShowConnectionAction _show;
    
	public ConnectionMapMenu(ConnectionMapPane pane)
	{
		_pane = pane;
		
		_select = new SelectFlowAction();
		_refresh = new RefreshConnectionAction();
		_show = new ShowConnectionAction();
	}
	
	/**
	 * A fresh menu is built on each call, while the shared actions keep whatever enabled state
	 * calcEnabled last set.
	 */
	public JPopupMenu getPopupMenu(Object node, Point p) {
		JPopupMenu menu = new JPopupMenu();
		menu.add(_select);
        menu.add(_refresh);
        menu.add(_show);
        menu.addSeparator();
        
        menu.add(new JCheckBoxMenuItemEx(
        		new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE, _pane.getToolBar())));

        DockingMenuCustomizer.customize(menu, _pane, false);
        
		return menu;
	}
	
	public void initMenuProvider(MenuProvider provider)
	{
		provider.addMenuItem("ConnectionMap.Select", _select);
    	provider.addMenuItem("ConnectionMap.Refresh", _refresh);
    	provider.addMenuItem("ConnectionMap.Open", _show);
	}
	
	/**
	 * While debugging, the early return leaves all three actions disabled. When the root is not a
	 * ServerHomeNode, select and refresh stay disabled, but show is still evaluated.
	 */
	public void calcEnabled() {
		enable(false);
		
		Application app = Application.getInstance();
		if (app.isDebugging()) return;
		
		RootContext root = _pane.getRootContext();
		if (root != null && root instanceof ServerHomeNode) {
			_select.setEnabled(((ServerHomeNode) root).isConnected());
			_refresh.setEnabled(((ServerHomeNode) root).isConnected());
		}
		
    	_show.setEnabled(_pane.canShowConnection());
	}
	
	public void enable(boolean b)
	{
		_select.setEnabled(b);
		_refresh.setEnabled(b);
		_show.setEnabled(b);
	}
	
	private class ShowConnectionAction extends AbstractAction {
		public ShowConnectionAction() {
			// The same character serves as the mnemonic key and as the "(S)" suffix on the label.
			int n = 'S';
			putValue(Action.NAME, UI.POPUPMENU_SHOW_CONNECTION + "(" + (char) n + ")");
	        putValue(Action.MNEMONIC_KEY, new Integer(n));
	        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connection24.png"));
	        putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_SHOW_CONNECTION);
		}
		
		/**
		 * Does nothing when the pane has no root, the root has no connection provider, or the pane
		 * has no entry.
		 */
		public void actionPerformed(ActionEvent e) {
			RootContext root = _pane.getRootContext();
			if (root == null) return;
			
			ConnectionProvider cp = root.getConnectionProvider();
			if (cp == null) return;
			
			ConnectionEntry entry = _pane.getConnectionEntry();
			if (entry != null) {
				Application app = Application.getInstance();

				MainFrame mf = (MainFrame) app.getMainFrame();
				DockableFrame df = mf.getDockingManager().getFrame("Connection");
				// A hidden "Connection" frame is shown; a visible one is only activated.
				if ((df != null) && df.isHidden()) {
					df.getDockingManager().showFrame(df.getKey(), false);
				}
				else if (df != null) {
					df.getDockingManager().activateFrame(df.getKey());
				}

				// Assumes the application is a DesignerApp; any other type throws
				// ClassCastException.
				ConnectionPane pane = ((DesignerApp) app).getConnectionPane();
				pane.selectConnection(entry.getConnectionType(), entry.getName());
				pane.requestFocusInWindow();
			}
		}
	}

	private class RefreshConnectionAction extends AbstractAction {
		public RefreshConnectionAction() {
			// The same character serves as the mnemonic key and as the "(R)" suffix on the label.
			int n = 'R';
			putValue(Action.NAME, UI.POPUPMENU_REFRESH + "(" + (char) n + ")");
	        putValue(Action.MNEMONIC_KEY, new Integer(n));
	        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
	        putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
		}
		
		public void actionPerformed(ActionEvent e) {
			_pane.reSearch();
		}
	}

	private class SelectFlowAction extends AbstractAction {
		private Flow _flow = null;
		
		public SelectFlowAction() {
			putValue(Action.NAME, UI.POPUPMENU_SELECT_FLOW );
		    putValue(Action.SMALL_ICON, IconConstants.getImageIcon("flow24.png"));
		    putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_SELECT_FLOW);
		    setEnabled(true);
		}
		
		/**
		 * Reads the user's choice once setVisible returns. Cancelling, or confirming without a
		 * flow, changes nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			RootContext root = _pane.getRootContext();
			if (root == null) return;
			
			ProjectManager projectManager = root.getProjectManager();
			ProjectListProvider pp = projectManager.getProjectListProvider();
			FlowSelectDialog dlg = new FlowSelectDialog(
					Application.getInstance().getMainFrame(),
					pp);
			try {
				dlg.pack();
				UIUtil.windowFitOntoScreen(dlg);
				dlg.setVisible(true);
				
				if (!dlg.isOK() || !dlg.isFlowSelected()) return;
				
				String projectName = dlg.getSelectedProjectName();
				String flowName = dlg.getSelectedFlowName();
				
				// An already active project is reused; otherwise it is loaded from its file path.
				// On an I/O or parse failure the stack trace is printed and the pane keeps its
				// current flow.
				Project project = projectManager.getActiveProject(projectName);
				if (project == null) {
					try {
						project = projectManager.loadProject(projectManager.getProjectFilePath(projectName));
					} catch (IOException | ParseException ex) {
						ex.printStackTrace();
						return;
					}
				}
				Flow flow = project.getFlow(flowName);
				_pane.setFlow(flow);
			} finally {
				dlg.dispose();
			}
		}
	}
	
}
