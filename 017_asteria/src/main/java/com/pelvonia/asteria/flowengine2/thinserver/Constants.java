/*
 * Collects shared string constants used by the thin-server code: one namespace URI, one date
 * pattern, and many short names grouped by the prefixes E_, A_ and V_ that callers can use in
 * place of literals. No methods or state are involved; every field is a public static final
 * String.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

/**
 * All fields are compile-time constant Strings, so javac copies their values into each class that
 * reads them; after changing a value, recompile those classes or they keep the old text.
 */
public class Constants {

	/**
	 * Namespace URI for stream properties, held as a plain String rather than a URI object, so it
	 * can be compared or passed along without parsing.
	 */
	public static final String STREAM_PROPERTY_NSURI = "http://www.pelvonia.com/asteria/flowengine/stream-property";
	
	/**
	 * In java.text.SimpleDateFormat pattern syntax this is year-month-day, a literal T, hours
	 * (0-23), minutes, seconds, a literal dot, three-digit milliseconds, a space and the time-zone
	 * name; the quotes keep T and the dot from being read as pattern letters.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.'SSS z";

	/**
	 * Every E_ value starts with a capital letter while every A_ value starts lowercase, so no E_
	 * constant holds the same string as an A_ constant.
	 */
	public static final String E_REQUEST_ID = "RequestId";
	public static final String E_ITEM = "Item";
	public static final String E_STATUS = "Status";
	public static final String E_OWNER = "Owner";
	public static final String E_PROJECT = "Project";
	public static final String E_FLOW = "Flow";
	public static final String E_COMPONENT = "Component";
	public static final String E_STATUS_STR = "StatusStr";
	
	public static final String E_SESSION = "Session";
	public static final String E_SUCCEED = "Succeed";
	
	
	public static final String E_RETURN_VALUE = "ReturnValue";
	public static final String E_STREAM = "Stream";
	public static final String E_EXCEPTION = "Exception";
	
	
	/**
	 * A_ values are lowercase camel case; comparisons with String.equals are case-sensitive, so
	 * "name" here would not match a capitalized "Name".
	 */
	public static final String A_NAME = "name";
	public static final String A_TYPE = "type";
	public static final String A_ENCODING = "encoding";
	public static final String A_SEPARATOR = "separator";
	public static final String A_QUOTED_BY = "quotedBy";
	public static final String A_FIELDS = "fields";
	public static final String A_FORMAT = "format";
	public static final String A_FILENAME = "filename";
	public static final String A_ERROR_CODE = "errorCode";
	
	/**
	 * V_NONE is capitalized and V_ENCRYPT is not, so a case-sensitive check must use each exactly
	 * as written.
	 */
	public static final String V_NONE = "None";
	public static final String V_ENCRYPT = "encrypt";
	
	
	public static final String E_ENVELOPE = "Envelope";
	public static final String E_BODY = "Body";
	
	public static final String E_LIST = "List";
	public static final String E_WORKER = "Worker";
	public static final String E_SESSION_ID = "SessionId";
	public static final String E_CREATED_TIME = "CreatedTime";
	public static final String E_FILEPATH = "FilePath";
	public static final String E_ARGS = "Args";
	public static final String E_FIELD = "Field";
	public static final String E_PROPERTY = "Property";
	public static final String E_FIELD_DEF = "FieldDef";
	public static final String E_DESCRIPTION = "Description";
	public static final String E_USERNAME = "UserName";
	public static final String E_PASSWORD = "Password";
	public static final String E_LIFETIME = "Lifetime";
	public static final String E_EXECUTE_SESSION= "ExecuteSession";
	public static final String E_EXECUTE_MODE = "ExecuteMode";
	public static final String E_PARAMS = "Params";
	public static final String E_ARGUMENT = "Argument";
	public static final String E_LOGINUSER_AS_EXECUTEUSER = "LoginUserAsExecuteUser";
	public static final String E_EXECUTE_USERNAME = "ExecuteUserName";
	public static final String E_VALUE = "Value";
	public static final String E_PARAMETER = "Parameter";

	public static final String E_TRIGGER = "Trigger";
	public static final String E_TRIGGER_TYPE = "TriggerType";
	public static final String E_DELETE_FILE = "DeleteFile";
	public static final String E_DATE = "Date";
	public static final String E_YYYYMMDD = "YYYYMMDD";
	
	public static final String E_OWNER_DOMAIN = "OwnerDomain";
	public static final String E_OWNER_NAME = "OwnerName";
	
	public static final String E_CHECKPOINT_STATUS = "CheckPointStatus";
	/**
	 * The split across two source lines is only layout; the constant is the single string
	 * "CheckPointReStartStatus".
	 */
	public static final String E_CHECKPOINT_RE_START_STATUS = 
		"CheckPointReStartStatus";
		
	public static final String E_SERVER = "Server";
	public static final String E_SERVER_ID = "ServerId";
	public static final String E_SERVER_NAME = "ServerName";

	public static final String E_REQUEST_STATUS = "RequestStatus";

	public static final String E_SORT_KEY = "SortKey";

	/**
	 * E_CHECK_TIME holds "Start", the same string as E_START, so both constants name the same key
	 * and code cannot tell them apart by value.
	 */
	public static final String E_CHECK_TIME = "Start";
	
	public static final String E_START = "Start";
	public static final String E_END = "End";
	public static final String E_RESTART = "ReStart";

	public static final String E_SIZE= "Size";

	public static final String E_REQUEST_QUEUE_TYPE_NAME = "RequestQueueTypeName";
	
	/**
	 * These retry names carry no type or unit; the code here fixes only the key text, not the
	 * format of what is stored under it.
	 */
	public static final String E_RETRY_COUNT = "RetryCount";
	public static final String E_MAX_RETRY_COUNT = "MaxRetryCount";
	public static final String E_RETRY_INTERVAL = "RetryInterval";
	public static final String E_NEXT_RETRY_TIME = "NextRetryTime";	
	public static final String E_START_SERVER_ID = "StartServerId";
	public static final String E_OTHER_SERVER_RETRY = "OtherServerRetry";
	
}
