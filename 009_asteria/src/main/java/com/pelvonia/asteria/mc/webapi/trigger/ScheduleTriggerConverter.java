/*
 * Converts schedule triggers between their stored form and the web API's DataMap, in both
 * directions, leaving the repeat pattern to subclass hooks. On read, setBasicInfoToMap and
 * setDetailInfoToMap look up the live SchedulerItem through a shared external scheduler client and
 * fill in the next run time, holiday handling, the restart flag, arguments and, when the trigger
 * asks for it, a list of future run times. They then call setScheduleBasicInfo or
 * setScheduleDetailInfo. On write, createTrigger builds a ScheduleInfo through the
 * createScheduleInfo hook and then adds holiday, restart and argument settings. The client, the
 * time formatter and the calendar are static and shared by all callers, so each use is wrapped in
 * a synchronized block on that object.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleInfo.HolidayAction;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ScheduleTriggerConverter extends TriggerConverter {
	
	/** 휴일이면 다음 날에 실행. */
	private static final String HOLIDAY_AFTER = "after";
	/** 휴일이면 전날에 실행. */
	private static final String HOLIDAY_BEFORE = "before";
	/** 휴일에는 실행하지 않음. */
	private static final String HOLIDAY_NEVER = "never";
	/** 휴일에도 실행. */
	private static final String HOLIDAY_ALWAYS = "always";
	
	/**
	 * Maps the API's workOnHolidays strings to scheduler actions and rejects any string outside
	 * these four.
	 */
	protected static final Map<String, HolidayAction> HOLIDAY_ACTIONS;
	static {
		Map<String, HolidayAction> actionMap = new HashMap<String, HolidayAction>();
		// "always" and "never" both map to SKIP. "always" is stored with an empty calendar name
		// instead, and getHolidayActionType reports any schedule without a calendar name as
		// "always".
		actionMap.put(HOLIDAY_ALWAYS, HolidayAction.SKIP);
		actionMap.put(HOLIDAY_NEVER, HolidayAction.SKIP);
		actionMap.put(HOLIDAY_BEFORE, HolidayAction.MINUS);
		actionMap.put(HOLIDAY_AFTER, HolidayAction.PLUS);
		HOLIDAY_ACTIONS = Collections.unmodifiableMap(actionMap);
	}

	/**
	 * One client is shared by every converter instance, and all calls to it are serialized by
	 * locking on it.
	 */
	private static final SchedulerClient _client = new ExternalSchedulerClient();
	/**
	 * SimpleDateFormat and Calendar hold mutable state and are not thread-safe, so parseLocalTime
	 * and getLocalTime lock these shared instances.
	 */
	private static final SimpleDateFormat _localTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final Calendar _calendar = Calendar.getInstance();
	/** 기본적으로 구하는 다음 실행시간의 최대 개수. */ 
	private static final int MAX_FUTURE_SCHEDULE = 100;
	/** interval 스케줄에서 하루에 구하는 다음 실행시간의 최대 개수. */
	private static final int MAX_FUTURE_SCHEDULE_PER_DAY = 5;

	@Override
	protected void setBasicInfoToMap(DataMap info, Trigger trigger) throws RestException {
		ScheduleTrigger scheduleTrigger = (ScheduleTrigger)trigger;
		
		// The basic view passes a null item, so it describes the trigger's own ScheduleInfo rather
		// than the scheduler's copy.
		setScheduleBasicInfo(info, getScheduleInfo(scheduleTrigger, null));
		
		SchedulerItem item = getSchedulerItem(scheduleTrigger.getScheduleId());
		// Empty when the scheduler has no item for this id or the item has no next run.
		String nextExecuteTime = item == null ? "" : 
			(item.getNextExecDatetime() == null) ? "" : CommonUtils.formatTime(item.getNextExecDatetime());
		info.putString("nextExecuteTime", nextExecuteTime);
		
		if (scheduleTrigger.needsFuture()) {
			String type = getScheduleType(scheduleTrigger);
			// For an interval schedule this asks for up to 500 times at no more than 5 per day,
			// and for any other type up to 100 times with -1 as the per-day value.
			int maxFutureSchedulePerDay = type.equals("interval") ? MAX_FUTURE_SCHEDULE_PER_DAY : -1; 
			int maxFutureSchedule = type.equals("interval") ? (MAX_FUTURE_SCHEDULE * 5) : MAX_FUTURE_SCHEDULE;
			Date[] nextExecuteTimes = getNextExecDatetimes(scheduleTrigger.getScheduleId(), maxFutureSchedule, maxFutureSchedulePerDay);
			DataArray<String> futureSchedule = new StringArray();
			if (nextExecuteTimes != null) {
				for (Date next : nextExecuteTimes) {
					futureSchedule.add(CommonUtils.formatTime(next));
				}
			}
			info.putDataArray("futureSchedule", futureSchedule);
		}
	}

	@Override
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) throws RestException {
		ScheduleTrigger scheduleTrigger = (ScheduleTrigger)trigger;
		
		String scheduleId = scheduleTrigger.getScheduleId(); 
		info.putString("scheduleId", scheduleId);
		
		SchedulerItem item = getSchedulerItem(scheduleTrigger.getScheduleId());
		String nextExecuteTime = item == null ? "" : 
			(item.getNextExecDatetime() == null) ? "" : CommonUtils.formatTime(item.getNextExecDatetime());
		info.putString("nextExecuteTime", nextExecuteTime);
		
		// Here the scheduler's item is preferred over the trigger's own info when it exists.
		ScheduleInfo scheduleInfo = getScheduleInfo(scheduleTrigger, item);
		
		getHolidayInfo(info, scheduleInfo);
		// A restart action of 1 is reported as false, and every other value as true; createTrigger
		// writes 1 for false and 0 for true.
		info.putBoolean("executeAfterRestart", scheduleInfo.getRestartAction() != 1);
		setArguments(info,scheduleTrigger);

		setScheduleDetailInfo(info, scheduleInfo);
	}
	/**
	 * Writes the trigger parameters as an "arguments" array of name/type/value maps sorted by
	 * name. When the trigger has no parameter list, no "arguments" key is written.
	 */
	private void setArguments(DataMap info, ScheduleTrigger trigger) {
		DataMapArray args = new DataMapArray();
		
		VariableList list = trigger.getParams();
		if(list != null) {
			// 이름순으로 정렬
			Set<String> keySet = list.keySet();
			String[] keyArray = keySet.toArray(new String[0]);
			Arrays.sort(keyArray);
			for(String name : keyArray) {
				DataMap map = new DataMap();
				String paramName = name;
				Value v = list.getValue(paramName);
				// A missing Value gets the type "Unknown" and a null value, a null Value keeps its
				// real type with a null value, and DateTime values are formatted with CommonUtils
				// rather than strValue.
				if (v == null) {
					map.putString("name", paramName);
					map.putString("type", "Unknown");
					map.putNull("value");
				} else if (v.isNull()) { 
					map.putString("name", paramName);
					map.putString("type", v.getType().toString());
					map.putNull("value");
				} else {
					map.putString("name", paramName);
					map.putString("type", v.getType().toString());
					if (v.getType().equals(Value.TYPE_DATETIME)) {
						map.putString("value", CommonUtils.formatTime(v.dateValue()));
					} else {
						map.putString("value", v.strValue());
					}
				}
				args.add(map);
			}
			info.putDataArray("arguments", args);
		}
	}
	
	/**
	 * Both hooks do nothing by default, and subclasses override them to add fields for their
	 * repeat pattern.
	 */
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {}
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {}
	
	@Override
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject, Trigger oldTrigger) throws DataException, RestException, DataParseException {
		// createScheduleInfo returns null in this class, so only subclasses that override it yield
		// a usable trigger.
		ScheduleInfo scheduleInfo = createScheduleInfo(dataMap, triggerObject.getOwnerName());
		ScheduleTrigger scheduleTrigger = new ScheduleTrigger(scheduleInfo, triggerObject);
		setHolidayInfo(dataMap, scheduleInfo);
		scheduleInfo.setRestartAction(
				dataMap.getBoolean("executeAfterRestart", true).booleanValue() ? 0 : 1);
		scheduleTrigger.setDeleteOnEnd(true);
		
		// A null list, meaning no usable arguments, leaves the trigger's params untouched.
		VariableList list = getVariableList(dataMap);
		if(list != null) {
			scheduleTrigger.setParams(list);
		}
		
		return scheduleTrigger;
	}
	
	/**
	 * Rebuilds a VariableList from the "arguments" array. It returns null when the array is absent
	 * or no entry had all three of name, type and value.
	 */
	private VariableList getVariableList(DataMap dataMap) throws RestException {
		DataArray<DataMap> args = dataMap.getDataMapArray("arguments");
		if(args == null) {
			return null;
		}
		
		VariableList list = new VariableList();
		for(DataMap map : args.getList()) {
			String name = map.getString("name");
			String type = map.getString("type");
			String value = map.getString("value");
			
			// Entries missing any of the three fields are skipped silently, not rejected.
			if(name != null && type != null && value != null) {
				try {
					Value v;
					// A DateTime with an empty value bypasses parseTime and goes through the
					// generic string-to-type path.
					if (type.equals("DateTime") && !StringUtil.isEmpty(value)) {
						v = new Value(CommonUtils.parseTime(value));
					} else {
						v = new Value(Value.strToType(type), value);
					}	
					list.putValue(name, v);
				} catch(ValueConvertException | DataParseException e) {
					// Any conversion failure aborts the whole request with code 2503, naming the
					// bad argument and value.
					throw new RestException(2503, name, value);
				}
			}
		}
		
		if(list.size() == 0) {
			return null;
		} else {
			return list;
		}	
	}
	
	protected void setHolidayInfo(DataMap dataMap, ScheduleInfo scheduleInfo) throws DataException, RestException {
		try {
			// With no calendar, or with workOnHolidays "always", the schedule is stored with an
			// empty holiday name and SKIP. In that case workOnHolidays is not even read when the
			// calendar is absent.
			String calendarName = dataMap.getString("calendar", null);
			if (StringUtil.isEmpty(calendarName)) {
				scheduleInfo.setHoliday("", HolidayAction.SKIP);
			} else {
				String holidayActionString = dataMap.getString("workOnHolidays", true); // mandatory
				if (holidayActionString.equals(HOLIDAY_ALWAYS)) {
					scheduleInfo.setHoliday("", HolidayAction.SKIP);
				} else {
					// The named calendar must exist in the scheduler (otherwise 4004), and a
					// scheduler failure becomes 5102.
					synchronized(_client) {
						if (!_client.existHoliday(calendarName)) {
							throw new RestException(4004);
						}
					}
					scheduleInfo.setHoliday(calendarName, this.getHolidayAction(holidayActionString));
				}
			}
		} catch (SchedulerException e) {
			throw new RestException(5102, e);
		}
	}
	
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException, RestException {
		// subclasses create ScheduleInfo from parameters
		return null;
	}
	
	protected void getHolidayInfo(DataMap info, ScheduleInfo scheduleInfo) {
		// A non-empty holiday name marks a calendar-bound schedule. Only then is "calendar"
		// written back, which matches the input that setHolidayInfo accepts.
		boolean isHolidaySpecial = !StringUtil.isEmpty(scheduleInfo.getHolidayName());
		info.putString("workOnHolidays", getHolidayActionType(scheduleInfo.getHolidayAction(), isHolidaySpecial));
		if (isHolidaySpecial) {
			info.putString("calendar", scheduleInfo.getHolidayName());
		}
	}
	
	protected String getHolidayActionType(HolidayAction holidayAction, boolean isHolidaySpecial) {
		if (!isHolidaySpecial) {
			return HOLIDAY_ALWAYS;
		} else if (HolidayAction.SKIP.equals(holidayAction)) {
			return HOLIDAY_NEVER;
		} else if (HolidayAction.MINUS.equals(holidayAction)) {
			return HOLIDAY_BEFORE;
		} else {
			return HOLIDAY_AFTER;
		}
	}
	
	/**
	 * An unrecognized workOnHolidays string is rejected with code 2101 instead of falling back to
	 * a default.
	 */
	protected HolidayAction getHolidayAction(String workOnHoliday) throws RestException {
		HolidayAction action = HOLIDAY_ACTIONS.get(workOnHoliday);
		if (action == null) {
			throw new RestException(2101, "workOnHolidays");
		}
		return action;
	}
	
	/**
	 * Lookup failures are mapped to REST errors: IllegalArgumentException becomes 5101 and
	 * SchedulerException becomes 5102.
	 */
	public static SchedulerItem getSchedulerItem(String scheduleId) throws RestException {
		try {
			synchronized(_client) {
				return _client.get(scheduleId);
			}
		} catch (IllegalArgumentException e) {
			throw new RestException(5101, e);
		} catch (SchedulerException e) {
			throw new RestException(5102, e);
		}
	}
	
	private static Date[] getNextExecDatetimes(String scheduleId, int maxFutureSchedule, int maxFutureSchedulePerDay)
			throws RestException {
		try {
			synchronized(_client) {
				return _client.getNextExecDatetime(scheduleId, maxFutureSchedule,
						maxFutureSchedulePerDay);
			}
		} catch (IllegalArgumentException e) {
			throw new RestException(5101, e);
		} catch (SchedulerException e) {
			throw new RestException(5102, e);
		}
	}
	
	/**
	 * Returns the scheduler item's info when an item is given, and otherwise the info held by the
	 * trigger.
	 */
	public static ScheduleInfo getScheduleInfo(ScheduleTrigger scheduleTrigger, SchedulerItem item) {
		// item이 있으면 item의 정보를 사용한다.
		return item == null ? scheduleTrigger.getScheduleInfo() : item.getInfo();
	}
	
	public static ScheduleInfo getScheduleInfo(ScheduleTrigger scheduleTrigger) throws RestException {
		SchedulerItem item = getSchedulerItem(scheduleTrigger.getScheduleId());
		return getScheduleInfo(scheduleTrigger, item);
	}
	
	/**
	 * Checks in order: no repeat means oneTime, then interval, then monthly. Any remaining
	 * iterator is daily if bits 1 through 7 are all set, and weekly otherwise.
	 */
	public static String getScheduleType(ScheduleTrigger scheduleTrigger) {
		String type = null;
		ScheduleRepeat repeat = scheduleTrigger.getScheduleInfo().getRepeat();
		if (repeat == null) {
			type = "oneTime";
		} else if (ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
			type = "interval";
		} else if (ScheduleRepeat.IteratorType.MONTHLY.equals(repeat.getIteratorType())) {
			type = "monthly";
		} else {
			// 모든 요일이 다 있는 경우 : daily
			BitSet bitSet = repeat.getIterator();
			if (bitSet.get(1) && bitSet.get(2) && bitSet.get(3) && bitSet.get(4)
					&& bitSet.get(5) && bitSet.get(6) && bitSet.get(7)) {
				type = "daily";
			} else {
				type = "weekly";
			}
		}
		return type;
	}

	protected String getStartTime(ScheduleInfo scheduleInfo) {
		return CommonUtils.formatTime(scheduleInfo.getStart().getTime());
	}
	
	protected String getEndTime(ScheduleInfo scheduleInfo) {
		// An empty string means the schedule has no lifetime, so it has no end.
		return scheduleInfo.getLifetime() == null ? "" : CommonUtils.formatTime(scheduleInfo.getLifetime().getTime());
	}

	/**
	 * Parses an "HH:mm:ss" string, for example "09:30:00", and reports a malformed input as code
	 * 2305 carrying the text.
	 */
	protected static Date parseLocalTime(String time) throws RestException {
		synchronized (_localTimeFormat) {
			try {
				return _localTimeFormat.parse(time);
			} catch (ParseException e) {
				throw new RestException(2305, time, e);
			}	
		}
	}
	
	/**
	 * Returns null for an empty string. Otherwise it reads hour, minute and second from the parsed
	 * Date, so "09:30:00" becomes LocalTime 09:30 with the date part dropped. The parse runs while
	 * holding the calendar lock, with the formatter lock nested inside it.
	 */
	protected LocalTime getLocalTime(String validTimeStr) throws RestException {
		synchronized (_calendar) {
			LocalTime validTimeStart = null;
			if (!StringUtil.isEmpty(validTimeStr)) {
				_calendar.setTime(parseLocalTime(validTimeStr));
				validTimeStart = LocalTime.of(_calendar.get(Calendar.HOUR_OF_DAY),
						_calendar.get(Calendar.MINUTE), _calendar.get(Calendar.SECOND));
			}
			return validTimeStart;
		}
	}
	
	/**
	 * Throws 2102 when a required key is empty. When notNull is false, an empty or missing value
	 * is still handed to parseTime.
	 */
	protected Date getDate(DataMap dataMap, String key, boolean notNull) throws DataParseException, RestException {
		String value = dataMap.getString(key);
		if (notNull && StringUtil.isEmpty(value)) {
			throw new RestException(2102, key);
		} else {
			return CommonUtils.parseTime(value);
		}
	}
}
