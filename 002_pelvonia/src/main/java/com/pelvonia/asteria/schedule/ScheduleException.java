package com.pelvonia.asteria.schedule;

/**
 * Exception related to schedules.
 * 
 */
public class ScheduleException extends Exception {

	/**
	 * A fixed value keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = -7191313533035947267L;

	/**
	 * Class constructor.
	 * 
	 */
	public ScheduleException() {

		super();
	}

	/**
	 * Class constructor.
	 * 
	 * @param s
	 *            exception message
	 */
	public ScheduleException(String s) {

		super(s);
	}
}
