/*
 * Feeds the scheduler framework with due schedule items: each wait blocks on the schedule
 * manager's execution queue for at most the configured interval. It then returns the item wrapped
 * as work, a shared timeout marker, or null when interrupted.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.iframework.Accepter;
import com.pelvonia.asteria.iframework.WorkInfo;
import com.pelvonia.asteria.schedule.ScheduleExecQueue;
import com.pelvonia.asteria.schedule.ScheduleItem;
import com.pelvonia.asteria.schedule.ScheduleManager;

public class SchedulerAccepter extends Accepter {
    
	private static SchedulerWorkInfo _TIMEOUTINFO = new SchedulerWorkInfo();
	
    private long _interval = 15000L;

    @Override
    public boolean init() {
        
        // The timeout parameter is in seconds, so "15" gives 15000 ms. A missing or non-numeric
        // value throws NumberFormatException.
        _interval = Long.parseLong(getParamValue("timeout")) * 1000;
        
        return true;
    }

    @Override
    public WorkInfo waitaccept() {
        
        clearError();
        ScheduleManager manager;
        ScheduleExecQueue queue;
        ScheduleItem item;
        SchedulerWorkInfo info;
        
        try {
            manager = SchedulerService.getScheduleManagerInstance();
            queue   = manager.getExecQueue();

            noticeActivity();

            item = queue.get(_interval);
            if (item != null) {
                info = new SchedulerWorkInfo(item);
                info.setReceived();
                return info;
            } else {
            	// One shared instance signals an empty wait, so no object is made per timeout.
            	return _TIMEOUTINFO;
            }
            
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void doStop() {
        SchedulerService.getScheduleManagerInstance().terminate();
    }
}
