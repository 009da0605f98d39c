/*
 * Client-side wrapper for the remote scheduler service addressed by SCHEDULER_TARGETOBJECTURI.
 * Each constructor creates one SOAPClient, either from an explicit URL or from a resolved one, and
 * then calls _init to register a serializer for every scheduler type under SCHEDULER_NAMESPACE.
 * Each public method checks its required arguments locally, then invokes the remote method with
 * the same name, either through invokeMethod or through a call built with getCall and explicit
 * argument types. The untyped result is cast to the method's return type.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.HolidaySerializer;
import com.pelvonia.asteria.schedule.LocalDate;
import com.pelvonia.asteria.schedule.LocalTime;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleInfoSerializer;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleLifetimeSerializer;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleRepeatSerializer;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.schedule.ScheduleStartSerializer;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.soap.ServiceURL;

import java.util.Date;
import java.util.List;

import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;

public class SchedulerClient {

	/**
	 * Assigned once by a constructor and configured by _init. Every remote call goes through this
	 * one client.
	 */
	private SOAPClient _client = null;

	/**
	 * Target object URI sent with every invocation in this class.
	 */
	public static final String SCHEDULER_TARGETOBJECTURI = "urn:asteria-scheduler";
	/**
	 * Namespace shared by every type mapping registered in _init.
	 */
	public static final String SCHEDULER_NAMESPACE = "http://www.pelvonia.com/asteria/scheduler";
	
	private static final String SERVICE_NAME = "ars";
	/**
	 * Resource name looked up in ResourceManager when no system property supplies the URL.
	 */
	private static final String CONF_NAME = "FLOW_CONF_SCHEDULER_IFX";

	/**
	 * The URL comes from the system property asteria.scheduler.url if it is set. Otherwise it
	 * comes from ServiceURL.get on the deploy file for CONF_NAME. A missing resource becomes an
	 * IllegalStateException that wraps the cause.
	 */
	public SchedulerClient()
		throws IllegalStateException
	{
		String url = System.getProperty("asteria.scheduler.url");
		if (url == null) {
			try {
				url =
					ServiceURL.get(
							ResourceManager.getInstance().getDeployFileName(
									CONF_NAME));
			} catch (ResourceNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Catches the case where the deploy file yields no URL, which is thrown as
		// IllegalStateException with no message.
		if (url == null)
			throw new IllegalStateException();
		_client = new SOAPClient(url);
		_init();
	}

	/**
	 * The given url is passed through without any null check.
	 */
	public SchedulerClient(String url) {
		_client = new SOAPClient(url);
		_init();
	}

	/**
	 * The credentials are handed to the SOAPClient, which uses them for every call this instance
	 * makes.
	 */
	public SchedulerClient(String url, String username, String password) {
		_client = new SOAPClient(url, username, password);
		_init();
	}

	/**
	 * Must run after _client is assigned, because it only adds mappings to that client. Each
	 * constructor calls it last.
	 */
	private void _init() {

		Serializer serser = new com.pelvonia.asteria.soap.serializer.Serializable();
		Serializer listser = new com.pelvonia.asteria.soap.serializer.ListSerializable();
		Serializer bitsetser = new com.pelvonia.asteria.soap.serializer.BitSet();
		Serializer timezoneser = new com.pelvonia.asteria.soap.serializer.TimeZone();
		Serializer soapactionser = new SOAPSchedulerActionSerializer();
		Serializer javaactionser = new JavaSchedulerActionSerializer();
		Serializer beanser = new BeanSerializer();
		Serializer startser = new ScheduleStartSerializer();
		Serializer repeatser = new ScheduleRepeatSerializer();
		Serializer lifetimeser = new ScheduleLifetimeSerializer();
		Serializer sinfoser = new ScheduleInfoSerializer();
		Serializer holiser = new HolidaySerializer();
		Serializer itemser = new SchedulerItemSerializer();

		// Each instance is passed both as Serializer and as Deserializer, so every class used here
		// must implement both interfaces, as SOAPSchedulerActionSerializer does.
		_client.addMapType(java.io.Serializable.class, SCHEDULER_NAMESPACE, serser, (Deserializer)serser);
		_client.addMapType(java.util.List.class, SCHEDULER_NAMESPACE, listser, (Deserializer)listser);
		_client.addMapType(java.util.BitSet.class, SCHEDULER_NAMESPACE, bitsetser, (Deserializer)bitsetser);
		_client.addMapType(java.util.TimeZone.class, SCHEDULER_NAMESPACE, timezoneser, (Deserializer)timezoneser);
		// SOAPSchedulerAction is mapped to SOAPSchedulerActionSerializer, so its marshall and
		// unmarshall handle every action of that type sent or received.
		_client.addMapType(SOAPSchedulerAction.class, SCHEDULER_NAMESPACE, soapactionser, (Deserializer)soapactionser);
		_client.addMapType(JavaSchedulerAction.class, SCHEDULER_NAMESPACE, javaactionser, (Deserializer)javaactionser);
		// LocalDate and LocalTime share a single BeanSerializer instance.
		_client.addMapType(LocalDate.class, SCHEDULER_NAMESPACE, beanser, (Deserializer)beanser);
		_client.addMapType(LocalTime.class, SCHEDULER_NAMESPACE, beanser, (Deserializer)beanser);
		_client.addMapType(ScheduleStart.class, SCHEDULER_NAMESPACE, startser, (Deserializer)startser);
		_client.addMapType(ScheduleRepeat.class, SCHEDULER_NAMESPACE, repeatser, (Deserializer)repeatser);
		_client.addMapType(ScheduleLifetime.class, SCHEDULER_NAMESPACE, lifetimeser, (Deserializer)lifetimeser);
		_client.addMapType(ScheduleInfo.class, SCHEDULER_NAMESPACE, sinfoser, (Deserializer)sinfoser);
		_client.addMapType(Holiday.class, SCHEDULER_NAMESPACE, holiser, (Deserializer)holiser);
		_client.addMapType(SchedulerItem.class, SCHEDULER_NAMESPACE, itemser, (Deserializer)itemser);
	}

	/**
	 * post SOAPservice for short-hand.
	 */
	public String post(String start, String repeat, String lifetime)
		throws ASOAPException, ASOAPFaultException
	{
		// The three schedule parts are sent as plain strings in positional order, and the remote
		// result is cast straight to String.
		return (String)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "post", start, repeat, lifetime);
	}

	/**
	 * post SOAPservice for short-hand. (with action)
	 */
	public String post(String start, String repeat, String lifetime, SchedulerAction action)
		throws ASOAPException, ASOAPFaultException
	{
		// Same call as the three-string form, with the action appended as a fourth argument.
		return (String)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "post", start, repeat, lifetime, action);
	}

	/**
	 * post SOAPservice.
	 * 
	 * @param info　non null 必須。
	 * @param action　non null 必須。
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public String post(ScheduleInfo info, SchedulerAction action)
		throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (info == null || action == null)
			throw new IllegalArgumentException();
		// The call is built explicitly so each argument carries a declared class. The action is
		// declared by its runtime class, so the mapping registered for that concrete class,
		// SOAPSchedulerAction or JavaSchedulerAction, is used.
		SOAPClient.SOAPCall call = _client.getCall(SCHEDULER_TARGETOBJECTURI, "post");
		call.addArgument(ScheduleInfo.class, info);
		call.addArgument(action.getClass(), action);
		return (String)call.invoke();
	}

	/**
	 * get SOAPservice.
	 * 
	 * @param id　non null 必須。
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public SchedulerItem get(String id)
		throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		// A null id is rejected locally, before any request is sent.
		if (id == null)
			throw new IllegalArgumentException();
		return (SchedulerItem)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "get", id);
	}

	/**
	 * getList SOAPservice.
	 * 
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public String[] getList(String username)
			throws ASOAPException, ASOAPFaultException
	{
		// There is no null check here. The username is added with an explicit String.class, so the
		// argument has a declared type even when its value is null.
		SOAPClient.SOAPCall call = _client.getCall(SCHEDULER_TARGETOBJECTURI, "getList");
		call.addArgument(String.class, username);
		return (String[])call.invoke();
	}

	/**
	 * getListByServicename SOAPservice.
	 * 
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public String[] getListByServicename(String servicename)
			throws ASOAPException, ASOAPFaultException
	{
		SOAPClient.SOAPCall call = _client.getCall(SCHEDULER_TARGETOBJECTURI, "getListByServicename");
		call.addArgument(String.class, servicename);
		return (String[])call.invoke();
	}

	/**
	 * getScheduleList SOAPservice.
	 * 
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public SchedulerItem[] getScheduleList(String username)
			throws ASOAPException, ASOAPFaultException
	{
		// Each element of the returned array is decoded through the SchedulerItem mapping
		// registered in _init.
		SOAPClient.SOAPCall call = _client.getCall(SCHEDULER_TARGETOBJECTURI, "getScheduleList");
		call.addArgument(String.class, username);
		return (SchedulerItem[])call.invoke();
	}

	/**
	 * getScheduleListByServicename SOAPservice.
	 * 
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public SchedulerItem[] getScheduleListByServicename(String servicename)
			throws ASOAPException, ASOAPFaultException
	{
		SOAPClient.SOAPCall call = _client.getCall(SCHEDULER_TARGETOBJECTURI, "getScheduleListByServicename");
		call.addArgument(String.class, servicename);
		return (SchedulerItem[])call.invoke();
	}

	/**
	 * remove SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean remove(String id)
		throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// The result is cast to Boolean and then auto-unboxed, so a null result would raise
		// NullPointerException instead of returning false.
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "remove", id);
	}

	/**
	 * exist SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean exist(String id)
		throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// Same pattern as remove: a local null check, then an unboxed Boolean from the remote
		// method.
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "exist", id);
	}

	/**
	 * pause SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean pause(String id)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "pause", id);
	}

	/**
	 * resume SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean resume(String id)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "resume", id);
	}

	/**
	 * tempPause SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean tempPause(String id)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// Differs from pause only in the remote method name sent.
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "tempPause", id);
	}

	/**
	 * tempResume SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean tempResume(String id)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "tempResume", id);
	}

	/**
	 * tempPauseByServicename SOAPservice.
	 * 
	 * @param servicename　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean tempPauseByServicename(String servicename)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (servicename == null)
			throw new IllegalArgumentException();
		// Works by service name instead of by item id, with the same local null check.
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "tempPauseByServicename",
				servicename);
	}

	/**
	 * tempResumeByServicename SOAPservice.
	 * 
	 * @param servicename　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean tempResumeByServicename(String servicename)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (servicename == null)
			throw new IllegalArgumentException();
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "tempResumeByServicename",
				servicename);
	}

	/**
	 * getNextExecDatetime SOAPservice.
	 * 
	 * @param id　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public Date[] getNextExecDatetime(String id, int max)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (id == null)
			throw new IllegalArgumentException();
		// max is boxed into an Integer and sent as is, with no local range check.
		return (Date[])_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "getNextExecDatetime",
				id, new Integer(max));
	}

	/**
	 * getHolidayList SOAPservice.
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public String[] getHolidayList()
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		// Takes no arguments, so nothing is checked before the call.
		return (String[])_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "getHolidayList");
	}

	/**
	 * existHoliday SOAPservice.
	 * 
	 * @param name　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public boolean existHoliday(String name)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (name == null)
			throw new IllegalArgumentException();
		return (Boolean)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "existHoliday", name);
	}

	/**
	 * getHoliday SOAPservice.
	 * 
	 * @param name　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public Holiday getHoliday(String name)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (name == null)
			throw new IllegalArgumentException();
		// The result is decoded through the HolidaySerializer mapping registered in _init.
		return (Holiday)_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "getHoliday", name);
	}

	/**
	 * setHoliday SOAPservice.
	 * 
	 * @param name　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public void setHoliday(String name, Holiday holiday)
		throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (name == null || holiday == null)
			throw new IllegalArgumentException();
		// The remote result is discarded, so failures surface only as the declared exceptions.
		_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "setHoliday", name, holiday);
	}

	/**
	 * removeHoliday SOAPservice.
	 * 
	 * @param name　non null
	 * 
	 * @throws IllegalArgumentException
	 * @throws ASOAPException
	 * @throws ASOAPFaultException
	 */
	public void removeHoliday(String name)
			throws IllegalArgumentException, ASOAPException, ASOAPFaultException
	{
		if (name == null)
			throw new IllegalArgumentException();
		// As with setHoliday, nothing is returned; the outcome is known only by the absence of an
		// exception.
		_client.invokeMethod(SCHEDULER_TARGETOBJECTURI, "removeHoliday", name);
	}

}
