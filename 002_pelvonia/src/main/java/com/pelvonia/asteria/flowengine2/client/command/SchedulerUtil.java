/*
 * Parses the options shared by the schedule and polling trigger commands into plain holder
 * objects. parseOption and parsePollingOption each walk the arguments once and match every
 * argument against a fixed set of prefixes. Any argument that no prefix matches is collected and
 * handed to TriggerUtil.parseOption as a generic trigger option. Small helpers turn intervals,
 * dates, times, day names and dotted flow references into values. Every format error is raised as
 * a CommandException whose message comes from CommandInfo together with the offending text.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.UnknownParameterException;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.trigger2.polling.MailboxAction;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.value.FlowDateFormat;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.text.ParseException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

class SchedulerUtil
{
	public static final String USAGE_HOLIDAY = " [" + SchedulerUtil.PREFIX_HOLIDAY + "NAME] [" + SchedulerUtil.PREFIX_HOLIDAY_ACTION
			+ "Skip|Plus|Minus]";

	public static final String USAGE_START_END = " [" + SchedulerUtil.PREFIX_START_DATE + "DATETIME] [" + SchedulerUtil.PREFIX_END_DATE
			+ "DATETIME]";

	public static final String USAGE_PARAM = " [" + SchedulerUtil.PREFIX_PARAM + ":NAME=VALUE] [" + SchedulerUtil.PREFIX_RESTART + "One|Skip]";
	
	public static final String USAGE_OVERLAP = " [" + SchedulerUtil.PREFIX_OVERLAP + "Skip|Wait]";
	
	/**
	 * Prefixes are matched with startsWith, and none is a prefix of another, so the order of the
	 * if chains below does not change which branch an argument takes.
	 */
	private static final String PREFIX_HOLIDAY = "-holiday:";
	private static final String PREFIX_HOLIDAY_ACTION = "-holidayaction:";
	private static final String PREFIX_START_DATE = "-startdate:";
	private static final String PREFIX_END_DATE = "-enddate:";
	private static final String PREFIX_WEEK = "-w:";
	private static final String PREFIX_DAY = "-d:";
	private static final String PREFIX_PARAM = "-p:";
	private static final String PREFIX_RESTART = "-restart:";
	private static final String PREFIX_VALIDTIME = "-validtime:";

	private static final String PREFIX_DELETE = "-deleteAction:";
	private static final String PREFIX_DELETE_VALUE = "-deleteValue:";
	private static final String PREFIX_OVERLAP = "-overlap:";
	private static final String PREFIX_HTML = "-html:";	
	private static final String PREFIX_ATTACHMENT = "-attachment:";
	private static final String PREFIX_ERROR = "-error:";
	private static final String PREFIX_TRANSACTION = "-transaction:";	
	private static final String PREFIX_SELECTION = "-selection:";

	/**
	 * Reads one to three colon-separated numbers as s, m:s or h:m:s and returns seconds, so 1:30
	 * gives 90 and 2:0:5 gives 7205. StringTokenizer skips empty tokens, so "1::30" also gives 90,
	 * while an empty string has no tokens and is rejected.
	 */
	public static long parseInterval(String str) throws CommandException
	{
		StringTokenizer st = new StringTokenizer(str, ":");
		ArrayList<Long> list = new ArrayList<>();

		while (st.hasMoreTokens())
		{
			String s = st.nextToken();
			try
			{
				list.add(Long.valueOf(s));
			} catch (NumberFormatException e)
			{
				throw new InvalidFormatException(2013, str);
			}
		}

		if (list.size() == 0 || list.size() > 3)
		{
			throw new InvalidFormatException(2013, str);
		}

		long h = 0l, m = 0l, s = 0l;
		switch (list.size())
		{
		case 1:	// s
			s = list.get(0);
			break;
		case 2:	// m:s
			m = list.get(0);
			s = list.get(1);
			break;
		case 3:	// h:m:s
			h = list.get(0);
			m = list.get(1);
			s = list.get(2);
			break;
		}
		// Fields are not range-checked, so 0:90 gives the same 90 as 1:30.
		return h * 3600 + m * 60 + s;
	}
	
	/**
	 * Delegates to FlowDateFormat and turns its ParseException into a CommandException carrying
	 * the input.
	 */
	public static Date parseDate(String str) throws CommandException
	{
		FlowDateFormat format = new FlowDateFormat();
		
		try
		{
			return format.parse(str);
		} catch (ParseException e)
		{
			throw new InvalidFormatException(2014, str);
		}
	}
	
	/**
	 * Requires exactly three colon-separated integers. A value outside LocalTime's ranges, such as
	 * 24:00:00, passes the count check and makes LocalTime.of throw DateTimeException.
	 */
	public static LocalTime parseTime(String str) throws CommandException
	{
		int h, m, s;
		StringTokenizer st = new StringTokenizer(str, ":");
		ArrayList<Integer> list = new ArrayList<>();

		while (st.hasMoreTokens())
		{
			String s1 = st.nextToken();
			try
			{
				list.add(Integer.valueOf(s1));
			} catch (NumberFormatException ignore)
			{
				throw new InvalidFormatException(2015, str);
			}
		}
		
		if (list.size() != 3)
		{
			throw new InvalidFormatException(2015, str);
		}
		h = list.get(0);
		m = list.get(1);
		s = list.get(2);
		
		return LocalTime.of(h, m, s);
	}

	/**
	 * Splits at the first dot, so "a.b.c" gives a and b.c, and text without a dot is rejected.
	 */
	private static Pair<String, String> parseFlow(String str) throws CommandException
	{
		int idx = str.indexOf('.');
		if (idx == -1)
		{
			throw new InvalidFormatException(2022, str);
		}
		return new Pair<String, String>(str.substring(0, idx), str.substring(idx + 1));
	}

	/**
	 * Accepts three-letter English day names in any letter case and returns the matching Calendar
	 * constant.
	 */
	private static int parseDayOfWeek(String str) throws CommandException
	{
		String day = str.toLowerCase();
		if (day.equals("sun"))
		{
			return Calendar.SUNDAY;
		} else if (day.equals("mon"))
		{
			return Calendar.MONDAY;
		} else if (day.equals("tue"))
		{
			return Calendar.TUESDAY;
		} else if (day.equals("wed"))
		{
			return Calendar.WEDNESDAY;
		} else if (day.equals("thu"))
		{
			return Calendar.THURSDAY;
		} else if (day.equals("fri"))
		{
			return Calendar.FRIDAY;
		} else if (day.equals("sat"))
		{
			return Calendar.SATURDAY;
		} else {
			throw new InvalidFormatException(2018, str);
		}
	}

	/**
	 * Scanning starts at index 3, so the first three arguments are left to the caller and never
	 * checked here.
	 */
	public static Option parseOption(String[] args) throws CommandException
	{
		List<Integer> weekList = null;
		List<Integer> monthList = null;
		List<String> toList = null;
		Option ret = new Option();
		for (int i = 3; i < args.length; i++)
		{
			String s = args[i];
			if (s.startsWith(PREFIX_HOLIDAY))
			{
				ret.holiday = s.substring(PREFIX_HOLIDAY.length());
			} else if (s.startsWith(PREFIX_HOLIDAY_ACTION))
			{
				ret.holidayAction = ScheduleInfo.HolidayAction.unmarshall(s.substring(PREFIX_HOLIDAY_ACTION.length()));
				if (ret.holidayAction == null)
				{
					throw new InvalidFormatException(2017, s);
				}
			} else if (s.startsWith(PREFIX_START_DATE))
			{
				ret.startDate = parseDate(s.substring(PREFIX_START_DATE.length()));
			} else if (s.startsWith(PREFIX_END_DATE))
			{
				ret.endDate = parseDate(s.substring(PREFIX_END_DATE.length()));
			} else if (s.startsWith(PREFIX_WEEK))
			{
				if (weekList == null)
				{
					weekList = new ArrayList<Integer>();
				}
				// Repeated -w: days are kept once, in first-seen order, and an unknown name
				// throws.
				Integer n = parseDayOfWeek(s.substring(PREFIX_WEEK.length()));
				if (!weekList.contains(n))
				{
					weekList.add(n);
				}
			} else if (s.startsWith(PREFIX_DAY))
			{
				if (monthList == null)
				{
					monthList = new ArrayList<Integer>();
				}
				try
				{
					Integer n = Integer.valueOf(s.substring(PREFIX_DAY.length()));
					// Only days 1 to 31 pass. This range exception is not a NumberFormatException,
					// so it leaves straight through the catch below.
					if (n.intValue() <= 0 || n.intValue() > 31)
					{
						throw new InvalidFormatException(2016, s);
					}
					if (!monthList.contains(n))
					{
						monthList.add(n);
					}
				} catch (NumberFormatException ignore)
				{
					throw new InvalidFormatException(2016, s);
				}
			} else if (s.startsWith(PREFIX_PARAM))
			{
				String s2 = s.substring(PREFIX_PARAM.length());
				// The split is at the first '=', so -p:a=b=c sets a to "b=c", and the list is
				// created only once a parameter appears.
				int idx = s2.indexOf('=');
				if (idx == -1)
				{
					throw new InvalidFormatException(2020, s);
				} else {
					String pname = s2.substring(0, idx);
					String pvalue = s2.substring(idx + 1);
					if (ret.params == null)
					{
						ret.params = new VariableList();
					}
					ret.params.putValue(pname, new Value(pvalue));
				}
			} else if (s.startsWith(PREFIX_RESTART))
			{
				String value = s.substring(PREFIX_RESTART.length());
				if ("One".equals(value))
				{
					ret.restartAction = 0;
				} else if ("Skip".equals(value))
				{
					ret.restartAction = 1;
				} else {
					throw new UnknownParameterException(s);
				}
			} else if (s.startsWith(PREFIX_VALIDTIME))
			{
				// Expects START-END, such as -validtime:09:00:00-18:00:00, split at the first '-'.
				String value = s.substring(PREFIX_VALIDTIME.length());
				int idx = value.indexOf('-');
				if (idx == -1)
				{
					throw new UnknownParameterException(s);
				}
				
				LocalTime vs = parseTime(value.substring(0, idx));
				LocalTime timeMidnight = LocalTime.of(0, 0, 0);
				// An endpoint of exactly 00:00:00 is stored as null, so 00:00:00-18:00:00 keeps
				// only an end bound.
				if (vs.compareTo(timeMidnight) == 0)
				{
					vs = null;
				}
				LocalTime ve = parseTime(value.substring(idx + 1));
				if (ve.compareTo(timeMidnight) == 0)
				{
					ve = null;
				}
				ret.validStart = vs;
				ret.validEnd = ve;
			} else {
				// Every argument that matched no prefix is kept in order for TriggerUtil.
				if (toList == null)
				{
					toList = new ArrayList<String>();
				}
				toList.add(s);
			}
		}
		// The lists become arrays only when at least one matching option appeared, so absent
		// options leave these fields null.
		if (weekList != null)
		{
			ret.dayOfWeek = new Integer[weekList.size()];
			weekList.toArray(ret.dayOfWeek);
		}
		if (monthList != null)
		{
			ret.dayOfMonth = new Integer[monthList.size()];
			monthList.toArray(ret.dayOfMonth);
		}
		if (toList != null)
		{
			String[] array = new String[toList.size()];
			ret.triggerOption = TriggerUtil.parseOption("schedule", toList.toArray(array), 0);
		}
		return ret;
	}
	/**
	 * Makes the same single pass as parseOption but starts at the given index. Type "queue" allows
	 * the selection option and rejects the mailbox-only ones, and any other type is handled as a
	 * mailbox.
	 */
	public static PollingOption parsePollingOption(String type, String[] args, int start) throws CommandException
	{
		List<String> toList = null;
		PollingOption ret = new PollingOption(type);
		for(int i = start; i < args.length; i++) {
			String s = args[i];
			if(s.startsWith(PREFIX_HOLIDAY)) {
				ret.holiday = s.substring(PREFIX_HOLIDAY.length());
			} else if(s.startsWith(PREFIX_HOLIDAY_ACTION)) {
				ret.holidayAction = ScheduleInfo.HolidayAction.unmarshall(s.substring(PREFIX_HOLIDAY_ACTION.length()));
				if(ret.holidayAction == null) {
					throw new InvalidFormatException(2017, s);
				}
			} else if(s.startsWith(PREFIX_OVERLAP)) {
				String value = s.substring(PREFIX_OVERLAP.length());
				// Skip is stored as 1, which is also the field's default, and Wait as 2.
				if("Skip".equals(value)) {
					ret.overlap = 1;
				} else if("Wait".equals(value)) {
					ret.overlap = 2;
				} else {
					throw new UnknownParameterException(s);
				}
			} else if (s.startsWith(PREFIX_DELETE)) {
				String value = s.substring(PREFIX_DELETE.length());
				// The name is converted to a code and back, and it is accepted only if that round
				// trip reproduces the exact input text.
				ret.deleteCondition = type.equals("queue")
										? QueueAction.strToDeleteCondition(value)
										: MailboxAction.strToDeleteCondition(value);

				String value2 = type.equals("queue")
										? QueueAction.deleteConditionToStr(ret.deleteCondition)
										: MailboxAction.deleteConditionToStr(ret.deleteCondition);
				if(value.equals(value2) == false) {
					throw new UnknownParameterException(s);
				}
			} else if (s.startsWith(PREFIX_DELETE_VALUE)) {
				if(type.equals("queue")) {
					throw new UnknownParameterException(s);					
				}
				ret.deleteValue = s.substring(PREFIX_DELETE_VALUE.length());
			} else if (s.startsWith(PREFIX_HTML)) {
				if(type.equals("queue")) {
					throw new UnknownParameterException(s);					
				}
				String value = s.substring(PREFIX_HTML.length());
				// Text keeps the default 10, HTML gives 20 and Attachment gives 30, and any other
				// word is rejected.
				int n = 10;
				if("HTML".equals(value)) {
					n = 20;
				} else if("Attachment".equals(value)) {
					n = 30;
				} else if("Text".equals(value)) {
					;
				} else {
					throw new UnknownParameterException(s);
				}
				ret.html = n;
			} else if (s.startsWith(PREFIX_TRANSACTION)) {
				if(type.equals("queue")) {
					throw new UnknownParameterException(s);					
				}
				// Boolean.valueOf yields true only for "true" in any case, so every other value, a
				// typo included, sets false.
				ret.bTransaction = Boolean.valueOf(s.substring(PREFIX_TRANSACTION.length()));
			} else if (s.startsWith(PREFIX_ATTACHMENT)) {
				if(type.equals("queue")) {
					throw new UnknownParameterException(s);					
				}
				// The value is given as two parts joined by a dot and split by parseFlow.
				ret.attachment = parseFlow(s.substring(PREFIX_ATTACHMENT.length()));
			} else if (s.startsWith(PREFIX_ERROR)) {
				if(type.equals("queue")) {
					throw new UnknownParameterException(s);					
				}
				ret.error = parseFlow(s.substring(PREFIX_ERROR.length()));
			} else if (s.startsWith(PREFIX_SELECTION)) {
				if(!type.equals("queue")) {
					throw new UnknownParameterException(s);					
				}
				ret.selection = s.substring(PREFIX_SELECTION.length());
			} else {
				if(toList == null) {
					toList = new ArrayList<String>();
				}
				toList.add(s);
			}
		}
		if(toList != null) {
			String[] array = new String[toList.size()];
			// Leftover arguments are parsed under the "schedule" name here as well.
			ret.triggerOption = TriggerUtil.parseOption("schedule", toList.toArray(array), 0);
		}
		return ret;
	}
	/**
	 * Holds the result of parseOption. A field left at its initial value means its option did not
	 * appear, with SKIP and 0 as the holiday and restart defaults.
	 */
	public static class Option
	{
		String holiday = null;
		ScheduleInfo.HolidayAction holidayAction = ScheduleInfo.HolidayAction.SKIP;
		Date startDate = null;
		Date endDate = null;
		Integer[] dayOfWeek = null;
		Integer[] dayOfMonth = null;
		TriggerUtil.Option triggerOption = null;
		VariableList params = null;
		int restartAction = 0;
		LocalTime validStart = null;
		LocalTime validEnd = null;
	}
	/**
	 * Holds the result of parsePollingOption, which is the only code here that creates it. Mailbox
	 * and queue options share this one holder.
	 */
	public static class PollingOption
	{
		private PollingOption(String type) {
			deleteCondition = type.equals("queue") ? 1 : 
					1;
		}

		String holiday = null;
		ScheduleInfo.HolidayAction holidayAction = ScheduleInfo.HolidayAction.SKIP;
		int deleteCondition;
		int overlap = 1;
		// 아래는 메일박스 폴링만
		String deleteValue	= null;					// 삭제 불리언 변수 설정
		int html = 10;					// 메일 기본 형식
		boolean bTransaction = true;
		Pair<String, String> attachment = null;
		Pair<String, String> error = null;
		// 아래는 큐만
		String selection = null;
		TriggerUtil.Option triggerOption = null;
	}

	/**
	 * Builds its message from CommandInfo using the given code and the rejected text.
	 */
	private static class InvalidFormatException extends CommandException
	{
		private static final long serialVersionUID = 2148434110190104896L;

		public InvalidFormatException(int code, String str)
		{
			super(CommandInfo.getInstance().getMessage(code, str));
		}
	}
}
