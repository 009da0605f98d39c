/*
 * Opens a trigger setting dialog for a connected server, starting in the state and trigger type
 * given at construction, with the current flow's project and flow names. actionPerformed returns
 * early unless the current root context is a connected ServerHomeNode. It may save the project
 * first, then shows and disposes the dialog and refreshes the home node. switchContext re-points
 * the inner adapter so connect and disconnect events re-run calcEnabled. State 0 needs only a
 * connected server, other states also need an editable flow. doExecute is empty because
 * actionPerformed is overridden.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeAdapter;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.server.TriggerControllerImpl;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.tm.TriggerSettingDialog;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;

/**
 * トリガー設定ダイアログを開くアクションです。
 */
public class TriggerSettingAction extends AbstractExecuteAction {

	/** 状態 */
	private int _state;
	/** トリガー種別 */
	private String _triggerType;

	/** ホームノードのアダプタ */
	private HomeNodeAdapter _adapter = new Adapter();

	/**
	 * トリガー設定ダイアログを開くアクションを構築します。
	 *
	 * @param caption	表示名
	 * @param iconName	アイコン名
	 * @param state		状態
	 * @param triggerType	トリガー種別
	 */
	public TriggerSettingAction(String caption, String iconName, int state, String triggerType) {
		putValue(Action.NAME,		caption);
		putValue(Action.SMALL_ICON,	IconConstants.getImageIcon(iconName));

		_state = state;
		_triggerType = triggerType;
		setEnabled(false);
	}

	/**
	 * トリガー設定ダイアログを開きます。
	 *
	 * @param e	アクションイベント情報
	 */
	public void actionPerformed(ActionEvent e) {
		// The application is fetched on each click rather than stored, unlike TriggerEditAction.
		Application app = Application.getInstance();

		// The checks are repeated at click time because the state can change after the action was
		// enabled.
		if (!(app.getCurrentRootContext() instanceof ServerHomeNode)) {
			return;
		}

		ServerHomeNode shn = (ServerHomeNode)app.getCurrentRootContext();
		if (!shn.isConnected()) {
			return;
		}

		TriggerSettingDialog dlg = new TriggerSettingDialog(app.getMainFrame(), UI.LABEL_EXECUTE_SETTING, true);

		String projectName = null;
		String flowName = null;
		// With no flow context the project and flow names stay null, which the state 0 case
		// allows.
		FlowContext fc = getFlowContext(app.getCurrentContext());
		if (fc != null) {
			projectName = fc.getFlow().getOwnerProject().getName();
			flowName = fc.getFlow().getName();

			// The project is saved only when that setting is on, the project is new or modified,
			// and it can be saved; a save error is shown, but the dialog still opens.
			if (ProjectManager.isSaveOnTrigger()) {
				ProjectContext pc = (ProjectContext)fc.getParentContext();
				ProjectNode pn = (ProjectNode)pc.getRelatedNode();
				if (!pn.isRegistered() || pc.isModified()) {
					if (pn.canSave()) {
						try {
							pn.save();

						} catch (IOException ex) {
							MessageDialog.showError(ex);
						}
					}
				}
			}
		}

		// The finally block disposes the dialog even if setting it up throws.
		try {
			dlg.setController(new TriggerControllerImpl(shn));
			dlg.setInitialState(_state, _triggerType, projectName, flowName);
			dlg.setLocationRelativeTo(app.getMainFrame());
			UIUtil.showWindowFitOntoScreen(dlg);

		} finally {
			dlg.dispose();
		}

		try {
			// The home node is refreshed after the dialog closes; an IOException is only printed.
			shn.refresh();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void switchContext(ApplicationEvent e) {
		// The application is taken from the event, not from Application.getInstance().
		Application app = e.getApplication();
		RootContext rc = app.getCurrentRootContext();

		// Re-pointing the adapter makes connect and disconnect events from the new root context
		// update this action.
		_adapter.setRootContext(rc);

		calcEnabled();
	}

	public void calcEnabled() {
		Application app = Application.getInstance();
		RootContext rc = app.getCurrentRootContext();

		// With state 0 a connected server while not debugging is enough.
		boolean enabled = !app.isDebugging() && (rc instanceof ServerHomeNode) && ((ServerHomeNode)rc).isConnected();
		// 状態0以外はフローが選択されていて編集可能な場合のみ有効
		if (_state != 0) {
			// For example, with state 1 and no flow open the action stays disabled even when
			// connected.
			enabled &= (getFlowContext(app.getCurrentContext()) != null) && !rc.isReadOnly();
		}
		setEnabled(enabled);
	}

	/**
	 * 何も行いません。
	 *
	 * @param app		アプリケーション
	 * @param fc		フロー実行に関する情報のコンテキスト
	 */
	protected void doExecute(DesignerApp app, FlowContext fc) {
		// ダミー
	}

	/**
	 * Each connect or disconnect event re-runs calcEnabled for this action.
	 */
	private class Adapter extends HomeNodeAdapter {

		/**
		 * サーバーとの接続時の動作を行います。
		 *
		 * @param e	ホームノードイベント情報
		 */
		public void connected(HomeNodeEvent e) {
			calcEnabled();
		}
		/**
		 * サーバーとの接続断の動作を行います。
		 *
		 * @param e	ホームノードイベント情報
		 */
		public void disconnected(HomeNodeEvent e) {
			calcEnabled();
		}
	}
}
