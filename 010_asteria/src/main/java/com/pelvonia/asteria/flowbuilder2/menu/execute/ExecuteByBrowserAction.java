/*
 * Opens the chosen flow in the platform browser by building its URL on the connected server. The
 * getFlowContext override limits the action to flows under a ServerHomeNode whose ContextSetting
 * has an HTTP or HTTPS port, and that either sit in an HTTP directory with HTTP execution on or
 * are named by a URL trigger. getURL follows the same two branches: the first lets the home node
 * build the URL from the project file path and the flow name, and the second assembles scheme,
 * host, port and path from the matching trigger. doExecute hands the URL to Browser and shows any
 * MalformedURLException in an error dialog.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.util.Browser;

import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

public class ExecuteByBrowserAction extends AbstractExecuteAction {
	
	private static final int HTTP_DEFAULT_PORT = 80;
	private static final int HTTPS_DEFAULT_PORT = 443;

	public ExecuteByBrowserAction() {
		int mnemonic = KeyEvent.VK_B;
		putValue(NAME, UI.EXECUTE_BY_BROWSER + "(" + (char)mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("execBrowser.png"));
		setEnabled(false);
	}

	protected FlowContext getFlowContext(Context c) {
		FlowContext ret = super.getFlowContext(c);
		if (ret == null) return null;
		RootContext rc = ret.getRootContext();
		if (!(rc instanceof ServerHomeNode)) return null;
		ServerHomeNode shn = (ServerHomeNode)rc;
		ContextSetting cs = shn.getContextSetting();
		if (cs == null) return null;
		// A port of -1 counts as not set; with neither port there is no URL to open, so the flow
		// is rejected.
		if (cs.getHttpPort() == -1 && cs.getHttpsPort() == -1) return null;

		DirectoryNode dir = TreeUtil.getDirectoryNode(ret);
		// Same test as the first branch of getURL, so getURL reaches the trigger branch only for
		// flows where a matching URL trigger was found here.
		if (dir != null && dir.isHttp() && ret.getFlow().isHttpExecute()) {
			return ret;
		}
		
		return (getURLTrigger(ret) != null ? ret : null);
	}
	
	private URLTrigger getURLTrigger(FlowContext fc) {
		// Scans the home node's "url" triggers in order and returns the first whose project name
		// and flow name both equal the flow's. Triggers without a trigger object or project id are
		// skipped, and null means no match.
		ServerHomeNode shn = (ServerHomeNode)fc.getRootContext();
		Trigger[] ts = shn.getTriggers("url");
		if (ts == null) return null;
		for (int i = 0; i < ts.length; i++) {
			URLTrigger t = (URLTrigger)ts[i];
			TriggerObject to = t.getTriggerObject();
			if (to == null || to.getProjectId() == null) continue;
			String project = to.getProjectId().getName();
			String flow = to.getFlowName();
			if (fc.getFlow().getOwnerProject().getName().equals(project)
				&& fc.getFlow().getName().equals(flow)) {
				return t;
			}
		}
		return null;
	}

	private URL getURL(FlowContext fc) throws MalformedURLException {
		ServerHomeNode shn = (ServerHomeNode)fc.getRootContext();
		DirectoryNode dir = TreeUtil.getDirectoryNode(fc);
		if (dir != null && dir.isHttp() && fc.getFlow().isHttpExecute()) {
			String filepath = fc.getFlow().getOwnerProject().getFilePath();
			StringBuffer buf = new StringBuffer();
			buf.append(filepath).append('/').append(fc.getFlow().getName());
			return shn.createURL(buf.toString());
		} else {
			// getFlowContext admits a flow outside the first branch only when this lookup
			// succeeds, so t is expected to be non-null here.
			URLTrigger t = getURLTrigger(fc);
			// Stays http unless the trigger reports https and http is not reported or has no port.
			boolean bHttp = true;
			if (t.isHttp() && shn.getContextSetting().getHttpPort() != -1) {
				bHttp = true;
			} else if (t.isHttps()) {
				bHttp = false;
			}
			ContextSetting cs = shn.getContextSetting();
			// Worked case: a trigger reporting https while the http port is -1 gives bHttp false
			// and uses the https port. A trigger reporting http with an http port set stays http
			// and uses that port.
			int port = (bHttp ? cs.getHttpPort() : cs.getHttpsPort());
			// The trigger's URL is appended directly after the context path, with no separator
			// added.
			String path = cs.getContextPath() + t.getURL();
			String host = shn.getHost();
			// Only the part before the first colon is kept, because the port comes from the
			// context setting instead of the host string.
			if (host.indexOf(':') != -1) {
				host = host.substring(0, host.indexOf(':'));
			}
			return new URL((bHttp ? "http" : "https"), host, port, path);
		}
	}

	protected void doExecute(DesignerApp app, FlowContext fc) {
		try {
			URL url = getURL(fc);
			Browser b = Browser.getInstance();
			b.run(url);
		} catch (MalformedURLException e) {
			MessageDialog.showError(e);
		}
	}

}
