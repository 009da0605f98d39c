/*
 * Serves the scheduler settings page: the constructor stores which menu entries are selected, and
 * get marks success and renders the scheduler template.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class SchedulerSettingController extends ControllerBase {

	public SchedulerSettingController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.system);
		store("secondMenu", SystemSettingsMenu.scheduler);
	}

	public void get() throws McException {
		store("success", true);
		render("/settings/system/scheduler/main.vm");
	}
}
