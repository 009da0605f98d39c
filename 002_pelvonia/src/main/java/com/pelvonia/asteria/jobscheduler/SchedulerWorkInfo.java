package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.iframework.WorkInfo;
import com.pelvonia.asteria.schedule.ScheduleItem;

/**
 * 스케쥴러의 작업을 위한 정보를 담는 클래스
 */
public class SchedulerWorkInfo extends WorkInfo {

    private ScheduleItem _item = null;

    /**
     * 스케쥴러 작업정보를 위한 생성자
     */
    public SchedulerWorkInfo() {}

    /**
     * 스케쥴러 작업정보를 위한 생성자 (스케쥴 아이템을 인자로 작업)
     * @param item 스케쥴 아이템
     */
    public SchedulerWorkInfo(ScheduleItem item) {
        _item = item;
    }

    /**
     * 등록된 스케쥴 아이템을 반환한다.
     * @return 스케쥴 아이템
     */
    public ScheduleItem getItem() {
        return _item;
    }
}
