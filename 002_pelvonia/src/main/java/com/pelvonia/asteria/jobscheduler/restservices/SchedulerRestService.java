/*
 * Exposes the scheduler over REST, with each static method mapped by @Api to a URL and HTTP method
 * and handing its arguments straight to the matching SchedulerService call. Most endpoints that
 * take one schedule ID or service name catch IllegalArgumentException from the service and rethrow
 * it as a RestException with status 500, while the list, holiday and /postDebug endpoints convert
 * nothing. Three instance methods share /testMethod and differ only by HTTP method; they print
 * what they receive and serve as a call target for scheduled REST actions.
 */
package com.pelvonia.asteria.jobscheduler.restservices;

import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.jobscheduler.SchedulerService;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;

import java.util.Date;

public class SchedulerRestService extends AscoreRestService {
    
    
    /**
     * The action may be omitted because required=false; when it is null, the three-argument
     * SchedulerService.post overload runs instead of the one that takes an action. Exceptions from
     * either call pass through unchanged.
     */
    @Api (url="/postDebug", httpMethod=HttpMethod.POST)
    public static String post(@ApiParam(value="start") String start, @ApiParam(value="repeat") String repeat, @ApiParam(value="lifetime") String lifetime, @ApiParam(value="action", required=false) SchedulerAction action) {
        if (action == null)
            return SchedulerService.post(start, repeat, lifetime);
        else
            return SchedulerService.post(start, repeat, lifetime, action);
    }

    /**
     * Takes the whole schedule as one ScheduleInfo instead of three strings; the test client
     * builds one from a name string and start, repeat and lifetime objects. Only
     * IllegalArgumentException is turned into status 500, and any other exception passes through
     * as it is.
     */
    @Api (url="/post", httpMethod=HttpMethod.POST)
    public static String post(@ApiParam(value="scheduleInfo") ScheduleInfo scheduleInfo, @ApiParam(value="action") SchedulerAction action) throws RestException {
        try {
            return SchedulerService.post(scheduleInfo, action);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    /**
     * Returns the SchedulerItem for one ID. Like every ID-based endpoint below, it maps only
     * IllegalArgumentException to a RestException with status 500.
     */
    @Api (url="/get", httpMethod=HttpMethod.GET)
    public static SchedulerItem get(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.get(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    /**
     * These four list endpoints filter by user name or by service name. getList and
     * getListByServicename return strings, the getSchedule variants return full SchedulerItem
     * arrays, and none of them converts exceptions.
     */
    @Api (url="/getList", httpMethod=HttpMethod.GET)
    public static String[] getList(@ApiParam(value="username") String username) {
        return SchedulerService.getList(username);
    }
    
    @Api (url="/getListByServicename", httpMethod=HttpMethod.GET)
    public static String[] getListByServicename(@ApiParam(value="serviceName") String serviceName) {
        return SchedulerService.getListByServicename(serviceName);
    }
    
    @Api (url="/getScheduleList", httpMethod=HttpMethod.GET)
    public static SchedulerItem[] getScheduleList(@ApiParam(value="username") String username) {
        return SchedulerService.getScheduleList(username);
    }
    
    @Api (url="/getScheduleListByServicename", httpMethod=HttpMethod.GET)
    public static SchedulerItem[] getScheduleListByServicename(@ApiParam(value="serviceName") String serviceName) {
        return SchedulerService.getScheduleListByServicename(serviceName);
    }
    
    /**
     * Mapped to DELETE, it returns the service's boolean result without changing it.
     */
    @Api (url="/remove", httpMethod=HttpMethod.DELETE)
    public static boolean remove(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.remove(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    @Api (url="/exist", httpMethod=HttpMethod.GET)
    public static boolean exist(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.exist(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    /**
     * pause, resume and their temp variants each return the service's boolean unchanged and share
     * the same 500 mapping.
     */
    @Api (url="/pause", httpMethod=HttpMethod.POST)
    public static boolean pause(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.pause(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    @Api (url="/resume", httpMethod=HttpMethod.POST)
    public static boolean resume(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.resume(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }

    @Api (url="/tempPause", httpMethod=HttpMethod.POST)
    public static boolean tempPause(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.tempPause(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    @Api (url="/tempResume", httpMethod=HttpMethod.POST)
    public static boolean tempResume(@ApiParam(value="scheduleId") String scheduleId) throws RestException {
        try {
            return SchedulerService.tempResume(scheduleId);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * The ByServicename variants take a service name instead of a single schedule ID and use the
     * same exception handling.
     */
    @Api (url="/tempPauseByServicename", httpMethod=HttpMethod.POST)
    public static boolean tempPauseByServicename(@ApiParam(value="serviceName") String serviceName) throws RestException {
        try {
            return SchedulerService.tempPauseByServicename(serviceName);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    @Api (url="/tempResumeByServicename", httpMethod=HttpMethod.POST)
    public static boolean tempResumeByServicename(@ApiParam(value="serviceName") String serviceName) throws RestException {
        try {
            return SchedulerService.tempResumeByServicename(serviceName);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * max and maxPerDay are plain ints that are passed to the service untouched, and the service's
     * Date array is returned as it is.
     */
    @Api (url="/getNextExecDatetime", httpMethod=HttpMethod.GET)
    public static Date[] getNextExecDatetime(@ApiParam(value="scheduleId") String scheduleId, @ApiParam(value="max") int max, @ApiParam(value="maxPerDay") int maxPerDay) throws RestException {
        try {
            return SchedulerService.getNextExecDatetime(scheduleId, max, maxPerDay);
        } catch (IllegalArgumentException e) {
            throw new RestException(500, e);
        }
    }
    
    
    /**
     * The holiday endpoints are keyed by holidayName, with PUT to store and DELETE to remove.
     * Unlike the schedule endpoints, they translate no exceptions.
     */
    @Api (url="/getHolidayList", httpMethod=HttpMethod.GET)
    public static String[] getHolidayList() {
        return SchedulerService.getHolidayList();
    }
    
    @Api (url="/existHoliday", httpMethod=HttpMethod.GET)
    public static boolean existHoliday(@ApiParam(value="holidayName") String holidayName) {
        return SchedulerService.existHoliday(holidayName);
    }
    
    @Api (url="/getHoliday", httpMethod=HttpMethod.GET)
    public static Holiday getHoliday(@ApiParam(value="holidayName") String holidayName) {
        return SchedulerService.getHoliday(holidayName);
    }
    
    @Api (url="/setHoliday", httpMethod=HttpMethod.PUT)
    public static void setHoliday(@ApiParam(value="holidayName") String holidayName, @ApiParam(value="holiday") Holiday holiday) {
        SchedulerService.setHoliday(holidayName, holiday);
    }
    
    @Api (url="/removeHoliday", httpMethod=HttpMethod.DELETE)
    public static void removeHoliday(@ApiParam(value="holidayName") String holidayName) {
        SchedulerService.removeHoliday(holidayName);
    }

    
    /**
     * These three handlers share one URL and are told apart only by their HTTP method. Unlike the
     * rest of the class, they are instance methods.
     */
    @Api (url="/testMethod", httpMethod=HttpMethod.POST)
    public void testMethod() {
        System.out.println(new Date() + ": testMethod");
    }
    
    /**
     * The test client's RestSchedulerAction calls this GET handler by the name testMethod with a
     * testString argument, and the handler returns that string unchanged.
     */
    @Api (url="/testMethod", httpMethod=HttpMethod.GET)
    public String testMethod(@ApiParam(value="testString") String testString) {
        System.out.println(new Date() + ": testMethod: " + testString);
        
        return testString;
    }

    @Api (url="/testMethod", httpMethod=HttpMethod.PUT)
    public void testMethod(@ApiParam(value="testObject") Object testObject) {
        System.out.println(testObject);
    }
}
