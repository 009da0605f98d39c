/*
 * Defines a singleton message catalogue for the flow engine: a set of int identifiers, and one
 * shared instance built from a ResourceBundle whose base name is this class's fully qualified name
 * plus "ResourceBundle". The constants only fix the numbers. Any text or formatting tied to them
 * comes from the inherited MessageFormatByResource code and the loaded bundle, not from this
 * class. Callers reach the catalogue through getInstance, which always returns the object created
 * when the class was initialised.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ResourceBundle;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

/*-------------------------------------------------------------------------------
 * 클 래 스 명	: EngineInfo
 * 클래스설명	: FlowEngine Resource를 관리한다.
-------------------------------------------------------------------------------*/
public class EngineInfo extends MessageFormatByResource {
    /**
     * Identifiers are grouped into numeric blocks by subject, starting here with engine start,
     * ready and end. No two constants in this class share a value, so a new entry must take a
     * number not used below. Otherwise two different events would compare equal as plain ints.
     */
    public static final int ENGINE_START = 1;
    public static final int ENGINE_READY = 2;
    public static final int ENGINE_END = 3;
    /**
     * The 2x block holds library and encoding manager entries. Numbers jump from here to 61, and
     * the gaps are simply unused.
     */
    public static final int CHANGE_USE_LIBRARY = 21;
    public static final int ENCODING_MANAGER = 22;
    /**
     * Components use 61–63 and functions use 81–83 with the same shape: register, register count,
     * then a missing-licence case.
     */
    public static final int REGISTER_COMPONENT = 61;
    public static final int REGISTER_COMPONENT_COUNT = 62;
    public static final int NOT_HAVE_COMPONENT_LICENSE = 63;
    public static final int REGISTER_FUNCTION = 81;
    public static final int REGISTER_FUNCTION_COUNT = 82;
    public static final int NOT_HAVE_FUNCTION_LICENSE = 83;
    /**
     * Project entries fill 101–114 without gaps, covering registration, the project map, caching,
     * unloading, import and cache overflow.
     */
    public static final int REGISTER_PROJECT = 101;
    public static final int REGISTER_PROJECT_COUNT = 102;
    public static final int REMOVE_PROJECT = 103;
    public static final int SAVE_PROJECT_MAP = 104;
    public static final int LOAD_PROJECT_MAP = 105;
    public static final int CACHE_PROJECT = 106;
    public static final int CACHE_PROJECT_COUNT = 107;
    public static final int UNLOAD_PROJECT = 108;
    public static final int CLEAR_PROJECT_CACHE = 109;
    public static final int IMPORT_PROJECT = 110;
    public static final int CACHE_FUNCTION = 111;
    public static final int UNLOAD_FUNCTION = 112;
    public static final int CACHE_FILE = 113; 
    public static final int PROJECT_CACHE_OVERFLOW = 114; 
    /**
     * Trigger entries use 121–128, including the trigger map and a trigger checkpoint entry.
     */
    public static final int REGISTER_TRIGGER = 121;
    public static final int REMOVE_TRIGGER = 122;
    public static final int LOAD_TRIGGER_MAP = 123;
    public static final int REGISTER_TRIGGER_COUNT = 124;
    public static final int UPDATE_TRIGGER = 125;
    public static final int IMPORT_TRIGGER = 126;
    public static final int TRIGGER_CHECKPOINT = 127;
    public static final int RESTORE_TRIGGER_MAP = 128;
    /**
     * Only one value, 144, is defined in the 14x range.
     */
    public static final int SESSION_NOT_EXIST = 144;
    /**
     * Configuration file update and context reload take 161–162. A single SOAP envelope entry
     * takes 181.
     */
    public static final int UPDATE_CONF_FILE = 161;
    public static final int RELOAD_CONTEXT_SETTING = 162;
    public static final int SOAP_ENVELOPE = 181;
    /**
     * The 2xx block mixes flow builder session events (201–203) with file deletion and cache
     * clearing (204–208).
     */
    public static final int FLOWBUILDER_LOGIN = 201;
    public static final int FLOWBUILDER_LOGOUT = 202;
    public static final int FLOWBUILDER_METHOD_CALL = 203;
    public static final int FILE_DELETE = 204;
    public static final int CLEAR_AAC_CACHE = 205;
    public static final int CANT_FILE_DELETE =206;
    public static final int STREAM_LOG_FILE_DELETED = 207;
    public static final int STREAM_LOG_FILE_CANT_DELETE = 208;
    /**
     * Request-source identifiers skip 302, so HTTP is 301 and schedule is 303. Code that assumes
     * consecutive numbers here would misread them.
     */
    public static final int REQUEST_BY_HTTP = 301;
    public static final int REQUEST_BY_SCHEDULE = 303;
    public static final int START_POLLING = 304;
    public static final int SKIP_POLLING = 305;
    public static final int REQUEST_BY_FTP = 306;
    /**
     * Recovery entries run 401–411 without gaps, with 407–411 covering the notification mail
     * steps.
     */
    public static final int RECOVERY_START = 401;
    public static final int RECOVERY_SUCCEEDED = 402;
    public static final int RECOVERY_FAILED = 403;
    public static final int RECOVERY_FILE_FOUND = 404;
    public static final int RECOVERY_UNNECESSARY = 405;
    public static final int REGISTER_RECOVERY_RETRY = 406;
    public static final int RECOVERY_NOTIFY_MAIL = 407;
    public static final int RECOVERY_MAIL_TRANSACTION_ERROR = 408;
    public static final int RECOVERY_MAIL_SUCCESS = 409;
    public static final int RECOVERY_MAIL_FAIL = 410;
    public static final int RECOVERY_MAIL_SUMMARY = 411;
    /**
     * The checkpoint block starts at 501. Value 506 is not assigned, so CHECKPOINT_PUT is 507.
     */
    public static final int CHECKPOINT_USE_CONNECTION = 501;
    public static final int CHECKPOINT_STORE_PATH = 502;
    public static final int CHECKPOINT_STORE_PATH_MAKE_DIR = 503;
    public static final int CHECKPOINT_INIT = 504;
    public static final int CHECKPOINT_CREATE_TABLE = 505;
    public static final int CHECKPOINT_PUT = 507;
    public static final int CHECKPOINT_UPDATE = 508;
    public static final int CHECKPOINT_DELETE = 509;
    public static final int CHECKPOINT_PURGE_START = 510;
    public static final int CHECKPOINT_PURGE_TABLE = 511;
    public static final int CHECKPOINT_PURGE_DIR = 512;
    public static final int CHECKPOINT_PURGE_END = 513;
    public static final int CHECKPOINT_ADJUST_REQUEST_STATUS = 514;
    public static final int CHECKPOINT_CHANGE_OWNER = 515;
    public static final int CHECKPOINT_MULTIPLE_CHECKPOINT_TABLE = 516;
    public static final int CHECKPOINT_PURGE_TABLE_FAILED = 517;
    /**
     * Values 518 and 519 are unassigned, and server stop/delete entries resume at 520.
     */
    public static final int CHECKPOINT_STOP_SERVER = 520;
    public static final int CHECKPOINT_DELETE_SERVER = 521;
    public static final int CHECKPOINT_DID_NOT_TERMINATE_ON_NORMAL = 522;
    public static final int CHECKPOINT_WERE_STOPPED_FORCIBLY = 523;
    public static final int CHECKPOINT_TERMINATED = 524;
    public static final int CHECKPOINT_TERMINATE_FAILED = 525;
    public static final int CHECKPOINT_RETRY_REQUEST_FAILED = 526;
    public static final int CHECKPOINT_DELETE_SERVER_FOREVER = 527;
    /**
     * Each checkpoint background service gets its own ten-number band: retry 531–536, heartbeat
     * 541–545, server recovery 551–555 and request recovery 561–566. Start, stop and run sit in
     * the first three slots of each band.
     */
    public static final int CHECKPOINT_RETRY_SERVICE_START = 531;
    public static final int CHECKPOINT_RETRY_SERVICE_STOP = 532;
    public static final int CHECKPOINT_RETRY_SERVICE_RUN = 533;
    public static final int CHECKPOINT_RETRY_WAIT_QUEUE = 534; 
    public static final int CHECKPOINT_RETRY_WAIT_QUEUE_MULTI = 535; 
    public static final int CHECKPOINT_RETRY_SUCCESS = 536; 
    public static final int CHECKPOINT_HEARTBEAT_SERVICE_START = 541;
    public static final int CHECKPOINT_HEARTBEAT_SERVICE_STOP = 542;
    public static final int CHECKPOINT_HEARTBEAT_SERVICE_RUN = 543;
    public static final int CHECKPOINT_HEARTBEAT_MULTIPLE_SERVER_TABLE = 544;
    public static final int CHECKPOINT_HEARTBEAT_STATUS_UPGRADE = 545;
    public static final int CHECKPOINT_SERVER_RECOVERY_SERVICE_START = 551;
    public static final int CHECKPOINT_SERVER_RECOVERY_SERVICE_STOP = 552;
    public static final int CHECKPOINT_SERVER_RECOVERY_SERVICE_RUN = 553;
    public static final int CHECKPOINT_SERVERRECOVERY_RELEASE_REQUEST = 554; 
    public static final int CHECKPOINT_SERVERRECOVERY_SERVER = 555;
    public static final int CHECKPOINT_REQUEST_RECOVERY_SERVICE_START = 561;
    public static final int CHECKPOINT_REQUEST_RECOVERY_SERVICE_STOP = 562;
    public static final int CHECKPOINT_REQUEST_RECOVERY_SERVICE_RUN = 563;
    public static final int CHECKPOINT_REQUEST_RECOVERY_REQUEST = 564;
    public static final int CHECKPOINT_REQUEST_RECOVERY_SERVICE_UPDATE_NEXT_RETRY_TIME = 565;
    public static final int CHECKPOINT_REQUEST_RECOVERY_SERVICE_SET_OWNER = 566;
    /**
     * 601 is the only entry in the 6xx range. The upgrade task completions follow at 701–704.
     */
    public static final int CHECKPOINT_UPGRADE_MULTIPLE_VERSION_TABLE = 601;
    public static final int UPGRADE_CREATE_VERSION_TABLE_TASK_FINISH = 701;
    public static final int UPGRADE_ADD_FIELDS_TO_CHECKPOINT_TABLE_TASK_FINISH = 702;
    public static final int UPGRADE_ADD_FIELDS_TO_CHECKPOINT_ALL_TABLE_TASK_FINISH = 703;
    public static final int UPGRADE_INSERT_TO_VERSION_TABLE_TASK_FINISH = 704;
    /**
     * Default charset entries for HTTP and MIME take 801 and 802.
     */
    public static final int HTTP_CHARSET_DEFAULT = 801;
    public static final int MIME_CHARSET_DEFAULT = 802;
    /**
     * The 90x block holds miscellaneous runtime entries: object finalisation, free memory, process
     * time and newest version.
     */
    public static final int OBJECT_FINALIZE = 901;
    public static final int FREE_MEMORY = 902;
    public static final int PROCESS_TIME = 903;
    public static final int NEWEST_VERSION = 904;
    /**
     * From here the numbers climb into four digits, starting with parameter, project map and HTTP
     * timeout entries at 1001–1003.
     */
    public static final int INVALID_ISD_PARAMETER = 1001;
    public static final int FAIL_PROCESS_PROJECT_MAP = 1002;
    public static final int HTTP_REQUEST_TIMEOUT = 1003;
    /**
     * Single cookie entry at 1301, then heartbeat failures at 1401–1402 and checkpoint work
     * failures at 1501–1503.
     */
    public static final int INVALID_COOKIE = 1301;
    public static final int CHECKPOINT_HEARTBEAT_STATUS_UPDATE_FAILED = 1401;
    public static final int CHECKPOINT_HEARTBEAT_INIT_FAILED = 1402;
    public static final int CHECKPOINT_UPDATE_TABLE_LIST_FAILED = 1501;
    public static final int CHECKPOINT_FLOWSERVICE_XCONF_NOT_FOUND = 1502;
    public static final int CHECKPOINT_WORK_FAILED = 1503;
    /**
     * The 2xxx range mostly holds names beginning with FAIL_, INVALID_ or ending in NOT_FOUND,
     * subdivided by subject like the lower blocks.
     */
    public static final int INVALID_FILE_FORMAT = 2001;
    public static final int SUPERUSER_ROLE_SHORTAGE = 2002;
    public static final int UNEXPECTED_THROWABLE = 2003;
    public static final int FILE_NOT_FOUND = 2004;
    public static final int NO_CLASS_DEF_FOUND = 2011;
    public static final int NOT_HAVE_CONNECTION_ROLE = 2041;
    /**
     * Component failures (2061–2064) and function failures (2081–2084) mirror each other in order:
     * load definition, register, create, not found.
     */
    public static final int FAIL_LOAD_COMPONENT_DEFINE = 2061;
    public static final int FAIL_REGISTER_COMPONENT = 2062;
    public static final int FAIL_CREATE_COMPONENT = 2063;
    public static final int COMPONENT_NOT_FOUND = 2064;
    public static final int FAIL_LOAD_FUNCTION_DEFINE = 2081;
    public static final int FAIL_REGISTER_FUNCTION = 2082;
    public static final int FAIL_CREATE_FUNCTION = 2083;
    public static final int FUNCTION_NOT_FOUND = 2084;
    /**
     * Project failures run 2101–2108. The last three lines use tab indentation, unlike the rest of
     * the file.
     */
    public static final int FAIL_LOAD_PROJECT_MAP = 2101;
    public static final int FAIL_SAVE_PROJECT_MAP = 2102;
    public static final int FAIL_REGISTER_PROJECT = 2103;
    public static final int FAIL_READ_PROJECT = 2104;
    public static final int FAIL_SAVE_PROJECT_FILE = 2105;
	public static final int PROJECT_NAME_DUPLICATE = 2106;
	public static final int TRIGGER_DISABLED = 2107;
	public static final int EXVAR_CHANGE_ERROR = 2108;
    /**
     * Trigger and lookup failures occupy 2121–2138. 2125 is skipped, so PROJECT_NOT_FOUND is 2126.
     */
    public static final int FAIL_CREATE_TRIGGER = 2121;
    public static final int DUPLICATE_TRIGGER = 2122;
    public static final int TRIGGER_NOT_FOUND = 2123;
    public static final int SCHEDULE_TRIGGER_NOT_FOUND = 2124;
    public static final int PROJECT_NOT_FOUND = 2126;
    public static final int FLOW_NOT_FOUND = 2127;
    public static final int FLOWNAME_NOT_SET = 2128;
    public static final int USER_NOT_FOUND = 2129;
    public static final int FAIL_GET_USER = 2130;
    public static final int INVALID_URL_SETTING = 2131;
    public static final int FAIL_LOAD_TRIGGER_MAP = 2132;
    public static final int FAIL_SAVE_TRIGGER_MAP = 2133;
    public static final int INVALID_TRIGGER_TYPE = 2134;
    public static final int POLLING_TRIGGER_NOT_FOUND = 2135;
    public static final int TRIGGER_NOT_SPECIFIED = 2136;
    public static final int FAIL_GET_CONNECTION_MANAGER = 2137;
    public static final int DUPLICATE_TRIGGER_NAME = 2138;
    /**
     * Flow execution entries start at 2141. After 2145 the numbers jump to 2149, and then from
     * 2149 to 2152.
     */
    public static final int DISPOSE_WORK_INFO = 2141;
    public static final int ERROR_WHILE_EXECUTE_FLOW = 2142;
    public static final int ERROR_AROUND_EXECUTE_FLOW = 2143;
    public static final int FAIL_SCHEDULER_ACCESS = 2144;
    public static final int SOAP_REQUEST_TIMEOUT = 2145;
    public static final int INVALID_REST_REQUEST = 2149;
    public static final int FLOW_REQUEST_TIMEOUT = 2152;
    public static final int HTTP_EXECUTE_NOT_ALLOWED = 2153;
    /**
     * The HTTP_ prefixed constants carry status numbers in their names, but their values are
     * ordinary catalogue identifiers from 2154 to 2158, not HTTP status codes.
     */
    public static final int HTTP_202_MESSAGE = 2154;
    public static final int HTTP_403_DISABLE_TRIGGER = 2155;
    public static final int HTTP_403_DIRECT_EXECUTE = 2156;
    public static final int HTTP_404_MESSAGE = 2157;
    public static final int HTTP_403_INVALID_SCHEME = 2158;
    public static final int FLOW_INVOKE_NOT_ALLOWED = 2159;
    public static final int FLOW_REQUEST_TIMEOUT_DETAIL = 2160;
    public static final int FAIL_READ_CONF_FILE = 2161;
    public static final int FAIL_UPDATE_CONF_FILE = 2162;
    public static final int CANT_REMOVE_CONTEXT = 2163;
    /**
     * Flow builder and client command failures use 2201–2207, and request control entries use
     * 2301–2302.
     */
    public static final int FAIL_FLOWBUILDER_LOGIN = 2201;
    public static final int FLOWBUILDER_NOT_LOGIN = 2202;
    public static final int DIRECTORY_NOT_FOUND = 2203;
    public static final int CLIENT_NOT_LOGIN = 2204;
    public static final int CLIENT_ALREADY_LOGIN = 2205;
    public static final int UNKNOWN_COMMAND = 2206;
    public static final int NOT_HAVE_COMMAND_ROLE = 2207;
    public static final int REQUEST_NOT_RUNNING = 2301;
    public static final int REQUEST_NOT_BREAKABLE = 2302;
    /**
     * Mail parsing and mailbox connection failures take 2401–2403, and queue messaging failures
     * take 2601–2604.
     */
    public static final int FAIL_PARSE_EMAIL = 2401;
    public static final int FAIL_PARSE_ATTACHMENT = 2402;
    public static final int FAIL_CONNECT_MAILBOX = 2403;
    public static final int FAIL_CONNECT_QUEUE = 2601;
    public static final int FAIL_RECEIVE_MESSAGE = 2602;
    public static final int FAIL_ACKNOWLEDGE_MESSAGE = 2603;
    public static final int FAIL_CREATE_STREAM_FROM_MESSAGE = 2604;
    /**
     * Checkpoint failures fill 2701–2723 without gaps, despite a few names here, such as
     * CHECKPOINT_PREPARE and CHECKPOINT_REPAIR, that do not say failed.
     */
    public static final int FAIL_SCHEDULER_WITH_CHECKPOINT = 2701;
    public static final int CHECKPOINT_USE_CONNECTION_NOT_EXIST = 2702;
    public static final int CHECKPOINT_STORE_PATH_MAKE_DIR_FAILED = 2703;
    public static final int CHECKPOINT_FILE_IS_NOT_EXIST = 2704;
    public static final int CHECKPOINT_INIT_FAILED = 2705;
    public static final int CHECKPOINT_DATA_NOT_EXIST = 2706;
    public static final int CHECKPOINT_DELETE_FAILED = 2707;
    public static final int CHECKPOINT_UPDATE_FAILED = 2708;
    public static final int CHECKPOINT_CREATE_WORKINFO_FAILED = 2709;
    public static final int CHECKPOINT_CHANGE_OWNER_FAILED = 2710;
    public static final int CHECKPOINT_STOP_SERVER_FAILED = 2711;
    public static final int CHECKPOINT_DELETE_SERVER_FAILED = 2712;
    public static final int CHECKPOINT_PREPARE = 2713;
    public static final int CHECKPOINT_PREPARE_FAILED = 2714;
    public static final int CHECKPOINT_TERM_FAILED = 2715;
    public static final int CHECKPOINT_FLOWSERVICE_XCONF_READ_FAILED = 2716;
    public static final int CHECKPOINT_ILLEGAL_RELATIONSHIP_OF_DIRECTORIES_AND_FILES = 2717;
    public static final int CHECKPOINT_SERVICE_INIT_FAILED = 2718;
    public static final int CHECKPOINT_SERVICE_TERM_FAILED = 2719;
    public static final int CHECKPOINT_ABORT_SERVER_KILL_FLOW_FAILED = 2720;
    public static final int CHECKPOINT_REPAIR = 2721;
    public static final int CHECKPOINT_REPAIR_FAILED = 2722;
    public static final int CHECKPOINT_DELETE_SERVER_FOREVER_FAILED = 2723;
    /**
     * Upgrade failures for the version and checkpoint tables use 2801–2802.
     */
    public static final int CHECKPOINT_UPGRADE_CREATE_VERSION_TABLE_FAILED = 2801;
    public static final int CHECKPOINT_UPGRADE_ALTER_TABLE_TO_CHECKPOINT_TABLE_FAILED = 2802;
    /**
     * The 9xxx range holds engine start and licence entries at 9001–9003. Heartbeat upgrade and
     * status entries follow at 9100–9102.
     */
    public static final int FAIL_START_FLOWENGINE = 9001;
    public static final int NO_LICENSE = 9002;
    public static final int NO_ENTERPRISE_LICENSE = 9003;
    public static final int CHECKPOINT_HEARTBEAT_NEED_UPGRADE = 9100;
    public static final int CHECKPOINT_HEARTBEAT_STATUS_CHECK_OVER = 9101;
    public static final int CHECKPOINT_HEARTBEAT_FIND_NEW_SERVER = 9102;    
    
    /**
     * Created eagerly during class initialisation, so every getInstance call shares one object. If
     * the bundle cannot be found, ResourceBundle.getBundle throws MissingResourceException.
     * Because this happens in a static initialiser, loading the class then fails with
     * ExceptionInInitializerError instead of returning null.
     */
    private static EngineInfo _instance = new EngineInfo();

    /**
     * Returns the shared instance without any lazy creation or locking. That is possible because
     * the JVM completes static initialisation before any caller can run this method.
     */
    public static EngineInfo getInstance() {
        return _instance;
    }

    /**
     * Protected rather than private, so subclasses can call it, but each call loads the bundle
     * again and builds a separate object from the shared one.
     */
    protected EngineInfo() {
        // The base name resolves to
        // com.pelvonia.asteria.flowengine2.resource.EngineInfoResourceBundle. getBundle looks it
        // up for the default locale and falls back to the base bundle. "FLEG" is passed as the
        // first argument to the superclass unchanged.
        super("FLEG", ResourceBundle.getBundle(EngineInfo.class.getName() + "ResourceBundle"));
    }
}
