package com.pelvonia.asteria.tm.provider;

import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.tm.event.RefreshListener;

/**
 * scheduler information provider interface
 */
public interface SchedulerInfoProvider {

	/**
	 * holiday 이름 리스트를 반환한다.
	 */
	public String[] getHolidayNames();
	
	/**
	 * 주어진 스케쥴 이름에 대해 스케쥴 정보를 반환한다.
	 */
	public SchedulerItem getSchedulerItem(String schedule_name);
	
	/**
	 * refresh 리스너를 등록한다.
	 */
	public void addRefreshListener(RefreshListener l);
	
	/**
	 * refresh 리스너를 제거한다.
	 */
	public void removeRefreshListener(RefreshListener l);

}
