package com.pelvonia.asteria.log.analyze;

import com.pelvonia.asteria.log.analyze.filter.LogCodeFilter;
import com.pelvonia.asteria.log.analyze.filter.LogLevelFilter;
import com.pelvonia.asteria.log.analyze.filter.ThreadLogFilter;
import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.LogItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the three analyses of a log in one pass and gathers their results:
 * <ul>
 * <li>EventCountResult: per time slot, flow runs, URL/SOAP/schedule/mail/FTP triggered runs,
 * cache hits, warnings and errors;</li>
 * <li>FlowExecuteResult: every flow run, paired from its start and end lines on the same
 * thread;</li>
 * <li>SameTimeCountResult: per time slot, the most flows running at once.</li>
 * </ul>
 * Lines without a date, thread or message (such as stack trace lines) are skipped.
 */
public class CompoundAnalyzer implements Analyzer {

	private static final String TIME_FORMAT = "HH:mm:ss";

	private static final String[] EVENT_NAMES = {
		"FLOW_EXECUTE_COUNT",
		"FLOW_URL_EXECUTE_COUNT",
		"FLOW_SOAP_EXECUTE_COUNT",
		"FLOW_SCH_EXECUTE_COUNT",
		"FLOW_MAIL_EXECUTE_COUNT",
		"FLOW_FTP_EXECUTE_COUNT",
		"FLOW_CASH_COUNT",
		"FLOW_WARNING_COUNT",
		"FLOW_ERROR_COUNT",
	};

	/** The filter counted for each entry of EVENT_NAMES, in the same order. */
	private final LogFilter[] _eventFilters = {
		new LogCodeFilter(LogCodeFilter.CODE_FLOW_START),
		new LogCodeFilter(LogCodeFilter.CODE_URL_START),
		new LogCodeFilter(LogCodeFilter.CODE_SOAP_START),
		new LogCodeFilter(LogCodeFilter.CODE_SCH_START),
		new LogCodeFilter(LogCodeFilter.CODE_MAIL_START),
		new LogCodeFilter(LogCodeFilter.CODE_FTP_START),
		new LogCodeFilter(LogCodeFilter.CODE_CASH),
		new LogLevelFilter(LogLevelFilter.LEVEL_WARNING),
		new LogLevelFilter(LogLevelFilter.LEVEL_ERROR),
	};

	private final LogFilter _flowStartFilter = new LogCodeFilter(LogCodeFilter.CODE_FLOW_START);
	private final LogFilter _flowEndFilter = new LogCodeFilter(LogCodeFilter.CODE_FLOW_END);
	private final LogFilter _flowThreadFilter = new ThreadLogFilter(ThreadLogFilter.THREAD_FLOW);

	private final String[] _times;
	private final EventCountResult _eventResult = new EventCountResult();
	private final SameTimeCountAnalyzer _sameTimeAnalyzer;

	/** Flow runs in the order they started. */
	private final List<FlowExecuteInfo> _flowInfoes = new ArrayList<FlowExecuteInfo>();
	/** The run still open on each thread, with its start time in milliseconds. */
	private final Map<String, Object[]> _running = new HashMap<String, Object[]>();

	public CompoundAnalyzer(AnalyzeRequest request) {
		_times = request.getTimes();
		for (String t : _times) {
			_eventResult.addKey(t);
		}
		for (String e : EVENT_NAMES) {
			_eventResult.addEventName(e);
		}
		_eventResult.init();
		_sameTimeAnalyzer = new SameTimeCountAnalyzer(_times);
	}

	@Override
	public void analyze(LogItem item) {
		if (item.getDateStr() == null || item.getThreadName() == null || item.getMessage() == null) {
			return;
		}
		String time = item.getDateStr(TIME_FORMAT);
		if (time == null) {
			return;
		}
		int slot = getSlot(time);
		boolean flowThread = _flowThreadFilter.match(item);

		EventCountData data = _eventResult.getEventCountData(slot);
		for (int i = 0; i < _eventFilters.length; i++) {
			// Flow runs are counted from the flow worker threads only, as for the same-time count.
			if (i == 0 && !flowThread) {
				continue;
			}
			if (_eventFilters[i].match(item)) {
				data.countUp(i);
			}
		}

		if (flowThread) {
			_sameTimeAnalyzer.analyze(item);
			if (_flowStartFilter.match(item)) {
				FlowExecuteInfo info = new FlowExecuteInfo(
					getFlowName(item.getMessage()), item.getThreadName(), time);
				_flowInfoes.add(info);
				_running.put(item.getThreadName(), new Object[] {info, getMillis(item)});
			} else if (_flowEndFilter.match(item)) {
				Object[] open = _running.remove(item.getThreadName());
				if (open != null) {
					long start = (Long) open[1];
					long end = getMillis(item);
					((FlowExecuteInfo) open[0]).setEnd(time,
						(start < 0 || end < 0) ? -1 : end - start);
				}
			}
		}
	}

	public AnalyzeResult getResult() {
		AnalyzeResult result = new AnalyzeResult();
		result.addResult(_eventResult);
		result.addResult(new FlowExecuteResult(
			_flowInfoes.toArray(new FlowExecuteInfo[_flowInfoes.size()]), _times));
		result.addResult(_sameTimeAnalyzer.getResult());
		return result;
	}

	/** The first slot whose end is after the time; the last slot when none is. */
	private int getSlot(String time) {
		for (int i = 0; i < _times.length; i++) {
			if (time.compareTo(_times[i]) < 0) {
				return i;
			}
		}
		return _times.length - 1;
	}

	private static long getMillis(LogItem item) {
		try {
			return LogItem.parseDate(item.getDateStr()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * The flow name from a start message such as "FLEX_I_0001: [job1] Start Flow: F1": the text
	 * after the last ": ", or the whole body when there is none.
	 */
	private static String getFlowName(String message) {
		String body = message;
		int i = body.indexOf(": ");
		if (i >= 0) {
			body = body.substring(i + 2);
		}
		if (body.startsWith("[")) {
			int j = body.indexOf("] ");
			if (j >= 0) {
				body = body.substring(j + 2);
			}
		}
		int k = body.lastIndexOf(": ");
		return (k >= 0 ? body.substring(k + 2) : body).trim();
	}
}
