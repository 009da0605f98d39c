/*
 * Client-side proxy that sends each scheduler and holiday operation to a remote endpoint through
 * one AsteriaClient built over a RestCallHandler. Every call goes out in the SCHEDULER context
 * with a remote method name, a call type, the expected result class and named parameters given as
 * Pair entries. Read-only GET calls go through invokeMethodWithRetry, while PROCESS, SET and
 * DELETE calls go through invokeMethod. The constructors differ only in how the endpoint URL and
 * credentials are chosen, and the client is not replaced afterwards.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.rest.ServiceURL;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.util.Pair;

import java.util.Date;

public class SchedulerClientRest
{
	/**
	 * Set once by whichever constructor runs and used by every call afterwards.
	 */
	private AsteriaClient			_client = null;


	/**
	 * Sent as the first argument of every call so the request is handled in the scheduler context.
	 */
	public final static CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.SCHEDULER;

	/**
	 * Resource key passed to ResourceManager to find the deploy file that holds the URL when no
	 * system property is set.
	 */
	private final static String CONF_NAME = "FLOW_CONF_SCHEDULER_IFX";



	/**
	 * The URL is resolved in a fixed order: the system property asteria.scheduler.url wins, and
	 * the deploy file named by CONF_NAME is read only when that property is absent.
	 */
	public SchedulerClientRest()
		throws IllegalStateException
	{

		String url = System.getProperty("asteria.scheduler.url");
		if(url == null) {
			try {
				// A missing deploy resource surfaces as IllegalStateException wrapping the
				// ResourceNotFoundException.
				url = ServiceURL.get(ResourceManager.getInstance().getDeployFileName(CONF_NAME));
			} catch (ResourceNotFoundException e){
				throw new IllegalStateException(e);
			}
		}

		// ServiceURL.get can still yield null, which ends in an IllegalStateException with no
		// message.
		if(url == null)
			throw new IllegalStateException();

		RestCallHandler callHandler = new RestCallHandler(url);
		_client = new AsteriaClient(callHandler);
	}

	/**
	 * The given URL is passed to RestCallHandler unchecked.
	 */
	public SchedulerClientRest(String url)
	{
		RestCallHandler callHandler = new RestCallHandler(url);
		_client = new AsteriaClient(callHandler);
	}

	/**
	 * Username and password go to RestCallHandler, which sends them with each request this client
	 * makes.
	 */
	public SchedulerClientRest(String url, String username, String password)
	{
		RestCallHandler callHandler = new RestCallHandler(url, username, password);
		_client = new AsteriaClient(callHandler);
	}

	/**
	 * Sends the remote method "postDebug", not "post", with the three strings as named parameters
	 * and no action; no argument is checked for null.
	 */
	public String post(
		String start,
		String repeat,
		String lifetime)
		throws AsteriaClientException
	{
		return _client.invokeMethod(
				CONTEXT,
				"postDebug",
				CallHandlerInterface.CallType.PROCESS,
				String.class,
				new Pair<String, Object>("start", start),
				new Pair<String, Object>("repeat", repeat),
				new Pair<String, Object>("lifetime", lifetime));
	}

	/**
	 * Same "postDebug" call as the three-argument overload, with the action added as a fourth
	 * named parameter.
	 */
	public String post(
		String start,
		String repeat,
		String lifetime,
		SchedulerAction action)
		throws AsteriaClientException
	{
		return _client.invokeMethod(
				CONTEXT,
				"postDebug",
				CallHandlerInterface.CallType.PROCESS,
				String.class,
				new Pair<String, Object>("start", start),
				new Pair<String, Object>("repeat", repeat),
				new Pair<String, Object>("lifetime", lifetime),
				new Pair<String, Object>("action", action));
	}

	/**
	 * Only overload that calls the remote "post"; a null info or action is rejected before any
	 * request is sent.
	 */
	public String post(
		ScheduleInfo info,
		SchedulerAction action)
		throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (info == null || action == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(
				CONTEXT,
				"post",
				CallHandlerInterface.CallType.PROCESS,
				String.class,
				new Pair<String, Object>("scheduleInfo", info),
				new Pair<String, Object>("action", action));
	}

	public SchedulerItem get(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// Lookup by ID with retry; the parameter is named "scheduleId", as in the other ID-based
		// calls.
		return _client.invokeMethodWithRetry(CONTEXT, "get", CallHandlerInterface.CallType.GET, SchedulerItem.class, new Pair<String, Object>("scheduleId", id));
	}

	public String[] getList(
		String username)
			throws AsteriaClientException,
AsteriaClientCommunicationException
	{
		// The username is sent as given, including null, since no check is made here.
		return _client.invokeMethodWithRetry(CONTEXT, "getList", CallHandlerInterface.CallType.GET, String[].class, new Pair<String, Object>("username", username));
	}
	
	public String[] getListByServicename(
		String servicename)
			throws AsteriaClientException,
AsteriaClientCommunicationException
	{
		// The parameter is sent under the name "serviceName".
		return _client.invokeMethodWithRetry(CONTEXT, "getListByServicename", CallHandlerInterface.CallType.GET, String[].class, new Pair<String, Object>("serviceName", servicename));
	}
	
	
	/**
	 * Unlike getList, returns whole SchedulerItem objects rather than only their IDs.
	 */
	public SchedulerItem[] getScheduleList(
		String username)
			throws AsteriaClientException,
AsteriaClientCommunicationException
	{
		return _client.invokeMethodWithRetry(CONTEXT, "getScheduleList", CallHandlerInterface.CallType.GET, SchedulerItem[].class, new Pair<String, Object>("username", username));
	}

	public SchedulerItem[] getScheduleListByServicename(
		String servicename)
			throws AsteriaClientException,
AsteriaClientCommunicationException
	{
		return _client.invokeMethodWithRetry(CONTEXT, "getScheduleListByServicename", CallHandlerInterface.CallType.GET, SchedulerItem[].class, new Pair<String, Object>("serviceName", servicename));
	}
	
	
	public boolean remove(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// DELETE without retry; the Boolean result is unboxed into the return value.
		return _client.invokeMethod(CONTEXT, "remove", CallHandlerInterface.CallType.DELETE, Boolean.class, new Pair<String, Object>("scheduleId", id)).booleanValue();
	}

	public boolean exist(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// A read-only check, so it uses the retrying GET path.
		return _client.invokeMethodWithRetry(CONTEXT, "exist", CallHandlerInterface.CallType.GET, Boolean.class, new Pair<String, Object>("scheduleId", id)).booleanValue();
	}
	
	/**
	 * State-changing PROCESS call, sent once without retry.
	 */
	public boolean pause(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(CONTEXT, "pause", CallHandlerInterface.CallType.PROCESS, Boolean.class, new Pair<String, Object>("scheduleId", id)).booleanValue();
	}
		
	public boolean resume(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(CONTEXT, "resume", CallHandlerInterface.CallType.PROCESS, Boolean.class, new Pair<String, Object>("scheduleId", id)).booleanValue();
	}

	/**
	 * Same shape as pause, but calls the remote "tempPause".
	 */
	public boolean tempPause(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(CONTEXT, "tempPause", CallHandlerInterface.CallType.PROCESS, Boolean.class, new Pair<String, Object>("scheduleId", id)).booleanValue();
	}
		
	public boolean tempResume(
		String id)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(CONTEXT, "tempResume", CallHandlerInterface.CallType.PROCESS, Boolean.class, new Pair<String, Object>("scheduleId", id)).booleanValue();
	}

	/**
	 * Acts on a service name rather than a schedule ID and sends it as "serviceName".
	 */
	public boolean tempPauseByServicename(
		String servicename)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (servicename == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(CONTEXT, "tempPauseByServicename", CallHandlerInterface.CallType.PROCESS, Boolean.class, new Pair<String, Object>("serviceName", servicename)).booleanValue();
	}
	
	public boolean tempResumeByServicename(
		String servicename)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (servicename == null)
			throw new IllegalArgumentException();
		return _client.invokeMethod(CONTEXT, "tempResumeByServicename", CallHandlerInterface.CallType.PROCESS, Boolean.class, new Pair<String, Object>("serviceName", servicename)).booleanValue();
	}	
	
	public Date[] getNextExecDatetime(
		String id,
		int max)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		// Passes -1 as maxPerDay; for example, (id, 5) sends max 5 and maxPerDay -1. The null
		// check on id happens in the three-argument overload.
		return getNextExecDatetime(id, max, -1);
	}

	public Date[] getNextExecDatetime(
		String id,
		int max,
		int maxPerDay)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// The two int limits are boxed and sent as the named parameters "max" and "maxPerDay".
		return _client.invokeMethodWithRetry(CONTEXT, "getNextExecDatetime", CallHandlerInterface.CallType.GET, Date[].class, new Pair<String, Object>("scheduleId", id), new Pair<String, Object>("max", max), new Pair<String, Object>("maxPerDay", maxPerDay));
	}

	public String[] getHolidayList()
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		// Sends no parameters, only the context, method name, call type and result class.
		return _client.invokeMethodWithRetry(CONTEXT, "getHolidayList", CallHandlerInterface.CallType.GET, String[].class);
	}

	public boolean existHoliday(
		String name)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (name == null)
			throw new IllegalArgumentException();
		// The holiday name is sent as "holidayName", as in the other holiday calls.
		return _client.invokeMethodWithRetry(CONTEXT, "existHoliday", CallHandlerInterface.CallType.GET, Boolean.class, new Pair<String, Object>("holidayName", name)).booleanValue();
	}


	public Holiday getHoliday(
		String name)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (name == null)
			throw new IllegalArgumentException();
		return _client.invokeMethodWithRetry(CONTEXT, "getHoliday", CallHandlerInterface.CallType.GET, Holiday.class, new Pair<String, Object>("holidayName", name));
	}


	public void setHoliday(
		String name,
		Holiday holiday)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (name == null || holiday == null)
			throw new IllegalArgumentException();
		// SET call whose Void result is discarded; failures reach the caller only as exceptions.
		_client.invokeMethod(CONTEXT, "setHoliday", CallHandlerInterface.CallType.SET, Void.class, new Pair<String, Object>("holidayName", name), new Pair<String, Object>("holiday", holiday));
	}


	public void removeHoliday(
		String name)
			throws IllegalArgumentException, AsteriaClientException,
AsteriaClientCommunicationException
	{
		if (name == null)
			throw new IllegalArgumentException();
		// DELETE of a holiday by name, sent without retry.
		_client.invokeMethod(CONTEXT, "removeHoliday", CallHandlerInterface.CallType.DELETE, Void.class, new Pair<String, Object>("holidayName", name));
	}
	

}
