/*
 * Builds an XML view of a user's schedules, or of one schedule chosen by id. The constructor pulls
 * each scheduler item from the engine's scheduler client. It pairs the item with the trigger
 * registered under the "schedule" kind for the same id and with its upcoming run times, and keeps
 * these as entries. getDocument turns the entries into a ScheduleList root with one ScheduleItem
 * child per entry, building it on the first call and caching it. Each item's type attribute is
 * derived from its repeat settings and decides which of the Interval and Iterator elements follow.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.util.DateTimeUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScheduleList {
	private static final String SCHEDULELIST_NSURI = "http://www.pelvonia.com/asteria/flowengine/scheduleList";
	
	private static final String _E_SCHEDULE_LIST = "ScheduleList";
	private static final String _E_SCHEDULE_ITEM = "ScheduleItem";
	private static final String _E_PROJECT = "Project";
	private static final String _E_FLOW = "Flow";
	private static final String _E_CREATED = "Created";
	private static final String _E_LAST_EXEC = "LastExec";
	private static final String _E_EXEC_COUNT = "ExecCount";
	private static final String _E_SKIP_COUNT = "SkipCount";
	private static final String _E_HOLIDAY = "Holiday";
	private static final String _E_START_TIME = "Start";
	private static final String _E_END_TIME = "EndTime";
	private static final String _E_END_COUNT = "EndCount";
	private static final String _E_ITERATOR = "Iterator";
	private static final String _E_DAY = "Day";
	private static final String _E_DAY_OF_WEEK = "DayOfWeek";
	private static final String _E_INTERVAL = "Interval";
	private static final String _E_KICK_TIME = "KickTime";
	private static final String _E_NEXT_EXEC = "NextExec";
	private static final String _E_DATETIME = "DateTime";
	
	private static final String _A_USERNAME = "username";
	private static final String _A_ID = "id";
	private static final String _A_STATUS = "status";
	private static final String _A_TYPE = "type";
	private static final String _A_ACTION = "action";

	private static final String _V_START_DATE_ONLY = "StartDateOnly";
	private static final String _V_DAILY_ITERATOR = "DailyIterator";
	private static final String _V_WEEKLY_ITERATOR = "WeeklyIterator";
	private static final String _V_MONTHLY_ITERATOR = "MonthlyIterator";
	private static final String _V_INTERVAL = "Interval";
	/**
	 * Indexed by iterator bit number minus one, so bit 1 is Sun and bit 7 is Sat.
	 */
	private static final String[] _V_WEEKDAY = { "Sun", "Mon", "Tue", "Wed",
			"Thu", "Fri", "Sat" };
	/**
	 * Indexed directly by the item's status code, which therefore must lie in the range 0 to 5.
	 */
	private static final String[] _V_STATUS = { "None", "Scheduled", "Paused",
			"Valid", "Done", "Removed" };
	
	private String _username;
	/**
	 * How many upcoming run times are requested per schedule; the two shorter constructors pass
	 * 10.
	 */
	private int _showNext = 10;
	
	/**
	 * Built lazily by getDocument and reused on every later call.
	 */
	private Document _doc = null;
	private ArrayList<ScheduleEntry> _list = null;
	
	public ScheduleList(String username) throws SchedulerException {
		this(username, 10, null);
	}
	public ScheduleList(String username, int showNext) throws SchedulerException {
		this(username, showNext, null);
	}
	/**
	 * A non-empty id lists just that schedule, and the list stays empty if the client has no item
	 * for it. A null or empty id lists every id the client returns for the user. Ids whose item
	 * lookup returns null are skipped, so the list can be shorter than the id array. Any
	 * SchedulerException from the client ends construction.
	 */
	public ScheduleList(String username, int showNext, String id) throws SchedulerException {
		_username = username;
		_showNext = showNext;
		
		SchedulerClient client = FlowEngine.getSchedulerClient();
		TriggerManager tm = FlowEngine.getTriggerManager();
		
		if (id != null && id.length() != 0) {
			_list = new ArrayList<ScheduleEntry>();
			
			SchedulerItem item = client.get(id);
			if (item != null) {
				// Asks the client for _showNext future run dates; the array it returns is what
				// later appears under NextExec.
				Date[] d = client.getNextExecDatetime(id, _showNext);
				// The trigger may be null, in which case the item's Project and Flow elements are
				// left out.
				ScheduleEntry entry = new ScheduleEntry(item, tm.getTrigger("schedule", id), d);
				_list.add(entry);
			}
		} else {
			String[] ids = client.getList(username);
			
			_list = new ArrayList<ScheduleEntry>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				SchedulerItem item = client.get(ids[i]);
				if (item != null) {
					Date[] d = client.getNextExecDatetime(ids[i], _showNext);
					ScheduleEntry entry = new ScheduleEntry(item, tm.getTrigger("schedule", ids[i]), d);
					_list.add(entry);
				}
			}
		}
	}
	
	public String getUserName() {
		return _username;
	}
	
	public int getShowNext() {
		return _showNext;
	}
	
	/**
	 * Builds the document on the first call only; later calls return the same instance, so changes
	 * a caller makes to it are seen by the next caller.
	 */
	public Document getDocument() {
		if (_doc == null)
			_doc = this.createDocument();
		return _doc;
	}

	private Document createDocument() {
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS(SCHEDULELIST_NSURI, _E_SCHEDULE_LIST);
		// createElementNS gives the element its namespace but adds no declaration attribute, so
		// the default namespace is also written as an xmlns attribute for serialized output.
		root.setAttribute("xmlns", SCHEDULELIST_NSURI);
		root.setAttribute(_A_USERNAME, _username);
		doc.appendChild(root);

		for (int i = 0; i < _list.size(); i++) {
			ScheduleEntry entry = _list.get(i);
			root.appendChild(createElement(doc, entry));
		}

		return doc;
	}
	
	/**
	 * Child order is fixed: Project and Flow, Created, LastExec, ExecCount, SkipCount, Holiday,
	 * Start, the end element, Interval or Iterator, KickTime, NextExec. Optional ones are skipped
	 * rather than written empty.
	 */
	private static Element createElement(Document doc, ScheduleEntry entry) {
		SchedulerItem item = entry.getItem();
		ScheduleInfo info = item.getInfo();

		Element si = doc.createElementNS(SCHEDULELIST_NSURI,
				_E_SCHEDULE_ITEM);
		si.setAttribute(_A_ID, item.getID());
		si.setAttribute(_A_STATUS, _V_STATUS[item.getStatus()]);

		// Type
		String strType = null;
		ScheduleRepeat repeat = info.getRepeat();
		// No repeat means a one-shot schedule. Otherwise an interval repeater wins over the
		// iterator type, and a monthly iterator is MonthlyIterator. Anything else is a weekday
		// set: all of bits 1 to 7 set is shown as DailyIterator, while bits 1 to 6 only stays
		// WeeklyIterator.
		if (repeat == null) {
			strType = _V_START_DATE_ONLY;
		} else if (ScheduleRepeat.RepeaterType.INTERVAL.equals(
				repeat.getRepeaterType())) {
			strType = _V_INTERVAL;
		} else if (ScheduleRepeat.IteratorType.MONTHLY.equals(
				repeat.getIteratorType())) {
			strType = _V_MONTHLY_ITERATOR;
		} else {
			BitSet bs = repeat.getIterator();
			// 1-7が全ONの場合はこれをDailyとし、表示上もDailyとみなす。
			if (bs.get(1) && bs.get(2) && bs.get(3) && bs.get(4) && bs.get(5)
					&& bs.get(6) && bs.get(7)) {
				strType = _V_DAILY_ITERATOR;
			} else {
				strType = _V_WEEKLY_ITERATOR;
			}
		}
		si.setAttribute(_A_TYPE, strType);
		
		Trigger trigger = entry.getTrigger();
		if (trigger != null) {
			// project
			TriggerObject to = (TriggerObject) trigger.getRelatedObject();
			Element project = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_PROJECT);
			DOMUtil.setChildText(project, to.getProjectId().getName());
			si.appendChild(project);
			
			// flow
			Element flow = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_FLOW);
			DOMUtil.setChildText(flow, to.getFlowName());
			si.appendChild(flow);
		}

		// created
		Element created = doc.createElementNS(SCHEDULELIST_NSURI,
				_E_CREATED);
		Date d = item.getCreatedDatetime();
		DOMUtil.setChildText(created, dateToStr(d));
		si.appendChild(created);

		// last
		d = item.getLastExecDatetime();
		if (d != null) {
			Element le = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_LAST_EXEC);
			DOMUtil.setChildText(le, dateToStr(d));
			si.appendChild(le);
		}
		
		// exec count
		Element execCount = doc.createElementNS(SCHEDULELIST_NSURI,
				_E_EXEC_COUNT);
		// Written even when the count is zero, unlike SkipCount below, which appears only when
		// positive.
		DOMUtil.setChildText(execCount, Long.toString(item.getExecCount()));
		si.appendChild(execCount);
		
		// skip count
		if (item.getSkipCount() > 0) {
			Element sc = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_SKIP_COUNT);
			DOMUtil.setChildText(sc, Long.toString(item.getSkipCount()));
			si.appendChild(sc);
		}
		
		// holiday
		String name = info.getHolidayName();
		if (name != null) {
			Element holiday = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_HOLIDAY);
			DOMUtil.setChildText(holiday, info.getHolidayName());
			// The holiday's action goes into an attribute in its marshalled string form, beside
			// the holiday name as text.
			holiday.setAttribute(_A_ACTION, info.getHolidayAction().marshall());
			si.appendChild(holiday);
		}

		// start
		Element start = doc.createElementNS(SCHEDULELIST_NSURI,
				_E_START_TIME);
		DOMUtil.setChildText(start, dateToStr(info.getStart().getTime()));
		si.appendChild(start);

		// end
		ScheduleLifetime lifetime = info.getLifetime();
		if (lifetime != null) {
			// A COUNT lifetime is written as EndCount; any other lifetime type is written as
			// EndTime from the lifetime's time.
			if (ScheduleLifetime.LifetimeType.COUNT.equals(lifetime.getType())) {
				Element end = doc.createElementNS(SCHEDULELIST_NSURI,
						_E_END_COUNT);
				DOMUtil.setChildText(end, Long.toString(lifetime.getCount()));
				si.appendChild(end);
			} else {
				Element end = doc.createElementNS(SCHEDULELIST_NSURI,
						_E_END_TIME);
				DOMUtil.setChildText(end, dateToStr(lifetime.getTime()));
				si.appendChild(end);
			}
		}

		// repeat is non-null here because StartDateOnly is the only type chosen without a repeat.
		// DailyIterator writes no Iterator element since the type alone says every day.
		if (!strType.equals(_V_START_DATE_ONLY)) {
			if (strType.equals(_V_INTERVAL)) {
				// interval
				Element interval = doc.createElementNS(SCHEDULELIST_NSURI,
						_E_INTERVAL);
				DOMUtil.setChildText(interval, intervalToStr(
						repeat.getInterval()));
				si.appendChild(interval);
			} else if (strType.equals(_V_DAILY_ITERATOR)) {
				// no iterator
			} else {
				// iterator
				Element iterator = doc.createElementNS(SCHEDULELIST_NSURI,
						_E_ITERATOR);
				if (strType.equals(_V_WEEKLY_ITERATOR)) {
					BitSet bs = repeat.getIterator();
					// Scans from bit 1 up to the highest set bit, ignoring bit 0; bits 2 and 4
					// write DayOfWeek Mon then Wed.
					for (int i = 1; i < bs.length(); i++) {
						if (bs.get(i)) {
							Element dow = doc.createElementNS(SCHEDULELIST_NSURI,
									_E_DAY_OF_WEEK);
							DOMUtil.setChildText(dow, _V_WEEKDAY[i - 1]);
							iterator.appendChild(dow);
						}
					}
				} else {
					BitSet bs = repeat.getIterator();
					// Each set bit from 1 upward becomes a Day element holding the bit number, so
					// bits 1 and 15 give Day 1 and Day 15; bit 0 is not written.
					for (int i = 1; i < bs.length(); i++) {
						if (bs.get(i)) {
							Element day = doc.createElementNS(SCHEDULELIST_NSURI,
									_E_DAY);
							DOMUtil.setChildText(day, Integer.toString(i));
							iterator.appendChild(day);
						}
					}
				}

				si.appendChild(iterator);
			}
		}
		
		// kick time
		if (repeat != null && repeat.getKickTime() != null) {
			Element kt = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_KICK_TIME);
			DOMUtil.setChildText(kt, DateTimeUtil.formatLocalTime(repeat.getKickTime()));
			si.appendChild(kt);
		}

		// next
		if (entry.getNextExecDatetime().length > 0) {
			Element ne = doc.createElementNS(SCHEDULELIST_NSURI,
					_E_NEXT_EXEC);
			for (int i = 0; i < entry.getNextExecDatetime().length; i++) {
				Element dt = doc.createElementNS(SCHEDULELIST_NSURI,
						_E_DATETIME);
				DOMUtil.setChildText(dt, dateToStr(entry.getNextExecDatetime()[i]));
				ne.appendChild(dt);
			}
			si.appendChild(ne);
		}

		return si;
	}

	/**
	 * Formatting is delegated to Value's string conversion, so Created, LastExec, Start, EndTime
	 * and DateTime all share one format.
	 */
	private static String dateToStr(Date d) {
		Value v = new Value(d);
		return v.strValue();
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds, dropping zero parts. For example, 3725 gives
	 * "1h 2min 5sec", 120 gives "2min " with a trailing space, and 0 gives an empty string.
	 */
	private static String intervalToStr(long t) {
		long hour = t / 3600;
		long min = (t - hour * 60 * 60) / 60;
		long sec = t % 60;

		StringBuilder buf = new StringBuilder();
		if (hour != 0)
			buf.append(hour).append("h ");
		if (min != 0)
			buf.append(min).append("min ");
		if (sec != 0)
			buf.append(sec).append("sec");

		return buf.toString();
	}

	/**
	 * Pairs one scheduler item with its trigger, which may be null, and its next run dates; the
	 * array reference from the client is stored without copying.
	 */
	private static class ScheduleEntry {
		private SchedulerItem _item = null;
		private Date[] _date = null;
		
		private Trigger _trigger = null;
		
		public ScheduleEntry(SchedulerItem item, Trigger trigger, Date[] date) {
			_item = item;
			_trigger = trigger;
			_date = date;
		}
		
		public SchedulerItem getItem() {
			return _item;
		}
		
		public Date[] getNextExecDatetime() {
			return _date;
		}
		
		public Trigger getTrigger() {
			return _trigger;
		}
	}
}
