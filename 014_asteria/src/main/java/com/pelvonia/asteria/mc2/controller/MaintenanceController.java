/*
 * Renders the maintenance tools page from the maintenance list API, under the tools menu.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class MaintenanceController extends ControllerBase {
	public MaintenanceController() {
		store("topMenu", TopMenu.tools);
		store("firstMenu", ToolsMenu.maintenance);
	}

	public void index() throws McException {
		ApiGet get = new ApiGet("/maintenance/list");
		callApi(get, "/tools/maintenance/index.vm");
	}
}
