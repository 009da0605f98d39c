package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;

/**
 * The event counts of one time slot of an EventCountResult, one counter per event name of the
 * result.
 */
public class EventCountData implements Serializable {

	private static final long serialVersionUID = -2796505322453812212L;

	private EventCountResult _result;
	private int[] _counts = new int[0];

	EventCountData(EventCountResult result) {
		_result = result;
	}

	void init(String[] events) {
		_counts = new int[events.length];
	}

	/** 0 for an event name the result does not know. */
	public int getCount(String eventName) {
		int i = _result.getEventNameIndex(eventName);
		return (i < 0 || i >= _counts.length) ? 0 : _counts[i];
	}

	void countUp(int eventIndex) {
		if (eventIndex >= 0 && eventIndex < _counts.length) {
			_counts[eventIndex]++;
		}
	}
}
