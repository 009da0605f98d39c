/*
 * Shows the status page for one service, FlowService by default. It fetches the service list and,
 * for a matching service that is running or suspended and not external, also fetches its details.
 * For FlowService it additionally fetches trigger status. All results land in one DataMap for the
 * template.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

import java.util.HashMap;
import java.util.Map;

public class ServiceController extends ControllerBase {
	public ServiceController() {
		store("topMenu", TopMenu.tools);
		store("firstMenu", ToolsMenu.service);
	}

	public void index() throws McException {
		String serviceName = getParamString("service", "FlowService");
		DataMap dataMap = new DataMap();

		// The same dataMap is passed to every getDataResponse call and is what the page later
		// receives as "data".
		ApiResponse response  = getDataResponse(dataMap, "/service/list");
		if(response.isSuccess()) {
			for(DataMap serviceMap : dataMap.getDataMapArray("service").getList()) {
				// The name comparison ignores case, and only local services that are running or
				// suspended qualify; stopped or external ones keep just the list data.
				if(serviceMap.getString("name").equalsIgnoreCase(serviceName) && (serviceMap.getString("status").equalsIgnoreCase("running") || serviceMap.getString("status").equalsIgnoreCase("suspended")) && !serviceMap.getBoolean("external")) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("service", serviceName);
					response = getDataResponse(dataMap, "/service/info/list", params);

					if(serviceMap.getString("name").equalsIgnoreCase("FlowService") && response.isSuccess()) {
						// Trigger status is fetched only after the detail call succeeded, so a
						// failed detail response is left as the final result.
						response  = getDataResponse(dataMap, "/trigger/status/all/get");
					}
				}
			}
		}

		// response holds the last call made. If that failed, no data or success flag is stored,
		// but the page is still rendered.
		if(response.isSuccess()) {
			store("currentService", serviceName);
			store("data", dataMap);
			store("success", true);
		}

		render("/tools/service/index.vm");
	}
}
