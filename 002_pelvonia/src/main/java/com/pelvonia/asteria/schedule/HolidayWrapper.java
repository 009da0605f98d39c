package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.util.uuid.UUID;

/**
 * Wrapper class for <code>Holiday</code>.
 * 
 */
class HolidayWrapper {

	/**
	 * holiday name.
	 */
	private String _name = null;
	/**
	 * holiday file name.
	 */
	private String _filename = null;
	/**
	 * holiday.
	 */
	private Holiday _holiday = null;

	/**
	 * Generates new HolidayWrapper object.
	 * 
	 * @param name
	 *            holiday name
	 * @param holiday
	 *            holiday
	 */
	public HolidayWrapper(String name, Holiday holiday) {

		_name = name;
		// The file name is the UUID text followed by ".holiday", so each new wrapper gets its own
		// file.
		_filename = new StringBuilder(128).append(new UUID().toString(null)).append('.')
				.append("holiday").toString();
		_holiday = holiday;
	}

	/**
	 * Generates new HolidayWrapper object.
	 * 
	 * @param name
	 *            holiday name
	 * @param filename
	 *            holiday file name
	 * @param holiday
	 *            holiday
	 */
	public HolidayWrapper(String name, String filename, Holiday holiday) {

		_name = name;
		_filename = filename;
		_holiday = holiday;
	}

	/**
	 * Acquires the holiday name.
	 * 
	 * @return the holiday name
	 */
	public String getName() {

		return _name;
	}

	/**
	 * Acquires the holiday file name.
	 * 
	 * @return the holiday file name
	 */
	public String getFilename() {

		return _filename;
	}

	/**
	 * Acquires the holiday.
	 * 
	 * @return the holiday
	 */
	public Holiday getHoliday() {

		return _holiday;
	}
}
