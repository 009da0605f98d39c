/*
 * Renders the notification settings page from the mail configuration API through callApi, under
 * the settings menu.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class NotificationController extends ControllerBase {
	public NotificationController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.notification);
	}

	public void index() throws McException {
		ApiGet get = new ApiGet("/mail/configuration/get");
		callApi(get, "/settings/notification.vm");
	}
}
