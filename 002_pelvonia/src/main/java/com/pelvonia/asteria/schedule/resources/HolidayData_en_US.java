package com.pelvonia.asteria.schedule.resources;

import java.util.ListResourceBundle;

/**
 *	US English resource bundle of HolidayData.
 *	
 */
public class HolidayData_en_US extends ListResourceBundle
{
	/**
	 * Each row is {key, value}, and ListResourceBundle finds a value by its exact key string, so
	 * "week" and "specific" must match the names readers ask for. If a key were listed twice, only
	 * one of its values would survive.
	 */
	private static final Object[][] _contents = {
		{ "week",	new int[]
			{
				1,
			} },
		{ "specific",	new int[][]
			{
				{2004,1,1},	// New Year's Day
				{2004,1,19},	// Martin Luther King Day
				{2004,2,12},	// Lincoln's Birthday
				{2004,2,14},	// National Valentine Day
				{2004,2,16},	// Presidents Day
				{2004,3,17},	// St. Patricks Day
				{2004,4,4},
				{2004,4,11},
				{2004,4,15},
				{2004,5,9},	// Mother's Day
				{2004,5,31},	// Memorial Day
				{2004,6,14},	// Flag Day
				{2004,6,20},	// Father's Day
				{2004,7,4},	// Independence Day
				{2004,9,6},	// Labor Day
				{2004,10,11},	// Columbus Day
				{2004,10,31},	// Halloween
				{2004,11,11},	// Veteran's Day
				{2004,11,25},	// Thanksgiving
				{2004,12,25},	// Christmas
				{2005,1,1},	// New Year's Day
				{2005,1,17},	// Martin Luther King Day
				{2005,2,12},	// Lincoln's Birthday
				{2005,2,14},	// National Valentine Day
				{2005,2,21},	// Washington's Birthday
				{2005,3,17},	// St. Patricks Day
				{2005,4,3},
				{2005,4,15},
				{2005,5,8},	// Mother's Day
				{2005,5,30},	// Memorial Day
				{2005,6,14},	// Flag Day
				{2005,6,19},	// Father's Day
				{2005,7,4},	// Independence Day
				{2005,8,5},
				{2005,10,10},	// Columbus Day
				{2005,10,30},
				{2005,10,31},	// Halloween
				{2005,11,11},	// Veteran's Day
				{2005,11,24},	// Thanksgiving
				{2005,12,25},	// Christmas
				{2006,1,1},	// New Year's Day
				{2006,1,16},	// Martin Luther King Day
				{2006,2,12},	// Lincoln's Birthday
				{2006,2,14},	// National Valentine Day
				{2006,2,20},	// Washington's Birthday
				{2006,3,17},	// St. Patricks Day
				{2006,4,2},
				{2006,4,15},
				{2006,5,14},	// Mother's Day
				{2006,5,29},	// Memorial Day
				{2006,6,14},	// Flag Day
				{2006,6,18},	// Father's Day
				{2006,7,4},	// Independence Day
				{2006,8,4},
				{2006,10,9},	// Columbus Day
				{2006,10,29},
				{2006,10,31},	// Halloween
				{2006,11,11},	// Veteran's Day
				{2006,11,23},	// Thanksgiving
				{2006,12,25},	// Christmas
				{2007,1,1},	// New Year's Day
				{2007,1,15},	// Martin Luther King Day
				{2007,2,12},	// Lincoln's Birthday
				{2007,2,14},	// National Valentine Day
				{2007,2,19},	// Washington's Birthday
				{2007,3,17},	// St. Patricks Day
				{2007,4,1},
				{2007,4,15},
				{2007,5,13},	// Mother's Day
				{2007,5,28},	// Memorial Day
				{2007,6,14},	// Flag Day
				{2007,6,17},	// Father's Day
				{2007,7,4},	// Independence Day
				{2007,9,3},	// Labor Day
				{2007,10,8},	// Columbus Day
				{2007,10,28},
				{2007,10,31},	// Halloween
				{2007,11,11},	// Veteran's Day
				{2007,11,22},	// Thanksgiving
				{2007,12,25},	// Christmas
				{2008,1,1},	// New Year's Day
				{2008,1,21},	// Martin Luther King Day
				{2008,2,12},	// Lincoln's Birthday
				{2008,2,14},	// National Valentine Day
				{2008,2,18},	// Washington's Birthday
				{2008,3,17},	// St. Patricks Day
				{2008,4,6},
				{2008,4,15},
				{2008,5,11},	// Mother's Day
				{2008,5,26},	// Memorial Day
				{2008,6,14},	// Flag Day
				{2008,6,15},	// Father's Day
				{2008,7,4},	// Independence Day
				{2008,8,1},
				{2008,10,13},	// Columbus Day
				{2008,10,26},
				{2008,10,31},	// Halloween
				{2008,11,11},	// Veteran's Day
				{2008,11,27},	// Thanksgiving
				{2008,12,25},	// Christmas
				{2009,1,1},	// New Year's Day
				{2009,1,19},	// Martin Luther King Day
				{2009,2,12},	// Lincoln's Birthday
				{2009,2,14},	// National Valentine Day
				{2009,2,16},	// Washington's Birthday
				{2009,3,17},	// St. Patricks Day
				{2009,4,5},
				{2009,4,15},
				{2009,5,10},	// Mother's Day
				{2009,5,25},	// Memorial Day
				{2009,6,14},	// Flag Day
				{2009,6,21},	// Father's Day
				{2009,7,4},	// Independence Day
				{2009,9,7},	// Labor Day
				{2009,10,12},	// Columbus Day
				{2009,10,25},
				{2009,10,31},	// Halloween
				{2009,11,11},	// Veteran's Day
				{2009,11,26},	// Thanksgiving
				{2009,12,25},	// Christmas
				{2015,1,1},	// New Year's Day
				{2015,1,19},	// Martin Luther King Day
				{2015,2,16},	// Presidents Day
				{2015,5,25},	// Memorial Day
				{2015,7,3},	// Independence Day
				{2015,7,4},	// Independence Day
				{2015,9,7},	// Labor Day
				{2015,10,12},	// Columbus Day
				{2015,11,11},	// Veteran's Day
				{2015,11,26},	// Thanksgiving
				{2015,12,25},	// Christmas
				{2016,1,1},	// New Year's Day
				{2016,1,18},	// Martin Luther King Day
				{2016,2,15},	// Presidents Day
				{2016,5,30},	// Memorial Day
				{2016,7,4},	// Independence Day
				{2016,9,5},	// Labor Day
				{2016,10,10},	// Columbus Day
				{2016,11,11},	// Veteran's Day
				{2016,11,24},	// Thanksgiving
				{2016,12,25},	// Christmas
				{2016,12,26},	// Christmas
				{2017,1,1},	// New Year's Day
				{2017,1,2},	// New Year's Day
				{2017,1,16},	// Martin Luther King Day
				{2017,2,20},	// Presidents Day
				{2017,5,29},	// Memorial Day
				{2017,7,4},	// Independence Day
				{2017,9,9},
				{2017,10,9},	// Columbus Day
				{2017,11,10},	// Veteran's Day
				{2017,11,11},	// Veteran's Day
				{2017,11,23},	// Thanksgiving
				{2017,12,25},	// Christmas
				{2018,1,1},	// New Year's Day
				{2018,1,15},	// Martin Luther King Day
				{2018,2,19},	// Presidents Day
				{2018,5,28},	// Memorial Day
				{2018,7,4},	// Independence Day
				{2018,9,3},	// Labor Day
				{2018,10,8},	// Columbus Day
				{2018,11,11},	// Veteran's Day
				{2018,11,12},	// Veteran's Day
				{2018,11,22},	// Thanksgiving
				{2018,12,25},	// Christmas
				{2019,1,1},	// New Year's Day
				{2019,1,21},	// Martin Luther King Day
				{2019,2,18},	// Presidents Day
				{2019,5,27},	// Memorial Day
				{2019,7,4},	// Independence Day
				{2019,9,2},	// Labor Day
				{2019,10,14},	// Columbus Day
				{2019,11,11},	// Veteran's Day
				{2019,11,28},	// Thanksgiving
				{2019,12,25},	// Christmas
				{2020,1,1},	// New Year's Day
				{2020,1,20},	// Martin Luther King Day
				{2020,2,17},	// Presidents Day
				{2020,5,25},	// Memorial Day
				{2020,7,3},	// Independence Day
				{2020,7,4},	// Independence Day
				{2020,9,7},	// Labor Day
				{2020,10,12},	// Columbus Day
				{2020,11,11},	// Veteran's Day
				{2020,11,26},	// Thanksgiving
				{2020,12,25},	// Christmas
				{2021,1,1},	// New Year's Day
				{2021,1,18},	// Martin Luther King Day
				{2021,2,15},	// Presidents Day
				{2021,5,31},	// Memorial Day
				{2021,7,4},	// Independence Day
				{2021,7,5},	// Independence Day
				{2021,9,6},	// Labor Day
				{2021,10,11},	// Columbus Day
				{2021,11,11},	// Veteran's Day
				{2021,11,25},	// Thanksgiving
				{2021,12,24},	// Christmas
				{2021,12,25},	// Christmas
				{2021,12,31},	// New Year's Day
				{2022,1,1},	// New Year's Day
				{2022,1,17},	// Martin Luther King Day
				{2022,2,21},	// Presidents Day
				{2022,5,30},	// Memorial Day
				{2022,7,4},	// Independence Day
				{2022,9,5},	// Labor Day
				{2022,10,10},	// Columbus Day
				{2022,11,11},	// Veteran's Day
				{2022,11,24},	// Thanksgiving
				{2022,12,25},	// Christmas
				{2022,12,26},	// Christmas
				{2023,1,1},	// New Year's Day
				{2023,1,2},	// New Year's Day
				{2023,1,16},	// Martin Luther King Day
				{2023,2,20},	// Presidents Day
				{2023,5,29},	// Memorial Day
				{2023,7,4},	// Independence Day
				{2023,9,4},	// Labor Day
				{2023,10,9},	// Columbus Day
				{2023,11,10},	// Veteran's Day
				{2023,11,11},	// Veteran's Day
				{2023,11,23},	// Thanksgiving
				{2023,12,25},	// Christmas
				{2024,1,1},	// New Year's Day
				{2024,1,15},	// Martin Luther King Day
				{2024,2,19},	// Presidents Day
				{2024,5,27},	// Memorial Day
				{2024,7,4},	// Independence Day
				{2024,9,2},	// Labor Day
				{2024,10,14},	// Columbus Day
				{2024,11,11},	// Veteran's Day
				{2024,11,28},	// Thanksgiving
				{2024,12,25},	// Christmas
				{2025,1,1},	// New Year's Day
				{2025,1,20},	// Martin Luther King Day
				{2025,2,17},	// Presidents Day
				{2025,5,26},	// Memorial Day
				{2025,7,4},	// Independence Day
				{2025,9,1},	// Labor Day
				{2025,10,13},	// Columbus Day
				{2025,11,11},	// Veteran's Day
				{2025,11,27},	// Thanksgiving
				{2025,12,25},	// Christmas
				{2026,1,1},	// New Year's Day
				{2026,1,19},	// Martin Luther King Day
				{2026,2,16},	// Presidents Day
				{2026,5,25},	// Memorial Day
				{2026,7,3},	// Independence Day
				{2026,7,4},	// Independence Day
				{2026,9,7},	// Labor Day
				{2026,10,12},	// Columbus Day
				{2026,11,11},	// Veteran's Day
				{2026,11,26},	// Thanksgiving
				{2026,12,25},	// Christmas
				{2027,1,1},	// New Year's Day
				{2027,1,18},	// Martin Luther King Day
				{2027,2,15},	// Presidents Day
				{2027,5,31},	// Memorial Day
				{2027,7,4},	// Independence Day
				{2027,7,5},	// Independence Day
				{2027,9,6},	// Labor Day
				{2027,10,11},	// Columbus Day
				{2027,11,11},	// Veteran's Day
				{2027,11,25},	// Thanksgiving
				{2027,12,24},	// Christmas
				{2027,12,25},	// Christmas
				{2027,12,31},	// New Year's Day
				{2028,1,1},	// New Year's Day
				{2028,1,17},	// Martin Luther King Day
				{2028,2,21},	// Presidents Day
				{2028,5,29},	// Memorial Day
				{2028,7,4},	// Independence Day
				{2028,9,4},	// Labor Day
				{2028,10,9},	// Columbus Day
				{2028,11,10},	// Veteran's Day
				{2028,11,11},	// Veteran's Day
				{2028,11,23},	// Thanksgiving
				{2028,12,25},	// Christmas
				{2029,1,1},	// New Year's Day
				{2029,1,15},	// Martin Luther King Day
				{2029,2,19},	// Presidents Day
				{2029,5,28},	// Memorial Day
				{2029,7,4},	// Independence Day
				{2029,9,3},	// Labor Day
				{2029,10,8},	// Columbus Day
				{2029,11,11},	// Veteran's Day
				{2029,11,12},	// Veteran's Day
				{2029,11,22},	// Thanksgiving
				{2029,12,25},	// Christmas
				{2030,1,1},	// New Year's Day
				{2030,1,21},	// Martin Luther King Day
				{2030,2,18},	// Presidents Day
				{2030,5,27},	// Memorial Day
				{2030,7,4},	// Independence Day
				{2030,9,2},	// Labor Day
				{2030,10,14},	// Columbus Day
				{2030,11,11},	// Veteran's Day
				{2030,11,28},	// Thanksgiving
				{2030,12,25}	// Christmas
			} }
	};

	/**
	 * ListResourceBundle calls this before its first lookup and copies the rows into its own map.
	 * After that, replacing a row of _contents has no effect, but the int arrays inside are still
	 * handed out by reference.
	 */
	public Object[][] getContents()
	{
		// Returns the static array itself, not a copy, so every caller shares the same arrays.
		// Writing into them would change the holidays seen by all later lookups.
		return _contents;
	}
}
