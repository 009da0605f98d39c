/*
 * Serves the SFTP settings page: the constructor selects its menu entries, and get either loads
 * the configuration through the API or renders the no-license view.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class SftpSettingController extends ControllerBase {

	public SftpSettingController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.system);
		store("secondMenu", SystemSettingsMenu.sftp);
	}

	public void get() throws McException {
		final String templatePath = "/settings/system/sftp.vm";
		// Without a license above standard, the configuration API is not called and the same
		// template goes through renderNoLicense.
		if (hasLicenseAboveStandard()) {
			final ApiGet get = new ApiGet("/sftpservice/configuration/get");
			callApi(get, templatePath);
		} else {
			renderNoLicense(templatePath);
		}
	}
}
