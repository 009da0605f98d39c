package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

/**
 * Responsible for the FTP setting.
 */
public class FtpSettingController extends ControllerBase
{
	/**
	 * Creates an instance of this class.
	 */
	public FtpSettingController()
	{
		store( "topMenu", TopMenu.settings );
		store( "firstMenu", SettingsMenu.system );
		store( "secondMenu", SystemSettingsMenu.ftp );
	}
	/**
	 * Displays the FTP setting.
	 * 
	 * @throws McException If an error occurs.
	 */
	public void get()throws McException
	{
		String templatePath = "/settings/system/ftp.vm";
		// Below Standard, the same template is rendered as unlicensed and the FTP configuration
		// API is not called.
		if ( hasLicenseAboveStandard() )
		{
			ApiGet apiget = new ApiGet( "/ftpservice/configuration/get" );
			callApi( apiget, templatePath );
		}
		else
			renderNoLicense( templatePath );
	}
}
