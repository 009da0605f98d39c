/*
 * Holds the shared constants of the REST layer (header, query, XML element and content-type names,
 * resource paths, and integer codes for formats and HTTP methods), plus an enum pairing HTTP
 * statuses with error codes and messages. Three static helpers translate between strings and
 * codes: getMethodType maps a method name to a METHOD_ value, getFormatType maps a suffix to a
 * FORMAT_ value, and getFormatTypeString maps a FORMAT_ value back to its suffix. Matching on
 * strings ignores case. Every unmatched input falls back to 0 or null rather than throwing, so
 * callers must check for those values.
 */
package com.pelvonia.asteria.flowservice.rest;

public final class Const {
	public static final String EMPTY_STRING = "";
	public static final String KEY_SEPARATOR = "-";

	/**
	 * These evaluate to "true" and "false", the strings AuthModel writes into its status element.
	 */
	public static final String TRUE = Boolean.TRUE.toString();
	public static final String FALSE = Boolean.FALSE.toString();

	public static final char CHAR_DOT = '.';
	public static final char CHAR_SLASH = '/';
	public static final char CHAR_UNDER_BAR = '_';

	public static final String SUFFIX_XML = "xml";
	public static final String SUFFIX_JSON = "json";
	public static final String SUFFIX_HTML = "html";
	public static final String SUFFIX_TEXT = "text";
	public static final String SUFFIX_STREAM = "stream";
	
	/**
	 * Zero is the fallback that both getFormatType and getMethodType return for unmatched input,
	 * and it shares no bit with the flags below.
	 */
	public static final int FORMAT_MULTI_FORMAT = 0;
	
	/**
	 * The four format codes are distinct powers of two, each in its own bit. getFormatTypeString
	 * only recognises a single flag, so a combined value such as 3 (XML plus JSON) yields null.
	 */
	public static final int FORMAT_XML = 1;
	public static final int FORMAT_JSON = 2;
	public static final int FORMAT_HTML = 4;
	public static final int FORMAT_TEXT = 8;

	public static final int NO_TEMPLATE = 0;
	public static final int TEMPLATE_FILE = 1;
	public static final int TEMPLATE_LAYOUT = 2;

	public static final String SESSION_ATTR_KEY = "com.pelvonia.asteria.flowservice.rest.servlet.LoginInfo";
	public static final String TEMPLATE_DIR = "template";

	public static final String VM_LAYOUT_FILE = "layout.vm";
	public static final String VM_KEY_CONTEXT = "context";
	
	public static final String DEFAULT_ENCODING = "utf-8";

	public static final String ENCODE_BASE64 = "base64";
	
	public static final String CONTENT_TYPE_XML = "application/xml";
	public static final String CONTENT_TYPE_JSON = "text/javascript";
	public static final String CONTENT_TYPE_HTML = "text/html";
	public static final String CONTENT_TYPE_TEXT = "text/plain";
	public static final String CONTENT_TYPE_OCTET = "application/octet-stream";

	
	public static final String KEY_PROP_FILE = "RestKeyMap.xconf";
	public static final String INIT_PARAM_PACKAGE_PREFIX = "package.prefix";
	public static final String INIT_PARAM_STREAM_MIME_TYPE = "stream.mime.type";
	public static final String INIT_PARAM_DEFAULT_TIMEOUT = "default.session.timeout";	
	public static final String DEFAULT_LOAD_PACKAGE = "com.pelvonia.asteria.flowservice.rest.contents";
	
	public static final String RESOURCE_PATH = "com/pelvonia/asteria/flowservice/rest/resource";
	/**
	 * Both paths are built on RESOURCE_PATH with a slash separator, giving
	 * ".../rest/resource/htdocs" here and ".../rest/resource/template" on the next line.
	 */
	public static final String HTDOCS_RESOURCE_PATH = RESOURCE_PATH + "/htdocs";
	public static final String TEMPLATE_RESOURCE_PATH = RESOURCE_PATH + "/template";

	public static final String RESOURCE_FILENAME = "resti18n";
	public static final String RESOURCE_FILENAME_SUFFIX = ".properties";
	
	public static final String DEFAULT_MODEL_SUFFIX = "Model";
	public static final String DEFAULT_API_MODEL_SUFFIX = "Controller";
	
	public static final String QUERY_SESSION_ID = "sessionid";
	/**
	 * Differs from QUERY_SESSION_ID only in the case of the letter I, so both spellings exist as
	 * separate keys.
	 */
	public static final String QUERY_SESSION_ID2 = "sessionId";
	public static final String QUERY_AUTHORIZATION = "xfsauthorization";
	public static final String QUERY_NAME = "name";
	public static final String QUERY_ID = "id";
	public static final String QUERY_PROJECT = "project";
	public static final String QUERY_FLOW = "flow";
	public static final String QUERY_OPTION = "option";
	
	
	/**
	 * HEADER parameter
	 *
	 */
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_DATE = "Date";

	// 브라우져 캐서 활용용
	public static final String HEADER_EXPIRES = "Expires";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";
	public static final String HEADER_PRAGMA = "Pragma";
	public static final String HEADER_NO_CACHE = "no-cache";

	public static final String HEADER_AUTHORIZATION = "Authorization";

	/**
	 * 동적으로 HEADER정보를 추가하기 위한 parameter.
	 */
	public static final String HEADER_FS_PREFIX = "X-Fs-"; 
	/**
	 * Each of these names is built on HEADER_FS_PREFIX, so this one is "X-Fs-SessionId" and the
	 * stream-variable prefix below is "X-Fs-StreamVar-".
	 */
	public static final String HEADER_FS_SESSIONID = HEADER_FS_PREFIX + "SessionId"; // 세션 정보를 넘겨 주기 위한 HEADER
	public static final String HEADER_FS_REQUEST_ID = HEADER_FS_PREFIX + "RequestId";
	public static final String HEADER_FS_RETURN_VALUE = HEADER_FS_PREFIX + "ReturnValue";
	public static final String HEADER_FS_STREAM_VARIABLE_PREFIX = HEADER_FS_PREFIX + "StreamVar-";

	/**
	 * HTTP METHOD
	 *
	 */
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_PUT = "PUT";
	public static final String HTTP_METHOD_DELETE = "DELETE";
	
	/**
	 * The method codes follow the same scheme as the format codes: powers of two 1, 2, 4 and 8,
	 * one bit each, matching the four HTTP_METHOD_ names in order.
	 */
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 4;
	public static final int METHOD_DELETE = 8;

	public static final int AUTH_SESSION = 1;

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String RFC1123_FORMAT = "E, dd MMM yyyy HH:mm:ss zzz";
	public static final String TIMEZONE_GMT = "GMT";

	public static final String REQUEST_STATUS_DISPOSE = "dispose";
	public static final String REQUEST_STATUS_QUEUE = "queue";
	public static final String REQUEST_STATUS_NORMAL = "running";
	public static final String REQUEST_STATUS_SUSPEND = "suspend";
	public static final String REQUEST_STATUS_END = "end";

	/**
	 * XML element
	 *
	 */
	public static final String ELEMENT_RESULT = "result";
	public static final String ELEMENT_STATUS = "status";
	public static final String ELEMENT_ID = "id";
	public static final String ELEMENT_LIST = "list";
	public static final String ELEMENT_NAME = "name";
	
	public static final String ELEMENT_CACHE = "cache";
	public static final String ELEMENT_STREAM = "stream";

	/**
	 * Same value as QUERY_SESSION_ID. AuthModel.logout reads its request parameter under this
	 * name.
	 */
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
	
	/**
	 * XML attribute value
	 * 
	 */
	public static final String VALUE_SUCCESS = "success";
	public static final String VALUE_FAILURE = "failure";
	
	/**
	 * Ties each error to an HTTP status, an application error code and a short message. Client
	 * errors take codes from 2000 and server errors take codes from 9000, each counting up in
	 * declaration order.
	 */
	public static enum ErrorType{
		ERROR_BAD_REQUEST(400, 2000, "Bad Request."),
		ERROR_FORBIDDEN(403, 2001, "Forbidden."),
		ERROR_NOT_FOUND(404, 2002, "Not Found."),
		ERROR_METHOD(405, 2003, "Method Not Allowed."),
		ERROR_CONFLICT(409, 2004, "Conflict."),
		
		SERVER_ERROR(500, 9000, "Internal Server Error."),
		SERVER_SERVICE_UNAVAILABLE(503, 9001, "Service Unavailable."),
		SERVER_GATEWAY_TIMEOUT(504, 9002, "Gateway Timeout");
		
		private int _httpStatus;
		private int _errorCode;
		private String _message;
		
		ErrorType(int status, int errorCode, String message){
			_httpStatus = status;
			_errorCode = errorCode;
			_message = message;
		}
		
		public int status(){
			return _httpStatus;
		}
		
		public int code(){
			return _errorCode;
		}
		
		public String message(){
			return _message;
		}
	}
	/**
	 * Change method string value to integer value.
	 * @param method HTTP METHOD String
	 * @return method integer value.
	 */
	public static int getMethodType(String method){
		if(Const.HTTP_METHOD_GET.equalsIgnoreCase(method)){
			return Const.METHOD_GET;
		} else if(Const.HTTP_METHOD_POST.equalsIgnoreCase(method)){
			return Const.METHOD_POST;
		} else if(Const.HTTP_METHOD_PUT.equalsIgnoreCase(method)){
			return Const.METHOD_PUT;
		} else if(Const.HTTP_METHOD_DELETE.equalsIgnoreCase(method)){
			return Const.METHOD_DELETE;
		}
		return Const.FORMAT_MULTI_FORMAT;
	}
	
	/**
	 * Follows the same pattern for format suffixes: "JSON" or "json" gives 2. Null, an empty
	 * string or "stream" gives 0, because SUFFIX_STREAM has no format code.
	 */
	public static int getFormatType(String format){
		if(SUFFIX_XML.equalsIgnoreCase(format)){
			return FORMAT_XML;
		} else if(SUFFIX_JSON.equalsIgnoreCase(format)){
			return FORMAT_JSON;
		} else if(SUFFIX_HTML.equalsIgnoreCase(format)){
			return FORMAT_HTML;
		} else if(SUFFIX_TEXT.equalsIgnoreCase(format)){
			return FORMAT_TEXT;
		}
		return Const.FORMAT_MULTI_FORMAT;
	}
	
	/**
	 * Inverse of getFormatType for the four single flags, always returning the lower-case suffix,
	 * so getFormatType("XML") followed by this call gives "xml". Zero and any other value return
	 * null.
	 */
	public static String getFormatTypeString(int formatType){
		if(FORMAT_XML == formatType){
			return Const.SUFFIX_XML;
		} else if(FORMAT_JSON == formatType){
			return Const.SUFFIX_JSON;
		} else if(FORMAT_HTML == formatType){
			return Const.SUFFIX_HTML;
		} else if(FORMAT_TEXT == formatType){
			return Const.SUFFIX_TEXT;
		}
		return null;
	}
	
}
