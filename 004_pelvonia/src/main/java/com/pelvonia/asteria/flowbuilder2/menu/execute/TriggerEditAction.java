/*
 * Opens a trigger setting dialog for a connected server, filled with the trigger type, second
 * type, schedule id and trigger name given at construction, and with the current flow's project
 * and flow names. actionPerformed returns early unless the current root context is a connected
 * ServerHomeNode. It may save the project first, then shows and disposes the dialog and refreshes
 * the home node. switchContext moves the inner adapter to the new root context, so connect and
 * disconnect events re-run calcEnabled. doExecute is empty because actionPerformed is overridden
 * here.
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
import javax.swing.JFrame;

/**
 * トリガー設定ダイアログを開くアクションです。
 */
public class TriggerEditAction extends AbstractExecuteAction {

	/** アプリケーション */
	private Application _app;

	/** メインフレーム */
	private JFrame _mainFrame;

	/** トリガー種別 */
	private String _triggerType;

	/** トリガー種別2 */
	private String _triggerType2;

	/** スケジュールID */
	private String _scheduleId;

	/** トリガー名 */
	private String _triggerName;

	/** ホームノードのアダプタ */
	private HomeNodeAdapter _adapter = new Adapter();

	/**
	 * トリガー設定ダイアログを開くアクションを構築します。
	 *
	 * @param triggerType	トリガー種別
	 * @param triggerType2	トリガー種別2
	 * @param scheduleId	スケジュールID
	 * @param triggerName	トリガー名
	 */
	public TriggerEditAction(String triggerType, String triggerType2, String scheduleId, String triggerName) {
		putValue(Action.NAME,		UI.LABEL_TRIGGER_LIST);
		putValue(Action.SMALL_ICON,	IconConstants.getImageIcon("tm_setting24.png"));

		_triggerType = triggerType;
		_triggerType2 = triggerType2;
		_scheduleId = scheduleId;
		_triggerName = triggerName;

		setEnabled(false);

		// The application and main frame are read once here and reused on every click.
		_app = Application.getInstance();
		_mainFrame = _app.getMainFrame();
	}

	/**
	 * トリガー設定ダイアログを開きます。
	 *
	 * @param e	アクションイベント情報
	 */
	public void actionPerformed(ActionEvent e) {
		// The server and connection checks are repeated at click time because the state can change
		// after the action was enabled.
		if (!(_app.getCurrentRootContext() instanceof ServerHomeNode)) {
			return;
		}

		ServerHomeNode shn = (ServerHomeNode)_app.getCurrentRootContext();
		if (!shn.isConnected()) {
			return;
		}

		TriggerSettingDialog dlg = new TriggerSettingDialog(_mainFrame, UI.LABEL_EXECUTE_SETTING, true);

		String projectName = null;
		String flowName = null;
		// With no flow context the project and flow names passed to the dialog stay null.
		FlowContext fc = getFlowContext(_app.getCurrentContext());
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
			dlg.setInitialNewState(_triggerType, _triggerType2, _scheduleId, _triggerName, projectName, flowName);
			dlg.setLocationRelativeTo(_mainFrame);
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

	/**
	 * アクティブなアプリケーションコンテキストを切り替えます。
	 *
	 * @param e	アプリケーションイベント情報
	 */
	public void switchContext(ApplicationEvent e) {
		RootContext rc = _app.getCurrentRootContext();
		// Re-pointing the adapter makes connect and disconnect events from the new root context
		// update this action.
		_adapter.setRootContext(rc);

		calcEnabled();
	}

	/**
	 * コンポーネントの活性状態を計算します。
	 */
	public void calcEnabled() {
		RootContext rc = _app.getCurrentRootContext();

		// The action is enabled only when not debugging and the root is a connected
		// ServerHomeNode.
		boolean enabled = !_app.isDebugging() && (rc instanceof ServerHomeNode) && ((ServerHomeNode)rc).isConnected();

		// This action additionally needs a flow context and a root context that is not read-only,
		// whatever the trigger type.
		enabled &= (getFlowContext(_app.getCurrentContext()) != null) && !rc.isReadOnly();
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
	 * ホームノードのアダプタです。
	 */
	private class Adapter extends HomeNodeAdapter {

		/**
		 * サーバーとの接続時の動作を行います。
		 *
		 * @param e	ホームノードイベント情報
		 */
		public void connected(HomeNodeEvent e) {
			// Connection changes re-run calcEnabled, so the action follows the server state.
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
