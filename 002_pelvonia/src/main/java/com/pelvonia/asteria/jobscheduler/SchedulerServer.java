/*
 * Exposes the job scheduler and the holiday calendar as a service object. Each of its methods
 * forwards its arguments unchanged to the matching static SchedulerService method and returns that
 * method's result. It holds no state of its own, so every instance works on whatever
 * SchedulerService keeps. The three testMethod overloads are the only methods that do not
 * delegate; they print to standard output.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;

import java.util.Date;

public class SchedulerServer
{
	/**
	 * Public no-argument constructor with an empty body; instances carry no state.
	 */
	public SchedulerServer()
	{
		
	}
	
	/**
	 * Three post overloads exist: start, repeat and lifetime strings with or without an action, or
	 * a prebuilt ScheduleInfo with an action.
	 */
	public String post(
		String start, String repeat, String lifetime)
	{
		return SchedulerService.post(start, repeat, lifetime);
	}
	
	public String post(
		String start, String repeat, String lifetime, SchedulerAction action)
	{
		return SchedulerService.post(start, repeat, lifetime, action);
	}
	
	public String post(ScheduleInfo info, SchedulerAction action)
		throws IllegalArgumentException
	{
		return SchedulerService.post(info, action);
	}
	
	public SchedulerItem get(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.get(id);
	}
	
	public String[] getList(String username)
	{
		return SchedulerService.getList(username);
	}
	
	public String[] getListByServicename(String servicename)
	{
		return SchedulerService.getListByServicename(servicename);
	}
	
	public SchedulerItem[] getScheduleList(String username)
	{
		return SchedulerService.getScheduleList(username);
	}
	
	public SchedulerItem[] getScheduleListByServicename(String servicename)
	{
		return SchedulerService.getScheduleListByServicename(servicename);
	}
	
	public boolean remove(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.remove(id);
	}
	
	public boolean exist(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.exist(id);
	}
	
	public boolean pause(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.pause(id);
	}

	public boolean resume(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.resume(id);
	}
	
	public boolean tempPause(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.tempPause(id);
	}

	public boolean tempResume(String id)
		throws IllegalArgumentException
	{
		return SchedulerService.tempResume(id);
	}

	public boolean tempPauseByServicename(String servicename)
		throws IllegalArgumentException
	{
		return SchedulerService.tempPauseByServicename(servicename);
	}

	public boolean tempResumeByServicename(String servicename)
		throws IllegalArgumentException
	{
		return SchedulerService.tempResumeByServicename(servicename);
	}

	/**
	 * Callers choose only id and max; the third argument to SchedulerService.getNextExecDatetime
	 * is always -1 here.
	 */
	public Date[] getNextExecDatetime(String id, int max)
		throws IllegalArgumentException
	{
		return SchedulerService.getNextExecDatetime(id, max, -1);
	}
	
	public String[] getHolidayList()
	{
		return SchedulerService.getHolidayList();
	}
	
	public boolean existHoliday(String name)
	{
		return SchedulerService.existHoliday(name);
	}
	
	public Holiday getHoliday(String name)
	{
		return SchedulerService.getHoliday(name);
	}
	
	public void setHoliday(String name, Holiday holiday)
	{
		SchedulerService.setHoliday(name, holiday);
	}
	
	public void removeHoliday(String name)
	{
		SchedulerService.removeHoliday(name);
	}
	
	public void testMethod(
	){
		// Prints the current date and time followed by the method name, with no other effect.
		System.out.println("" + new Date() + ": testMethod");
	}
	
	/**
	 * Prints the string with a timestamp and returns the same reference it was given.
	 */
	public String testMethod(String s){
		System.out.println("" + new Date() + ": testMethod: " + s);
		return s;
	}
	
	/**
	 * Prints o through its toString, or "null" for a null argument, with no timestamp.
	 */
	public void testMethod(Object o){
		System.out.println(o);
	}
	
}
