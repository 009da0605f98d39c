/*
 * Opens the debug settings dialog, starts the current debugger with the request chosen there, and
 * then listens to that debugger to show its progress in the designer. doExecute registers this
 * object as a listener and puts a new DebuggerPane into the "Debugger" docking frame.
 * debuggerStateChanged retitles, shows or hides that frame, and on status 0 unregisters the
 * listener. runningStateChanged loads projects as needed, finds the current and next components,
 * draws passed-link counts and highlights the flow panel. _panel holds the last highlighted panel,
 * and _usedPanelList collects every panel given debugger data so they can be reset later.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerEvent;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerListener;
import com.pelvonia.asteria.flowbuilder2.execute.DebugDialog;
import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.execute.DebuggerInfo;
import com.pelvonia.asteria.flowbuilder2.execute.DebuggerPane;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.ExceptionBreakInfo;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.FlowNameToLinkCountMap;
import com.pelvonia.asteria.flowengine2.execute.debugger.LinkCountInfo;
import com.pelvonia.asteria.flowengine2.execute.debugger.LinkNameToCountMap;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.jidesoft.docking.DockableFrame;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 「デバッグ実行」アクションです。
 */
public class DebugFlowAction extends AbstractExecuteAction implements DebuggerListener {

	/** デバッグ点滅時のフローパネルです。 */
	private FlowPanel _panel	= null;

	/** デバッガーへの情報を通知したフローパネルのリストです。(後で初期化処理を行う為) */
	private List<FlowPanel> _usedPanelList = new ArrayList<FlowPanel>();

	/**
	 * 「デバッグ実行」アクションを構築します。
	 */
	public DebugFlowAction() {
		// The key code doubles as the letter shown after the menu name, so VK_D yields a name
		// ending in "(D)".
		int mnemonic = KeyEvent.VK_D;
		putValue(Action.NAME,			UI.POPUPMENU_DEBUG + "(" + (char)mnemonic + ")");
		putValue(Action.MNEMONIC_KEY,	Integer.valueOf(mnemonic));
		putValue(Action.SMALL_ICON,		IconConstants.getImageIcon("debugstart.png"));

		setEnabled(false);
	}

	/**
	 * デバッグ実行します。
	 * <p>
	 * 　・デバッグダイアログを開いて設定を行います。
	 * 　・キャンセルであればここで処理を終了します。
	 * 　・デバッグ実行を開始します。
	 * </p>
	 *
	 * @param app		アプリケーション
	 * @param fc		フロー実行に関する情報のコンテキスト
	 */
	protected void doExecute(DesignerApp app, FlowContext fc) {
		// デバッグ実行に関するダイアログを開く
		DebugDialog dlg = DebugDialog.getInstance();
		// The dialog is a shared singleton: it is built, packed and centred on the main frame only
		// on first use, and later calls reuse it where it was left.
		if (dlg == null) {
			dlg = new DebugDialog(app.getMainFrame(), UI.LABEL_DEBUG_FLOW);
			dlg.pack();
			dlg.setLocationRelativeTo(app.getMainFrame());
			DebugDialog.setInstance(dlg);
		}

		// 設定を再読み込みしてダイアログを表示
		DebuggerInfo.Configuration.reload();
		// The reused dialog is cleared and given the current flow before every showing, so
		// settings from an earlier flow do not carry over.
		dlg.clear();
		dlg.setFlow(fc.getFlow());
		UIUtil.showWindowFitOntoScreen(dlg);
		// OKで無かったら終了
		if (!dlg.isOK()) {
			return;
		}

		// デバッグモードにする
		app.setDebugging(true);

		// デバッグ実行
		Debugger d = app.getDebuggerManager().getCurrentDebugger();
		// The listener is added before execute so the first state and running events reach this
		// object; debuggerStateChanged removes it again on status 0.
		d.addDebuggerListener(this);

		DockableFrame f = getFrame();
		// Each run gets a fresh DebuggerPane; getDebuggerPane casts the frame content, so it
		// expects this pane to be in place while debugging.
		f.setContentPane(new DebuggerPane(app.getDebuggerManager()));
		f.getDockingManager().showFrame(f.getKey(), true);
		// The frame cannot be hidden by the user while debugging; the status 0 branch makes it
		// hidable again before hiding it.
		f.setHidable(false);

		d.execute(dlg.getRequest(), dlg.isSuspendOnStart(), dlg.isReserve());
		// The focus request is queued on the event thread so it runs after the frame shown above
		// has been laid out.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getDebuggerPane().requestFocus();
			}
		});
	}

	/**
	 * デバッガーのドッキングフレームを取得します。
	 * @return	デバッガーのドッキングフレーム
	 */
	private DockableFrame getFrame() {
		Application app = Application.getInstance();
		MainFrame mf = (MainFrame)app.getMainFrame();
		// The frame is looked up by the "Debugger" key on every call, not cached.
		return mf.getDockingManager().getFrame("Debugger");
	}

	/**
	 * デバッガーのドッキングフレームの可視のコンテンツペインを取得します。
	 * @return	 デバッガーのドッキングフレームの可視のコンテンツペイン
	 */
	private DebuggerPane getDebuggerPane() {
		DockableFrame f = getFrame();
		return (DebuggerPane)f.getContentPane();
	}

	/**
	 * デバッガーの情報を通知します。
	 *
	 * @param e	デバッガーからのイベント情報
	 */
	public void debuggerStateChanged(DebuggerEvent e) {
		Debugger d = e.getDebugger();

		DockableFrame f = getFrame();
		String title = null;
		// A status outside 0 to 4 leaves title null, so the plain debugger title is used.
		switch (d.getStatus()) {
		case 1:	// 実行中
			// Only the running status brings a hidden frame back into view.
			if (f.isHidden()) {
				f.getDockingManager().showFrame(f.getKey(), true);
			}
			title = UI.DEBUGGER_STATE_RUNNING;
			break;

		case 2:	// 中断
			title = UI.DEBUGGER_STATE_SUSPEND;
			break;

		case 3:	// キュー
			title = UI.DEBUGGER_STATE_QUEUE;
			break;

		case 4:	// 待機
			title = UI.DEBUGGER_STATE_WAIT;
			break;

		case 0:	// 終了
			// On status 0 the pane is swapped for an empty JPanel, the frame is hidden,
			// highlighting stops and this listener unregisters, so no further events arrive for
			// that debugger.
			f.setContentPane(new JPanel());
			f.setHidable(true);
			f.getDockingManager().hideFrame(f.getKey());

			// 点滅は終わる
			if (_panel != null) {
				// Only the last highlighted panel is reset here; other panels in _usedPanelList
				// keep their link counts for the caller to reset.
				_panel.setDebuggerComponent(null, null);
				_panel.initDebuggerInfo();
			}
			d.removeDebuggerListener(this);
			break;
		}

		// For example status 2 gives TITLE_DEBUGGER + " - " + DEBUGGER_STATE_SUSPEND, while status
		// 0 gives TITLE_DEBUGGER alone.
		if (title == null) {
			title = UI.TITLE_DEBUGGER;

		} else {
			title = UI.TITLE_DEBUGGER + " - " + title;
		}

		f.setTitle(title);
	}

	/**
	 * プロジェクトを取得します。
	 * <p>
	 * 　・プロジェクトを取得します。
	 * 　・プロジェクトが取得できなかった場合はプロジェクトのパスを取得し、プロジェクトをファイルから開きます。
	 * </p>
	 *
	 * @param d				デバッガー
	 * @param projectName	プロジェクト名
	 * @param bStep			プロジェクトのパスが無い場合にステップ実行するか
	 * @return	プロジェクト
	 */
	private Project getProject(final Debugger d, String projectName, boolean bStep) {
		Project project = null;

		ProjectManager pm = d.getHomeNode().getProjectManager();
		// An already open project is used as is; only otherwise is it loaded from the file path
		// the project manager knows.
		project = pm.getActiveProject(projectName);
		if (project == null) {
			try {
				String filepath = pm.getProjectFilePath(projectName);
				// With no known path the method returns null; when bStep is true it first queues
				// d.step() so the debugger moves past a flow that cannot be shown.
				if (filepath == null) {
					if (bStep) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								d.step();
							}
						});
					}

					return null;
				}

				// （ファイルロックが使用可能な時に）ロック処理を行う
				boolean bEditable = !d.getHomeNode().isReadOnly();
				if (bEditable) {
					bEditable = d.getHomeNode().lockFile(filepath);
					if (!bEditable) {
						Application.getInstance().getHintManager().showHint("fileLockFailed");
					}
				}

				project = pm.loadProject(filepath);
				// Adding the loaded project lets later calls find it through getActiveProject
				// instead of loading it again.
				pm.addProject(project);

				if (!bEditable) {
					project.getContext().setReadOnly(true);
				}

			} catch (IOException ex) {
				// On a load or parse error the message is shown and null is returned, which
				// callers treat as a missing project.
				MessageDialog.showError(ex);

			} catch (ParseException ex) {
				MessageDialog.showError(ex);
			}
		}

		return project;
	}

	/**
	 * デバッグ実行の動作を行います。
	 *
	 * @param e	デバッガーからのイベント情報
	 */
	public void runningStateChanged(DebuggerEvent e) {
		Debugger d = e.getDebugger();
		// The previous highlight is cleared first, so at most one panel blinks at a time.
		if (_panel != null) {
			_panel.setDebuggerComponent(null, null);
		}
		_panel = null;

		RunningStatus rs = d.getRunningStatus();
		// With no running status nothing is shown, and no exception break is reported either.
		if (rs == null) {
			return;
		}

		// Without a project id the flow display is skipped, but the exception break check below
		// still runs.
		if (rs.getProjectId() != null) {
			// bStep is true here, so a project that cannot be opened makes the debugger step on.
			Project project = getProject(d, rs.getProjectId().getName(), true);
			if (project == null) {
				return;
			}

			Flow flow = project.getFlow(rs.getFlowName());

            Application.getInstance().setCurrentContext(flow.getFlowContext());

			Component current = getComponent(flow, rs.getComponentName());
			Component next = getComponent(flow, rs.getNextComponentName());

			// The component after an inline subflow start is looked up only when the status flags
			// it.
			Component inlineSubFlowStartNextComponent = null;
			if (rs.isNextInlineSubFlowStartComponent()) {
				inlineSubFlowStartNextComponent = getComponent(flow, rs.getInlineSubFlowStartNextComponent());
			}

			// 全てのリンクの矢印を更新する
			changeAllPassedLink(d, rs.getPassedLinkCountInfo());

			// リンク矢印点滅
			_panel = getFlowPanel(flow);
			// The highlight goes to the flow that holds the current component, before the
			// parent-flow switch below.
			_panel.setDebuggerComponent(current, next, rs.getCurrentInputLinkNameList(),
					rs.loopBack(), inlineSubFlowStartNextComponent, rs.isRunning());

			// 2段ステップで実行中フロー再設定
			if (rs.isSubFlowComponent() && rs.getStepNumber() == 1 && rs.getParentProjectId() != null) {
				// For a subflow component at step 1, the pane and mapping dump use the parent
				// flow; bStep is false so no extra step is queued.
				Project temp = getProject(d, rs.getParentProjectId().getName(), false);
				if (temp != null) {
					project = temp;
					flow = project.getFlow(rs.getParentFlowName());
				}
			}

			// Mapper2のステップ情報のダンプ
			if (   rs.isDumpMapping()
				&& rs.getStepNumber() == 1
				&& "Mapper2".equals(current == null ? null : current.getObjectName())) {
				// Existing mappings are used if the component carries them; otherwise the flow
				// mapper controller prepares them from the flow and component.
				Mappings mps = (Mappings)current.getAttribute(Mappings.KEY);
				if (mps == null) {
					FlowMapperController fmc = (FlowMapperController)current.getAttribute(FlowMapperController.KEY);
					mps = fmc.prepareMappings(flow, current);
				}
				// This replaces the flow context set earlier as the current context.
				Application.getInstance().setCurrentContext(mps.getContext());
			}

			DebuggerPane dp = getDebuggerPane();
			if (dp != null) {
				dp.setRunningStatus(flow, rs);
			}
		}

		// 例外停止
		if (rs.isExceptionBreak()) {
			ExceptionBreakInfo info = rs.getExceptionBreakInfo();

			String exFlow = info.getExceptionFlowName();
			// Null becomes LABEL_NO_SETTING; a name with the system prefix shows the text after
			// its first tab in parentheses, so "@$@system@$@x\tErr" becomes "(Err)". Without a tab
			// it is left as is.
			if (exFlow == null) {
				exFlow = UI.LABEL_NO_SETTING;

			} else if (exFlow.startsWith("@$@system@$@")) {
				int idx = exFlow.indexOf('\t');
				if (idx != -1) {
					exFlow = "(" + exFlow.substring(idx + 1)+ ")";
				}
			}

			MessageDialog.showError(2273, info.getComponentName(), info.getExceptionMessage(), exFlow);
		}
	}

	/**
	 * デバッガーへの情報を通知したフローパネルのリストを取得します。
	 * @return	デバッガーへの情報を通知したフローパネルのリスト
	 */
	public List<FlowPanel> getUsedFlowPanelList() {
		// The field itself is returned, not a copy, so changes by callers affect this action's
		// list.
		return _usedPanelList;
	}

	/**
	 * フローパネルを取得します。
	 *
	 * @param flow					フロー
	 * @return	フローパネル
	 */
	private FlowPanel getFlowPanel(Flow flow) {
		FlowPanel panel = (FlowPanel)flow.getFlowContext().getFrameContent().getPanel();
		// The contains check keeps each panel in the list once, even when several flows are
		// highlighted repeatedly.
		if (!_usedPanelList.contains(panel)) {
			_usedPanelList.add(panel);
		}

		return panel;
	}

	/**
	 * コンポーネントを取得します。
	 *
	 * @param flow					フロー
	 * @param componentName		コンポーネント名
	 * @return	コンポーネント
	 */
	private Component getComponent(Flow flow, String componentName) {
		if (componentName != null) {
			// Text from the last '#' on is dropped before lookup, so "Mapper1#2" looks up
			// "Mapper1"; a null name returns null.
			int idx = componentName.lastIndexOf('#');
			if (idx != -1) {
				componentName = componentName.substring(0, idx);
			}
		}
		return (componentName == null ? null : (Component)flow.getObject(componentName));
	}

	/**
	 * リンクの矢印を更新します。
	 * @param debugger				デバッガー
	 * @param passedLinkCountInfo	リンクの矢印の情報
	 */
	private void changeAllPassedLink(Debugger debugger, LinkCountInfo passedLinkCountInfo) {
		if (passedLinkCountInfo == null) {
			return;
		}

		for (Map.Entry<ProjectId, FlowNameToLinkCountMap> entry : passedLinkCountInfo.entrySet()) {
			ProjectId projectId = entry.getKey();
			FlowNameToLinkCountMap flowNameToLinkCountMap = entry.getValue();

			// bStep is false here, so a project that cannot be opened is skipped without stepping
			// the debugger.
			Project targetProject = getProject(debugger, projectId.getName(), false);
			if (targetProject == null) {
				continue;
			}

			for (Map.Entry<String, LinkNameToCountMap> entry2 : flowNameToLinkCountMap.entrySet()) {
				String flowName = entry2.getKey();
				LinkNameToCountMap linkNameToCountMap = entry2.getValue();

				Flow targetFlow = targetProject.getFlow(flowName);
				// Each panel updated here is recorded in _usedPanelList through getFlowPanel.
				FlowPanel targetFlowPanel = getFlowPanel(targetFlow);
				targetFlowPanel.setDebuggerAllLinkLines(linkNameToCountMap);
			}
		}
	}
}
