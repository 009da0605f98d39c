/*
 * Shows the flow service system settings page. The constructor fixes the menu selection, and all()
 * stores the four license-tier flags and success, then renders the main template.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class FlowServiceController extends ControllerBase {

	public FlowServiceController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.system);
		store("secondMenu", SystemSettingsMenu.flow);
	}
	
	/**
	 * Only the license flags are stored here. No API call is made.
	 */
	public void all() throws McException {
		store("aboveCoreplus", hasLicenseAboveCoreplus());
		store("aboveCoredoubleplus", hasLicenseAboveCoredoubleplus());
		store("aboveStandard", hasLicenseAboveStandard());
		store("aboveEnterprise", hasLicenseAboveEnterprise());
		store("success", true);
		render("/settings/system/flow/main.vm");
	}

}
