/*
 * Renders the proxy settings page from the proxy API response through callApi, under the settings
 * menu.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class ProxyController extends ControllerBase {
	public ProxyController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.proxy);
	}

	public void index() throws McException {
		ApiGet get = new ApiGet("/proxy/get");
		callApi(get, "/settings/proxy.vm");
	}
}
