package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

/**
 * Responsible for the flow service.
 */
public class FlowServiceController extends ControllerBase
{
	/**
	 * Creates an instance of this class.
	 */
	public FlowServiceController()
	{
		store( "topMenu", TopMenu.settings );
		store( "firstMenu", SettingsMenu.system );
		store( "secondMenu", SystemSettingsMenu.flow );
	}

	/**
	 * Displays the all.
	 * 
	 * @throws McException If an error occurs.
	 */
	public void all() throws McException
	{
		// Stores all three license tiers for the template. The page needs no API data, so success
		// is set directly.
		store( KEY_LICENSE_ABOVE_COREPLUS, hasLicenseAboveCoreplus() );
		store( KEY_LICENSE_ABOVE_STANDARD, hasLicenseAboveStandard() );
		store( KEY_LICENSE_ABOVE_ENTERPRISE, hasLicenseAboveEnterprise() );
		store( KEY_SUCCESS, true );
		render( "/settings/system/flow/main.vm" );
	}
}
