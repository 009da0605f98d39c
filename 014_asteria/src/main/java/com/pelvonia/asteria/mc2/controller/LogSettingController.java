/*
 * Renders the log settings pages. The system page needs no API call and marks itself successful;
 * the purge and application pages fetch their data from the log API through callApi with their own
 * template.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class LogSettingController extends ControllerBase {
	public LogSettingController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.log);
	}

	public void system() throws McException {
		store("secondMenu", LogSettingsMenu.system);
		store("success", true);
		render("/settings/log/system.vm");
	}

	public void purge() throws McException {
		store("secondMenu", LogSettingsMenu.purge);
		ApiGet get = new ApiGet("/log/system/schedule/get");
		callApi(get, "/settings/log/purge.vm");
	}

	public void application() throws McException {
		store("secondMenu", LogSettingsMenu.application);
		ApiGet get = new ApiGet("/log/application/configuration/list");
		callApi(get, "/settings/log/application.vm");
	}
}
