package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.jobscheduler.SchedulerClient;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.schedule.LocalTime;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleInfo.HolidayAction;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * ScheduleTrigger 계열 변환기 - Interval, Daily, Monthly, Weekly, OneTime.
 */
public abstract class ScheduleTriggerConverter extends TriggerConverter {

	private static final String HOLIDAY_AFTER = "after";
	private static final String HOLIDAY_BEFORE = "before";
	private static final String HOLIDAY_NEVER = "never";
	private static final String HOLIDAY_ALWAYS = "always";

	private static final SchedulerClient _client;
	static {
		_client = new SchedulerClient();
	}

	/**
	 * SimpleDateFormat and Calendar keep mutable state, so the shared instances below are only
	 * used inside synchronized blocks.
	 */
	private static final SimpleDateFormat _localTimeFormat;
	static {
		_localTimeFormat = new SimpleDateFormat("HH:mm:ss");
	}

	private static final Calendar _calendar;
	static {
		_calendar = Calendar.getInstance();
	}

	/**
	 * 공휴일 관련 조치 맵.
	 * always-Skip, never-Skip, before-Minus, after-Plus
	 */
	protected static final Map<String, HolidayAction> HOLIDAY_ACTIONS;
	static {
		// always and never both map to SKIP, so they are told apart only by whether a calendar is
		// set. getHolidayActionType reports always when there is no calendar name.
		Map<String, HolidayAction> actionMap = new HashMap<String, HolidayAction>();
		actionMap.put(HOLIDAY_ALWAYS, HolidayAction.SKIP);
		actionMap.put(HOLIDAY_NEVER, HolidayAction.SKIP);
		actionMap.put(HOLIDAY_BEFORE, HolidayAction.MINUS);
		actionMap.put(HOLIDAY_AFTER, HolidayAction.PLUS);
		HOLIDAY_ACTIONS = Collections.unmodifiableMap(actionMap);
	}

	/**
	 * ScheduleTrigger 변환기가 스케줄러 정보를 취합하여 DataMap에 삽입한다.
	 *
	 * @param info ScheduleTrigger 정보를 담을 Map.
	 * @throws RestException Rest-API 발생 예외.
	 * @see com.pelvonia.asteria.mc.webapi.trigger.TriggerConverter#setBasicInfoToMap(DataMap, com.pelvonia.asteria.flowengine2.trigger2.Trigger)
	 */
	protected void setBasicInfoToMap(DataMap info, Trigger trigger) throws RestException {
	
		ScheduleTrigger scheduleTrigger = (ScheduleTrigger) trigger;
		// Basic info always uses the trigger's own schedule info, while setDetailInfoToMap prefers
		// the scheduler entry when one exists.
		setScheduleBasicInfo(info, getScheduleInfo(scheduleTrigger, null));

		SchedulerItem item = getSchedulerItem(scheduleTrigger.getScheduleId());
		// 다음 실행시간.
		String nextExecuteTime = (item == null) ? ""
						: (item.getNextExecDatetime() == null) ? "" : CommonUtils.formatTime(item.getNextExecDatetime());
		// Empty when the scheduler has no entry or the entry has no next run time.
		info.putString("nextExecuteTime", nextExecuteTime);
	}

	/**
	 * 상속계열 변환기 - 일회성, 매일, 매월, 매주 - 들이 각자의 방식으로 기본 스케줄 정보를 삽입한다.
	 * 각 변환기에서는 필요에 따라 이 메소드를 재정의한다.
	 * 일회성 스케줄러에서는 사용되지 않을 수 있다.
	 *
	 * @param info Map변환 객체.
	 * @param scheduleInfo 스케줄 객체.
	 */
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
	}

	/**
	 * ScheduleTrigger 바인딩 객체들로부터 DataMap에 삽입한다.
	 *
	 * @param info Map변환 객체.
	 * @param trigger ScheduleTrigger, QueueTrigger 공통메소드.
	 * @throws RestException Rest-API 발생 예외.
	 * @see com.pelvonia.asteria.mc.webapi.trigger.TriggerConverter#setDetailInfoToMap(DataMap, com.pelvonia.asteria.flowengine2.trigger2.Trigger)
	 */
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) throws RestException {

		ScheduleTrigger scheduleTrigger = (ScheduleTrigger) trigger;

		// 액션의 scheduleID.
		String scheduleId = scheduleTrigger.getScheduleId();
		info.putString("scheduleId", scheduleId);

		SchedulerItem item = getSchedulerItem(scheduleTrigger.getScheduleId());

		// 다음 실행시간.
		String nextExecuteTime = (item == null) ? ""
						: (item.getNextExecDatetime() == null) ? "" : CommonUtils.formatTime(item.getNextExecDatetime());
		info.putString("nextExecuteTime", nextExecuteTime);

		// 스케줄 정보는 상세조회에서도 쓰일 수 있으므로 메소드로 획득한다.
		ScheduleInfo scheduleInfo = getScheduleInfo(scheduleTrigger, item);

		// 휴일정보.
		getHolidayInfo(info, scheduleInfo);

		// 재시작시 실행여부.
		boolean executeAfterRestart = scheduleInfo.getRestartAction() != 1;
		// A stored restart action of 1 reads as false and anything else as true. createTrigger
		// writes 0 for true and 1 for false.
		info.putBoolean("executeAfterRestart", executeAfterRestart);

		// arguments.
		setArguments(info, scheduleTrigger);

		// 각 하위계열 스케줄러가 자신의 타입에 적합한 정보를 삽입한다.
		setScheduleDetailInfo(info, scheduleInfo);
	}

	/**
	 * ScheduleTrigger의 매개변수 파라메터를 검색하여 설정한다.
	 * 
	 * @param info
	 * @param trigger
	 */
	private void setArguments(DataMap info, ScheduleTrigger trigger) {
		DataMapArray args = new DataMapArray();

		VariableList list = trigger.getParams();
		if (list != null) {
			Set<String> keySet = list.keySet();
			Object[] keyArray = keySet.toArray();
			// Names are sorted so the arguments array has a stable order. The arguments key is
			// omitted when the trigger has no parameter list.
			Arrays.sort(keyArray);

			for (Object name : keyArray) {
				DataMap map = new DataMap();
				String paramName = (String) name;
				Value v = list.getValue(paramName);

				// A name with no Value is reported with type Unknown. A null Value keeps its type.
				// Both report a null value.
				if (v == null) {
					map.putString("name", paramName);
					map.putString("type", "Unknown");
					map.putNull("value");
				} else {
					if (v.isNull()) {
						map.putString("name", paramName);
						map.putString("type", v.getType().toString());
						map.putNull("value");
					} else {
						map.putString("name", paramName);
						map.putString("type", v.getType().toString());
						map.putString("value", v.strValue());
					}
				}
				args.add(map);
			}
			info.putDataArray("arguments", args);
		}
	}

	/**
	 * 하위계열 클래스가 스케줄러 상세정보 처리를 담당한다.
	 *
	 * @param info Map객체.
	 * @param scheduleInfo 스케줄 정보객체.
	 */
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
	}

	/**
	 * Map 정보로부터 ScheduleTrigger를 생성한다.
	 *
	 * @param dataMap 상세내용.
	 * @param triggerObject 트리거객체.
	 * @param oldTrigger 원본 트리거.
	 * 
	 * @return ScheduleTrigger 객체.
	 * @throws RestException Rest-API 발생 예외.
	 * @throws DataException 데이터 접근 예외.
	 */
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject,
			Trigger oldTrigger) throws DataException, RestException, DataParseException {
	
		ScheduleInfo scheduleInfo = createScheduleInfo(dataMap, triggerObject.getOwnerName());
	
		ScheduleTrigger scheduleTrigger = new ScheduleTrigger(scheduleInfo, triggerObject);
	
		// 휴일 사용 및 휴일 정보 설정.
		setHolidayInfo(dataMap, scheduleInfo);
	
		// 엔진재시작 후 실행여부.
		scheduleInfo.setRestartAction(dataMap.getBoolean("executeAfterRestart", true)
				? 0 : 1);
		// 함수종료시 삭제.
		scheduleTrigger.setDeleteOnEnd(true);
	
		// Arguments.
		VariableList list = getVariableList(dataMap);
		if (list != null) {
			scheduleTrigger.setParams(list);
		}
	
		return scheduleTrigger;
	}

	private VariableList getVariableList(DataMap dataMap) throws RestException {

		DataArray<DataMap> args = dataMap.getDataMapArray("arguments");
		if (args == null) {
			return null;
		}
		VariableList list = new VariableList();

		for (DataMap map : args.getList()) {
			String name = map.getString("name");
			String type = map.getString("type");
			String value = map.getString("value");

			// Entries lacking a name, type or value are skipped without error. A value that cannot
			// be converted to its type raises 2503 with the name and value.
			if (name != null && type != null && value != null) {
				try {
					Value v = new Value(Value.strToType(type), value);
					list.putValue(name, v);
				} catch (ValueConvertException e) {
					throw new RestException(2503, name, value);
				}
			}
		}
		// An empty result becomes null, so createTrigger leaves the parameters unset. Example: a
		// single entry without a value yields null.
		return (list.size() == 0) ? null : list;
	}

	/**
	 * 휴일 정보를 dataMap에서 읽어 설정한다. (프로텍티드).
	 *
	 * @param dataMap
	 * @param scheduleInfo 스케줄 정보.
	 * @throws DataException
	 * @throws RestException
	 */
	protected void setHolidayInfo(DataMap dataMap, ScheduleInfo scheduleInfo)
			throws DataException, RestException {

		try {
			String calendarName = dataMap.getString("calendar", null);
			// Without a calendar, workOnHolidays is not read, and SKIP is stored with an empty
			// name, which reads back as always. Example: a calendar with always stores SKIP and
			// reads back as never.
			if (StringUtil.isEmpty(calendarName)) {
				scheduleInfo.setHoliday("", HolidayAction.SKIP);
			} else {
				// _client is one static instance, and every call on it in this class is made while
				// holding its lock.
				synchronized (_client) {
					if (!_client.existHoliday(calendarName)) {
						throw new RestException(4004);
					}
				}
				scheduleInfo.setHoliday(calendarName,
						getHolidayAction(dataMap.getString("workOnHolidays", true)));
			}
		} catch (ASOAPException e) {
			// Transport errors map to 5101 and faults to 5102, the same as in getSchedulerItem.
			throw new RestException(5101, e);
		} catch (ASOAPFaultException e) {
			throw new RestException(5102, e);
		}
	}

	/**
	 * ScheduleInfo 생성.
	 * (ScheduleTrigger 기본형식).
	 *
	 * @param dataMap
	 * @param userName 작성자.
	 *
	 * @return ScheduleInfo 객체.
	 * @throws RestException Rest-API 발생 예외.
	 * @throws DataParseException 데이터 파싱 예외.
	 * @throws DataException 데이터 접근 예외.
	 */
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName)
			throws DataException, DataParseException, RestException {
		return null; // 메소드 오버라이딩 코드.
	}

	/**
	 * 휴일 관련 정보를 적재한다 (프로텍티드).
	 *
	 * @param info Map변환 객체.
	 * @param scheduleInfo ScheduleInfo 객체.
	 */
	protected void getHolidayInfo(DataMap info, ScheduleInfo scheduleInfo) {

		// 공휴일이 지정된 경우 <- 휴일사용이 아님 고려.
		boolean isHolidaySpecial = !StringUtil.isEmpty(scheduleInfo.getHolidayName());
		info.putString("workOnHolidays",
				getHolidayActionType(scheduleInfo.getHolidayAction(), isHolidaySpecial));

		if (isHolidaySpecial) {
			info.putString("calendar", scheduleInfo.getHolidayName());
		}
	}

	/**
	 * 공휴일 유형에 따른 값을 반환한다.
	 *
	 * @param holidayAction 공휴일 관련 액션 유형.
	 * @param isHolidaySpecial Holiday설정이 구체적인지 여부를 나타낸다 (휴일사용과는 별개).
	 *
	 * @return 유형적 문자열 값.
	 */
	protected String getHolidayActionType(HolidayAction holidayAction, boolean isHolidaySpecial) {

		// This check must come first: without a calendar name, the stored action is ignored. With
		// a calendar, SKIP gives never, MINUS gives before, and any other action gives after.
		if (!isHolidaySpecial) {
			return HOLIDAY_ALWAYS;
		}

		if (HolidayAction.SKIP.equals(holidayAction)) {
			return HOLIDAY_NEVER;
		}

		if (HolidayAction.MINUS.equals(holidayAction)) {
			return HOLIDAY_BEFORE;
		}

		return HOLIDAY_AFTER;
	}

	/**
	 * 휴일의 지명에 따라 연결된 액션을 반환한다 (프로텍티드).
	 *
	 * @param workOnHoliday Rest휴일이름.
	 * @return HolidayAction.
	 * @throws RestException REST 예외.
	 */
	protected HolidayAction getHolidayAction(String workOnHoliday)
			throws RestException {

		// An unknown or null name is rejected with 2101 naming workOnHolidays, since HashMap.get
		// returns null for both.
		HolidayAction action = HOLIDAY_ACTIONS.get(workOnHoliday);
		if (action == null) {
			throw new RestException(2101, "workOnHolidays");
		}
		return action;
	}

	/**
	 * 스케줄ID로 스케줄정보를 획득한다 - public static.
	 *
	 * @param scheduleId 스케줄ID.
	 * @return SchedulerItem 객체.
	 * @throws RestException REST-API.
	 */
	public static SchedulerItem getSchedulerItem(String scheduleId) throws RestException {

		try {
			// ASOAP.
			synchronized (_client) {
				// Callers treat a null result as no scheduler entry. IllegalArgumentException and
				// ASOAPException map to 5101, faults to 5102.
				return _client.get(scheduleId);
			}
		} catch (IllegalArgumentException | ASOAPException e) {
			throw new RestException(5101, e);
		} catch (ASOAPFaultException e) {
			throw new RestException(5102, e);
		}
	}

	/**
	 * SchedulerItem.info or ScheduleTrigger.info를 반환한다 (public static).
	 *
	 * @param scheduleTrigger Trigger객체.
	 * @param item ASOAP스케줄러 항목.
	 * @return ScheduleInfo 객체.
	 */
	public static ScheduleInfo getScheduleInfo(ScheduleTrigger scheduleTrigger, SchedulerItem item) {
		// A null item falls back to the trigger's own schedule info.
		return (item == null) ? scheduleTrigger.getScheduleInfo() : item.getInfo();
	}

	/**
	 * SchedulerItem.info or ScheduleTrigger.info를 반환한다 (public static).
	 *
	 * @param scheduleTrigger Trigger객체.
	 * @return ScheduleInfo 객체.
	 * @throws RestException REST-API.
	 */
	public static ScheduleInfo getScheduleInfo(ScheduleTrigger scheduleTrigger) throws RestException {
		SchedulerItem item = getSchedulerItem(scheduleTrigger.getScheduleId());
		return getScheduleInfo(scheduleTrigger, item);
	}

	/**
	 * 트리거 스케줄 유형을 반환한다.
	 * 반복 정보를 가지지 않으면, 일회성 스케줄이다.
	 *
	 * @param scheduleTrigger 스케줄 트리거.
	 * @return daily, weekly, monthly, oneTime, interval 5가지.
	 */
	public static String getScheduleType(ScheduleTrigger scheduleTrigger) {
		String type = null;
		ScheduleRepeat repeat = scheduleTrigger.getScheduleInfo().getRepeat();
		// The order matters: no repeat means oneTime, then interval, then monthly are checked.
		// What remains is daily or weekly.
		if (repeat == null) {
			type = "oneTime";
			// 인터벌.
		} else if (ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
			type = "interval";
			// 월간.
		} else if (ScheduleRepeat.IteratorType.MONTHLY.equals(repeat.getIteratorType())) {
			type = "monthly";
			// 아니면 매일, 매주.
		} else {
			BitSet t = repeat.getIterator(); // 비트[1-7].

			// 월화수목금토일이 모두 설정되있다.
			if (t.get(1) && t.get(2) && t.get(3) && t.get(4) && t.get(5) && t.get(6) && t.get(7)) {
				type = "daily";
			} else {
				type = "weekly";
			}
		}
		return type;
	}

	/**
	 * 스케줄 정보로부터 시작시간 문자열을 반환한다 (프로텍티드).
	 *
	 * @param scheduleInfo
	 *            스케줄 정보객체.
	 * @return 시작시간의 문자열 값.
	 */
	protected String getStartTime(ScheduleInfo scheduleInfo) {
		return CommonUtils.formatTime(scheduleInfo.getStart().getTime());
	}

	protected String getEndTime(ScheduleInfo scheduleInfo) {
		// A missing lifetime reads as an empty string.
		return (scheduleInfo.getLifetime() == null) ? "" : CommonUtils.formatTime(scheduleInfo.getLifetime().getTime());
	}

	/**
	 * Local Time(HH:mm:ss) 문자열을 파싱하여 Date 객체로 반환한다.
	 *
	 * @param time 문자열 시간.
	 * @return java.util.Date 객체.
	 * @throws RestException REST예외.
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
	 * Local Time(HH:mm:ss) 문자열을 파싱하여 LocalTime 객체로 반환한다.
	 *
	 * @param validTimeStr 시간 문자열.
	 * @return LocalTime 객체. 문자열이 비어 있으면 null.
	 * @throws RestException REST예외.
	 */
	protected LocalTime getLocalTime(String validTimeStr) throws RestException {

		synchronized (_calendar) {
			LocalTime validTimeStart = null;
			// An empty string returns null without parsing. Example: 09:30:15 gives LocalTime(9,
			// 30, 15). Unparseable text raises 2305.
			if (!StringUtil.isEmpty(validTimeStr)) { // 실행시간.
				// HH:mm:ss
				_calendar.setTime(parseLocalTime(validTimeStr));
				validTimeStart = new LocalTime(
						_calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE), _calendar.get(Calendar.SECOND));
			}
			return validTimeStart;
		}
	}

	/**
	 * DataMap으로 부터 Date를 확보한다. 파라메터 toThrow인 경우 값이 없을 때 서비스예외(2102)를 던진다.
	 * 
	 * @param dataMap DataMap 파라메터 정보.
	 * @param key 키.
	 * @param toThrow 서비스예외 발생 여부.
	 * 
	 * @return java.util.Date 객체.
	 * @throws DataParseException 데이터 파싱 예외. 
	 * @throws RestException Rest-API 발생 예외.
	 */
	protected Date getDate(DataMap dataMap, String key, boolean toThrow) throws DataParseException, RestException {
		String value = dataMap.getString(key);
		// 빈문자열인 경우 서비스예외.
		if (toThrow && StringUtil.isEmpty(value)) {
			throw new RestException(2102, key);
		}
		return CommonUtils.parseTime(value);
	}

}
