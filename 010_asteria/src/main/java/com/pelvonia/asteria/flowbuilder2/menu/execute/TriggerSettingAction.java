/*
 * Opens a trigger setting dialog for the current server home node, prefilled with the chosen
 * flow's project and flow names, and refreshes that node after the dialog closes. Each instance
 * carries an initial state and trigger type that it passes through to the dialog. The action is
 * enabled only when no debugging is running and the root is a connected ServerHomeNode; for any
 * state other than 0 it also needs a flow context on a root that is not read-only. switchContext
 * points the inner Adapter at the new root context, so connect and disconnect events also rerun
 * calcEnabled.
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
import com.pelvonia.asteria.tm.TriggerSettingDialog;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class TriggerSettingAction extends AbstractExecuteAction {
	
	private int _state;
	private String _triggerType;
	private HomeNodeAdapter _adapter = new Adapter();

	public TriggerSettingAction(String caption, String iconName, int state, String triggerType) {
		putValue(NAME, caption);
		putValue(SMALL_ICON, IconConstants.getImageIcon(iconName));
		_state = state;
		_triggerType = triggerType;
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		Application app = Application.getInstance();
		// Rechecks the server root and its connection at click time, because the enabled flag may
		// be stale.
		if (!(app.getCurrentRootContext() instanceof ServerHomeNode)) return;
		ServerHomeNode shn = (ServerHomeNode)app.getCurrentRootContext();
		if (!shn.isConnected()) return;
		
		TriggerSettingDialog dlg = new TriggerSettingDialog(app.getMainFrame(), UI.LABEL_EXECUTE_SETTING, true);
		String projectName = null;
		String flowName = null;
		// When no flow context applies, both names stay null and the dialog opens without a
		// project or flow.
		FlowContext fc = getFlowContext(app.getCurrentContext());
		if (fc != null) {
			projectName = fc.getFlow().getOwnerProject().getName();
			flowName = fc.getFlow().getName();
			
			// トリガ紐づけ実行時保存機能
			if (ProjectManager.isSaveOnTrigger()) {
				// Assumes the flow's parent context is a ProjectContext whose related node is a
				// ProjectNode.
				ProjectContext pc = (ProjectContext)fc.getParentContext();
				ProjectNode pn = (ProjectNode)pc.getRelatedNode();
				// A project that is unregistered or modified is saved before the dialog opens. A
				// failed save is reported, but the dialog still opens.
				if ( !pn.isRegistered() || pc.isModified() ) {
					// 未保存のプロジェクトまたは修正の入ったプロジェクトを保存
					if ( pn.canSave() ) {
						try {
							pn.save();
						} catch (IOException ex) {
							MessageDialog.showError(ex);
						}
					}
				}
			}	
		}
		// The finally block disposes of the dialog even if setup or display throws.
		try {
			dlg.setController(new TriggerControllerImpl(shn));
			dlg.setInitialState(_state, _triggerType, projectName, flowName);
			dlg.setLocationRelativeTo(app.getMainFrame());
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
		// Refreshes the server node after every dialog session, whatever was changed; an
		// IOException is only printed.
		try {
			shn.refresh();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebinds the adapter to the new root before calcEnabled, so that later connection events come
	 * from the current root.
	 */
	public void switchContext(ApplicationEvent e) {
		Application app = e.getApplication();
		RootContext rc = app.getCurrentRootContext();
		_adapter.setRootContext(rc);

		calcEnabled();
	}

	public void calcEnabled() {
		Application app = Application.getInstance();
		RootContext rc = app.getCurrentRootContext();
		boolean b = (!app.isDebugging()
			&& rc instanceof ServerHomeNode
			&& ((ServerHomeNode)rc).isConnected());
		// State 0 needs only a connected server. Every other state also needs a resolvable flow
		// context and a root that is not read-only.
		if (_state != 0) {
			b &= (getFlowContext(app.getCurrentContext()) != null && !rc.isReadOnly());
		}
		setEnabled(b);
	}

	/**
	 * All the work is done in actionPerformed, which this class overrides.
	 */
	protected void doExecute(DesignerApp app, FlowContext fc) {
		// empty
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//-- Inner Class
	private class Adapter extends HomeNodeAdapter {

		/**
		 * Connecting or disconnecting changes the isConnected test in calcEnabled, so both events
		 * recompute the enabled state.
		 */
		public void connected(HomeNodeEvent e) {
			calcEnabled();
		}

		public void disconnected(HomeNodeEvent e) {
			calcEnabled();
		}
		
	}

}
