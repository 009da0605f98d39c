package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;

/**
 * What to analyze: the day is cut into time slots of the given number of seconds.
 */
public class AnalyzeRequest implements Serializable {

	private static final long serialVersionUID = -3056260843720929734L;

	private int _seconds;

	public AnalyzeRequest() {
		this(3600);
	}

	public AnalyzeRequest(int seconds) {
		_seconds = seconds;
	}

	public int getSeconds() {
		return _seconds;
	}

	public void setSeconds(int seconds) {
		_seconds = seconds;
	}

	/**
	 * The end of each slot as "HH:mm:ss", ascending; the last is "24:00:00". With 21600 seconds:
	 * "06:00:00", "12:00:00", "18:00:00", "24:00:00". A value of zero or less is one slot for the
	 * whole day.
	 */
	public String[] getTimes() {
		int day = 24 * 60 * 60;
		int step = (_seconds <= 0 || _seconds > day) ? day : _seconds;
		int n = (day + step - 1) / step;
		String[] times = new String[n];
		for (int i = 0; i < n; i++) {
			int t = Math.min((i + 1) * step, day);
			times[i] = String.format("%02d:%02d:%02d", t / 3600, (t / 60) % 60, t % 60);
		}
		return times;
	}
}
