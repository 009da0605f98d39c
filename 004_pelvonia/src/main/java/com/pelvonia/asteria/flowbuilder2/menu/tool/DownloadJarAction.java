/*
 * Menu action that opens DownloadDialog for a server home node. It is enabled only when the base
 * rules of AbstractHomeNodeAction hold and the root context is a ServerHomeNode. When run, it
 * wraps that node's client in a FlowAdminClient, shows the dialog and disposes of it afterwards.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * 「JARをダウンロード」アクション.
 */
public class DownloadJarAction extends AbstractHomeNodeAction {
	/**
	 * コンストラクタ.
	 */
	public DownloadJarAction() {
		putValue(Action.NAME, UI.POPUPMENU_DOWNLOAD_JAR);
	}

	@Override
	public boolean isEnabled(RootContext rc) {
		return super.isEnabled(rc) && rc instanceof ServerHomeNode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Rechecks enablement, since the cast below needs a ServerHomeNode.
		if (!isEnabled()) {
			return;
		}
		Application app = Application.getInstance();
		ServerHomeNode shn = (ServerHomeNode)getRootContext();
		FlowAdminClient client = new FlowAdminClient(shn.getClient());

		DownloadDialog dlg = new DownloadDialog(app, client);
		try {
			UIUtil.showWindowFitOntoScreen(dlg);
		} finally {
		// The dialog only hides on close, so it is disposed here, even when showing it throws.
		dlg.dispose();
		}
	}
}
