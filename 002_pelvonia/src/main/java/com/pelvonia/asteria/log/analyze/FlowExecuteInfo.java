package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;

/**
 * One flow run found in a log: the flow, the thread it ran on, its start and end time as
 * "HH:mm:ss" and its run time in milliseconds. A run whose end was not found has a null end time
 * and a run time of -1.
 */
public class FlowExecuteInfo implements Serializable {

	private static final long serialVersionUID = 2622417430934447916L;

	private String _flowName;
	private String _threadName;
	private String _startTime;
	private String _endTime = null;
	private long _executeTime = -1;

	public FlowExecuteInfo(String flowName, String threadName, String startTime) {
		_flowName = flowName;
		_threadName = threadName;
		_startTime = startTime;
	}

	public String getFlowName() {
		return _flowName;
	}

	public String getThreadName() {
		return _threadName;
	}

	public String getStartTime() {
		return _startTime;
	}

	public String getEndTime() {
		return _endTime;
	}

	public long getExecuteTime() {
		return _executeTime;
	}

	void setEnd(String endTime, long executeTime) {
		_endTime = endTime;
		_executeTime = executeTime;
	}

	/**
	 * One report line: flow name, thread, start, end and run time, separated by commas. A missing
	 * end and run time are left empty.
	 */
	public String toString() {
		return new StringBuilder(80)
			.append(_flowName).append(',')
			.append(_threadName).append(',')
			.append(_startTime).append(',')
			.append(_endTime == null ? "" : _endTime).append(',')
			.append(_executeTime < 0 ? "" : Long.toString(_executeTime))
			.toString();
	}
}
