/*
 * Serves the product version status pages. Each action records its menu entries, then either calls
 * the version settings API and renders its template or renders the no-license page into that same
 * template.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class VersionController extends ControllerBase {

	public VersionController(){
		store("topMenu", TopMenu.status);
		store("firstMenu", StatusMenu.version);

	}

	/**
	 * Show the current version.
	 *
	 * @throws McException
	 */
	public void browse() throws McException {
		store("secondMenu", VersionStatusMenu.browse);
		String vm = "/status/version/browse.vm";

		//Obtain the current version 
		if (hasLicenseAboveStandard()) {
			ApiGet apiGet = new ApiGet("/account/user/version/setting/get");
			callApi(apiGet, vm);
		} else {
			renderNoLicense(vm);
		}

	}

	/**
	 * Show the history of versions.
	 *
	 * @throws McException
	 */
	public void history() throws McException {
		store("secondMenu", VersionStatusMenu.history);
		String vm = "/status/version/history.vm";

		//Obtain the current version 
		if (hasLicenseAboveStandard()) {
			// This uses the same endpoint as browse; only the second-menu entry and the template
			// path differ.
			ApiGet apiGet = new ApiGet("/account/user/version/setting/get");
			callApi(apiGet, vm);
		} else {
			renderNoLicense(vm);
		}

	}
	
	
}
