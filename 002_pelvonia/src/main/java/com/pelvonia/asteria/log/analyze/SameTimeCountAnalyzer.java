package com.pelvonia.asteria.log.analyze;

import com.pelvonia.asteria.log.analyze.filter.LogCodeFilter;
import com.pelvonia.asteria.log.analyze.filter.ThreadLogFilter;
import com.pelvonia.asteria.log.parser.LogItem;

/**
 * Finds, for each time bucket, the peak number of flows running at once. It counts up on flow
 * start lines and down on flow end lines, from flow worker threads only.
 */
public class SameTimeCountAnalyzer implements Analyzer {
	private LogCodeFilter _flowStartFilter;
	private LogCodeFilter _flowEndFilter;
	private ThreadLogFilter _flowThreadFilter;
	private String[] _times;
	private SameTimeCountResult _result;
	
	public SameTimeCountAnalyzer(String[] times) {
		_flowStartFilter = new LogCodeFilter(LogCodeFilter.CODE_FLOW_START);
		_flowEndFilter = new LogCodeFilter(LogCodeFilter.CODE_FLOW_END);
		_flowThreadFilter = new ThreadLogFilter(ThreadLogFilter.THREAD_FLOW);
		_times = times;
		_result = new SameTimeCountResult(times);
	}
	@Override
	public void analyze(LogItem item) {
		if (!_flowThreadFilter.match(item)) return;
		// Compared as text against _times, so boundaries must be ascending "HH:mm:ss" strings.
		// Example: "09:30:00" goes to the first boundary after it, such as "10:00:00"; a time after
		// every boundary goes to the last one, as CompoundAnalyzer counts it.
		String logTime = item.getDateStr("HH:mm:ss"); 
		
		int m = _times.length;
		int idx = m - 1;
		for (int i = 0; i < m; i++) {
			if (logTime.compareTo(_times[i]) < 0) {
				idx = i;
				break;
			}
		}

		if (_flowStartFilter.match(item)) 
			_result.countUp(idx);
		else if (_flowEndFilter.match(item)) 
			_result.countDown(idx);
	}

	public SameTimeCountResult getResult() { return _result; }
}
