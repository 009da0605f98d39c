/*
 * A fixed set of process states held as singleton instances, sent as their plain names and mapped
 * back by unmarshall, so states can be compared with ==.
 */
package com.pelvonia.asteria.monitor;

public final class ProcessStatus
{
	public static final ProcessStatus UNKNOWN = new ProcessStatus("Unknown");
	public static final ProcessStatus START_PENDING = new ProcessStatus("StartPending");
	public static final ProcessStatus RUNNING = new ProcessStatus("Running");
	public static final ProcessStatus STOP_PENDING = new ProcessStatus("StopPending");
	public static final ProcessStatus STOPPED = new ProcessStatus("Stopped");
	public static final ProcessStatus DOWN = new ProcessStatus("Down");

	private String _name;

	/**
	 * The private constructor keeps the six constants the only instances.
	 */
	private ProcessStatus(String name)
	{ 
		_name = name; 
	}

	/**
	 * to string
	 */
	public String toString()
	{
		return new StringBuilder(64).append("ProcessStatus{").append(_name).append('}').toString();
	}

	/**
	 * status marshall
	 * @return status
	 */
	public String marshall()
	{
		// The wire form is the bare name: RUNNING marshals to Running, while toString gives
		// ProcessStatus{Running}.
		return _name;
	}

	/**
	 * status unmarshall
	 * @param s  status
	 * @return	status
     */
	public static ProcessStatus unmarshall(String s)
	{

		// Null, or any unmatched string including a different case such as running, returns null.
		if (s == null) {
			return null;
		}

		if (s.equals(UNKNOWN.marshall())) {
			return UNKNOWN;
		} else if (s.equals(START_PENDING.marshall())) {
			return START_PENDING;
		} else if (s.equals(RUNNING.marshall())) {
			return RUNNING;
		} else if (s.equals(STOP_PENDING.marshall())) {
			return STOP_PENDING;
		} else if (s.equals(STOPPED.marshall())) {
			return STOPPED;
		} else if (s.equals(DOWN.marshall())) {
			return DOWN;
		}

		return null;
	}
}
