/*
 * Publishes four REST endpoints that hand their request parameters straight to static
 * FlowSchedulerAction methods: running a schedule, polling it for a trigger type, deleting it, and
 * recovering by transaction id. The handlers keep no state and return nothing, so results and
 * failures come only from the action calls.
 */
package com.pelvonia.asteria.flowengine2.schedule.restservices;

import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;

public class FlowScheduleRestService extends AscoreRestService
{
   @Api(url="/execute", httpMethod = HttpMethod.POST)
   public static void execute(@ApiParam(value="scheduleId") String scheduleId) {
       FlowSchedulerAction.execute(scheduleId);
   }
   
   @Api(url="/polling", httpMethod = HttpMethod.POST)
   public static void polling(@ApiParam(value="triggerType") String triggerType, @ApiParam(value="scheduleId") String scheduleId) {
       FlowSchedulerAction.polling(triggerType, scheduleId);
   }
   
   @Api(url="/remove", httpMethod = HttpMethod.DELETE)
   public static void remove(@ApiParam(value="scheduleId") String scheduleId) {
       FlowSchedulerAction.remove(scheduleId);
   }
   
   @Api(url="/recovery", httpMethod = HttpMethod.POST)
   public static void recovery(@ApiParam(value="transactionId") String tid) {
       FlowSchedulerAction.recovery(tid);
   }
}
