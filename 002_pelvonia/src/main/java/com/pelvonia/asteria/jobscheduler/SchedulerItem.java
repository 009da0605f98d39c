/*
 * Value object holding a snapshot of one scheduled job: its ID, creation time, schedule info,
 * attached action, last and next run times, an int status and run and skip counts. Its constructor
 * is package-private, so instances are built inside this package, as SchedulerService.convert
 * does, and with no setters the values stay fixed after construction.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleItem;

import java.util.Date;

public class SchedulerItem
{
	/**
	 * SchedulerService.getIntegerStatus maps each ScheduleItem.Status to one of these codes and
	 * falls back to STATUS_NONE for any other value.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_SCHEDULED = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_VALID = 3;
	public static final int STATUS_DONE = 4;
	public static final int STATUS_REMOVED = 5;

	private String _id;
	private Date _createdDatetime;
	private ScheduleInfo _info;
	private SchedulerAction _action;
	private Date _lastExecDatetime;
	private Date _nextExecDatetime;
	private int _status;
	private long _execCount;
	private long _skipCount;


	/**
	 * Stores each reference exactly as given, with no null checks.
	 */
	SchedulerItem(String id,
		Date createdDatetime,
		ScheduleInfo info,
		SchedulerAction action,
		Date lastExecDatetime,
		Date nextExecDatetime,
		int status,
		long execCount,
		long skipCount)
	{
		_id = id;
		_createdDatetime = createdDatetime;
		_info = info;
		_action = action;
		_lastExecDatetime = lastExecDatetime;
		_nextExecDatetime = nextExecDatetime;
		_status = status;
		_execCount = execCount;
		_skipCount = skipCount;
	}

	public String getID()
	{
		return _id;
	}

	public Date getCreatedDatetime()
	{
		return _createdDatetime;
	}

	public ScheduleInfo getInfo()
	{
		return _info;
	}

	public SchedulerAction getAction()
	{
		return _action;
	}

	public Date getLastExecDatetime()
	{
		return _lastExecDatetime;
	}
	
	public Date getNextExecDatetime()
	{
		return _nextExecDatetime;
	}
	
	/**
	 * Holds one of the STATUS_ codes when the item comes from SchedulerService.
	 */
	public int getStatus()
	{
		return _status;
	}

	public long getExecCount()
	{
		return _execCount;
	}

	public long getSkipCount()
	{
		return _skipCount;
	}


	/**
	 * The dates go through ScheduleItem.getLocalDatetimeString, and a null last or next run time
	 * prints as "null". _info.toString() is called directly, so a null info throws
	 * NullPointerException. The status is not part of the text.
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(512)
			.append("SchedulerItem[id=\"")
			.append(_id)
			.append("\", created=\"")
			.append(ScheduleItem.getLocalDatetimeString(_createdDatetime))
			.append("\", info=\"")
			.append(_info.toString())
			.append("\", action=\"")
			.append(_action)
			.append("\", lastExec=\"")
			.append(_lastExecDatetime == null ? "null" : ScheduleItem.getLocalDatetimeString(_lastExecDatetime))
			.append("\", nextExec=\"")
			.append(_nextExecDatetime == null ? "null" : ScheduleItem.getLocalDatetimeString(_nextExecDatetime))
			.append("\", execCount=\"")
			.append(_execCount)
			.append("\", skipCount=\"")
			.append(_skipCount)
			.append("\"]")
			.toString();
	}
}
