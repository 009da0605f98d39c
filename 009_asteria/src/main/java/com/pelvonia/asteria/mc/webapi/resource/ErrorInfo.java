/*
 * Integer codes passed to RestException to name one failure each, plus one shared instance that
 * binds them to message resources. The first digit groups the codes: 2xxx request, input and rule
 * violations, 3xxx session and permission, 4xxx not found, 5xxx internal and external failures,
 * and 6000 unsupported method, with the hundreds digit forming subgroups. The instance hands its
 * parent the label API and a resource bundle named after this class.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import java.util.ResourceBundle;

/**
 * 요청 메세지에 대한 응답 코드를 관리한다.
 * 
 * <pre>
 * 기능:
 * > 요청 메시지에 대한 응답 코드 관리
 * > props 리소스 값을 관리
 * </pre>
 */
public class ErrorInfo extends MessageFormatByResource {

	// 1) Common message
	public static final int BAD_REQUEST = 2000;
	/**
	 * The codes are plain ints with no enum check, so each value must stay unique here; a repeated
	 * value would make two failures indistinguishable.
	 */
	public static final int PARAMETER_WRONG_VALUE = 2001;
	public static final int PARAMETER_NO_VALUE = 2002;
	public static final int PARAMETER_TYPE_MISMATCH = 2003;
	public static final int PARAMETER_LENGTH_MIN = 2004;
	public static final int PARAMETER_INVALID_WORKER_SIZE = 2005;

	// 1.1) request common message
	public static final int KEY_WRONG_VALUE = 2101;
	public static final int KEY_NO_VALUE = 2102;
	public static final int KEY_TYPE_MISMATCH = 2103;
	public static final int JSON_MAP_TYPE_MISMATCH = 2104;
	/**
	 * JsonReader raises this with the key for a value that is not a string, number, boolean,
	 * object, array or null, and for an array whose first element is not a string, number or
	 * object.
	 */
	public static final int JSON_INVALID_TYPE = 2105;
	/**
	 * JsonReader raises this with the key when a later array element differs in kind from the
	 * first.
	 */
	public static final int JSON_DIFFERENT_TYPE = 2106;
	public static final int KEY_LENGTH_MIN = 2107;
	public static final int KEY_WRONG = 2108;

	// 1.2) upload file
	public static final int UPLOAD_FILE_EXIST = 2201;
	public static final int UPLOAD_FILE_NAME = 2202;
	public static final int UPLOAD_FILE_NOT_FOUND = 2203;
	public static final int UPLOAD_CERTIFICATE_PARSE = 2204;
	public static final int UPLOAD_FILE_NOT_BACKUP = 2205;

	// 1.3) request data
	public static final int REQUEST_DATA_PARSE = 2301;
	public static final int REQUEST_DATA_READ = 2302;
	public static final int CONTENT_TYPE_INVALID = 2303;
	public static final int REQUEST_URL_PARSE = 2304;
	public static final int DATA_TIME_PARSE = 2305;
	public static final int DATA_DATE_PARSE = 2306;
	public static final int DATA_DATE_TIME_PARSE = 2307;


	// 2) ts message
	public static final int WRONG_PASSWORD = 2401;
	/**
	 * The 24xx block covers domain, user, server and path rules, and the GIT and role codes below
	 * continue the same range at 2415 and 2430.
	 */
	public static final int WRONG_USERNAME = 2402;
	public static final int DOMAIN_EXISTS = 2403;
	public static final int DELETE_DOMAIN_WITH_CHILD = 2404;
	public static final int DELETE_SELF_DOMAIN = 2405;
	public static final int DELETE_DOMAIN_WITH_USER = 2406;
	public static final int USER_EXISTS = 2407;
	public static final int DELETE_SUPER_USER = 2408;
	public static final int DELETE_SELF = 2409;
	public static final int CONTEXT_PATH_EXISTS = 2410;
	public static final int DELETE_SELF_SERVER = 2411;
	public static final int FILE_PATH_NOT_ABSOLUTE = 2412;
	/**
	 * The sequence jumps from 2412 to 2414; 2413 is not defined in this class.
	 */
	public static final int DELETE_SUBDOMAIN_ASU = 2414;
	
	// GIT 로그인 메시지
	public static final int WRONG_GIT_USERNAME_PASSWORD = 2415;
	public static final int WRONG_GIT_USERNAME_TOKEN = 2416;
	public static final int WRONG_GIT_SSH_CREDENTIALS = 2417;
	public static final int GIT_URL_MISMATCH_NOT_SSH = 2418;
	public static final int GIT_URL_MISMATCH_REQUIRES_SSH = 2419;
	public static final int GIT_SWITCH_BRANCH_ERROR = 2420;
	
	// role json file
	public static final int ROLE_READ_ERROR = 2430;
	public static final int ROLE_NAME_ERROR = 2431;
	public static final int ROLE_INHERIT_NAME_ERROR = 2432;
	public static final int ROLE_NOT_EXISTS = 2433;
	public static final int ROLE_EXISTS = 2434;
	public static final int ROLE_JSON_EXCEPTION = 2435;
	public static final int ROLE_FILE_READ_EXCEPTION = 2436;
	public static final int OUTPUT_ROLE_FILE = 2437;
	public static final int ROLE_NAME_USED_ERROR = 2438;

	// 1.9) trigger message
	public static final int TRIGGER_EXISTS = 2501;
	public static final int TRIGGER_DUPLICATE = 2502;
	public static final int TRIGGER_PARAMETER_CONVERT_ERROR = 2503;

	// 2.0) SERVER_NAME_EXIST
	public static final int SERVER_NAME_EXIST = 2601;

	// 2.1) folder
	public static final int COPY_OR_DELETE_FROM_PARENT_FOLDER = 2701;
	public static final int SET_SAME_FOLDER = 2702;

	// 2.2) certificates
	public static final int VALIDATE_PUBLIC_KEY = 2801;
	public static final int VALIDATE_VALID_PERIOD = 2802;
	public static final int ALIAS_EXIST = 2803;

	/** 2.3) Server Connection */
	public static final int CONNECTION_INIT = 2901;
	public static final int CONNECTION_LIBRARY_NOT_FOUND = 2902;
	public static final int CONNECTION_ALREADY_EXIST = 2903;
	public static final int APPLICATION_LOG_EXISTS = 2904;
	public static final int INVALID_CONNECTION_NAME = 2905;

	// 3) session message
	public static final int FORBIDDEN = 3000;
	/**
	 * 3000 is the general forbidden code; the 31xx codes below narrow it to roles, URLs,
	 * connections and execution users.
	 */
	public static final int NOT_LOGGED_IN = 3001;
	public static final int FAILED_LOG_IN = 3002;
	public static final int REQUIRE_ROLE = 3101;
	public static final int REQUIRE_ROLE_FOR_URL = 3102;
	public static final int FORBIDDEN_SYSTEM_CONNECTION = 3103;
	public static final int NO_PERMISSION_TO_SET_EXECUTION_USER = 3104;

	// 4) not found message
	public static final int NOT_FOUND = 4000;
	/**
	 * 4000 is the generic not-found code, and each code from 4001 names the missing thing.
	 */
	public static final int NOT_FOUND_URL = 4001;
	public static final int NOT_FOUND_USER = 4002;
	public static final int NOT_FOUND_SESSION = 4003;
	public static final int NOT_FOUND_CALENDAR = 4004;
	public static final int NOT_FOUND_CONNECTION = 4005;
	public static final int NOT_FOUND_SERVICE = 4006;
	/**
	 * LogManager.getFile raises this with the fixed log name, a dot and the requested date as
	 * detail.
	 */
	public static final int NOT_FOUND_LOG = 4007;
	public static final int NOT_FOUND_FILE = 4008;
	public static final int NOT_FOUND_TRIGGER = 4009;
	public static final int NOT_FOUND_DOMAIN = 4010;
	public static final int NOT_FOUND_ATTRIBUTE = 4011;
	public static final int NOT_FOUND_CONTEXT = 4012;
	public static final int NOT_FOUND_CERTIFICATE = 4013;
	public static final int NOT_FOUND_SERVER = 4014;
	public static final int NOT_FOUND_LOG_FILE = 4015;
	public static final int NOT_FOUND_LOG_PAGE = 4016;
	public static final int NOT_FOUND_FORM_METADATA = 4017;
	public static final int LICNESE_NEAR_EXPIRATION = 4018;

	// 5) internal server error message
	// base
	public static final int SERVER_ERROR = 5000;
	/**
	 * LogManager raises this when the log configuration cannot be parsed or read.
	 */
	public static final int FILE_READ = 5001;
	public static final int FILE_WRITE = 5002;
	public static final int FILE_PARSE = 5003;
	public static final int DELETING = 5004;
	public static final int ZIP_FORMAT = 5005;
	/**
	 * LogManager.zip wraps any failure while building the log archive in this code.
	 */
	public static final int ZIPPING = 5006;
	public static final int UNZIPPING = 5007;
	public static final int MK_DIR = 5008;
	public static final int SEND_MAIL = 5009;
	public static final int FILE_MOVE = 5010;	

	// external
	public static final int COMMUNICATION_ERROR = 5101;
	public static final int SERVER_INTERNAL_ERROR = 5102;
	public static final int SERVER_CLEAR_FAIL = 5103;
	public static final int SERVER_URL_NOT_FOUND = 5104;
	public static final int STOP_SERVICE_BEFORE_RESTORE = 5105;
	public static final int SERVICE_NOT_RUNNING = 5106;
	/**
	 * The sequence skips 5107 between SERVICE_NOT_RUNNING and this code.
	 */
	public static final int VC_COMMUNICATION_ERROR_GIT = 5108;

	// mc config
	public static final int CONFIGURATION_NO_PROCESS = 5201;
	public static final int CONFIGURATION_NO_PROCESSES = 5202;
	public static final int CONFIGURATION_NO_LOG_SETTING = 5203;
	public static final int CONFIGURATION_NO_ELEMENT = 5204;
	public static final int CONFIGURATION_NO_PROCESS_ELEMENT = 5205;

	// security
	public static final int DECRYPT = 5301;
	/**
	 * The 53xx block covers encryption, certificate, key store, key and CSR failures.
	 */
	public static final int ENCRYPT = 5302;
	public static final int CERTIFICATE_READ = 5303;
	public static final int CERTIFICATE_PARSE = 5304;
	public static final int KEY_STORE_STORE = 5305;
	public static final int KEY_STORE_OPERATION = 5306;
	public static final int KEY_GENERATION = 5307;
	public static final int PRIVATE_KEY_READ = 5308;
	public static final int CSR_CREATE = 5309;
	public static final int NOT_FOUND_CSR = 5310;

	// trigger
	public static final int TRIGGER_SAME_NAME = 5401;

	// log
	public static final int LOG_SEARCH = 5501;

	// document
	public static final int CREATE_DOCUMENT = 5601;
	public static final int READ_JAR_FILE = 5602;
	public static final int CREATE_CONNECTION_ENTRY = 5603;

	// metric
	public static final int GET_FLOW_METRICS = 5701;

	// 6) unsupported message
	public static final int METHOD_NOT_ALLOWED = 6000;

	/**
	 * Built when the class initializes; if the bundle cannot be found, getBundle throws
	 * MissingResourceException and getInstance fails with ExceptionInInitializerError, while the
	 * int codes, being compile-time constants, stay usable.
	 */
	private static ErrorInfo _instance = new ErrorInfo();

	/**
	 * Returns the shared instance; with the constructor protected, other instances can come only
	 * from this package or subclasses.
	 */
	public static ErrorInfo getInstance() {
		return _instance;
	}

	/**
	 * The bundle base name is com.pelvonia.asteria.mc.webapi.resource.ErrorInfoResourceBundle,
	 * looked up for the default locale, so renaming or moving this class changes which bundle
	 * loads.
	 */
	protected ErrorInfo() {
		super("API", ResourceBundle.getBundle(ErrorInfo.class.getName() + "ResourceBundle"));
	}
}
