/*
 * Contract for a scheduled job: run it, then clean its resources.
 */
package com.pelvonia.asteria.jobscheduler;

public interface SchedulerAction
{
	void run() throws Exception;

	void clean(boolean releaseOnly) throws Exception;
}
