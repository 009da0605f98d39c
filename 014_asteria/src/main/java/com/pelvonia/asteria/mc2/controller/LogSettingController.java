package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

/**
 * Log settings pages. Each page relies on callApi to fetch its data and render.
 */
public class LogSettingController extends ControllerBase {
	public LogSettingController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.log);
	}

	public void system() throws McException {
		store("secondMenu", LogSettingsMenu.system);
		ApiGet get = new ApiGet("/log/system/level/get");
		callApi(get, "/settings/log/system.vm");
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
