/*
 * Holds the fixed, ordered list of top-level trigger types, built once at class load, and runs
 * lookups, profile loading and saving, and refresh across all of them. getTriggerType(Trigger)
 * derives a type key from the trigger, with polling and schedule triggers resolved through their
 * own helpers, then matches it against the list. The same list order drives sorting in compare.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.trigger.ftp.FTPTriggerType;
import com.pelvonia.asteria.tm.trigger.mailbox.POP3TriggerType;
import com.pelvonia.asteria.tm.trigger.queue.QueueTriggerType;
import com.pelvonia.asteria.tm.trigger.schedule.DailyTriggerType;
import com.pelvonia.asteria.tm.trigger.schedule.IntervalTriggerType;
import com.pelvonia.asteria.tm.trigger.schedule.MonthlyTriggerType;
import com.pelvonia.asteria.tm.trigger.schedule.OneTimeTriggerType;
import com.pelvonia.asteria.tm.trigger.schedule.ScheduleTriggerType;
import com.pelvonia.asteria.tm.trigger.schedule.WeeklyTriggerType;
import com.pelvonia.asteria.tm.trigger.soap.SOAPTriggerType;
import com.pelvonia.asteria.tm.trigger.url.URLTriggerType;

import java.util.ArrayList;
import java.util.List;

public class TriggerTypeManager
{
	/**
	 * Order matters: it is the index order for getTriggerType(int) and the primary sort key in
	 * compare.
	 */
	private static List _rootList = new ArrayList();

	static
	{
		_rootList.add(new URLTriggerType());
		_rootList.add(new SOAPTriggerType());
		_rootList.add(new FTPTriggerType());
		_rootList.add(new POP3TriggerType());
		_rootList.add(new QueueTriggerType());
		_rootList.add(new OneTimeTriggerType());
		_rootList.add(new IntervalTriggerType());
		_rootList.add(new DailyTriggerType());
		_rootList.add(new WeeklyTriggerType());
		_rootList.add(new MonthlyTriggerType());
	}

	public static void setupProfile(UserProfile profile)
	{
		for (int i = 0; i < _rootList.size(); i++)
			((TriggerType) _rootList.get(i)).setupProfile(profile);
	}

	public static void collectProfile(UserProfile profile)
	{
		for (int i = 0; i < _rootList.size(); i++)
			((TriggerType) _rootList.get(i)).collectProfile(profile);
	}

	public static TriggerType getTriggerType(Trigger t)
	{
		// Polling and schedule triggers are checked first because their key comes from helper
		// lookups rather than from getType.
		if (t instanceof PollingTrigger)
			return getTriggerType(PollingTriggerType.getType(t));
		else if (t instanceof ScheduleTrigger)
			return getTriggerType(ScheduleTriggerType.getType(t));
		else
			return getTriggerType(t.getType());
	}

	public static TriggerType getTriggerType(String type)
	{
		// Null returns null at once; otherwise categories search through their recursive get,
		// plain types must match exactly, and the first hit in list order wins.
		if (type == null)
			return null;
		for (int i = 0; i < _rootList.size(); i++)
		{
			Object o = _rootList.get(i);
			if (o instanceof TriggerTypeCategory)
			{
				TriggerTypeCategory category = (TriggerTypeCategory) o;
				TriggerType tt = category.get(type);
				if (tt != null)
					return tt;
			}
			else if (o instanceof TriggerType)
			{
				TriggerType tn = (TriggerType) o;
				if (tn.getType().equals(type))
					return tn;
			}
		}
		return null;
	}

	public static TriggerType getTriggerType(int idx)
	{
		return (com.pelvonia.asteria.tm.trigger.TriggerType) _rootList.get(idx);
	}

	public static int getTriggerTypeCount()
	{
		return _rootList.size();
	}

	public static void refresh()
	{
		for (int i = 0; i < _rootList.size(); i++)
			((TriggerType) _rootList.get(i)).refresh();
	}

	public static int compare(Object o1, Object o2)
	{
		Trigger t1 = (Trigger) o1;
		Trigger t2 = (Trigger) o2;
		TriggerType type1 = getTriggerType(t1);
		TriggerType type2 = getTriggerType(t2);
		// Same type, including both unresolved as null, sorts by name, with null names after
		// non-null ones and two null names falling back to toString.
		if (type1 == type2)
		{
			String n1 = t1.getName();
			String n2 = t2.getName();
			if (n1 == null)
				return ((n2 == null) ? t1.toString().compareTo(t2.toString()) : 1);
			return ((n2 == null) ? -1 : n1.compareTo(n2));
		}
		else
		{
			// Different types sort by list position, so a type at index 0 comes before one at
			// index 2; a type not in the top-level list has index -1 and sorts first.
			int n1 = _rootList.indexOf(type1);
			int n2 = _rootList.indexOf(type2);
			return (n1 < n2) ? -1 : 1;
		}
	}
}
