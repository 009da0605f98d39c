/*
 * Serves the flow status pages: each action marks its menu entries, checks through isRunning
 * whether the flow service reports status 2, and only then queries the flow API or probes the
 * metrics connection. When the service is at another status, the action sets noDisplayMessage and
 * renders its template itself instead of going through callApi. The menu and license flags set in
 * the constructor apply to every action.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.monitor.Control;

public class FlowStatusController extends ControllerBase {
	public static final String KEY_NO_AVAILABLE = "noAvailable";
	public static final String KEY_NO_ENABLED = "noEnabled";

	public FlowStatusController() {
		store("topMenu", TopMenu.status);
		store("firstMenu", StatusMenu.flow);

		store("aboveStandard", hasLicenseAboveStandard());
	}

	/**
	 * Reports whether FlowService has status 2; any other status also stores noExecute, so callers
	 * do not need to set it themselves.
	 */
	private boolean isRunning() {
		int flowServiceStatus = Control.status("FlowService");
		if(flowServiceStatus != 2) {
			store("noExecute", true);
			return false;
		} else {
			return true;
		}
	}
	
	public void request() throws McException {
		store("secondMenu", FlowStatusMenu.request);

		if(isRunning()) {
			ApiGet apiGet = new ApiGet("/flowapi/request/list");
			ApiResponse response = callApi(apiGet, "/status/flow/request.vm");
			// A failed response whose data carries code 5101 is shown as a no-display message
			// instead of the normal result.
			if (!response.isSuccess() && response.getData().getNumber("code", 0).intValue() == 5101) {
				store("noDisplayMessage", true);
			}
		} else {
			store("noDisplayMessage", true);
			// No API call is made when the service is not running, so the template is rendered
			// here directly.
			render("/status/flow/request.vm");
		}
	}

	public void context() throws McException {
		store("secondMenu", FlowStatusMenu.context);

		if(isRunning()) {
			ApiGet apiGet = new ApiGet("/flow/context/list");
			ApiResponse response = callApi(apiGet, "/status/flow/context.vm");
			// Same check as in request, but against code 5106.
			if (!response.isSuccess() && response.getData().getNumber("code").intValue() == 5106) {
				store("noDisplayMessage", true);
			}
		} else {
			store("noDisplayMessage", true);
			render("/status/flow/context.vm");
		}
	}

	public void graph() {
		store("secondMenu", FlowStatusMenu.graph);

		store("success", true);
		render("/status/flow/graph.vm");
	}

	public void flow() throws McException {
		store("secondMenu", FlowStatusMenu.flow);

		if(isRunning()) {
			ApiGet apiGet = new ApiGet("/flowapi/project/list");
			ApiResponse response = callApi(apiGet, "/status/flow/flow.vm");
			if (!response.isSuccess() && response.getData().getNumber("code").intValue() == 5101) {
				store("noDisplayMessage", true);
			}
		} else {
			store("noDisplayMessage", true);
			render("/status/flow/flow.vm");
		}
	}

	public void metrics() throws McException {
		store("secondMenu", FlowStatusMenu.metrics);
		store("success", true);

		render("/status/flow/metrics.vm");

		// The metrics page needs a standard plan license and a running service; otherwise only
		// noDisplayMessage is set.
		if (checkLicense("plan-standard")) {
			if (isRunning()) {
				try {
					ConnectionManager cm = ConnectionUtil.getSystemConnectionManager();
					// Getting the warp_metrics connection acts as a reachability check; a missing
					// resource or a connection error sets connectionFailed for the page.
					cm.getConnection("RDBConnection", "warp_metrics");
				} catch (ResourceNotFoundException | ConnectionException e) {
					store("connectionFailed", true);
				}
			} else {
				store("noDisplayMessage", true);
			}
		} else {
			store("noDisplayMessage", true);
		}
	}
}
