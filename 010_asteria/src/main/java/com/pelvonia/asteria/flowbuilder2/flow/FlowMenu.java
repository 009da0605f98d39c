/*
 * Builds the right-click popup menu for a node in the flow tree, returning a menu only when the
 * node is a FlowContext and null for any other node. The menu mixes actions built fresh for that
 * flow context with shared menu items fetched by key from the application's MenuProvider. Browser
 * execution and the trigger-settings submenu appear only when the flow's root context is a
 * ServerHomeNode, and a flow-diff entry appears only under a HomeNode. The entries added by
 * addTreeMenu always come last. CloseAction closes the flow's frame content and is disabled when
 * that content is not currently added to the FrameContentManager.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.ExecuteByBrowserAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.RegisterTemplateAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveImageToFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.TreeEditableEditAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchSubFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.FlowDiffAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class FlowMenu extends TreeMenu {
	public FlowMenu(JTree tree) { super(tree); }

	public JPopupMenu getPopupMenu(Object node, Point p)
	{
		// The cast assumes the running Application is a DesignerApp; any other instance throws
		// ClassCastException before any node type is checked.
		DesignerApp app = (DesignerApp) Application.getInstance();
		MenuProvider provider = app.getMenuProvider();
		if (node instanceof FlowContext)
		{
			FlowContext fctx = (FlowContext) node;
			JPopupMenu menu = new JPopupMenu();
			menu.add(new CloseAction(app.getFrameContentManager(), fctx));
			menu.addSeparator();
			menu.add(new TreeEditableEditAction(fctx, fctx.getFlow().getName(), UI.FLOW_NAME));
			menu.add(provider.getMenuItem("Application.SaveCurrent"));
			menu.addSeparator();
			menu.add(provider.getMenuItem("Application.NewFlow"));
			menu.add(new SearchSubFlowAction(fctx));
			menu.add(new RegisterTemplateAction(fctx.getFlow()));
			menu.add(new SaveImageToFileAction(fctx.getFrameContent()));
			menu.addSeparator();
			menu.add(new TreeDnDAction.CopyFlowAction(fctx));
			menu.add(new TreeDnDAction.PasteFlowAction(fctx));
			menu.add(new TreeDnDAction.CloneFlowAction(fctx));
			menu.add(new ProjectMenu.DeleteFlowAction(fctx));
			menu.addSeparator();
			menu.add(provider.getMenuItem("Application.ExecuteFlow"));
			if (fctx.getRootContext() instanceof ServerHomeNode)
			{
				// The browser action is fetched as a shared Action rather than a menu item so
				// calcEnabled can refresh its enabled state before it is shown. The cast requires
				// the provider to hold an ExecuteByBrowserAction under this key.
				ExecuteByBrowserAction eba = (ExecuteByBrowserAction) provider.getAction("Application.ExecuteByBrowser");
				eba.calcEnabled();
				menu.add(eba);
			}
			menu.add(provider.getMenuItem("Application.DebugFlow"));
			// Uses the same server-root test as the browser entry, so all trigger kinds are
			// offered only for server-rooted flows.
			if (fctx.getRootContext() instanceof ServerHomeNode)
			{
				JMenu triggerMenu = new JMenu(UI.LABEL_EXECUTE_SETTING);
				triggerMenu.add(provider.getMenuItem("Trigger.List"));
				triggerMenu.addSeparator();
				triggerMenu.add(provider.getMenuItem("Trigger.URL"));
				triggerMenu.add(provider.getMenuItem("Trigger.SOAP"));
				triggerMenu.add(provider.getMenuItem("Trigger.FTP"));
				triggerMenu.add(provider.getMenuItem("Trigger.POP3"));
				triggerMenu.add(provider.getMenuItem("Trigger.Queue"));
				triggerMenu.add(provider.getMenuItem("Trigger.OneTime"));
				triggerMenu.add(provider.getMenuItem("Trigger.Interval"));
				triggerMenu.add(provider.getMenuItem("Trigger.Daily"));
				triggerMenu.add(provider.getMenuItem("Trigger.Weekly"));
				triggerMenu.add(provider.getMenuItem("Trigger.Monthly"));
				menu.add(triggerMenu);
			}
			if (fctx.getRootContext() instanceof HomeNode)
			{
				HomeNode hn = (HomeNode) fctx.getRootContext();
				menu.addSeparator();
				// The click point p goes through getScreenPoint before it is handed to the diff
				// action.
				menu.add(new FlowDiffAction(hn, fctx, getScreenPoint(p)));
			}
			menu.addSeparator();
			// Tree-level entries are appended after a separator, so they always follow the
			// flow-specific ones.
			addTreeMenu(menu);
			return menu;
		}
		else
		{
			// Non-flow nodes get no popup, so callers must handle a null result.
			return null;
		}
	}

	public static class CloseAction extends AbstractAction {
		private FrameContentManager _fcm;
		private FlowContext _context;

		public CloseAction(FrameContentManager fcm, FlowContext context)
		{
			_fcm = fcm;
			_context = context;
			// The same character 'C' supplies the "(C)" label suffix and the mnemonic; its code 67
			// equals KeyEvent.VK_C, so Alt+C triggers the item.
			int n = (int) 'C';
			putValue(Action.NAME, UI.POPUPMENU_CLOSE + "(" + (char) n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
			// The enabled state is computed once, when the action is built. getPopupMenu builds a
			// new CloseAction on each call, so the state reflects the moment the menu opens.
			setEnabled(_fcm.isAdded(context.getFrameContent()));
		}
		public void actionPerformed(ActionEvent e)
		{
			_fcm.close(_context.getFrameContent());
		}
	}
}
