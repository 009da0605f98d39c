/*
 * Default holiday bundle whose "week" and "specific" keys both map to empty int arrays, listing no
 * holidays.
 */
package com.pelvonia.asteria.schedule.resources;

import java.util.ListResourceBundle;

/**
 *	Default resource bundle of HolidayData.
 *	
 */
public class HolidayData extends ListResourceBundle
{
	/**
	 * ListResourceBundle reads these key/value pairs through getContents.
	 */
	private static final Object[][] _contents = {
		{ "week",	new int[]
			{
			} },
		{ "specific",	new int[][]
			{
			} }
	};

	public Object[][] getContents()
	{
		return _contents;
	}
}
