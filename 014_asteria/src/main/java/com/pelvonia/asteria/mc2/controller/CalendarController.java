package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

/**
 * Responsible for the calendar.
 */
public class CalendarController extends ControllerBase
{
	/**
	 * Creates an instance of this class.
	 */
	public CalendarController()
	{
		store( "topMenu", TopMenu.tools );
		store( "firstMenu", ToolsMenu.calendar );
	}
	/**
	 * Displays the calendar.
	 * 
	 * @throws McException If an error occurs.
	 */
	public void index() throws McException
	{
		// No license or role check is made before listing calendars.
		ApiGet get = new ApiGet( "/calendar/list" );
		callApi( get, "/tools/calendar/index.vm" );
	}
}
