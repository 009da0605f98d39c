/*
 * Gathers shared names and default values in one interface of constants: XML element and attribute
 * names, parameter keys, service and process identifiers, configuration file names, and fallback
 * values for the FTP, SFTP and mail notification settings. No field holds mutable state, and the
 * only collection, the log level list, is wrapped read-only. Most fields are compile-time
 * constants, so the compiler copies their values into every class that reads them, and those
 * classes must be rebuilt after a value here changes. One field is computed at run time: the SFTP
 * authentication default, which is taken from SftpConfiguration when this interface is
 * initialized.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.asftp.sftpserver.SftpConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written on each
 * line change nothing.
 */
public interface ConfigurationConst {
	/**
	 * Namespace names are compared as exact strings, so any change of spelling or a trailing slash
	 * yields a different namespace.
	 */
	public static final String NS_URI = "http://www.pelvonia.com/asteria/framework";
	public static final String NS_FLOW_ENGINE = "http://www.pelvonia.com/asteria/flowengine";

	public static final int DEFAULT_PORT_RANGE = 20000;

	/**
	 * The level names are all lower case, and String.equals is case sensitive, so "INFO" does not
	 * match LOG_LEVEL_INFO unless case is folded first.
	 */
	public static final String LOG_LEVEL_FATAL = "fatal";
	public static final String LOG_LEVEL_ERROR = "error";
	public static final String LOG_LEVEL_WARN = "warn";
	public static final String LOG_LEVEL_INFO = "info";
	public static final String LOG_LEVEL_DEBUG = "debug";

	/**
	 * The list keeps declaration order, so indexOf gives fatal 0 and debug 4. The wrapper throws
	 * UnsupportedOperationException on add, remove or set, and the array behind Arrays.asList is
	 * referenced nowhere else, so the contents cannot change after initialization.
	 */
	public static final List<String> LOG_LEVEL_LIST = Collections.unmodifiableList(Arrays.asList(LOG_LEVEL_FATAL,
			LOG_LEVEL_ERROR, LOG_LEVEL_WARN, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG));

	public static final String PATH_FLOWEXEC = "/flowexec";

	/**
	 * XML names are case sensitive, so the mixed-case values ASProxies, HTTPProxy, HTTPSProxy,
	 * FTPProxy, SFTPProxy and Struct match only when written exactly like this.
	 */
	public static final String ELEMENT_PROCESSES = "processes";
	public static final String ELEMENT_PROCESS = "process";
	public static final String ELEMENT_FRAMEWORK = "framework";
	public static final String ELEMENT_ACCEPTER = "accepter";
	public static final String ELEMENT_WORKER = "worker";
	public static final String ELEMENT_PARAM = "param";
	public static final String ELEMENT_HOSTS = "hosts";
	public static final String ELEMENT_HOST = "host";
	public static final String ELEMENT_CONTEXT = "context";
	public static final String ELEMENT_NOTIFY = "notify";
	public static final String ELEMENT_MAIL = "mail";
	public static final String ELEMENT_CATEGORY = "category";
	public static final String ELEMENT_PROXY = "ASProxies";
	public static final String ELEMENT_HTTP_PROXY = "HTTPProxy";
	public static final String ELEMENT_HTTPS_PROXY = "HTTPSProxy";
	public static final String ELEMENT_FTP_PROXY = "FTPProxy";
	public static final String ELEMENT_SFTP_PROXY = "SFTPProxy";
	public static final String ELEMENT_APPENDER = "appender";
	public static final String ELEMENT_GROUP = "group";
	public static final String ELEMENT_CONTROL = "control";
	public static final String ELEMENT_LOG_SERVER = "logserver";
	/**
	 * Named as an attribute, although it sits in the group of element names.
	 */
	public static final String ATTRIBUTE_ADMIN_PORT = "adminport";
	public static final String ELEMENT_STANDALONE = "standalone";
	public static final String ELEMENT_LOGCONF = "logconf";
	public static final String ELEMENT_STRUCT = "Struct";

	public static final String ATTRIBUTE_URL = "url";
	public static final String ATTR_SERVICEID = "serviceid";
	/**
	 * ATTR_ID and ATTRIBUTE_ID both hold "id", and ATTR_ENABLE and ATTRIBUTE_ENABLE both hold
	 * "enable", so either constant in such a pair matches the same attribute.
	 */
	public static final String ATTR_ID = "id";
	public static final String ATTR_ENABLE = "enable";
	public static final String ATTR_CONF = "conf";
	public static final String ATTR_EXTERNAL = "external";
	public static final String ATTR_OPTIONS = "options";

	/**
	 * Text values for an enable flag, both lower case and compared as written.
	 */
	public static final String ENABLE_ON = "on";
	public static final String ENABLE_OFF = "off";

	/**
	 * The prefix codes are strings, not numbers, so their leading zeros are kept. The two
	 * management console codes share the leading "02" and differ only in their last two
	 * characters.
	 */
	public static final String PREFIX_AAC = "01";
	public static final String PREFIX_MC = "0201";
	public static final String PREFIX_MCAPI = "0202";
	public static final String PREFIX_INTERNAL_DATA_STORAGE = "03";
	public static final String PREFIX_FLOW_SERVICE = "05";
	public static final String PREFIX_SCHEDULER = "06";
	public static final String PREFIX_FTP_SERVICE = "07";
	public static final String PREFIX_TOMCAT = "08";

	/**
	 * Includes the leading dot, so it can be appended to a base name or passed to endsWith
	 * directly.
	 */
	public static final String SUFFIX_AMX = ".amx";

	public static final String SERVICE_NAME_AAC = "AccessControl";
	/**
	 * The legacy console and the current console use different names under MC and MC2. Matching is
	 * exact, so the capitalisation of FtpService and SFTPService must be kept.
	 */
	public static final String SERVICE_NAME_MC = "ManagementConsoleLegacy";
	public static final String SERVICE_NAME_MC2 = "ManagementConsole";
	public static final String SERVICE_NAME_MCAPI = "ManagementConsoleAPI";
	public static final String SERVICE_NAME_INTERNAL_DATA_STORAGE = "InternalDataStorage";
	public static final String SERVICE_NAME_FLOW_METRICS_DATA_STORAGE = "FlowMetricsDataStorage";
	public static final String SERVICE_NAME_FLOW_SERVICE = "FlowService";
	public static final String SERVICE_NAME_SCHEDULER = "Scheduler";
	public static final String SERVICE_NAME_FTP_SERVICE = "FtpService";
	public static final String SERVICE_NAME_TOMCAT = "Tomcat";
	public static final String SERVICE_NAME_SFTP_SERVICE = "SFTPService";

	/**
	 * Dotted lower-case keys and upper-case engine keys are both used here, and each is matched
	 * exactly as written.
	 */
	public static final String IFX_PARAM_SOCKET_OPTION = "processor.socket.option.disabled";
	
	public static final String IFX_PARAM_ENGINE_CACHE_SIZE = "PROJECT_CACHE_SIZE";
	public static final String IFX_PARAM_ENGINE_SESSION_TIME_OUT = "SESSION_TIMEOUT";
	public static final String IFX_PARAM_ENGINE_CONNECTION_POOL_SIZE = "CONNECTION_POOL_SIZE";
	public static final String IFX_PARAM_ENGINE_CONNECTION_POOL_TIME = "CONNECTION_POOL_TIME";
	public static final String IFX_PARAM_ENGINE_CONNECTION_REUSE_COUNT = "CONNECTION_REUSE_COUNT";
	public static final String IFX_PARAM_ENGINE_AAC_CACHE_TIME = "AAC_CACHE_TIME";
	public static final String IFX_PARAM_ENGINE_DTD_FILE_PATH = "DTD_FILE_PATH";
	/**
	 * The key text is JDBC_FORWARD_ONLY, whatever the constant's name suggests; search
	 * configuration files for the value, not the name.
	 */
	public static final String IFX_PARAM_ENGINE_JDBC_DRIVER = "JDBC_FORWARD_ONLY";
	public static final String IFX_PARAM_ENGINE_RECOVERY_INTERVAL = "RECOVERY_INTERVAL";
	public static final String IFX_PARAM_ENGINE_RECOVERY_RETRY_COUNT = "RECOVERY_RETRY_COUNT";
	public static final String IFX_PARAM_ENGINE_RECOVERY_MAIL_NOTIFY = "RECOVERY_MAIL_NOTIFY";
	public static final String IFX_PARAM_ENGINE_USER_NAME = "USERNAME";
	/**
	 * Holds only the name of a parameter key, not a password value.
	 */
	public static final String IFX_PARAM_ENGINE_PASSWORD = "PASSWORD";
	public static final String IFX_PARAM_ENGINE_REST_PORT = "REST_PORT";

	public static final String IFX_PARAM_SOCKET_TIME_OUT = "processor.socket.timeout";
	public static final String IFX_PARAM_REQUEST_LINE_MAX_SIZE = "requestline.maxsize";
	public static final String IFX_PARAM_HEADERS_MAX_SIZE = "headers.maxsize";
	public static final String IFX_PARAM_BACKLOG = "backlog";
	public static final String IFX_PARAM_RECEIVER_BUFFER_SIZE = "processor.socket.receivebuffersize";
	public static final String IFX_PARAM_DUMP_ENABLE = "dump";
	public static final String IFX_PARAM_DUMP_DIRECTORY = "dump.directory";
	public static final String IFX_PARAM_CLIENT_AUTH = "clientauth";
	public static final String IFX_PARAM_NOT_VALID_YET_CLIENT = "acceptnotvalidyetclient";
	public static final String IFX_PARAM_EXPIRED_CLIENT = "acceptexpiredclient";
	public static final String IFX_PARAM_DEBUG_LOG = "ssl.debuglog";
	public static final String PARAM_CONFIG = "config";
	public static final String IFX_PARAM_PORT = "port";
	public static final String PARAM_SUPPORT_USERS = "SUPPORT_USERS";

	/**
	 * Process and listener identifiers mix hyphens and capitals, so they match only in this exact
	 * form.
	 */
	public static final String MC_HTTPD = "MC-HTTPD";
	public static final String MC_HTTPS = "MC-SSL";
	public static final String SCHEDULER_SERVICE = "SchedulerService";
	public static final String SCHEDULER_ENGINE = "Engine";
	public static final String FLOW_SERVICE_HTTPD = "FlowService-HTTPD";
	public static final String FLOW_SERVICE_HTTPS = "FlowService-SSL";
	public static final String FLOW_SERVICE_AJP = "FlowService-AJP";
	public static final String FLOW_SERVICE_ADMIN = "Admin-HTTPD";
	public static final String FLOW_SERVICE_ADMIN_SSL = "Admin-SSL";
	public static final String FLOW_SERVICE_ENGINE = "FlowService-Engine";
	public static final String FLOW_SERVICE_ENGINE_PARALLEL = "FlowService-Engine-Parallel";
	public static final String FLOW_SERVICE_ENGINE_HIGH_PRIORITY = "FlowService-Engine-HighPriority";
	public static final String FLOW_SERVICE_POLLING = "PollingService";
	public static final String FTP_SERVICE_PROCESS_ID = "FTPService-FTPD";
	/**
	 * The file names are bare names with no directory part, so each one names a file relative to
	 * some directory chosen elsewhere.
	 */
	public static final String FILE_NAME_XCONF_FTP = "ftpconfig.xconf";
	public static final String FILE_NAME_XCONF_SFTP = "sftpconfig.xconf";
	public static final String FILE_NAME_XCONF_ASMON = "asmon.xconf";
	public static final String FILE_NAME_PROPERTIES_SYSTEM_MAIL = "sysmail.properties";
	public static final String FILE_NAME_XCONF_ASFLOG = "asflog.xconf";
	public static final String FILE_NAME_XCONF_ASMONLOG = "asmonlog.xconf";
	public static final String FILE_NAME_XCONF_FLOWSERVICE_LOG_SETTING = "flowservicelogsetting.xconf";
	public static final String FILE_NAME_XCONF_FTP_LOG_SETTING = "ftpservicelogsetting.xconf";
	public static final String FILE_NAME_XCONF_PROXY = "asproxies.xconf";
	public static final String FILE_NAME_XCONF_MAINTENANCE = "maintenance.xconf";
	public static final String FILE_NAME_XCONF_API = "mclog.xconf";
	public static final String FILE_NAME_MCSETTINGS_XCONF = "mcsettings.xconf";
	public static final String FILE_NAME_ASCONNECTIONS_XCONF = "asconnections.xconf";

	/**
	 * Service id values are lower case, unlike the SERVICE_NAME values above.
	 */
	public static final String XCONF_SERVICE_ID_FLOW = "flowservice";
	public static final String XCONF_SERVICE_ID_FTP = "ftpservice";
	/**
	 * FTP setting names. IdleTimeout, MaximumConnections and DefaultGroup hold the same text as
	 * their SFTP counterparts below, so both configurations use identical names for those three
	 * settings.
	 */
	public static final String XCONF_FTP_ROOT_ELEMENT = "FTPConfiguration";
	public static final String XCONF_FTP_IDLE_TIME_OUT = "IdleTimeout";
	public static final String XCONF_FTP_MAX_CONNECTIONS = "MaximumConnections";
	public static final String XCONF_FTP_ALLOW_ANONYMOUS_LOGIN = "AllowAnonymousLogin";
	public static final String XCONF_FTP_MAX_ANONYMOUS_CONNECTIONS = "MaximumAnonymousConnections";
	public static final String XCONF_FTP_DEFAULT_GROUP = "DefaultGroup";
	public static final String XCONF_FTP_ANONYMOUS_HOME = "AnonymousHome";
	public static final String XCONF_FTP_ACTIVE_SOURCE_PORT = "ActiveSourcePort";
	public static final String XCONF_FTP_PASSIVE_LISTEN_PORT_LOW = "PassiveListenPortLow";
	public static final String XCONF_FTP_PASSIVE_LISTEN_PORT_HIGH = "PassiveListenPortHigh";
	public static final String XCONF_FTP_PASSIVE_ADDRESS = "PassiveAddress";
	public static final String XCONF_FTP_NOTIFICATION_RETRY_COUNT = "NotificationRetryCount";
	public static final String XCONF_FTP_NOTIFICATION_TIMEOUT = "NotificationTimeout";
	public static final String XCONF_FTP_VIRTUAL_ROOT = "VirtualRootDirectoryName";
	/**
	 * The SFTP root element differs from the FTP root element only in its leading S.
	 */
	public static final String XCONF_SFTP_ROOT_ELEMENT = "SFTPConfiguration";
	public static final String XCONF_SFTP_PORT = "SftpPort";
	public static final String XCONF_SFTP_IDLE_TIME_OUT = "IdleTimeout";
	public static final String XCONF_SFTP_MAX_CONNECTIONS = "MaximumConnections";
	public static final String XCONF_SFTP_DEFAULT_GROUP = "DefaultGroup";
	public static final String XCONF_SFTP_AUTHENTICATION_TYPE = "AuthenticationType";
	public static final String XCONF_SFTP_KEY_FINGERPRINT = "Fingerprint";
	public static final String XCONF_SFTP_KEY_PASSPHRASE = "Passphrase";

	/**
	 * Mail notification keys. Port, from, to, subject, encoding and timeout hold the same text as
	 * the matching ATTRIBUTE_ constants further down. Host does not: ATTRIBUTE_HOST_NAME holds
	 * "hostname".
	 */
	public static final String XCONF_NOTIFICATION_ENABLED = "mailNotificationEnabled";
	public static final String XCONF_NOTIFICATION_CONNECTION = "connection";
	public static final String XCONF_NOTIFICATION_HOST = "host";
	public static final String XCONF_NOTIFICATION_SSL_TYPE = "sslType";
	public static final String XCONF_NOTIFICATION_PORT = "port";
	public static final String XCONF_NOTIFICATION_FROM = "from";
	public static final String XCONF_NOTIFICATION_TO = "to";
	public static final String XCONF_NOTIFICATION_SUBJECT = "subject";
	public static final String XCONF_NOTIFICATION_ENCODING = "encoding";
	public static final String XCONF_NOTIFICATION_TIMEOUT = "timeout";
	public static final String XCONF_NOTIFICATION_AUTH = "auth";
	public static final String XCONF_NOTIFICATION_POPHOST = "pophost";
	public static final String XCONF_NOTIFICATION_POP_SSL_TYPE = "popSslType";
	public static final String XCONF_NOTIFICATION_APOP = "apop";
	public static final String XCONF_NOTIFICATION_USER = "user";
	public static final String XCONF_NOTIFICATION_PASSWORD = "password";
	public static final String XCONF_NOTIFICATION_POPPORT = "popport";
	public static final String XCONF_NOTIFICATION_INTERVAL = "interval";

	public static final String XCONF_NOTIFICATION_SMTP_AUTH_TYPE = "smtpauthtype";

	/**
	 * These two names are capitalised, unlike the lower-case notification keys around them.
	 */
	public static final String XCONF_SERVER_SERVER_ID = "ServerId";
	public static final String XCONF_SERVER_SERVER_NAME = "ServerName";

	/**
	 * The protocol and popprotocol keys pair with the smtp/smtps and pop3/pops values defined
	 * below.
	 */
	public static final String XCONF_NOTIFICATION_PROTOCOL = "protocol";
	public static final String XCONF_NOTIFICATION_POPPROTOCOL = "popprotocol";
	/**
	 * The stored text is "default", so a setting matches this constant only when it holds that
	 * literal word.
	 */
	public static final String VALUE_NOTIFICATION_SMTP_OVER_SSL = "default";
	public static final String VALUE_NOTIFICATION_START_TLS = "starttls";
	/**
	 * The POP value contains spaces, so it must be stored and compared as one whole string, not
	 * split into tokens.
	 */
	public static final String VALUE_NOTIFICATION_TYPE_POP3 = "POP before SMTP";
	public static final String VALUE_NOTIFICATION_TYPE_SMTP = "SMTP";
	public static final String VALUE_NOTIFICATION_TYPE_NONE = "NONE";

	/**
	 * SMTP authentication mechanism names, in lower case; cram-md5 keeps its hyphen.
	 */
	public static final String VALUE_NOTIFICATION_SMTP_TYPE_PLAIN = "plain";
	public static final String VALUE_NOTIFICATION_SMTP_MD5 = "cram-md5";
	public static final String VALUE_NOTIFICATION_PROTOCOL_SMTP = "smtp";
	public static final String VALUE_NOTIFICATION_PROTOCOL_SMTPS = "smtps";
	public static final String VALUE_NOTIFICATION_POPPROTOCOL_POPS = "pops";
	public static final String VALUE_NOTIFICATION_POPPROTOCOL_POP3 = "pop3";

	/**
	 * Several attribute names share text with constants above. ATTRIBUTE_PORT, IFX_PARAM_PORT and
	 * XCONF_NOTIFICATION_PORT all hold "port". The camel-case names such as docRoot and authRealm
	 * must keep their capitals.
	 */
	public static final String ATTRIBUTE_MAX = "max";
	public static final String ATTRIBUTE_POOL = "pool";
	public static final String ATTRIBUTE_WARN_QUEUE_SIZE = "warnqueuesize";
	public static final String ATTRIBUTE_QUEUE_SIZE = "queuesize";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_TIMEOUT = "timeout";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_ENABLE = "enable";
	public static final String ATTRIBUTE_DENY = "deny";
	public static final String ATTRIBUTE_ALLOW = "allow";
	public static final String ATTRIBUTE_PATH = "path";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_DOC_ROOT = "docRoot";
	public static final String ATTRIBUTE_BODY_SIZE = "bodysize";
	public static final String ATTRIBUTE_FORCE = "force";
	public static final String ATTRIBUTE_SERVER = "server";
	public static final String ATTRIBUTE_PORT = "port";
	public static final String ATTRIBUTE_FROM = "from";
	public static final String ATTRIBUTE_ENCODING = "encoding";
	public static final String ATTRIBUTE_TO = "to";
	public static final String ATTRIBUTE_SUBJECT = "subject";
	public static final String ATTRIBUTE_PROPERTIES = "properties";
	public static final String ATTRIBUTE_PRIORITY = "priority";
	public static final String ATTRIBUTE_HOST_NAME = "hostname";
	public static final String ATTRIBUTE_AUTH_REALM = "authRealm";
	public static final String ATTRIBUTE_AUTH_USER_NAME = "authUsername";
	public static final String ATTRIBUTE_AUTH_PASSWORD = "authPassword";
	public static final String ATTRIBUTE_PROXY_TYPE = "proxyType";

	/**
	 * A fully qualified class name held as text. Nothing binds it at compile time, so renaming or
	 * moving that class gives no build error here.
	 */
	public static final String CLASS_FLOWEXEC = "com.pelvonia.asteria.flowengine2.ashttpd.FlowExecByURLForOld";
	/**
	 * A relative path with forward slashes and no leading slash.
	 */
	public static final String DOC_ROOT_FLOWEXEC = "services/flowservice/htdocs/FlowService";
	/**
	 * Held as a String although it is numeric (1048576 = 1024 times 1024), so any caller that
	 * needs a number must parse it.
	 */
	public static final String BODY_SIZE = "1048576";

	public static final int DEFAULT_QUEUE_SIZE = 64;
	/**
	 * The compiler folds 5 * 60 to 300, the same figure as the FTP and SFTP idle timeout defaults
	 * below.
	 */
	public static final int DEFAULT_ENGINE_RECOVERY_INTERVAL = 5 * 60;
	public static final int DEFAULT_ENGINE_RECOVERY_RETRY_COUNT = 3;
	/**
	 * Port 20 is the standard FTP active data port.
	 */
	public static final int DEFAULT_FTP_ACTIVE_SOURCE_PORT = 20;
	public static final int DEFAULT_FTP_PASSIVE_LISTEN_PORT_LOW = 0;
	public static final int DEFAULT_FTP_PASSIVE_LISTEN_PORT_HIGH = 0;
	public static final int DEFAULT_FTP_IDLE_TIMEOUT = 300;
	public static final int DEFAULT_FTP_MAX_CONNECTIONS = 100;
	/**
	 * FTP and SFTP both default their domain name to a single slash.
	 */
	public static final String DEFAULT_FTP_DOMAIN_NAME = "/";
	public static final boolean DEFAULT_FTP_ALLOW_ANONYMOUS = false;
	/**
	 * The anonymous home is relative, with no leading slash.
	 */
	public static final String DEFAULT_FTP_ANONYMOUS_HOME = "home/anonftp";
	public static final int DEFAULT_FTP_ANONYMOUS_CONNECTION_COUNT = 10;
	public static final String DEFAULT_FTP_VIRTUAL_ROOT = "";
	/**
	 * Port 22 is the standard SSH port, which SFTP runs over.
	 */
	public static final int DEFAULT_SFTP_PORT = 22;
	public static final int DEFAULT_SFTP_IDLE_TIMEOUT = 300;
	public static final int DEFAULT_SFTP_MAX_CONNECTIONS = 100;
	public static final String DEFAULT_SFTP_DOMAIN_NAME = "/";
	/**
	 * Not a compile-time constant, because it calls toString on
	 * SftpConfiguration.DEFAULT_AUTH_TYPE. Reading this field initializes this interface, and with
	 * it SftpConfiguration. Reads of the other constants are inlined and trigger neither.
	 */
	public static final String DEFAULT_AUTHENTICATION_TYPE = SftpConfiguration.DEFAULT_AUTH_TYPE.toString();
	/**
	 * The same single-slash text as the FTP and SFTP domain defaults.
	 */
	public static final String SEPERATOR_LOG = "/";
	/**
	 * Both SMTP transport-security flags default to false.
	 */
	public static final boolean DEFAULT_NOTIFICATION_SMTP_OVER_SSL = false;
	public static final boolean DEFAULT_NOTIFICATION_START_TLS = false;
	/**
	 * 25 is the standard SMTP port, just as 110 below is the standard POP3 port.
	 */
	public static final int DEFAULT_NOTIFICATION_PORT = 25;
	public static final String DEFAULT_NOTIFICATION_SUBJECT = "!!!Flow Service Notification !!!";
	public static final String DEFAULT_NOTIFICATION_ENCODING = "utf-8";
	public static final int DEFAULT_NOTIFICATION_TIME_OUT = 60;
	/**
	 * Built from VALUE_NOTIFICATION_TYPE_NONE, so it stays a compile-time constant equal to "NONE"
	 * and follows any change to that value on the next build.
	 */
	public static final String DEFAULT_NOTIFICATION_AUTHENTICATION_TYPE = VALUE_NOTIFICATION_TYPE_NONE;
	public static final boolean DEFAULT_NOTIFICATION_POP_OVER_SSL = false;
	public static final boolean DEFAULT_NOTIFICATION_START_TLS_FOR_POP = false;
	public static final int DEFAULT_NOTIFICATION_POP3_PORT = 110;
	/**
	 * APOP defaults to true, while every other POP flag here defaults to false.
	 */
	public static final boolean DEFAULT_NOTIFICATION_APOP = true;
	public static final int DEFAULT_NOTIFICATION_POP3_INTERVAL = 5;
	/**
	 * Refers to the plain mechanism constant, so it follows that value in the same way the
	 * authentication type default follows NONE.
	 */
	public static final String DEFAULT_NOTIFICATION_SMTP_AUTHENTICATION = VALUE_NOTIFICATION_SMTP_TYPE_PLAIN;
	public static final String DEFAULT_NOTIFICATION_COMMENT = "System mail settings";
	/**
	 * Holds the same "utf-8" text as the notification encoding default but is a separate constant,
	 * so changing one leaves the other as it is.
	 */
	public static final String DEFAULT_JSON_ENCODING = "utf-8";
}
