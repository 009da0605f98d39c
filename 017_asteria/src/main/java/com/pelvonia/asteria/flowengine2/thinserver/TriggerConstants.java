/*
 * Defines string names for trigger settings: lowercase TYPE_ values for trigger kinds and schedule
 * repeat kinds, and capitalized keys for trigger properties such as flow, schedule, SOAP and queue
 * settings. It holds no state or logic.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

public class TriggerConstants {
	/**
	 * The private constructor stops instances from being made; the class only holds static
	 * constants.
	 */
	private TriggerConstants() {}

    /**
     * Every TYPE_ value is lowercase while every other constant here starts with a capital, so
     * TYPE_INTERVAL ("interval") and INTERVAL ("Interval") differ only by case and stay distinct
     * under case-sensitive comparison.
     */
    public final static String TYPE_URL = "url";
    public final static String TYPE_SOAP = "soap";
    public final static String TYPE_FTP = "ftp";
    public final static String TYPE_MAIL = "mail";
    public final static String TYPE_QUEUE = "queue";
    public final static String TYPE_SCHEDULE = "schedule";
	
	public final static String TYPE_INTERVAL = "interval";
	public final static String TYPE_DAILY = "daily";
	public final static String TYPE_WEEKLY = "weekly";
	public final static String TYPE_MONTHLY = "monthly";
	
	/**
	 * DESCRIPTION, FLOW, EXECUTE_USERNAME and EXECUTE_MODE hold the same strings as E_DESCRIPTION,
	 * E_FLOW, E_EXECUTE_USERNAME and E_EXECUTE_MODE in Constants, so a constant from either class
	 * matches the same key.
	 */
	public final static String NAME = "Name";
	public final static String DESCRIPTION = "Description";

	public final static String FLOW = "Flow";
	public final static String SESSION_LIFETIME = "SessionLifetime";

	public final static String EXECUTE_USERNAME = "ExecuteUserName";
	public final static String EXECUTE_MODE = "ExecuteMode";
	public final static String ENABLED = "Enabled";
	public final static String EXECUTE_COUNT = "ExecuteCount";
	public final static String LAST_EXECUTED = "LastExecuted";
	
	public final static String URL = "URL";
	public final static String PROTOCOL = "Protocol";
	
	public final static String TARGET_NAMESPACE = "TargetNamespace";
	public final static String OPERATION = "Operation";
	/**
	 * The SOAP_ prefix exists only in the Java names; the values are the bare words Style, Use and
	 * Endpoint.
	 */
	public final static String SOAP_STYLE = "Style";
	public final static String SOAP_USE = "Use";
	public final static String SOAP_ENDPOINT = "Endpoint";
	
	public final static String DIRECTORY = "Directory";
	public final static String INCLUDE_SUBDIR = "IncludeSubDir";
	
	public final static String SCHEDULE_ID = "ScheduleId";
	public final static String START_DATE = "StartDate";
	public final static String EXECUTE_ON_RESTART = "ExecuteOnRestart";
	public final static String HOLIDAY_NAME = "HolidayName";
	public final static String HOLIDAY_ACTION = "HolidayAction";
	public final static String END_DATE = "EndDate";	

	public final static String INTERVAL = "Interval";
	public final static String VALID_START = "ValidStart";
	public final static String VALID_END = "ValidEnd";
	
	public final static String EXECUTE_TIME = "ExecuteTime";
	public final static String DAY_OF_WEEK = "DayOfWeek";
	public final static String DAY_OF_MONTH = "DayOfMonth";
	
	public final static String SKIP_ON_INPROCESS = "SkipOnInprocess";
	
	public final static String ATTACHMENT_FLOW = "AttachmentFlow";
	public final static String EXCEPTION_FLOW = "ExceptionFlow";
	
	public final static String HTMLMAIL_ACTION = "HtmlMailAction";

	public final static String DELETE_CONDITION= "DeleteCondition";
	
	public final static String TRANSACTION = "Transaction";
	public final static String CONNECTION = "Connection";
	public final static String DELETE_RETURNVALUE = "DeleteReturnValue";
	
	public final static String QUEUE_NAME = "QueueName";
    public final static String SELECTION = "Selection";
}
