/*
 * Server-side static facade over one ScheduleManager created when the class loads and rooted in a
 * "schedule" directory under the system data path. Each ID or service-name operation rejects null
 * input, calls the manager, logs the outcome through Logger with numeric codes, and turns any
 * exception into null or false instead of throwing. Items stored by post carry the SchedulerAction
 * as their param, and convert reads it back when building SchedulerItem snapshots.
 * getNextExecDatetime and the holiday methods catch nothing, so manager exceptions reach the
 * caller.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleItem;
import com.pelvonia.asteria.schedule.ScheduleManager;

import java.io.File;
import java.util.Date;

public class SchedulerService
{
	/**
	 * Shared by every method through getScheduleManagerInstance and assigned only in the static
	 * initializer.
	 */
	private static ScheduleManager _manager = null;


	static {
		// Stays null if getScheduleFilePath throws or finds no usable directory.
		String scxpath = null;
		
		try {
			scxpath = getScheduleFilePath();
		} catch (Exception ex) {
			// the manager is still created, with no schedule path
		} finally {
			_manager = new ScheduleManager(scxpath);
		}
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SchedulerService()
	{

	}

	/**
	 * Builds the system data path plus separator plus "schedule". Returns that path if it already
	 * exists as a directory or if mkdirs creates it. Returns null if a non-directory is there or
	 * creation fails.
	 */
	public static String getScheduleFilePath()
	{
		String scxpath = null;

		String datapath = new StringBuilder(128).
			append(PathManager.getSystemDataPath())
			.append(File.separator)
			.append("schedule")
			.toString();

		File file = new File(datapath);

		if (!file.exists()) {
			if (file.mkdirs())
				scxpath = datapath;
		} else {
			if (file.isDirectory())
				scxpath = datapath;
		}

		return scxpath;

	}

	public static ScheduleManager getScheduleManagerInstance()
	{
		return _manager;
	}

	public static String post(
		String start,
		String repeat,
		String lifetime)
	{
		// Delegates with a null action, so the stored item's param is null and convert later
		// yields a null action.
		return post(start, repeat, lifetime, null);
	}

	public static String post(
		String start,
		String repeat,
		String lifetime,
		SchedulerAction action)
	{
		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// The action is attached before putItem, so the item is stored with its param already
			// set.
			ScheduleItem item = manager.createItem(start, repeat, lifetime);
			item.setParam(action);
			manager.putItem(item);
			Logger.instance.info(2, item.getID());
			return item.getID();
		} catch (Exception ex) {
			Logger.instance.error(2002, "", ex);
			return null;
		}
	}

	public static String post(
		ScheduleInfo info,
		SchedulerAction action)
		throws IllegalArgumentException
	{
		// The null checks sit outside the try, so IllegalArgumentException reaches the caller
		// instead of becoming null.
		if (info == null || action == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			ScheduleItem item = manager.createItem(info);
			item.setParam(action);
			manager.putItem(item);
			Logger.instance.info(2, item.getID());
			return item.getID();
		} catch (Exception ex) {
			Logger.instance.error(2002, "", ex);
			return null;
		}
	}

	public static SchedulerItem get(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException("schedule id is null");

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// An unknown ID returns null through convert's null check. An exception is logged with
			// code 2003 and also yields null.
			ScheduleItem item = manager.getItem(id);
			return convert(item);
		} catch (Exception ex) {
			Logger.instance.error(2003, id, ex);
			return null;
		}
	}

	/**
	 * The action is kept only when the param is a SchedulerAction; any other param, or none, gives
	 * a null action.
	 */
	private static SchedulerItem convert(ScheduleItem item)
	{
		if(item == null)
			return null;
		
		SchedulerAction action = null;
		if(item.getParam() != null && item.getParam() instanceof SchedulerAction) 
			action = (SchedulerAction) item.getParam();
		
		return new SchedulerItem(item.getID(), item.getCreatedDatetime(), item.getInfo(), action, item.getLastExecDatetime(), item.getNextExecDatetime(), getIntegerStatus(item), item.getExecCount(), item.getSkipCount());
	}

	/**
	 * Compares against each Status in turn; a status not listed, including null, maps to
	 * STATUS_NONE.
	 */
	private static int getIntegerStatus(ScheduleItem item)
	{
		ScheduleItem.Status status = item.getStatus();

		if (status == ScheduleItem.Status.NONE)
			return SchedulerItem.STATUS_NONE;

		if (status == ScheduleItem.Status.SCHEDULED)
			return SchedulerItem.STATUS_SCHEDULED;

		if (status == ScheduleItem.Status.PAUSED)
			return SchedulerItem.STATUS_PAUSED;

		if (status == ScheduleItem.Status.VALID)
			return SchedulerItem.STATUS_VALID;

		if (status == ScheduleItem.Status.DONE)
			return SchedulerItem.STATUS_DONE;

		if (status == ScheduleItem.Status.REMOVED)
			return SchedulerItem.STATUS_REMOVED;

		return SchedulerItem.STATUS_NONE;
	}

	public static String[] getList(
		String username)
	{
		try {
			ScheduleManager manager = getScheduleManagerInstance();
			ScheduleItem[] itemlist = manager.getItemList(username);

			// A missing or empty list becomes an empty array, so a null return from this method
			// means an exception was logged with code 2004.
			if (itemlist == null || itemlist.length == 0)
				return new String[0];

			String[] retarray = new String[itemlist.length];

			for (int i = 0; i < itemlist.length; i++) {
				retarray[i] = itemlist[i].getID();
			}

			return retarray;
		} catch (Exception ex) {
			Logger.instance.error(2004, username, ex);
			return null;
		}
	}
	
	public static String[] getListByServicename(
		String servicename)
	{
		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Same flow as getList, but selected by service name, with the service name as the log
			// argument.
			ScheduleItem[] itemlist = manager.getItemListByServicename(servicename);

			if (itemlist == null || itemlist.length == 0)
				return new String[0];

			String[] retarray = new String[itemlist.length];

			for (int i = 0; i < itemlist.length; i++) {
				retarray[i] = itemlist[i].getID();
			}

			return retarray;
		} catch (Exception ex) {
			Logger.instance.error(2004, servicename, ex);
			return null;
		}
	}
	
	public static SchedulerItem[] getScheduleList(
		String username)
	{
		try {
			ScheduleManager manager = getScheduleManagerInstance();
			ScheduleItem[] itemlist = manager.getItemList(username);
			// Conversion is delegated to convertScheduleList; on an exception, null is returned
			// after logging code 2004.
			return convertScheduleList(itemlist);

		} catch (Exception ex) {
			Logger.instance.error(2004, username, ex);
			return null;
		}
	}

	public static SchedulerItem[] getScheduleListByServicename(
		String servicename)
	{
		try {
			ScheduleManager manager = getScheduleManagerInstance();
			ScheduleItem[] itemlist = manager.getItemListByServicename(servicename);
			return convertScheduleList(itemlist);

		} catch (Exception ex) {
			Logger.instance.error(2004, servicename, ex);
			return null;
		}
	}

	
	/**
	 * A null or empty input gives a zero-length array; each element goes through convert, so a
	 * null element stays null.
	 */
	private static SchedulerItem[] convertScheduleList(ScheduleItem[] itemlist)
	{
		if (itemlist == null || itemlist.length == 0)
			return new SchedulerItem[0];

		SchedulerItem[] retarray = new SchedulerItem[itemlist.length];

		for (int i = 0; i < itemlist.length; i++)
			retarray[i] = convert(itemlist[i]);
		
		return retarray;
	}
	

	public static boolean remove(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException("Invalid schedule id.");

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Success means removeItem returned a non-null value; that gives info 4, otherwise
			// error 2005.
			boolean result = manager.removeItem(id) != null;

			if (result)
				Logger.instance.info(4, id);
			else
				Logger.instance.error(2005, id);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2005, id, ex);
			return false;
		}
	}

	public static boolean exist(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Any exception is reported as false without logging, the same answer as an unknown
			// ID.
			return manager.existItem(id);
		} catch (Exception ex) {
			return false;
		}
	}
	
	
	public static boolean pause(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Logs info 5 on success and error 2006 on failure or exception.
			boolean result = manager.pauseItem(id);

			if (result)
				Logger.instance.info(5, id);
			else
				Logger.instance.error(2006, id);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2006, id, ex);
			return false;
		}
	}

	public static boolean resume(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Logs info 6 on success and error 2007 on failure or exception.
			boolean result = manager.resumeItem(id);

			if (result)
				Logger.instance.info(6, id);
			else
				Logger.instance.error(2007, id);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2007, id, ex);
			return false;
		}
	}
	
	public static boolean tempPause(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Uses the same log codes as pause (5 and 2006), so the log alone does not separate
			// the two.
			boolean result = manager.tempPauseItem(id);

			if (result)
				Logger.instance.info(5, id);
			else
				Logger.instance.error(2006, id);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2006, id, ex);
			return false;
		}
	}

	public static boolean tempResume(
		String id)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Uses the same log codes as resume (6 and 2007).
			boolean result = manager.tempResumeItem(id);
			
			if (result)
				Logger.instance.info(6, id);
			else
				Logger.instance.error(2007, id);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2007, id, ex);
			return false;
		}
	}

	
	public static boolean tempPauseByServicename(
		String servicename)
		throws IllegalArgumentException
	{
		if (servicename == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Acts on every item the manager ties to the service name and logs the name in place
			// of an ID.
			boolean result = manager.tempPauseServicename(servicename);

			if (result)
				Logger.instance.info(5, servicename);
			else
				Logger.instance.error(2006, servicename);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2006, servicename, ex);
			return false;
		}
	}

	public static boolean tempResumeByServicename(
		String servicename)
		throws IllegalArgumentException
	{
		if (servicename == null)
			throw new IllegalArgumentException();

		try {
			ScheduleManager manager = getScheduleManagerInstance();
			// Service-name counterpart of tempResume, with the same log codes.
			boolean result = manager.tempResumeServicename(servicename);

			if (result)
				Logger.instance.info(6, servicename);
			else
				Logger.instance.error(2007, servicename);

			return result;
		} catch (Exception ex) {
			Logger.instance.error(2007, servicename, ex);
			return false;
		}
	}

	
	public static Date[] getNextExecDatetime(
		String id,
		int max,
		int maxPerDay)
		throws IllegalArgumentException
	{
		if (id == null)
			throw new IllegalArgumentException();

		// No try block here, so exceptions from the manager or the item reach the caller.
		ScheduleManager manager = getScheduleManagerInstance();
		ScheduleItem item = manager.getItem(id);

		if (item == null)
			return null;

		// max and maxPerDay pass through unchanged; the REST client sends -1 as maxPerDay when
		// none is given.
		return item.getNextExecDatetime(max, maxPerDay);
	}

	/**
	 * The holiday methods neither check for null nor catch exceptions, leaving both to the
	 * manager.
	 */
	public static String[] getHolidayList()
	{
		ScheduleManager manager = getScheduleManagerInstance();
		return manager.getHolidayList();
	}

	public static boolean existHoliday(
		String name)
	{
		ScheduleManager manager = getScheduleManagerInstance();
		return manager.existHoliday(name);
	}

	public static Holiday getHoliday(
		String name)
	{
		ScheduleManager manager = getScheduleManagerInstance();
		return manager.getHoliday(name);
	}

	public static void setHoliday(
		String name,
		Holiday holiday)
	{
		ScheduleManager manager = getScheduleManagerInstance();
		manager.setHoliday(name, holiday);
		// Info 10 is logged only after setHoliday returns, so a throwing call leaves no log entry.
		Logger.instance.info(10, name);
	}

	public static void removeHoliday(
		String name)
	{
		ScheduleManager manager = getScheduleManagerInstance();
		manager.removeHoliday(name);
		// Info 11 is logged only after the manager removes the holiday without throwing.
		Logger.instance.info(11, name);
	}
	
	
}
