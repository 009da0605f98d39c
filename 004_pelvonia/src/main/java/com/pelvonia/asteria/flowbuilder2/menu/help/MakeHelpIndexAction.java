/*
 * Rebuilds the help index pages and then opens the help. When the current root context is a
 * connected server node, the server is asked by an HTTP POST to rebuild its index from the palette
 * file. Otherwise the pages are rendered locally from template files under the client docs
 * directory. Either way the help is shown afterwards through ShowHelpAction.
 */
package com.pelvonia.asteria.flowbuilder2.menu.help;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.util.HelpBuilder;
import com.pelvonia.asteria.flowengine2.util.HelpUtil;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.util.file.FileUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * ヘルプインデックス更新
 */
public class MakeHelpIndexAction
	extends AbstractAction
{

/* (非 Javadoc)
 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
 */
	public void actionPerformed(ActionEvent e)
	{
		Context rc = Application.getInstance().getCurrentRootContext();
		boolean bServer = false;
		if (rc instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode) rc;
			if (shn.isConnected()) {
				executeServer(shn);
				// executeServer catches its own errors, so a failed request still counts as the
				// server path and no local rebuild follows.
				bServer = true;
			}
		}
		if (! bServer) {
			executeClient();
		}
		// Runs after either rebuild, passing on the same event.
		new ShowHelpAction().actionPerformed(e);
	}

	private void executeClient()
	{
		DesignerApp app = (DesignerApp) Application.getInstance();
		HelpBuilder helpBuilder = new HelpBuilder(app.getPaletteManager());
		helpBuilder.setEncoding("UTF-8");

		File docDir = ClientPathManager.getDocsDir();
		File designerDocDir = new File(docDir, "/flow/designer");

		// The same connection list feeds the main page, the topic pages and the help under
		// flow/mc.
		List<HelpUtil.ConnectionInfo> connectionInfoList = Application.getInstance().getConnectionInfoList();

		// Each step pairs a template with the HTML file it writes. A failure in any step skips all
		// later steps, and actionPerformed still opens the help.
		try {
			/*
			 * 一覧ページ
			 */
			// 1-1. componentList.html
			helpBuilder.buildListIndexHtml(
				"Component",
				new File(designerDocDir, "componentList.vm"),
				new File(designerDocDir, "componentList.html"));

			// 1-2. functionList.html
			helpBuilder.buildListIndexHtml(
				"Function",
				new File(designerDocDir, "functionList.vm"),
				new File(designerDocDir, "functionList.html"));

			/*
			 * インデックス
			 */
			// 2-1. componentIndex.html
			helpBuilder.buildListIndexHtml(
				"Component",
				new File(designerDocDir, "componentIndex.vm"),
				new File(designerDocDir, "componentIndex.html"));

			// 2-2. functionIndex.html
			helpBuilder.buildListIndexHtml(
				"Function",
				new File(designerDocDir, "functionIndex.vm"),
				new File(designerDocDir, "functionIndex.html"));

			// 3-1. ヘルプメインページ
			helpBuilder.buildConnectionListHtml(
				connectionInfoList,
				new File(designerDocDir, "mainList.vm"),
				new File(designerDocDir, "mainList.html"));

			// 4. トピック
			File flowserviceDocDir = new File(designerDocDir, "flowservice");
			// 4-1. connection
			helpBuilder.buildConnectionListHtml(
				connectionInfoList,
				new File(flowserviceDocDir, "topic_connection_set.vm"),
				new File(flowserviceDocDir, "topic_connection_set.html"));
			// 4-2. flowelement
			helpBuilder.buildConnectionListHtml(
				connectionInfoList,
				new File(flowserviceDocDir, "topic_flowelement.vm"),
				new File(flowserviceDocDir, "topic_flowelement.html"));

			/*
			 * 全部出力
			 */
			// 5-1. component
			helpBuilder.buildAllHtml("Component", new File(designerDocDir, "/reference/component/componentAll.html"));
			// 5-2. function
			helpBuilder.buildAllHtml("Function", new File(designerDocDir, "/reference/function/functionAll.html"));

			/*
			 * MC向けヘルプ
			 */
			File mcDocDir = new File(docDir, "flow/mc");
			// The body map is read from the mc docs directory and passed, with the connection
			// list, into the index template there.
			Map<String, String> connectionBodyMap = HelpUtil.createConnectionBodyMap(mcDocDir);

			helpBuilder.buildMcHtml(
					connectionInfoList,
					connectionBodyMap,
					new File(mcDocDir, "index.vm"),
					new File(mcDocDir, "index.html"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void executeServer(ServerHomeNode shn)
	{
		try {
			ApplicationLocaleController ctl = ApplicationLocaleController.getController();
			Locale locale = ctl.getLocale();

			// The palette file in the user profile wins; the copy in the configuration directory
			// is sent only when that file does not exist.
			File f = Application.getUserProfileFile(AppConstants.PALETTE_FILENAME);
			if (! f.exists()) {
				f = new File(Application.getInstance().getConfDir(), AppConstants.PALETTE_FILENAME);
			}

			URI uri = shn.getServerURI("/help/makeIndex"); //$NON-NLS-1$
			HttpClient client = new HttpClient();
			HttpRequest request = new HttpRequest(HttpMethod.POST, uri.toURL());

			// The header combines language and country when a country is present. For example,
			// Japanese in Japan gives "ja-JP", and English with no country gives "en".
			String lang = locale.getCountry();
			if (lang != null && ! lang.isEmpty()) {
				lang = locale.getLanguage() + '-' + lang;
			}
			else {
				lang = locale.getLanguage();
			}

			request.getHeaders().addHeader(new HttpHeader("Accept-Language", lang)); //$NON-NLS-1$
			request.setHttpVersion(HttpVersion.HTTP_10);
			// The palette file's contents are the request body.
			request.setBody(FileUtil.readFile(f));
			// The response is not read; only HttpException and IOException are caught and printed.
			client.execute(request, null);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
