package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.uuid.UUID;

import java.util.TimeZone;

/**
 * This class defines schedule information and is used to register a new schedule
 * or to obtain the configured contents of a schedule that has already been registered.
 * <p>
 * How to set details such as <i>ScheduleStart</i>, <i>ScheduleRepeat</i>,
 * <i>ScheduleLifetime</i>, and so on are explained in the ScheduleInfo constructor.
 * <p>
 * Each ScheduleInfo object is assigned a unique schedule id, which is
 * returned by getID(). All further use involving the schedule
 * is accomplished by using this schedule id.
 *
 * @see com.pelvonia.asteria.schedule.ScheduleManager
 * @see com.pelvonia.asteria.schedule.Holiday
 * @see com.pelvonia.asteria.schedule.ScheduleStart
 * @see com.pelvonia.asteria.schedule.ScheduleRepeat
 * @see com.pelvonia.asteria.schedule.ScheduleLifetime
 */
public class ScheduleInfo
{
	/** ScheduleStart parameter: Execute once when Asteria restarts */
	public static final int RESTARTACTION_ONE = 0;
	/** ScheduleStart parameter: Skip execution when Asteria restarts */
	public static final int RESTARTACTION_SKIP = 1;
	/** ScheduleStart parameter: Execute all when Asteria restarts */
	public static final int RESTARTACTION_ALL = 2;
	
	/**
	 * ScheduleStart specification parameter type: Type defining how to behave
	 * when execution start time falls on a holiday.
	 */
	public static final class HolidayAction
	{
		/** If execution start time falls on a holiday, execute schedule later
		 * by the specified number of days. */
		public static final HolidayAction PLUS = new HolidayAction("Plus");
		/** If execution start time falls on a holiday, do not execute that day */
		public static final HolidayAction SKIP = new HolidayAction("Skip");
		/** If execution start time falls on a holiday, execute schedule earlier
		 * by the specified number of days. */
		public static final HolidayAction MINUS = new HolidayAction("Minus");

		/**
		 * The name is both the identity used by equals() and the marshalled form, and unmarshall()
		 * maps it back to one of the shared constants.
		 */
		private String _name;
		private HolidayAction(String name) { _name = name; }

		public String toString()
		{
			return new StringBuilder(64).append("HolidayAction(").append(_name).append(')').toString();
		}

		/**
		 * Equality compares names only, so any instance with the same name compares equal to the
		 * matching constant.
		 */
		public boolean equals(Object obj)
		{
			if (obj instanceof HolidayAction)
				return _name.equals(((HolidayAction)obj)._name);
			return false;
		}

   		public String marshall()
		{
	   		return _name;
		}

		/**
		 * Returns null for a null name or for any unrecognised name, so callers must handle null.
		 * Matching is case-sensitive: "plus" does not map to PLUS.
		 */
		public static HolidayAction unmarshall(String name)
		{
			if (name == null)
				return null;
			if (name.equals(PLUS.marshall()))
				return PLUS;
			else if (name.equals(SKIP.marshall()))
				return SKIP;
			else if (name.equals(MINUS.marshall()))
				return MINUS;
			else
				return null;
		}
	}
	
	/**
	 * ScheduleStart specification parameter type: Enumeration for specifying whether
	 * monthly settings are in days or business days
	 */
	public static final class MonthlyIndex
	{
		/** Time specified with ScheduleStart is days, day-based. */
		public static final MonthlyIndex DAY = new MonthlyIndex("Day");
		/** Time specified with ScheduleStart is in business days. */
		public static final MonthlyIndex BUSINESSDAY = new MonthlyIndex("BusinessDay");

		/**
		 * Serves as both the equality key and the marshalled form, the same as in HolidayAction.
		 */
		private String _name;
		private MonthlyIndex(String name) { _name = name; }

		public String toString()
		{
			return new StringBuilder(64).append("MonthlyIndex(").append(_name).append(')').toString();
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof MonthlyIndex)
				return _name.equals(((MonthlyIndex)obj)._name);
			return false;
		}

   		public String marshall()
		{
	   		return _name;
		}

		/**
		 * Returns null for a null or unrecognised name. Matching is case-sensitive.
		 */
		public static MonthlyIndex unmarshall(String name)
		{
			if (name == null)
				return null;
			if (name.equals(DAY.marshall()))
				return DAY;
			else if (name.equals(BUSINESSDAY.marshall()))
				return BUSINESSDAY;
			else
				return null;
		}
	}


	private String _servicename = null;
	private String _username = null;
	private ScheduleStart _start = null;
	private ScheduleRepeat _repeat = null;
	private ScheduleLifetime _lifetime = null;
	private int _restartAction = RESTARTACTION_ONE;
	private boolean _temppause = false;
	private Holiday _holiday = null;
	private String _holidayName = null;
	/**
	 * This default applies when setHoliday() is called without an action.
	 */
	private HolidayAction _holidayAction = HolidayAction.SKIP;
	private MonthlyIndex _monthlyIndex = MonthlyIndex.DAY;
	/**
	 * Captured once, when the instance is constructed.
	 */
	private TimeZone _timezone = TimeZone.getDefault();

	/**
	 * Field initialisers run before any constructor body, so init() can already read this id.
	 */
	private String _id = new UUID().toString(null);
	private String _filename;

	public ScheduleInfo(String username, ScheduleStart start) throws IllegalArgumentException
	{
		// A user name that is null or empty, or a null start, is rejected.
		if (username == null || username.length() == 0 || start == null)
			throw new IllegalArgumentException();

		_username = username;
		_start = start;

		init();
	}
	
	/**
	 * Creates a ScheduleInfo instance.
	 *
	 * @param username string indicating the user name to whom schedule privileges have been assigned
	 * @param start ScheduleStart instance indicating the start datetime and other information
	 * @param repeat ScheduleRepeat instance indicating the repeat execution condition, null can be specified
	 * @param lifetime ScheduleLifetime indicating the duration that the schedule will be valid, null can be specified
	 * @exception IllegalArgumentException if provided arguments are not proper
	 */
	public ScheduleInfo(String username, ScheduleStart start, ScheduleRepeat repeat, ScheduleLifetime lifetime) throws IllegalArgumentException
	{
		if (username == null || username.length() == 0 || start == null)
			throw new IllegalArgumentException();
		if (repeat != null)
		{
			// A repeat of type ITERATOR must pass isValidIterator(). Other repeater types are not
			// checked here.
			if (ScheduleRepeat.RepeaterType.ITERATOR.equals(repeat.getRepeaterType()) && !repeat.isValidIterator())
				throw new IllegalArgumentException();
		}
		if (lifetime != null)
		{
			// A DATE lifetime may not end before the start time, though an equal time is accepted.
			// COUNT lifetimes are not compared with the start.
			if (ScheduleLifetime.LifetimeType.DATE.equals(lifetime.getType()) && lifetime.getTime().getTime() < start.getTime().getTime())
				throw new IllegalArgumentException();
		}

		// Fields are assigned only after every check has passed, so a rejected call leaves no
		// partial state.
		_username = username;
		_start = start;
		_repeat = repeat;
		_lifetime = lifetime;

		init();
	}
  
	private void init()
	{
		// The file name is derived from the id, for example id "abc" gives "abc.scx".
		_filename = new StringBuilder(128).append(_id).append('.').append("scx").toString();
	}

	/**
	 * Sets the service name referred to at the time registration is made.
	 *
	 * @param servicename string indicating the service name
	 * @see #getServicename
	 */
	public void setServicename(String servicename)
	{
		_servicename = servicename;
	}

	/**
	 * Sets behavior to apply when an execution fell due during shutdown.
	 *
	 * @param restartaction one of RESTARTACTION_ONE, RESTARTACTION_SKIP or RESTARTACTION_ALL
	 * @see #getRestartAction
	 */
	public void setRestartAction(int restartaction)
	{
		_restartAction = restartaction;
	}

	/**
	 * Indicates whether to make this state temporarily inactive
	 *
	 * @param temppause Specifying "true" stops the schedule in question
	 * @see #getTempPause
	 */
	public void setTempPause(boolean temppause)
	{
		_temppause = temppause;
	}

	/**
	 * Specifies information about a Holiday class instance containing the target
	 * holiday. HolidayAction (behavior when start time falls on a holiday)
	 * conforms to previous settings; the default is HolidayAction.SKIP, that is,
	 * the day's execution is skipped.
	 *
	 * @param holiday Holiday instance containing the information for the target day
	 * @see com.pelvonia.asteria.schedule.Holiday
	 * @see #getHoliday
	 */
	public void setHoliday(Holiday holiday)
	{
		_holiday = holiday;
	}

	/**
	 * Specifies the name of the target holiday. HolidayAction (behavior when
	 * start time falls on a holiday) conforms to previous settings; the default
	 * is HolidayAction.SKIP, that is, the day's execution is skipped.
	 *
	 * @param holidayName holiday name
	 * @see com.pelvonia.asteria.schedule.Holiday
	 * @see #getHolidayName
	 */
	public void setHoliday(String holidayName){
		_holidayName = holidayName;
	}
	
	/**
	 * Specifies information about a Holiday class instance containing the target
	 * holiday, as well as the action to be carried out if execution start time
	 * overlaps that holiday.
	 *
	 * @param holiday Holiday instance containing the information for the target day
	 * @param holidayAction behavior when execution start time overlaps the holiday
	 * @see com.pelvonia.asteria.schedule.Holiday
	 * @see #getHoliday
	 * @see #getHolidayAction
	 */
	public void setHoliday(Holiday holiday, HolidayAction holidayAction)
	{
		_holiday = holiday;
		_holidayAction = holidayAction;
	}
	
	/**
	 * Specifies the name of the target holiday, as well as the action to be
	 * carried out if execution start time overlaps that holiday.
	 *
	 * @param holidayName holiday name
	 * @param holidayAction HolidayAction instance storing the behavior if execution start time overlaps the holiday
	 * @see com.pelvonia.asteria.schedule.Holiday
	 * @see #getHolidayName
	 * @see #getHolidayAction
	 */
	public void setHoliday(String holidayName, HolidayAction holidayAction){
		_holidayName = holidayName;
		_holidayAction = holidayAction;
	}

	/**
	 * Indicates how to treat monthly indices
	 *
	 * @param index MonthlyIndex instance
	 * @see com.pelvonia.asteria.schedule.ScheduleStart
	 * @see #getMonthlyIndex
	 */
	public void setMonthlyIndex(MonthlyIndex index)
	{
		_monthlyIndex = index;
	}

	/**
	 * Sets the time zone of the schedule
	 *
	 * @param tz TimeZone instance storing the appropriate time zone
	 * @see #getTimeZone
	 */
	public void setTimeZone(TimeZone tz)
	{
		_timezone = tz;
	}

	/**
	 * Returns the service name referred to at the time registration is made.
	 *
	 * @return string indicating the service name
	 * @see #setServicename
	 */
	public String getServicename()
	{
		return _servicename;
	}

	/**
	 * Returns the user name specified in the constructor.
	 *
	 * @return string indicating the user name
	 */
	public String getUsername()
	{
		return _username;
	}

	/**
	 * Returns the ScheduleStart instance specified in the constructor.
	 *
	 * @return ScheduleStart instance
	 */
	public ScheduleStart getStart()
	{
		return _start;
	}

	/**
	 * Returns the ScheduleRepeat instance specified in the constructor.
	 *
	 * @return ScheduleRepeat instance, null is returned if not set
	 */
	public ScheduleRepeat getRepeat()
	{
		return _repeat;
	}

	/**
	 * Returns the ScheduleLifetime instance specified in the constructor.
	 *
	 * @return ScheduleLifetime instance, null is returned if not set
	 */
	public ScheduleLifetime getLifetime()
	{
		return _lifetime;
	}

	/**
	 * Returns the behavior to apply when an execution fell due during shutdown.
	 *
	 * @return one of RESTARTACTION_ONE, RESTARTACTION_SKIP or RESTARTACTION_ALL
	 * @see #setRestartAction
	 */
	public int getRestartAction()
	{
		return _restartAction;
	}

	/**
	 * Returns whether or not the schedule is active.
	 *
	 * @return <i>true</i> if schedule temporarily inactive<br>
	 *         <i>false</i> if schedule active
	 * @see #setTempPause
	 */
	public boolean getTempPause()
	{
		return _temppause;
	}

	/**
	 * Returns a Holiday class instance containing the target holiday.
	 *
	 * @return Holiday instance, null is returned if not set
	 * @see com.pelvonia.asteria.schedule.Holiday
	 * @see #setHoliday
	 */
	public Holiday getHoliday()
	{
		return _holiday;
	}

	/**
	 * Returns the name of the target holiday.
	 *
	 * @return Holiday name, null is returned if not set
	 * @see com.pelvonia.asteria.schedule.Holiday
	 * @see #setHoliday
	 */
	public String getHolidayName(){
		return _holidayName;
	}
	
	/**
	 * Returns the action to be taken when the schedule's execution start time
	 * overlaps a holiday
	 *
	 * @return HolidayAction instance
	 * @see #setHoliday
	 */
	public HolidayAction getHolidayAction()
	{
		return _holidayAction;
	}
	
	/**
	 * Returns a MonthlyIndex instance storing how to treat monthly indices.
	 * 
	 * @return MonthlyIndex instance
	 * @see com.pelvonia.asteria.schedule.ScheduleStart
	 * @see #setMonthlyIndex
	 */
	public MonthlyIndex getMonthlyIndex()
	{
		return _monthlyIndex;
	}

	/**
	 * Use this to get TimeZone information that was originally set
	 *
	 * @return TimeZone instance
	 * @see #setTimeZone
	 */
	public TimeZone getTimeZone()
	{
		return _timezone;
	}

	/**
	 * Sets the schedule id. This is used when registering a schedule under
	 * the same id.
	 *
	 * @param id string indicating the schedule id
	 * @see #getID
	 */
	public void setID(String id)
	{
		// Changing the id does not update the file name, which keeps the value derived from the
		// earlier id unless setFilename() is also called.
		_id = id;
	}

	/**
	 * Returns the schedule id. Unless set using setID(), this is the unique
	 * id generated when this instance was created.
	 *
	 * @return string indicating the schedule id
	 * @see #setID
	 */
	public String getID()
	{
		return _id;
	}

	String getFilename()
	{
		return _filename;
	}
	
	void setFilename(String filename)
	{
		_filename = filename;
	}

	/**
	 * Returns a String of ScheduleInfo in its entirety.
	 *
	 * @return String containing all information
	 */
	public String toString()
	{
		return getStringValue(false);
	}

	/**
	 * Returns a String usable for comparison. For use together with exist().
	 *
	 * @return comparison string with schedule id removed
	 */
	public String getComparisonString()
	{
		return getStringValue(true);
	}

	/**
	 * Comparison mode leaves out the id, so two infos that differ only in id give equal strings.
	 * It adds RestartAction and Temppause, which the plain form omits.
	 */
	private String getStringValue(boolean comparison)
	{
		StringBuilder strbuff = new StringBuilder(512);

		strbuff.append("ScheduleInfo[");
		if (!comparison)
			strbuff.append("id=").append(_id).append(", ");

		// _start, _holidayAction, _monthlyIndex and _timezone are dereferenced without a null
		// check below, so they must be non-null when this runs.
		strbuff.append(_start.toString());
		strbuff.append(_repeat == null? "ScheduleRepeat(null)" : _repeat.toString()).append(", ");
		strbuff.append(_lifetime == null? "ScheduleLifetime(null)" : _lifetime.toString()).append(", ");

		// In comparison mode a null name and an empty name both produce nothing, so they compare
		// equal. The plain form still prints an empty name as holidayName="".
		if (comparison)
			strbuff.append(StringUtil.isEmpty(_holidayName) ? "" : "holidayName=\"" + _holidayName + "\", ");
		else
			strbuff.append(_holidayName != null? "holidayName=\"" + _holidayName + "\", " : "");
		
		strbuff.append(_holiday == null? "Holiday(null)" : _holiday.toString()).append(", ");
		strbuff.append(_holidayAction.toString()).append(", ");
		strbuff.append(_monthlyIndex.toString()).append(", ");
		strbuff.append("TimeZone[").append(_timezone.getID()).append("]");
		if (comparison)
		{
			strbuff.append(", ");
			// Each label is followed directly by its value, for example "RestartAction1,
			// Tempppausefalse" is avoided only by the label spelling, giving "RestartAction1,
			// Temppausefalse".
			strbuff.append("RestartAction").append(_restartAction).append(", ");
			strbuff.append("Temppause").append(_temppause);
		}
		
		strbuff.append("]");

		return strbuff.toString();
	}


/**
 * For test use, cancel all conditions
 */
public ScheduleInfo() {}

/*
 * For test use, cancel all conditions
 * Can only specify holiday information
 */
void setScheduleTestHolidayCalendar(String holidayName, Holiday holiday, HolidayAction holidayAction)
{
	// Sets all three holiday fields together, with no validation.
	_holidayName = holidayName;
	_holiday = holiday;
	_holidayAction = holidayAction;
}

}
