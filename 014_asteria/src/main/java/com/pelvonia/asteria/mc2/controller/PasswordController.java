/*
 * Renders the password settings page directly with success set, and makes no API call.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.net.ApiCallException;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class PasswordController extends ControllerBase {
	public PasswordController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.password);
	}

	public void index() throws ApiCallException {
		store("success", true);
		render("/settings/password.vm");
	}
}
