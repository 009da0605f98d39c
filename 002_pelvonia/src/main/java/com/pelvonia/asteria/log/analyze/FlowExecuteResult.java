package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;

/**
 * Holds flow run records and the time boundaries that split them into buckets. The per-bucket
 * longest run and its flow name are worked out lazily, on the first request for either.
 */
public class FlowExecuteResult implements Serializable, Result {
	final private static long serialVersionUID = 47009230473954566L;
	private FlowExecuteInfo[] _infoes;
	private long _maxTimes[];
	private String _flowNames[];
	private String _times[];

	public FlowExecuteResult(FlowExecuteInfo[] infoes, String[] dates) {
		_infoes = infoes;
		_times = dates;
	}
	
	public int size() {
		if (_infoes == null) return 0;
		return _infoes.length;
	}
	
	public FlowExecuteInfo getFlowExecuteInfo(int index) { return _infoes[index]; }
	public long getFlowExecuteMaxTime(int index) {
		// Both arrays are filled by one setExecuteCount call, so checking either field is enough.
		if (_maxTimes == null) setExecuteCount();
		return _maxTimes[index]; 
	}
	public long[] getFlowExecuteMaxTime() { 
		if (_maxTimes == null) setExecuteCount();
		return _maxTimes; 
	}
	public String getFlowNameOfExecuteMaxTime(int index) {
		if (_flowNames == null) setExecuteCount();
		return _flowNames[index]; 
	}
	public String[] getFlowNameOfExecuteMaxTime() {
		if (_flowNames == null) setExecuteCount();
		return _flowNames; 
	}
	
	@Override
	public int getKeySize() {
		return _times.length;
	}

	public String getTime(int index) {
		return _times[index];
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	/**
	 * A flow goes to the first bucket whose boundary sorts after its start time, or to the last
	 * bucket when none does, as CompoundAnalyzer counts it. Strings are compared, so start times
	 * and boundaries must share one format. Example: with boundaries "01:00" and "02:00", a start
	 * of "01:30" goes to bucket 1.
	 */
	private void setExecuteCount() {
		int size = _times.length;
	
		_maxTimes = new long[size];
		_flowNames = new String[size];
		for (int i = 0; i < size; i++) {
			_maxTimes[i] = 0;
			_flowNames[i] = "";
		}

		int m = _infoes.length;
		for (int i = 0; i < m; i++) {
			FlowExecuteInfo info = _infoes[i];
			String start = info.getStartTime();
			long execTime = info.getExecuteTime();
			int idx = size - 1;
			for (int j = 0; j < size; j++) {
				if (start.compareTo(_times[j]) < 0) {
					idx = j;
					break;
				}
			}
			// The comparison is strict, so on a tie the earlier flow keeps its place. A bucket
			// whose runs all take 0 keeps 0 and "".
			if (execTime > _maxTimes[idx]) {
				_maxTimes[idx] = execTime;
				_flowNames[idx] = info.getFlowName();
			}
		}
	}
}
