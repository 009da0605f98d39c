/*
 * Collects string constants, each holding the literal text of one key, so other code can refer to
 * a key by name instead of repeating the literal. Every field of an interface is implicitly
 * public, static and final, and each one here is set from a literal, so they are compile-time
 * constants that get inlined into any class using them; a changed value reaches those classes only
 * once they are recompiled. Several values are shared by more than one constant, so a constant's
 * name alone does not make its key unique.
 */
package com.pelvonia.asteria.mc.webapi;

/**
 * An implementing class inherits these constants and can use them unqualified. No methods are
 * declared, so implementing the interface adds no behaviour.
 */
public interface KeyConst {
    /**
     * No modifiers are written here, yet this field is public, static and final like all the
     * others. The explicit "public" and "public static final" on later lines change nothing.
     */
    String KEY_SESSION_ID = "sessionId";
    /**
     * "version" is also the value of KEY_OS_VERSION and KEY_JAVA_VERSION. Any two of the three
     * written into the same map overwrite each other, so they can coexist only in separate
     * objects.
     */
    public String KEY_VERSION = "version";
    public String KEY_VERSION_MAJOR = "major";
    public String KEY_VERSION_BUILD = "build";
    public String KEY_OS = "os";
    /**
     * The OS_ prefix exists only in the constant names of this group; the values "architecture",
     * "name", "version" and "locale" are bare words. "name" is also the value of KEY_LICENSE_NAME,
     * KEY_SERVICE_NAME and KEY_NAME.
     */
    public String KEY_OS_ARCHITECTURE = "architecture";
    public String KEY_OS_NAME = "name";
    public String KEY_OS_VERSION = "version";
    /**
     * Has the same value as KEY_LOCALE further down, so the two constants produce one and the same
     * key.
     */
    public String KEY_OS_LOCALE = "locale";
    public String KEY_JAVA = "java";
    public String KEY_JAVA_VENDOR = "vendor";
    public String KEY_JAVA_VERSION = "version";
    public String KEY_JAVA_DATA_MODEL = "dataModel";
    public String KEY_LICENSE = "license";
    /**
     * "type" is also the value of KEY_TYPE, so the two cannot be told apart within one map.
     */
    public String KEY_LICENSE_TYPE = "type";
    public String KEY_LICENSE_NAME = "name";
    public String KEY_LICENSE_EXPIRE_DATE = "expireDate";
    public String KEY_LICENSE_OPTIONS = "options";
    public String KEY_SERVICE = "service";
    /**
     * Unlike the other service keys, this value keeps its prefix, so it differs from KEY_ID
     * ("id"), KEY_SERVER_ID ("serverId") and KEY_SCHEDULE_ID ("scheduleId").
     */
    public String KEY_SERVICE_ID = "serviceId";
    public String KEY_SERVICE_NAME = "name";
    public String KEY_SERVICE_AUTO_START = "autoStart";
    public String KEY_SERVICE_EXTERNAL = "external";
    /**
     * "status" is also the value of KEY_STATUS, so both constants yield the same key.
     */
    public String KEY_SERVICE_STATUS = "status";
    public String KEY_SERVICE_MODULE_NO = "moduleNo";
    public String KEY_CONFIGURATION = "configuration";
    public String KEY_JAVA_OPTIONS = "javaOptions";
    public String KEY_SYSTEM_PROPERTIES = "systemProperties";
    public String KEY_DEFAULT_MAX_MEMORY = "defaultMaxMemory";
    public String KEY_PROCESS = "process";
    public String KEY_PROCESS_NAME = "processName";
    public String KEY_WORKER_THREAD_RUN = "workerThreadRun";
    public String KEY_WORKER_THREAD_POOL = "workerThreadPool";
    public String KEY_WORKER_THREAD_MAX = "workerThreadMax";
    public String KEY_WORKER_THREAD_DEAD = "workerThreadDead";
    public String KEY_RUN_COUNT_WORKER_OUT = "runCountWorkerOut";
    public String KEY_RUN_COUNT_WORKER_IN = "runCountWorkerIn";
    public String KEY_RUN_COUNT_ACCEPTER = "runCountAccepter";
    public String KEY_QUEUE_VALUE = "queueValue";
    public String KEY_QUEUE_MAX = "queueMax";
    public String KEY_PROCESSING_TIME_MIN = "processingTimeMin";
    public String KEY_PROCESSING_TIME_MAX = "processingTimeMax";
    public String KEY_TOTAL_MEMORY = "totalMemory";
    public String KEY_FREE_MEMORY = "freeMemory";
    public String KEY_DATA = "data";
    public String KEY_IP_CONTROL_ENABLE = "ipControlEnable";
    public String KEY_IP_ALLOW_LIST = "ipAllowList";
    public String KEY_IP_DENY_LIST = "ipDenyList";
    public String KEY_IP = "ip";
    public String KEY_FLOW_ENGINE = "flowEngine";
    public String KEY_THREAD_POOL_SIZE = "threadPoolSize";
    public String KEY_THREAD_MAX_SIZE = "threadMaxSize";
    public String KEY_REQUEST_QUEUE_SIZE = "requestQueueSize";
    public String KEY_REQUEST_QUEUE_WARNING_SIZE = "requestQueueWarningSize";
    public String KEY_OBSERVATION_TIME_OUT = "observationTimeOut";
    public String KEY_PROJECT_CACHE_SIZE = "projectCacheSize";
    public String KEY_SESSION_TIME_OUT = "sessionTimeOut";
    public String KEY_CONNECTION_POOL_SIZE = "connectionPoolSize";
    public String KEY_CONNECTION_POOL_TIME_OUT = "connectionPoolTimeOut";
    public String KEY_CONNECTION_REUSE_COUNT = "connectionReuseCount";
    public String KEY_AAC_CACHE_TIME = "aacCacheTime";
    public String KEY_DTD_XML_SCHEMA_FILE_PATH = "dtdXmlSchemaFilePath";
    public String KEY_JDBC_FORWARD_ONLY_DRIVERS = "jdbcForwardOnlyDrivers";
    public String KEY_RECOVERY_INTERVAL = "recoveryInteval";
    public String KEY_RECOVERY_RETRY_COUNT = "recoveryRetryCount";
    public String KEY_RECOVERY_MAIL_NOTIFY = "recoveryMailNotify";
    public String KEY_CHECKPOINT_CONNECTION = "checkpointConnection";
    public String KEY_CHECKPOINT_STORE_PATH = "checkpointStorePath";
    public String KEY_CHECKPOINT_DEFAULT_MAX_RETRY_COUNT = "checkpointDefaultMaxRetryCount";
    public String KEY_CHECKPOINT_DEFAULT_RETRY_INTERVAL = "checkpointDefaultRetryInterval";
    public String KEY_SERVICE_RETRY_INTERVAL = "serviceRetryInterval";
    public String KEY_SERVICE_HEARTBEAT_MONITOR_TIMEOUT = "serviceHeartbeatMonitortimeout";
    public String KEY_CHECKPOINT_CONNECTION_LIST = "checkpointConnectionList";
    public String KEY_PARALLEL_THREAD_MAX_SIZE = "parallelThreadMaxSize";
    public String KEY_PARALLEL_THREAD_OBSERVATION_TIME_OUT = "parallelThreadObservationTimeOut";
    public String KEY_HIGH_PRIORITY_THREAD_MAX_SIZE = "highPriorityThreadMaxSize";
    public String KEY_HIGH_PRIORITY_THREAD_OBSERVATION_TIME_OUT = "highPriorityThreadObservationTimeOut";
    public String KEY_OPTION = "option";
    public String KEY_SELECTED_CONNECTION = "selectedConnection";
    public String KEY_HTTP_LISTENER = "httpListener";
    /**
     * The bare "enable" is a separate string from KEY_IP_CONTROL_ENABLE, KEY_SOCKET_OPTION_ENABLE,
     * KEY_DUMP_ENABLE and KEY_SSL_DEBUG_LOG_ENABLE, each of which carries its own prefix in the
     * value.
     */
    public String KEY_ENABLE = "enable";
    public String KEY_PORT = "port";
    public String KEY_SOCKET_OPTION_ENABLE = "socketOptionEnable";
    public String KEY_RECEIVE_TIME_OUT = "receiveTimeOut";
    public String KEY_REQUEST_LINE_MAX_SIZE = "requestLineMaxSize";
    public String KEY_HEADER_MAX_SIZE = "headerMaxSize";
    public String KEY_BACKLOG_SIZE = "backlogSize";
    public String KEY_RECEIVE_BUFFER_SIZE = "receiveBufferSize";
    public String KEY_DUMP_ENABLE = "dumpEnable";
    public String KEY_DUMP_DIRECTORY = "dumpDirectory";
    public String KEY_HTTPS_LISTENER = "httpsListener";
    public String KEY_CLIENT_AUTHENTICATION = "clientAuthentication";
    public String KEY_ACCEPT_NOT_VALID_YET_CLIENT_CERTIFICATION = "acceptNotValidYetClientCertification";
    public String KEY_ACCEPT_EXPIRED_CLIENT_CERTIFICATION = "acceptExpiredClientCertification";
    public String KEY_SSL_DEBUG_LOG_ENABLE = "sslDebugLogEnable";
    public String KEY_ACTIVE_MODE_PORT = "activeModePort";
    public String KEY_PASSIVE_MODE_PORT_AUTOMATIC_SPECIFICATION = "passiveModePortAutomaticSpecification";
    public String KEY_PASSIVE_MODE_PORT_MIN = "passiveModePortMin";
    public String KEY_PASSIVE_MODE_PORT_MAX = "passiveModePortMax";
    public String KEY_PASSIVE_MODE_ADDRESS = "passiveModeAddress";
    public String KEY_IDLE_TIME_OUT = "idleTimeOut";
    public String KEY_MAX_CONNECTION_COUNT = "maxConnectionCount";
    public String KEY_DEFAULT_DOMAIN_NAME = "defaultDomainName";
    public String KEY_ANONYMOUS_LOGIN_ENABLE = "anonymousLoginEnable";
    public String KEY_ANONYMOUS_HOME_DIRECTORY = "anonymousHomeDirectory";
    public String KEY_MAX_ANONYMOUS_CONNECTION_COUNT = "maxAnonymousConnectionCount";
    public String KEY_VIRTUAL_ROOT_DIRECTORY = "virtualRootDirectory";
    /**
     * This value ends in "Enabled", while other switch keys such as "dumpEnable" and
     * "anonymousLoginEnable" end in "Enable". Lookups must use each spelling exactly as written.
     */
    public String KEY_MAIL_NOTIFICATION_ENABLED = "mailNotificationEnabled";
    public String KEY_SERVER_NAME = "serverName";
    public String KEY_SERVER_ID = "serverId";
    public String KEY_USE_SMTP_OVER_SSL = "useSmtpOverSsl";
    public String KEY_USE_START_TLS = "useStartTls";
    public String KEY_FROM_MAIL_ADDRESS = "fromMailAddress";
    public String KEY_TO_MAIL_ADDRESS = "toMailAddress";
    public String KEY_MAIL_SUBJECT = "mailSubject";
    public String KEY_ENCODING = "encoding";
    public String KEY_TIME_OUT = "timeOut";
    public String KEY_AUTHENTICATION_TYPE = "authenticationType";
    /**
     * "pop3ServerName" and "pop3HostName" on the next line are different strings, so they name two
     * independent entries.
     */
    public String KEY_POP3_SERVER_NAME = "pop3ServerName";
    public String KEY_POP3_HOST_NAME = "pop3HostName";
    public String KEY_USE_POP_OVER_SSL = "usePopOverSsl";
    /**
     * "useStartTlsForPop" is distinct from KEY_USE_START_TLS ("useStartTls"), so the two flags are
     * stored independently. Likewise KEY_USE_POP_OVER_SSL is separate from KEY_USE_SMTP_OVER_SSL
     * and from KEY_USE_IMAP4_OVER_SSL.
     */
    public String KEY_USE_START_TLS_FOR_POP = "useStartTlsForPop";
    public String KEY_POP3_PORT = "pop3Port";
    public String KEY_USE_APOP = "useApop";
    public String KEY_POP3_INTERVAL = "pop3Interval";
    public String KEY_USER_NAME = "userName";
    /**
     * Only one of several keys whose names point to credentials. The others each use their own
     * string ("keyFilePassphrase", "executePassword", "privateKeyPassword", "basicAuthPassword",
     * "secretKey", "apiToken", "vcToken", "vcPassphrase"), so matching on "password" alone does
     * not cover them.
     */
    public String KEY_PASSWORD = "password";
    public String KEY_SMTP_AUTHENTICATION_TYPE = "smtpAuthenticationType";
    public String KEY_KEY_FILE = "keyFile";
    public String KEY_KEY_FILE_PASSPHRASE = "keyFilePassphrase";
    public String KEY_PASSIVE_MODE = "passiveMode";
    public String KEY_USE_USER_CLIENT_CERT = "useUserClientCert";
    public String KEY_CLIENT_CERT_ALIAS = "clientCertAlias";
    public String KEY_AJP13_LISTENER = "ajp13Listener";
    public String KEY_FLOW_DESIGNER_LISTNER = "flowDesignerListener";
    public String KEY_INFO = "info";
    public String KEY_LEVEL = "level";
    public String KEY_HTTP = "http";
    public String KEY_HTTPS = "https";
    public String KEY_REALM = "realm";
    public String KEY_SYSTEM = "system";
    public String KEY_USER = "user";
    /**
     * "id" and "name" on the next line are the most generic values here. "name" is shared by
     * KEY_OS_NAME, KEY_LICENSE_NAME and KEY_SERVICE_NAME as well.
     */
    public String KEY_ID = "id";
    public String KEY_NAME = "name";
    public String KEY_DB_TYPE = "dbType";
    public String KEY_DRIVER = "driver";
    public String KEY_URL = "url";
    public String KEY_SCHEMA = "schema";
    public String KEY_POOL = "pool";
    public String KEY_XA = "xa";
    public String KEY_DYNAMIC = "dynamic";
    public String KEY_SERVER = "server";
    public String KEY_ID_FILE = "idFile";
    public String KEY_ERROR_MESSAGE = "errorMessage";
    public String KEY_STACK_TRACE = "stackTrace";
    public static final String KEY_DB_NAME = "dbName";
    public static final String KEY_DB_VERSION = "dbVersion";
    public static final String KEY_JDBC_DRIVER = "jdbcDriver";
    public static final String KEY_JDBC_VERSION = "jdbcVersion";
    public static final String KEY_JDBC_URL = "jdbcUrl";
    /**
     * The local and non-local JDBC major and minor version keys are four distinct strings, so all
     * four can sit in the same object.
     */
    public static final String KEY_LOCAL_JDBC_MAJOR_VERSION = "localJdbcMajorVersion";
    public static final String KEY_LOCAL_JDBC_MINOR_VERSION = "localJdbcMinorVersion";
    public static final String KEY_JDBC_MAJOR_VERSION = "jdbcMajorVersion";
    public static final String KEY_JDBC_MINOR_VERSION = "jdbcMinorVersion";
    public static final String KEY_NOTES_VERSION = "notesVersion";
    public static final String KEY_PROXY_SERVER = "proxyServer";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_REQUEST_ID = "requestId";
    public static final String KEY_HOST_NAME = "hostName";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_FTP_DIR = "ftpDir";
    public static final String KEY_MAILBOX = "mailbox";
    public static final String KEY_JNDI = "jndi";
    public static final String KEY_QUEUE_CONNECTION_FACTORY = "queueConnectionFactory";
    public static final String KEY_PARAMETERS = "parameters";
    /**
     * Differs from KEY_PARAMETERS ("parameters"), so a masked and an unmasked set can be held
     * under separate keys side by side.
     */
    public static final String KEY_MASKED_PARAMETERS = "maskedParameters";
    public static final String KEY_CONNECTION_POOL = "connectionPool";
    public static final String KEY_USE_IMAP4_OVER_SSL = "useImap4OverSsl";
    public static final String KEY_INITIAL_FACTORY = "initialFactory";
    /**
     * Same value as KEY_LICENSE_TYPE.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_SUB_CATAGORY = "subCatagory";
    public static final String KEY_FILE_SIZE = "fileSize";
    public static final String KEY_FILE_NUMBER = "fileNumber";
    public static final String KEY_CALENDAR = "calendar";
    public static final String KEY_HOLIDAYS = "holidays";
    public static final String KEY_LIST = "list";
    public static final String KEY_RULE = "rule";
    public static final String KEY_NUMBER_OF_YEAR = "numberOfYears";
    public static final String KEY_DAYS_OF_WEEK = "daysOfWeek";
    public static final String KEY_NATIONAL_HOLIDAY = "nationalHoliday";
    /**
     * Same value as KEY_OS_LOCALE.
     */
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_SCHEDULE = "schedule";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_RETENTION_PERIOD = "retentionPeriod";
    public static final String KEY_CHECKPOINT = "checkpoint";
    public static final String KEY_CHECKPOINT_RETENTION_PERIOD = "checkpointRetentionPeriod";
    public static final String KEY_EXECUTE_DATE = "executeDate";
    public static final String KEY_TIME = "time";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_BACKUP = "backup";
    public static final String KEY_OWNER = "owner";
    public static final String KEY_PROJECT = "project";
    public static final String KEY_FLOW = "flow";
    public static final String KEY_MODE = "mode";
    public static final String KEY_EXECUTE_USER = "executeUser";
    public static final String KEY_EXECUTE_PASSWORD = "executePassword";
    /**
     * Same value as KEY_SERVICE_STATUS.
     */
    public static final String KEY_STATUS = "status";
    public static final String KEY_LAST_EXECUTED_TIME = "lastExecutedTime";
    public static final String KEY_TARGET_NAMESPACE = "targetNamespace";
    public static final String KEY_SOAP_METHOD = "soapMethod";
    public static final String KEY_STYLE = "style";
    public static final String KEY_FOLDER = "folder";
    public static final String KEY_CONTAINS_SUBFOLDERS = "containsSubfolders";
    public static final String KEY_NEXT_EXECUTE_TIME = "nextExecuteTime";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_END_TIME = "endTime";
    public static final String KEY_INTERVAL = "interval";
    /**
     * These values put "validTime" before Start/End, while KEY_START_TIME and KEY_END_TIME put
     * Start/End first. The strings must be matched exactly as written.
     */
    public static final String KEY_VALID_TIME_START = "validTimeStart";
    public static final String KEY_VALID_TIME_END = "validTimeEnd";
    public static final String KEY_EXECUTE_TIME = "executeTime";
    public static final String KEY_DATES = "dates";
    public static final String KEY_CONNECTION = "connection";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_EXECUTED_TIMES = "executedTimes";
    public static final String KEY_SCHEDULE_ID = "scheduleId";
    public static final String KEY_WORK_ON_HOLIDAYS = "workOnHolidays";
    public static final String KEY_EXECUTE_AFTER_RESTART = "executeAfterRestart";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_USE = "use";
    public static final String KEY_END_POINT = "endPoint";
    public static final String KEY_ATTACHMENT_PROJECT = "attachementProject";
    public static final String KEY_ATTACHMENT_FLOW = "attachementFlow";
    public static final String KEY_EXCEPTION_PROJECT = "exceptionProject";
    public static final String KEY_EXCEPTION_FLOW = "exceptionFlow";
    public static final String KEY_SAME_TRANSACTION = "sameTransaction";
    public static final String KEY_HTML_MAIL = "htmlMail";
    public static final String KEY_WAIT_FOR_MULTI_START = "waitForMultiStart";
    public static final String KEY_DELETE_MAIL = "deleteMail";
    public static final String KEY_RETURN_VALUE_FOR_DELETE = "returnValueForDelete";
    public static final String KEY_QUEUE_NAME = "queueName";
    public static final String KEY_SELECTOR = "selector";
    public static final String KEY_DELETE = "delete";
    public static final String KEY_DELETE_WHEN = "deleteWhen";
    public static final String KEY_ENABLE_HTTP = "enableHttp";
    public static final String KEY_ENABLE_HTTPS = "enableHttps";
    public static final String KEY_ARGUMENTS = "arguments";
    public static final String KEY_VALUE = "value";
    public static final String KEY_PATH = "path";
    public static final String KEY_BASIC_AUTHENTICATION = "basicAuthentication";
    public static final String KEY_DOCUMENT_ROOT = "documentRoot";
    public static final String KEY_WELCOME_PAGE = "welcomePage";
    public static final String KEY_LISTING = "listing";
    public static final String KEY_INCLUDES = "includes";
    public static final String KEY_EXCLUDES = "excludes";
    public static final String KEY_DELETABLE = "deletable";
    public static final String KEY_CONTEXT = "context";
    public static final String KEY_MAX_BODY_SIZE = "maxBodySize";
    public static final String KEY_RUN_FLOW_DIRECTLY = "runFlowDirectly";
    public static final String KEY_ROW = "row";
    public static final String KEY_DATE_TIME = "dateTime";
    public static final String KEY_CATAGORY = "catagory";
    public static final String KEY_THREAD = "thread";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_LOG = "log";
    public static final String KEY_MAX_PAGE_NUMBER = "maxPageNumber";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_HOME = "home";
    public static final String KEY_HOME_DIRECTORY = "homeDirectory";
    public static final String KEY_IS_DEFAULT = "isDefault";
    public static final String KEY_ATTRIBUTE_HOME = "attributeHome";
    public static final String KEY_COPY_FROM_CURRENT_HOME = "copyFromCurrentHome";
    public static final String KEY_DELETE_FORMER_HOME = "deleteFormerHome";
    public static final String KEY_BASIC = "basic";
    public static final String KEY_EXTENSION = "extension";
    public static final String KEY_ROLE = "role";
    public static final String KEY_ATTRIBUTE = "attribute";
    /**
     * The FTP-related keys "ftp", "allowFtp", "ftpUrl" and "ftpDir" are all distinct strings, so
     * each is a separate entry.
     */
    public static final String KEY_FTP = "ftp";
    public static final String KEY_ALLOW_FTP = "allowFtp";
    public static final String KEY_ALLOW_UPLOAD = "allowUpload";
    public static final String KEY_FTP_URL = "ftpUrl";
    public static final String KEY_OTHER = "other";
    public static final String KEY_MAKE_EXPORT_FILE_WHEN_UPDATE = "makeExportFileWhenUpdate";
    public static final String KEY_EXPORT_FILE_NAME = "exportFileName";
    public static final String KEY_DESIGNER_READ_ONLY = "designerReadOnly";
    /**
     * "allowHttp" is a different key from KEY_ENABLE_HTTP ("enableHttp") and KEY_HTTP ("http"), so
     * setting one leaves the others untouched.
     */
    public static final String KEY_ALLOW_HTTP = "allowHttp";
    public static final String KEY_CONTEXT_PATH = "contextPath";
    public static final String KEY_AUTO_REGISTER = "autoRegister";
    public static final String KEY_DEFAULT_FLOW = "defaultFlow";
    public static final String KEY_ALLOW_VERSION_CONTROL = "allowVersionControl";
    public static final String KEY_VC_TYPE = "vcType";
    public static final String KEY_VC_URL = "vcUrl";
    /**
     * "svnUrl" and KEY_VC_URL's "vcUrl" are different strings, so a value stored under one is not
     * found under the other.
     */
    public static final String KEY_SVN_URL_DEPRECATED = "svnUrl";
    /**
     * The value is "vcAuthentication", without the "Type" that appears in the constant name, and
     * only the value is matched.
     */
    public static final String KEY_VC_AUTH_TYPE = "vcAuthentication";
    public static final String KEY_VC_TOKEN = "vcToken";
    public static final String KEY_VC_SSHKEY = "vcSshKey";
    public static final String KEY_VC_SSHPW = "vcPassphrase";
    public static final String KEY_VC_BRANCH = "vcBranch";
    public static final String KEY_VC_EMAIL = "vcEmail";
    public static final String KEY_IGNORE_FILE_PATTERNS = "ignoreFilePatterns";
    public static final String KEY_LOCK_FILE_PATTERNS = "lockFilePatterns";
    public static final String KEY_MAKE_FOLDER_ON_REPOSITORY = "makeFolderOnRepository";
    public static final String KEY_VERSION_SETTING = "versionSetting";
    public static final String KEY_MAKE_REPOSITORYL = "makeRepository";
    public static final String KEY_FINGERPINT = "fingerprint";
    public static final String KEY_CERTIFICATE = "certificate";
    /**
     * These six values are upper case, while every other value in this interface starts with a
     * lower-case letter. A case-sensitive lookup has to use these exact capitals.
     */
    public static final String KEY_C = "C";
    public static final String KEY_ST = "ST";
    public static final String KEY_L = "L";
    public static final String KEY_O = "O";
    public static final String KEY_OU = "OU";
    public static final String KEY_CN = "CN";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_ISSUER = "issuer";
    public static final String KEY_NOT_BEFORE = "notBefore";
    public static final String KEY_NOT_AFTER = "notAfter";
    public static final String KEY_SIGNATURE_ALGORITHM = "signatureAlgorithm";
    /**
     * Both values differ from the plain "fingerprint" key declared above, so all three
     * fingerprints can be stored together.
     */
    public static final String KEY_FINGERPRINT_SHA1 = "fingerprintSha1";
    public static final String KEY_FINGERPRINT_SHA256 = "fingerprintSha256";
    public static final String KEY_SERIAL_NUMBER = "serialNumber";
    public static final String KEY_CHAIN_INFO = "chainInfo";
    public static final String KEY_USAGE = "usage";
    /**
     * The nine usage keys follow the order of the X.509 key-usage bits, from digitalSignature at
     * index 0 to decipherOnly at index 8. That is the same index order as the boolean array
     * returned by X509Certificate.getKeyUsage(). "cRLSign" keeps its lower-case first letter.
     */
    public static final String KEY_DIGITAL_SIGNATURE = "digitalSignature";
    public static final String KEY_NON_REPUDIATION = "nonRepudiation";
    public static final String KEY_KEY_ENCIPHERMENT = "keyEncipherment";
    public static final String KEY_DATA_ENCIPHERMENT = "dataEncipherment";
    public static final String KEY_KEY_AGREEMENT = "keyAgreement";
    public static final String KEY_KEY_CERTSIGN = "keyCertSign";
    public static final String KEY_CRL_SIGN = "cRLSign";
    public static final String KEY_ENCIPHER_ONLY = "encipherOnly";
    public static final String KEY_DECIPHER_ONLY = "decipherOnly";
    public static final String KEY_PRIVATE_KEY_PASSWORD = "privateKeyPassword";
    public static final String KEY_KEY_SIZE = "keySize";
    public static final String KEY_KEY_ALGORITHM = "keyAlgorithm";
    public static final String KEY_VALID_PERIOD = "validPeriod";
    public static final String KEY_EXIST = "exist";
    /**
     * "recoveryServerName" and "recoveryServerId" are distinct from KEY_SERVER_NAME and
     * KEY_SERVER_ID, so both pairs can appear in one object.
     */
    public static final String KEY_RECOVERY_SERVER_NAME = "recoveryServerName";
    public static final String KEY_RECOVERY_SERVER_ID = "recoveryServerId";
    public static final String KEY_IS_SELF = "isSelf";
    public static final String KEY_ACCESS_KEY = "accessKey";
    public static final String KEY_SECRET_KEY = "secretKey";
    public static final String KEY_USE_PROXY = "useProxy";
    public static final String KEY_REGION = "region";

    public static final String KEY_REVISION = "revision";
    public static final String KEY_AUTH = "auth";
    /**
     * "loginName" is separate from KEY_USER_NAME ("userName") and from KEY_BASIC_AUTH_LOGIN_NAME
     * ("basicAuthLoginName").
     */
    public static final String KEY_LOGIN_NAME = "loginName";
    public static final String KEY_API_TOKEN = "apiToken";
    public static final String KEY_APP_ID = "appId";
    public static final String KEY_USE_BASIC_AUTH = "useBasicAuth";
    public static final String KEY_BASIC_AUTH_LOGIN_NAME = "basicAuthLoginName";
    public static final String KEY_BASIC_AUTH_PASSWORD = "basicAuthPassword";
    public static final String KEY_DISPLAY_NAME = "displayName";
    /**
     * "hasLicense" is a different key from KEY_LICENSE ("license").
     */
    public static final String KEY_HAS_LICENSE = "hasLicense";

}
