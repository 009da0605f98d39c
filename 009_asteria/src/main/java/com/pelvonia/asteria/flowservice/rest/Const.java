/*
 * Holds the string and number constants shared by the REST layer: URL suffixes, format and method
 * codes, resource paths, query and header names, result element names and request status values.
 * It also holds an enum of error types and three static lookups that turn request text into int
 * codes and back. getMethodType and getFormatType map strings to codes, and getFormatTypeString
 * reverses getFormatType for the four concrete formats. Nothing here keeps state, so the methods
 * can be called in any order.
 */
package com.pelvonia.asteria.flowservice.rest;

/**
 * This class defines constants used in Request classes.
 */
public final class Const {

	public static final String EMPTY_STRING = "";

	public static final String KEY_SEPARATOR = "-";

	/**
	 * Boolean.toString gives the lower-case words, so TRUE is "true" and FALSE is "false".
	 */
	public static final String TRUE = Boolean.TRUE.toString();
	public static final String FALSE = Boolean.FALSE.toString();

	/** An '.' symbol is used as a separator (RESTful WS) */
	public static final char CHAR_DOT = '.';
	
	public static final char CHAR_SLASH = '/';
	
	public static final char CHAR_UNDER_BAR = '_';
	
	public static final String SUFFIX_XML = "xml";
	public static final String SUFFIX_JSON = "json";
	public static final String SUFFIX_HTML = "html";
	public static final String SUFFIX_TEXT = "text";
	public static final String SUFFIX_STREAM = "stream";
	
	/**
	 * Each concrete format code has its own bit (1, 2, 4, 8), so an OR of them such as 1|2 = 3
	 * stays distinct. 0 is the code that getFormatType returns for any suffix it does not know.
	 */
	public static final int FORMAT_MULTI_FORMAT = 0;
	public static final int FORMAT_XML = 1;
	public static final int FORMAT_JSON = 2;
	public static final int FORMAT_HTML = 4;
	public static final int FORMAT_TEXT = 8;

	/**
	 * Unlike the format and method codes, these template codes are plain sequential values, not
	 * separate bits.
	 */
	public static final int NO_TEMPLATE = 0;
	public static final int TEMPLATE_FILE = 1;
	public static final int TEMPLATE_LAYOUT = 2;

	public static final String SESSION_ATTR_KEY = "com.pelvonia.asteria.flowservice.rest.servlet.LoginInfo";

	public static final String TEMPLATE_DIR = "template";
	public static final String VM_LAYOUT_FILE = "layout.vm";
	public static final String VM_KEY_CONTEXT = "context";

	/** utf-8 is used as default encoding.*/
	public static final String DEFAULT_ENCODING = "utf-8";

	/** This is terminal encoding method */
	public static final String ENCODE_BASE64 = "base64";	

	public static final String CONTENT_TYPE_XML = "application/xml";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_HTML = "text/html";
	public static final String CONTENT_TYPE_TEXT = "text/plain";
	public static final String CONTENT_TYPE_OCTET = "application/octet-stream";
	
	/** By this property file, you can change the class name of REST API */
	public static final String KEY_PROP_FILE = "RestKeyMap.xconf";

	/** You can set the value of package prefix. by this name, all classes 
	 * which contain REST API method would be loaded. */
	public static final String INIT_PARAM_PACKAGE_PREFIX = "package.prefix";

	/** mime type file name. You can specify the name of mime type config file. */
	public static final String INIT_PARAM_STREAM_MIME_TYPE = "stream.mime.type";

	/** The time unit of this value is second. */
	public static final String INIT_PARAM_DEFAULT_TIMEOUT = "default.session.timeout";

	/** If this value is set as package prefix, you can load all REST API class
	    which is available in your local resource. */
	public static final String DEFAULT_LOAD_PACKAGE = "com.pelvonia.asteria.flowservice.rest.contents";

	/** Resource Directory. */
	public static final String RESOURCE_PATH = "com/pelvonia/asteria/flowservice/rest/resource";
	/**
	 * Gives "com/pelvonia/asteria/flowservice/rest/resource/htdocs", a slash-separated path under
	 * RESOURCE_PATH.
	 */
	public static final String HTDOCS_RESOURCE_PATH = RESOURCE_PATH + "/htdocs";
	/**
	 * Evaluates to "com/pelvonia/asteria/flowservice/rest/resource/template", while TEMPLATE_DIR
	 * holds only the bare directory name "template".
	 */
	public static final String TEMPLATE_RESOURCE_PATH = RESOURCE_PATH + "/template";
	
	/** This is for Resource file I18N */
	public static final String RESOURCE_FILENAME = "resti18n";
	/**
	 * The suffix carries its own leading dot, so RESOURCE_FILENAME + RESOURCE_FILENAME_SUFFIX
	 * gives "resti18n.properties" with no extra separator.
	 */
	public static final String RESOURCE_FILENAME_SUFFIX = ".properties";
	
	/** Default Model Name TEST1Model will be TEST1 api name */
	public static final String DEFAULT_MODEL_SUFFIX = "Model";
	
	/** Default Control Name TEST2Controller will be TEST2 api */
	public static final String DEFAULT_API_MODEL_SUFFIX = "Controller";
	
	/**
	 * The session id parameter is spelled two ways, "sessionid" and "sessionId", so a
	 * case-sensitive parameter lookup has to try both names.
	 */
	public static final String QUERY_SESSION_ID = "sessionid";
	public static final String QUERY_SESSION_ID2 = "sessionId";
	public static final String QUERY_AUTHORIZATION = "xfsauthorization";
	public static final String QUERY_NAME = "name";
	public static final String QUERY_ID = "id";
	public static final String QUERY_PROJECT = "project";	
	public static final String QUERY_FLOW = "flow";
	public static final String QUERY_OPTION = "option";
	
	// Request
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_DATE = "Date";
	public static final String HEADER_EXPIRES = "Expires";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";
	public static final String HEADER_PRAGMA = "Pragma";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	
	// Response
	public static final String HEADER_FS_PREFIX = "X-Fs-";
	/**
	 * Built on HEADER_FS_PREFIX, so this value is "X-Fs-SessionId". The StreamVar prefix below
	 * ends in a hyphen, so appending a variable name such as "out" gives "X-Fs-StreamVar-out".
	 */
	public static final String HEADER_FS_SESSIONID = HEADER_FS_PREFIX+"SessionId";
	public static final String HEADER_FS_REQUEST_ID = HEADER_FS_PREFIX+"RequestId";
	public static final String HEADER_FS_RETURN_VALUE = HEADER_FS_PREFIX+"ReturnValue";
	public static final String HEADER_FS_STREAM_VARIABLE_PREFIX = HEADER_FS_PREFIX+"StreamVar-";
	public static final String HEADER_NO_CACHE = "no-cache";
	
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_PUT = "PUT";
	public static final String HTTP_METHOD_DELETE = "DELETE";

	/**
	 * Like the format codes, each method code has its own bit, and getMethodType returns 0 when
	 * the method name matches none of them.
	 */
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 4;
	public static final int METHOD_DELETE = 8;
	
	public static final int AUTH_SESSION = 1;

	/**
	 * The pattern letters follow the java.text.SimpleDateFormat convention. RFC1123_FORMAT ends in
	 * a zone name (zzz), which matches TIMEZONE_GMT when the formatter's zone is set to GMT.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String RFC1123_FORMAT = "E, dd MMM yyyy HH:mm:ss zzz";
	public static final String TIMEZONE_GMT = "GMT";

	public static final String REQUEST_STATUS_DISPOSE = "dispose";
	public static final String REQUEST_STATUS_QUEUE = "queue";
	/**
	 * The constant is named NORMAL, but the status text it carries is "running".
	 */
	public static final String REQUEST_STATUS_NORMAL = "running";
	public static final String REQUEST_STATUS_SUSPEND = "suspend";
	public static final String REQUEST_STATUS_END = "end";
	
	public static final String ELEMENT_RESULT = "result";
	public static final String ELEMENT_STATUS = "status";
	public static final String ELEMENT_ID = "id";
	public static final String ELEMENT_LIST = "list";
	public static final String ELEMENT_NAME = "name";
	public static final String ELEMENT_CACHE = "cache";
	public static final String ELEMENT_STREAM = "stream";
	public static final String ELEMENT_SESSION_ID = "sessionid";
	public static final String ELEMENT_PROJECT = "project";	
	public static final String ELEMENT_FLOW = "flow";
	public static final String ELEMENT_COMPONENT = "component";
	public static final String ELEMENT_REQUEST = "request";
	public static final String ELEMENT_OWNER = "owner";
	public static final String ELEMENT_CREATED = "created";
	public static final String ELEMENT_STATUS_STR = "statusstr";
	public static final String ELEMENT_EXCEPTION = "exception";
	public static final String ELEMENT_ARGS = "args";
	public static final String ELEMENT_FIRST = "first";
	public static final String ELEMENT_SECOND = "second";
	public static final String ELEMENT_DATA = "data";
	public static final String ELEMENT_RECORD = "record";
	public static final String ELEMENT_VARIABLES = "variables";
	public static final String ELEMENT_VARIABLE = "variable";
	public static final String ELEMENT_FIELD = "field";
	public static final String ELEMENT_TYPE = "type";
	public static final String ELEMENT_VALUE = "value";
	public static final String ELEMENT_ERROR = "error";
	public static final String ELEMENT_CODE = "code";
	public static final String ELEMENT_MESSAGE = "message";
	
	public static final String ATTR_ISNULL = "isnull";
	
	public static final String VALUE_SUCCESS = "success";
	public static final String VALUE_FAILURE = "failure";
	
	/** Error code is similar to HTTP status code, but this error code is
	 * simpler than that. */
	public enum ErrorType {
		/**
		 * Each constant pairs an HTTP status with its own error code and a message. The client
		 * errors take codes 2000 to 2004 and the server errors take codes 9000 to 9002.
		 */
		ERROR_BAD_REQUEST(400,2000,"Bad Request."),
		ERROR_FORBIDDEN(403,2001,"Forbidden."),
		ERROR_NOT_FOUND(404,2002,"Not Found."),
		ERROR_METHOD(405,2003,"Method Not Allowed."),
		ERROR_CONFLICT(409,2004,"Conflict."),
		SERVER_ERROR(500,9000,"Internal Server Error."),
		SERVER_SERVICE_UNAVAILABLE(503,9001,"Service Unavailable."),
		SERVER_GATEWAY_TIMEOUT(504,9002,"Gateway Timeout");
		
		/**
		 * These fields are set only in the constructor, and status(), code() and message() return
		 * them unchanged.
		 */
		private int _httpStatus;
		private int _errorCode;
		private String _message;
		
		ErrorType(int status, int errorCode, String message) {
			_httpStatus = status;
			_errorCode  = errorCode;
			_message    = message;
		}
		
		public int status() {
			return _httpStatus;
		}
		
		public int code() {
			return _errorCode;
		}
		
		public String message() {
			return _message;
		}
	}

	/**
	 * Compares case-insensitively, with the constant on the left, so a null method fails all four
	 * tests and returns 0 instead of throwing. For example, "post" returns METHOD_POST (2) and
	 * "PATCH" returns 0.
	 */
	public static int getMethodType(final String method) {
		if(HTTP_METHOD_GET.equalsIgnoreCase(method)) {
			return Const.METHOD_GET;
		}
		if(HTTP_METHOD_POST.equalsIgnoreCase(method)) {
			return Const.METHOD_POST;
		}
		if(HTTP_METHOD_PUT.equalsIgnoreCase(method)) {
			return Const.METHOD_PUT;
		}
		if(HTTP_METHOD_DELETE.equalsIgnoreCase(method)) {
			return Const.METHOD_DELETE;
		}
		return 0;
	}

	/**
	 * Checks the four concrete suffixes case-insensitively and falls back to FORMAT_MULTI_FORMAT
	 * (0). For example, "JSON" gives 2, while null and SUFFIX_STREAM ("stream") both give 0
	 * because neither is tested here.
	 */
	public static int getFormatType(final String format) {
		if(SUFFIX_XML.equalsIgnoreCase(format)) {
			return Const.FORMAT_XML;
		}
		if(SUFFIX_JSON.equalsIgnoreCase(format)) {
			return Const.FORMAT_JSON;
		}
		if(SUFFIX_HTML.equalsIgnoreCase(format)) {
			return Const.FORMAT_HTML;
		}
		if(SUFFIX_TEXT.equalsIgnoreCase(format)) {
			return Const.FORMAT_TEXT;
		}
		return Const.FORMAT_MULTI_FORMAT;
	}
	
	/**
	 * Reverses getFormatType for single format codes only, always returning the lower-case suffix.
	 * For example, "Xml" becomes 1 and then "xml". It returns null for 0 or for an OR of several
	 * codes such as 3, so callers must handle a null result.
	 */
	public static String getFormatTypeString(final int formatType) {
		if(Const.FORMAT_XML == formatType) {
			return SUFFIX_XML;
		}
		if(Const.FORMAT_JSON == formatType) {
			return SUFFIX_JSON;
		}
		if(Const.FORMAT_HTML == formatType) {
			return SUFFIX_HTML;
		}
		if(Const.FORMAT_TEXT == formatType) {
			return SUFFIX_TEXT;
		}
		return null;
	}
	
}
