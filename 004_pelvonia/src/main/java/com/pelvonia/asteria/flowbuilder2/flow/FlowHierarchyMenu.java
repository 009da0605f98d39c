/*
 * Supplies the actions of the flow hierarchy view: choosing a flow, refreshing, and opening the
 * selected, next or previous target. The same Action objects go into each popup menu and are
 * registered with a MenuProvider, so one setEnabled call updates every place they appear.
 * doCalcEnabled is the shared condition: the application must not be debugging, and the pane's
 * root context must be a connected ServerHomeNode. calcEnabled combines that condition with two
 * flags from the caller. Each action forwards its work to the FlowHierarchyPane.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowHierarchyPane.TARGET;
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

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

public class FlowHierarchyMenu implements PopupMenuProvider
{

	/** フローヒエラルキーペイン */
	private FlowHierarchyPane _pane;

	private SelectFlowAction _select;
	private OpenTargetAction _openNext;
	private OpenTargetAction _openSelect;
	private OpenTargetAction _openPrevious;
	private RefreshHierarchyAction _refresh;

	/**
	 * コンストラクタ
	 */
	public FlowHierarchyMenu(FlowHierarchyPane pane)
	{
		_pane = pane;

		// The actions are created only after _pane is set, because each action constructor calls
		// doCalcEnabled, which reads _pane.
		_select = new SelectFlowAction();
		_openSelect = new OpenTargetAction(TARGET.SELECT);
		_openNext = new OpenTargetAction(TARGET.NEXT);
		_openPrevious = new OpenTargetAction(TARGET.PREVIOUS);
		_refresh = new RefreshHierarchyAction();
	}
	@Override
	public JPopupMenu getPopupMenu(Object userObj, Point loc)
	{
		// A new popup is built on every call. It also gets a checkbox that toggles the pane's
		// toolbar, and it is then passed to DockingMenuCustomizer with the pane.
		JPopupMenu ppm = new JPopupMenu();

		ppm.add(_select);
		ppm.add(_refresh);
		ppm.add(_openSelect);
		ppm.add(_openNext);
		ppm.add(_openPrevious);
		ppm.addSeparator();

		ppm.add((new JCheckBoxMenuItemEx(new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE,
			_pane.getToolBar()))));

		DockingMenuCustomizer.customize(ppm, _pane, false);

		return ppm;
	}

	public void initMenuProvider(MenuProvider mp)
	{
		// These keys are how the MenuProvider finds the shared action instances.
		mp.addMenuItem("FlowHierarchy.Select", _select);
		mp.addMenuItem("FlowHierarchy.Refresh", _refresh);
		mp.addMenuItem("FlowHierarchy.OpenSelect", _openSelect);
		mp.addMenuItem("FlowHierarchy.OpenNext", _openNext);
		mp.addMenuItem("FlowHierarchy.OpenPrevious", _openPrevious);
	}

	/**
	 * メニュー、ツールバーの状態更新をします。
	 */
	public void calcEnabled(boolean openEnable, boolean openMulti)
	{
		enable(doCalcEnabled(), openEnable, openMulti);
	}
	/**
	 * b gates every action; opening the selected target also needs openEnable, and next/previous
	 * need openMulti. For example, b=true, openEnable=true and openMulti=false enables select,
	 * refresh and open-selected but disables next and previous.
	 */
	public void enable(boolean b, boolean openEnable, boolean openMulti)
	{
		_select.setEnabled(b);
		_refresh.setEnabled(b);
		_openSelect.setEnabled(b && openEnable);
		_openNext.setEnabled(b&&openMulti);
		_openPrevious.setEnabled(b&&openMulti);
	}

	private boolean doCalcEnabled()
	{
		Application app = Application.getInstance();
		if (app.isDebugging()) {
			return false;
		}
		RootContext context = _pane.getRootContext();
		// Any other root type, including a missing root, leaves every action disabled.
		if (context != null && context instanceof ServerHomeNode) { // 現状はリポジトリのみ対象.
			ServerHomeNode server = (ServerHomeNode) context;
			return server.isConnected();
		}
		return false;
	}

	/**
	 * Lets the user pick a project and flow in a dialog, loads the project if it is not active
	 * yet, and makes that flow the pane's background.
	 */
	private class SelectFlowAction extends AbstractAction
	{

		@SuppressWarnings("unused")
		private Flow _flow = null;

		public SelectFlowAction()
		{
			super();

			putValue(Action.NAME, UI.POPUPMENU_SELECT_FLOW);
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("flow24.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_SELECT_FLOW);

			this.setEnabled(doCalcEnabled());
		}
		public void actionPerformed(ActionEvent e)
		{

			// ルートコンテキストの取得
			RootContext root = _pane.getRootContext();
			if (root == null) {
				return;
			}
			// プロジェクトリストプロバイダコールバックインスタンスの取得
			ProjectManager projectManager = root.getProjectManager();
			ProjectListProvider pp = projectManager.getProjectListProvider();

			// フロー選択ダイアログを表示させる。
			FlowSelectDialog dlg = new FlowSelectDialog(
				Application.getInstance().getMainFrame(),
				pp);
			try {
				dlg.pack();
				UIUtil.windowFitOntoScreen(dlg);

				// Execution continues only after the dialog closes, so the getters below read the
				// user's final choice.
				dlg.setVisible(true); // モーダル・・・

				// Cancelling, or closing without a flow chosen, leaves the pane unchanged.
				if (!dlg.isOK()) {
					return;
				}

				if (!dlg.isFlowSelected()) {
					return;
				}

				String projectName = dlg.getSelectedProjectName();
				String flowName = dlg.getSelectedFlowName();

				Project project = projectManager.getActiveProject(projectName);
				if (project == null) {

					// プロジェクトを読込ませる。
					try {
						// If the project fails to load, the stack trace is printed and the action
						// ends with the pane unchanged; the finally block still disposes the
						// dialog.
						project = projectManager
							.loadProject(projectManager.getProjectFilePath(projectName));

					} catch (IOException | ParseException ex) {
						ex.printStackTrace();
						return;
					}

				}

				Flow flow = project.getFlow(flowName);

				_pane.setFlowBackground(flow);

			} finally {
				// Runs on every exit path, including the early returns above.
				dlg.dispose();
			}

		}

	}

	/**
	 * Opens one fixed direction of the hierarchy. SELECT and NEXT get their own label and icon,
	 * and any other target gets the previous-target label and icon.
	 */
	private class OpenTargetAction extends AbstractAction
	{
		/**
		 * This default is always overwritten by the constructor argument.
		 */
		private TARGET _target = TARGET.NEXT;
		public OpenTargetAction(TARGET target)
		{
			super();

			if (target.equals(TARGET.SELECT)) {
				putValue(Action.NAME, UI.POPUPMENU_OPEN_SELECT);
				putValue(Action.SMALL_ICON, IconConstants.getImageIcon("subflow24.png"));
				putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_OPEN_SELECT);
			} else if (target.equals(TARGET.NEXT)) {
				putValue(Action.NAME, UI.POPUPMENU_OPEN_NEXT);
				putValue(Action.SMALL_ICON, IconConstants.getImageIcon("move_up24.png"));
				putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_NEXT);
			} else {
				putValue(Action.NAME, UI.POPUPMENU_OPEN_PREVIOUS);
				putValue(Action.SMALL_ICON, IconConstants.getImageIcon("move_down24.png"));
				putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_PREVIOUS);
			}
			this.setEnabled(doCalcEnabled());

			_target = target;

		}
		public void actionPerformed(ActionEvent e)
		{

			_pane.openTarget(_target);

		}

	}
	/**
	 * Re-runs the pane's hierarchy search for the current flow.
	 */
	private class RefreshHierarchyAction extends AbstractAction
	{
		public RefreshHierarchyAction()
		{
			super();

			putValue(Action.NAME, UI.POPUPMENU_REFRESH);
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);

			this.setEnabled(doCalcEnabled());
		}
		public void actionPerformed(ActionEvent e)
		{

			_pane.reSearch();

		}

	}
}
