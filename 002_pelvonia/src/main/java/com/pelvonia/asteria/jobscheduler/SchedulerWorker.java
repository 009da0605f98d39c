/*
 * Runs one scheduled job: it takes the ScheduleItem out of its SchedulerWorkInfo, logs the item's
 * ID, and runs the item's parameter when it is a SchedulerAction, logging any exception instead of
 * letting it leave run().
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.iframework.Worker;
import com.pelvonia.asteria.schedule.ScheduleItem;

/**
 * 스케쥴러의 작업을 처리하는 클래스
 */
public class SchedulerWorker extends Worker {

    /**
     * Worker 수행부, 스케쥴내용 (SchedulerAction) 을 수행한다.
     */
    @Override
    public void run() {
        SchedulerWorkInfo info = (SchedulerWorkInfo)getInfo();
        ScheduleItem item = info.getItem();
        if (item == null) return;

        Logger.instance.info(3, item.getID());

        // A null parameter, or one of another type, ends the run silently after the log line.
        if (item.getParam() != null && item.getParam() instanceof SchedulerAction) {
            SchedulerAction sa = (SchedulerAction)item.getParam();

            try {
                sa.run();

            } catch (Exception e) {
                Logger.instance.error(2001, item.getID(), e);
            }
        }
    }
}
