/*
 * Menu action on a server home node: it wraps the node's client in a FlowAdminClient, opens the
 * jar download dialog with it, and disposes the dialog once setVisible returns.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;

import java.awt.event.ActionEvent;

public class DownloadJarAction extends AbstractHomeNodeAction {
	public DownloadJarAction() {
		putValue(NAME, UI.POPUPMENU_DOWNLOAD_JAR);
	}

	/**
	 * Enabled only when the base checks pass and the current root context is a ServerHomeNode,
	 * which the cast in actionPerformed relies on.
	 */
	protected boolean isEnabled(RootContext rc) {
		return super.isEnabled(rc) && rc instanceof ServerHomeNode;
	}

	public void actionPerformed(ActionEvent e) {
		// The enabled state is checked again, so a direct invocation while disabled never reaches
		// the cast below.
		if (!isEnabled()) {
			return;
		}
		Application app = Application.getInstance();
		ServerHomeNode shn = (ServerHomeNode)getRootContext();
		FlowAdminClient client = new FlowAdminClient(shn.getClient());
		DownloadDialog dlg = new DownloadDialog(app, client);
		try {
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
	}
}
