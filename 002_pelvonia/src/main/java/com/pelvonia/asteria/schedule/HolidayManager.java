package com.pelvonia.asteria.schedule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages the holiday.
 * 
 */
class HolidayManager {

	/**
	 * holiday table.
	 */
	private Map<String, HolidayWrapper> _map = new HashMap<String, HolidayWrapper>();

	/**
	 * Returns whether or not the holiday corresponding to <code>name</code>
	 * exists.
	 * 
	 * @param name
	 *            holiday name
	 * @return whether or not the holiday corresponding to <code>name</code>
	 *         exists
	 */
	public synchronized boolean exist(String name) {

		// A key mapped to null cannot occur, because put rejects null values.
		return _map.containsKey(name);
	}

	/**
	 * Registers the holiday.
	 * 
	 * @param name
	 *            holiday name
	 * @param holiday
	 *            holiday
	 * @exception IllegalArgumentException
	 *                if an error occurs
	 */
	public synchronized void put(String name, HolidayWrapper holiday) throws IllegalArgumentException {

		// Null names or holidays are rejected. An existing name is replaced silently.
		if ((name == null) || (holiday == null)) {
			throw new IllegalArgumentException();
		}

		_map.put(name, holiday);
	}

	/**
	 * Returns the holiday.
	 * 
	 * @param name
	 *            holiday name
	 * @return the holiday
	 */
	public synchronized HolidayWrapper get(String name) {

		// Returns null when the name is unknown.
		return _map.get(name);
	}

	/**
	 * Deletes the holiday.
	 * 
	 * @param name
	 *            holiday name
	 */
	public synchronized void remove(String name) {

		_map.remove(name);
	}

	/**
	 * Acquires the list of holiday.
	 * 
	 * @return the list of holiday.
	 */
	public synchronized String[] getList() {

		// The names are returned sorted, because HashMap iteration order is unspecified.
		String[] result = new String[_map.size()];
		Iterator<String> it = _map.keySet().iterator();
		for (int i = 0; i < _map.size(); i++) {
			result[i] = it.next();
		}
		Arrays.sort(result);

		return result;
	}
}
