/*
 * Operations the flow engine uses to reach the job scheduler. They cover posting a schedule with
 * the action it runs and reading items and id lists by user name or service name. They also cover
 * removing, pausing and resuming items, either lasting or temporary and also by service name,
 * listing future run dates, and managing named holidays. Every method declares SchedulerException
 * for failures. ScheduleList in this package relies on getList, get and getNextExecDatetime with
 * an id and count.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;

import java.util.Date;

public interface SchedulerClient {
    public String post(ScheduleInfo info, SchedulerAction action)
    	throws SchedulerException;
    
    public SchedulerItem get(String id)
    	throws SchedulerException;
    
    public String[] getList(String username)
    	throws SchedulerException;
    public String[] getListByServicename(String servicename)
    	throws SchedulerException;
    
    public SchedulerItem[] getScheduleList(String username)
    	throws SchedulerException;
    public SchedulerItem[] getScheduleListByServicename(String servicename)
    	throws SchedulerException;
    
    public boolean remove(String id)
    	throws SchedulerException;
    
    public boolean exist(String id)
    	throws SchedulerException;
    
    public boolean pause(String id)
    	throws SchedulerException;
    public boolean resume(String id)
    	throws SchedulerException;
    
    public boolean tempPause(String id)
    	throws SchedulerException;
    public boolean tempResume(String id)
    	throws SchedulerException;
    
    public boolean tempPauseByServicename(String servicename)
    	throws SchedulerException;
    public boolean tempResumeByServicename(String servicename)
    	throws SchedulerException;
    
    /**
     * ScheduleList passes its showNext value as count and treats a null item from get as a missing
     * schedule.
     */
    public Date[] getNextExecDatetime(String id, int count)
    	throws SchedulerException;
    public Date[] getNextExecDatetime(String id, int count, int offset)
    	throws SchedulerException;
    
    public String[] getHolidayList()
    	throws SchedulerException;
    
    public boolean existHoliday(String name)
    	throws SchedulerException;
    
    public Holiday getHoliday(String name)
    	throws SchedulerException;
    
    public void setHoliday(String name, Holiday holiday)
    	throws SchedulerException;
    
    public void removeHoliday(String name)
    	throws SchedulerException;
}
