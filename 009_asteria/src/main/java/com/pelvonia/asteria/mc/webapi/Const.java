/*
 * Gathers the web API's shared constants in one class with no state or behavior: separator tokens,
 * format bit flags, template modes, MIME types, connection and trigger type names, request
 * parameter and upload field names, HTTP header names, date patterns, response element names and
 * system property keys. Each is a compile-time constant, so other classes compare against or
 * concatenate these fixed values. The string constants match case-sensitively, and a few values
 * repeat across groups ("ftp", "queue", "id", "type", "status", "name", "interval", "code").
 */
package com.pelvonia.asteria.mc.webapi;

/**
 * Declared final so it cannot be subclassed; every member is static, so it is used without making
 * an instance.
 */
final public class Const {
    /**
     * Unlike most neighbours this status value is an int, so it is compared with == rather than
     * equals().
     */
    static final public int FLOW_SERVICE_STATUS_DISABLE = 11;

    static final public String MCAPI = "mcapi";

    static final public String FLOW_SERVICE_ID = "flowservice";
    static final public String FTP_SERVICE_ID = "ftpservice";

    /**
     * The enum constants are spelled as the language tags themselves, so name() yields "en", "ja"
     * or "zh_CN" and valueOf() maps those exact strings back; zh_CN uses an underscore, and any
     * other spelling makes valueOf throw IllegalArgumentException.
     */
    public enum LANG {
        en, ja, zh_CN
    }

    static final public String EMPTY_STRING = "";

    /**
     * Taken from Boolean.toString, so the values are the lowercase "true" and "false" that
     * Boolean.parseBoolean also reads.
     */
    static final public String TRUE = Boolean.TRUE.toString();
    static final public String FALSE = Boolean.FALSE.toString();

    static final public String ON = "on";
    static final public String OFF = "off";

    /**
     * Char forms of the separators, for APIs taking a char (indexOf, split logic); CHAR_SLASH and
     * SLASH hold the same symbol in the two types.
     */
    static final public char CHAR_DOT = '.';
    static final public char CHAR_SLASH = '/';
    static final public char CHAR_UNDER_BAR  = '_';
    static final public char CHAR_COLON  = ':';

    static final public String SPACE = " ";
    static final public String SEMICOLON = ";";
    static final public String EQUAL = "=";
    static final public String COMMA = ",";
    static final public String ENTER = "\n";
    static final public String SLASH = "/";
    static final public String UNDER_SCORE = "_";
    /**
     * The date/time separator letter; DATE_FORMAT_BASE writes the same letter as the quoted
     * literal 'T' so SimpleDateFormat does not read it as a pattern letter.
     */
    static final public String MIDFIX_TIME = "T";
    static final public String QUESTION = "?";
    static final public String AND = "&";

    /**
     * These suffixes carry no leading dot, unlike CONF_FILE_SUFFIX, so a dot must be added when
     * building a file name from them.
     */
    static final public String SUFFIX_XML                = "xml";
    static final public String SUFFIX_JSON               = "json";
    static final public String SUFFIX_HTML               = "html";
    static final public String SUFFIX_TEXT               = "text";

    /**
     * The leading dot lets the suffix be appended straight to a name, for example "admin" +
     * ".getUser" gives "admin.getUser"; the prefix below has no dot.
     */
    static final public String ROLE_SUFFIX_GET_USER        = ".getUser";
    static final public String ROLE_PREFIX_ASTERIA         = "asteria";

    // StreamMimeType
    static final public int FORMAT_MULTI_FORMAT = 0;
    /**
     * Each format takes its own bit (1, 2, 4, 8), so formats combine with | and are tested with &;
     * for example FORMAT_XML | FORMAT_JSON is 3, and 3 & FORMAT_HTML is 0. FORMAT_MULTI_FORMAT is
     * 0, with no bit set, so it can only be tested with ==.
     */
    static final public int FORMAT_XML          = 1 << 0;
    static final public int FORMAT_JSON         = 1 << 1;
    static final public int FORMAT_HTML         = 1 << 2;
    static final public int FORMAT_TEXT         = 1 << 3;

    // TemplateMode
    static final public int NO_TEMPLATE         = 0x00;
    /**
     * Template modes follow the same scheme: 0 for none, and the two modes on separate bits (1 and
     * 2).
     */
    static final public int TEMPLATE_FILE       = 0x01;
    static final public int TEMPLATE_LAYOUT     = 0x02;

    static final public String TEMPLATE_DIR            = "template";

    static final public String VM_LAYOUT_FILE          = "layout.vm";
    static final public String VM_KEY_CONTEXT          = "context";
    /**
     * Lowercase charset name; Java charset lookup ignores case, so it resolves the same as
     * "UTF-8".
     */
    static final public String DEFAULT_ENCODING = "utf-8";
    static final public String ENCODE_BASE64 = "base64";
    /**
     * Bare MIME types with no charset parameter; any "; charset=" part has to be appended
     * separately.
     */
    static final public String CONTENT_TYPE_XML        = "application/xml";
    static final public String CONTENT_TYPE_JSON       = "application/json";
    static final public String CONTENT_TYPE_HTML       = "text/html";
    static final public String CONTENT_TYPE_TEXT       = "text/plain";
    static final public String CONTENT_TYPE_OCTET      = "application/octet-stream";
    static final public String CONTENT_TYPE_ZIP        = "application/zip";

    // resource type
    static final public String CONNECTION_TYPE_RDB     = "rdb";
    static final public String CONNECTION_TYPE_NOTES   = "notes";
    static final public String CONNECTION_TYPE_HTTP    = "http";
    static final public String CONNECTION_TYPE_FTP     = "ftp";
    static final public String CONNECTION_TYPE_SMTP    = "smtp";
    static final public String CONNECTION_TYPE_POP3    = "pop3";
    static final public String CONNECTION_TYPE_IMAP4   = "imap4";
    static final public String CONNECTION_TYPE_AWS     = "aws";
    static final public String CONNECTION_TYPE_QUEUE   = "queue";
    static final public String CONNECTION_TYPE_JNDI    = "jndi";
    static final public String CONNECTION_TYPE_NEOCORE = "neocore";
    static final public String CONNECTION_TYPE_GENERIC = "generic";

    // trigger type
    static final public String TRIGGER_TYPE_URL        = "url";
    static final public String TRIGGER_TYPE_SCHEDULE   = "schedule";
    static final public String TRIGGER_TYPE_ONE_TIME   = "oneTime";
    static final public String TRIGGER_TYPE_INTERVAL   = "interval";
    static final public String TRIGGER_TYPE_DAILY      = "daily";
    static final public String TRIGGER_TYPE_WEEKLY     = "weekly";
    static final public String TRIGGER_TYPE_MONTHLY    = "monthly";
    static final public String TRIGGER_TYPE_FTP        = "ftp";
    static final public String TRIGGER_TYPE_MAIL       = "mail";
    static final public String TRIGGER_TYPE_QUEUE      = "queue";

    // Owner Type
    static final public String CONNECTION_OWNER_SYSTEM = "system";
    static final public String CONNECTION_OWNER_USER   = "user";

    // SMTP Authentication type
    static final public String CONNECTION_AUTH_POP_BEFORE_SMTP = "POP before SMTP";
    static final public String CONNECTION_AUTH_SMTP            = "SMTP";

    // init parameter
    static final public String INIT_PARAM_PACKAGE_PREFIX       = "package.prefix";
    static final public String INIT_PARAM_STREAM_MIME_TYPE     = "stream.mime.type";
    static final public String INIT_PARAM_DEFAULT_TIMEOUT      = "default.session.timeout";

    /**
     * The package name is written in dotted form while the resource paths use slashes, as
     * classpath resource lookups expect; the two derived paths are built by concatenation, for
     * example RESOURCE_PATH + "/htdocs" gives "com/pelvonia/asteria/mc/webapi/resource/htdocs".
     */
    static final public String DEFAULT_LOAD_PACKAGE = "com.pelvonia.asteria.mc.webapi.contents";
    static final public String RESOURCE_PATH = "com/pelvonia/asteria/mc/webapi/resource";
    static final public String HTDOCS_RESOURCE_PATH = RESOURCE_PATH + "/htdocs";
    static final public String TEMPLATE_RESOURCE_PATH = RESOURCE_PATH + "/template";
    /**
     * Class-name suffixes, without a leading dot, for appending to a base name.
     */
    static final public String DEFAULT_MODEL_SUFFIX = "Model";
    static final public String DEFAULT_API_MODEL_SUFFIX = "Controller";

    // HTTP Header
    static final public String HEADER_CONTENT_TYPE      = "Content-Type";
    static final public String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    static final public String HEADER_CONTENT_ENCODING  = "Content-Encoding";
    static final public String HEADER_CONTENT_LENGTH    = "Content-Length";
    static final public String HEADER_DATE              = "Date";
    static final public String HEADER_EXPIRES           = "Expires";
    static final public String HEADER_CACHE_CONTROL     = "Cache-Control";
    static final public String HEADER_PRAGMA            = "Pragma";
    /**
     * Custom header prefix; HEADER_AS_SESSIONID concatenates it to "X-As-SessionId".
     */
    static final public String HEADER_AS_PREFIX         = "X-As-";
    static final public String HEADER_AS_SESSIONID      = HEADER_AS_PREFIX + "SessionId";
    static public final String HEADER_NO_CACHE          = "no-cache";

    // Time format
    static final public String TIME_FORMAT              = "yyyy-MM-dd HH:mm:ss";
    static final public String TIME_ONLY_FORMAT         = "HH:mm:ss";
    static final public String RFC1123_FORMAT           = "E, dd MMM yyyy HH:mm:ss zzz";
    static public final String DATE_FORMAT_BASE         = "yyyy-MM-dd'T'HH:mm:ss zzz";
    static public final String DATE_FORMAT              = "yyyy-MM-dd";

    /**
     * Uses a dash in place of colons and spaces, so the formatted time can appear in a file name
     * on any common file system.
     */
    static public final String TIME_FORMAT_FILE_NAME    = "yyyyMMdd-HHmmss";

    static final public String TIMEZONE_GMT = "GMT"; 

    // Response Tag
    static final public String ELEMENT_RESULT           = "result";
    static final public String ELEMENT_STATUS           = "status";
    static final public String ELEMENT_ID               = "id";
    static final public String ELEMENT_LIST             = "list";
    static final public String ELEMENT_NAME             = "name";
    static final public String ELEMENT_CACHE            = "cache";
    static final public String ELEMENT_DATA             = "data";
    static final public String ELEMENT_RECORD           = "record";
    static final public String ELEMENT_VARIABLES        = "variables";
    static final public String ELEMENT_VARIABLE         = "variable";
    static final public String ELEMENT_FIELD            = "field";
    static final public String ELEMENT_TYPE             = "type";
    static final public String ELEMENT_VALUE            = "value";

    static final public String ELEMENT_ERROR            = "error";
    static final public String ELEMENT_CODE             = "code";
    static final public String ELEMENT_MESSAGE          = "message";

    static final public String ATTR_ISNULL              = "isnull";

    // value of "status"
    static final public String VALUE_SUCCESS = "success";
    static final public String VALUE_FAILURE = "failure";

    /**
     * This suffix includes its dot, unlike the SUFFIX_ constants above.
     */
    static final public String CONF_FILE_SUFFIX = ".ifx";

    /**
     * URL scheme prefixes including "://", while PROTOCOL_HTTP and PROTOCOL_HTTPS below are the
     * bare scheme names.
     */
    static final public String HTTP = "http://";
    static final public String HTTPS = "https://";

    static final public int CLIENT_TIMEOUT = 3600;

    // Protocol
    static final public String PROTOCOL_HTTP = "http";
    static final public String PROTOCOL_HTTPS = "https";

    // Request Parameter
    static final public String REQUEST_PARAM_USER_NAME     = "userName";
    static final public String REQUEST_PARAM_PASSWORD      = "password";
    static final public String REQUEST_PARAM_GET_ROLE    = "getRole";
    static final public String REQUEST_PARAM_CHECK_LICENSE_NEAR_EXPIRATION    = "checkLicenseNearExpiration";
    static final public String REQUEST_PARAM_TIMEOUT       = "timeout";
    static final public String REQUEST_PARAM_SERVICE       = "service";
    static final public String REQUEST_PARAM_AUTO_START    = "autoStart";
    static final public String REQUEST_PARAM_SESSION_ID    = "sessionId";
    static final public String REQUEST_PARAM_PROCESS       = "process";
    static final public String REQUEST_PARAM_TYPE          = "type";
    static final public String REQUEST_PARAM_ID            = "id";
    static final public String REQUEST_PARAM_NAME          = "name";
    static final public String REQUEST_PARAM_NEW_NAME      = "newName"; 
    static final public String REQUEST_PARAM_OLD_NAME      = "oldName";
    static final public String REQUEST_PARAM_SRCNAME       = "srcName";
    static final public String REQUEST_PARAM_DESTNAME      = "destName";
    static final public String REQUEST_PARAM_OWNER_TYPE    = "ownerType";
    static final public String REQUEST_PARAM_YEAR          = "year";
    static final public String REQUEST_PARAM_DATE          = "date";
    static final public String REQUEST_PARAM_FILE_NAME     = "fileName";
    static final public String REQUEST_PARAM_ROLE          = "role";
    static final public String REQUEST_PARAM_COPY_SAMPLE_FLOW = "copySampleFlow";
    static final public String REQUEST_PARAM_STATUS        = "status";
    static final public String REQUEST_PARAM_END_TIME      = "endTime";
    static final public String REQUEST_PARAM_RANGE         = "range";
    static final public String REQUEST_PARAM_INTERVAL      = "interval";
    static final public String REQUEST_PARAM_LOCALE        = "locale";
    static final public String REQUEST_PARAM_PATH          = "path";
    static final public String REQUEST_PARAM_WORKER        = "worker";
    static final public String REQUEST_PARAM_LEVEL         = "level";
    static final public String REQUEST_PARAM_PAGE_SIZE     = "pageSize";
    static final public String REQUEST_PARAM_PAGE_NUMBER   = "pageNumber";
    static final public String REQUEST_PARAM_ORDER         = "order";
    static final public String REQUEST_PARAM_START_TIME    = "startTime";
    static final public String REQUEST_PARAM_KEYWORD       = "keyword";
    static final public String REQUEST_PARAM_APPLICATION_LOG_NAME = "applicationLogName";
    static final public String REQUEST_PARAM_IS_AND        = "isAnd";
    static final public String REQUEST_PARAM_DOMAIN        = "domain";
    static final public String REQUEST_PARAM_ATTRIBUTE     = "attribute";
    static final public String REQUEST_PARAM_PRIVATE_KEY_PASSWORD        = "privateKeyPassword";
    static final public String REQUEST_PARAM_OUTPUT_FORMAT = "outputFormat";
    static final public String REQUEST_PARAM_DATA_FORMAT   = "dataFormat";
    static final public String REQUEST_PARAM_ALIAS         = "alias";

    static final public String REQUEST_PARAM_FILE_PASSWORD  = "filePassword";
    static final public String REQUEST_PARAM_FILE_PRIVATE_KEY_PASSWORD  = "filePrivateKeyPassword";
    /**
     * These three are request parameter names as well, despite lacking the PARAM_ part in two of
     * them.
     */
    static final public String REQUEST_DELETE_SUB_DOMAINS = "deleteSubDomains";
    static final public String REQUEST_DELETE_USERS = "deleteUsers";
    static public final String REQUEST_PARAM_DELETE_HOME = "deleteHome";
    static public final String REQUEST_PARAM_LANG = "lang";
    static public final String REQUEST_PARAM_CODE = "code";
    static public final String REQUEST_PARAM_STATE = "state";
    static public final String REQUEST_PARAM_NEEDS_FUTURE = "needsFuture";
    static public final String REQUEST_PARAM_SELECT = "select";
    /**
     * Parameter values, not parameter names: the fixed strings "all" and "self" a request may
     * send.
     */
    static public final String REQUEST_PARAM_VALUE_ALL = "all";
    static public final String REQUEST_PARAM_VALUE_SELF = "self";
    static public final String REQUEST_PARAM_CAPTION = "caption";
    static public final String REQUEST_PARAM_DESCRIPTION = "description";
    static public final String REQUEST_PARAM_INHERIT = "inherit";
    static public final String REQUEST_PARAM_OLD_PASSWORD = "oldPassword";
    static public final String REQUEST_PARAM_NEW_PASSWORD = "newPassword";

    // Request Files
    static final public String REQUEST_FILE_CERTIFICATE    = "certFile";
    static final public String REQUEST_FILE_CHAIN          = "chainFile";
    static final public String REQUEST_FILE_CA             = "caFile";
    static final public String REQUEST_FILE_DATA           = "filedata";
    static final public String REQUEST_FILE_ROLE           = "roleFile";


    // System 
    static public final String SYSTEM_OS_ARCHITECTURE = "os.arch";
    static public final String SYSTEM_OS_NAME = "os.name";
    static public final String SYSTEM_OS_VERSION = "os.version";
    static public final String SYSTEM_JAVA_VENDOR = "java.vendor";
    static public final String SYSTEM_JAVA_VERSION = "java.version";
    static public final String SYSTEM_JAVA_DATA_MODEL = "sun.arch.data.model";

    // type value
    static final public String TYPE_NUMBER          = "number";
    static final public String TYPE_JSON_OBJECT     = "jsonObject";
    static final public String TYPE_DATAMAP_ARRAY   = "array of jsonObject";
    static final public String TYPE_STRING          = "string";
    static final public String TYPE_BOOLEAN         = "boolean";
    static final public String TYPE_STRING_ARRAY    = "array of string";
    static final public String TYPE_INTEGER_ARRAY   = "array of number";
    static final public String TYPE_FILE            = "file";

    /**
     * The value is "showAllUsers", plural, unlike the constant name.
     */
    static public final String REQUEST_PARAM_SHOW_ALL_USER = "showAllUsers";
    static public final String REQUEST_PARAM_TARGET_USER = "targetUser";

    static final public String REQUEST_PARAM_PURGE         = "purge";

    /**
     * Dotted attribute names under the asteria prefix.
     */
    static final public String ATTRIBUTE_NAME_CUSTOM_ROLE = "asteria.user.custom.role";
    static public final String ATTRIBUTE_NAME_FSMC_USER_VISIBLE = "asteria.fsmc.user.visible";
}
