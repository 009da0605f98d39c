/*
 * Gathers shared constants for configuration handling: element and attribute names of xconf files,
 * parameter keys, service names and their numeric prefixes, process identifiers, file names, and
 * default values for FTP, SFTP and mail notification settings. Because this is an interface, every
 * field is implicitly public, static and final, so classes use the values directly without an
 * instance. Most entries are compile-time constants that get inlined into the classes that use
 * them, so changing one means recompiling those classes. DEFAULT_AUTHENTICATION_TYPE and
 * LOG_LEVEL_LIST are computed instead, when the interface is initialized.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.asftp.sftpserver.SftpConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Declares no methods, so a class that implements it gains only these names and values.
 */
public interface ConfigurationConst {
    /** NameSpace of framework */
    String NS_URI                       = "http://www.pelvonia.com/asteria/framework";
    /** NameSpace of flowengine */
    String NS_FLOW_ENGINE               = "http://www.pelvonia.com/asteria/flowengine";

    /** Limit of automatic increase port number */
    int DEFAULT_PORT_RANGE              = 20000;
    /* FATAL Log leve */
    String LOG_LEVEL_FATAL              = "fatal";
    /* ERROR Log leve */
    String LOG_LEVEL_ERROR              = "error";
    /* WARN Log leve */
    String LOG_LEVEL_WARN               = "warn";
    /* INFO Log leve */
    String LOG_LEVEL_INFO               = "info";
    /* DEBUG Log leve */
    String LOG_LEVEL_DEBUG              = "debug";
    /** List of Log Level */
    List<String> LOG_LEVEL_LIST         = Collections.unmodifiableList(Arrays.asList(new String[]{ LOG_LEVEL_FATAL, LOG_LEVEL_ERROR, LOG_LEVEL_WARN, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG }));

    /** URI path of flowexec */
    String PATH_FLOWEXEC                = "/flowexec";

    /** Element of xconf */
    String ELEMENT_PROCESSES            = "processes";
    /**
     * Each value is the literal tag text. Lookups match it exactly, including case.
     */
    String ELEMENT_PROCESS              = "process";
    String ELEMENT_FRAMEWORK            = "framework";
    String ELEMENT_ACCEPTER             = "accepter";
    String ELEMENT_WORKER               = "worker";
    String ELEMENT_PARAM                = "param";
    String ELEMENT_HOSTS                = "hosts";
    String ELEMENT_HOST                 = "host";
    String ELEMENT_CONTEXT              = "context";
    String ELEMENT_NOTIFY               = "notify";
    String ELEMENT_MAIL                 = "mail";
    String ELEMENT_CATEGORY             = "category";
    /**
     * These three names use mixed case, unlike the lower-case names around them. XML names are
     * case-sensitive, so the exact spelling matters.
     */
    String ELEMENT_PROXY                = "ASProxies";
    String ELEMENT_HTTP_PROXY           = "HTTPProxy";
    String ELEMENT_HTTPS_PROXY          = "HTTPSProxy";
    String ELEMENT_APPENDER             = "appender";
    String ELEMENT_GROUP                = "group";
    String ELEMENT_CONTROL              = "control";
    String ELEMENT_LOG_SERVER           = "logserver";
    /**
     * Named as an attribute although it is grouped with the element names. The same holds for
     * ATTRIBUTE_URL and ATTR_SERVICEID below.
     */
    String ATTRIBUTE_ADMIN_PORT         = "adminport";
    String ELEMENT_STANDALONE           = "standalone";
    String ELEMENT_STRUCT               = "Struct";
    String ATTRIBUTE_URL                = "url";
    String ATTR_SERVICEID               = "serviceid";

    /** Attribute of xconf */
    String ATTR_ID                      = "id";
    /**
     * ATTR_ENABLE holds the same text as ATTRIBUTE_ENABLE further down, and ATTR_ID the same as
     * ATTRIBUTE_ID, so either name in each pair yields the same lookup.
     */
    String ATTR_ENABLE                  = "enable";
    String ATTR_CONF                    = "conf";
    String ATTR_EXTERNAL                = "external";
    String ATTR_OPTIONS                 = "options";
    /**
     * These are strings, not booleans. Under equals, a value such as "ON" in another case would
     * not equal ENABLE_ON.
     */
    String ENABLE_ON                    = "on";
    String ENABLE_OFF                   = "off";

    /* Setting name AAC*/
    String PREFIX_AAC                   = "01";
    /* Setting name MC(Legacy) */
    String PREFIX_MC                    = "0201";
    /* Setting name MCAPI*/
    String PREFIX_MCAPI                 = "0202";
    /* Setting name Internal Data Storage*/
    String PREFIX_INTERNAL_DATA_STORAGE = "03";
    /* Setting name FlowService */
    String PREFIX_FLOW_SERVICE          = "05";
    /**
     * Prefixes are kept as strings so the leading zeros survive. Parsed as int, "05" would become
     * 5, and PREFIX_MC and PREFIX_MCAPI would lose their leading zero.
     */
    String PREFIX_SCHEDULER             = "06";
    String PREFIX_FTP_SERVICE           = "07";
    String PREFIX_TOMCAT                = "08";
    /**
     * Includes its leading dot, so it is appended to a base name without adding a separator.
     */
    String SUFFIX_AMX                   = ".amx";
    /**
     * Service names pair with the PREFIX_ constants by their middle word, for example
     * SERVICE_NAME_SCHEDULER with PREFIX_SCHEDULER "06". SERVICE_NAME_MC2 has no PREFIX_ partner
     * here.
     */
    String SERVICE_NAME_AAC             = "AccessControl";
    String SERVICE_NAME_MC              = "ManagementConsoleLegacy";
    String SERVICE_NAME_MC2             = "ManagementConsole";
    String SERVICE_NAME_MCAPI           = "ManagementConsoleAPI";
    String SERVICE_NAME_INTERNAL_DATA_STORAGE = "InternalDataStorage";
    String SERVICE_NAME_FLOW_SERVICE    = "FlowService";
    String SERVICE_NAME_SCHEDULER       = "Scheduler";
    String SERVICE_NAME_FTP_SERVICE     = "FtpService";
    String SERVICE_NAME_TOMCAT          = "Tomcat";

    String IFX_PARAM_SOCKET_OPTION      = "processor.socket.option.disabled";

    /**
     * Engine parameter keys are upper case with underscores, unlike the dotted lower-case keys
     * just above and below. Lookups use the exact string, so the case must be kept.
     */
    String IFX_PARAM_ENGINE_CACHE_SIZE       = "PROJECT_CACHE_SIZE";
    String IFX_PARAM_ENGINE_SESSION_TIME_OUT = "SESSION_TIMEOUT";
    String IFX_PARAM_ENGINE_CONNECTION_POOL_SIZE  = "CONNECTION_POOL_SIZE";
    String IFX_PARAM_ENGINE_CONNECTION_POOL_TIME  = "CONNECTION_POOL_TIME";
    String IFX_PARAM_ENGINE_CONNECTION_REUSE_COUNT  = "CONNECTION_REUSE_COUNT";
    String IFX_PARAM_ENGINE_AAC_CACHE_TIME      = "AAC_CACHE_TIME";
    String IFX_PARAM_ENGINE_DTD_FILE_PATH       = "DTD_FILE_PATH";
    String IFX_PARAM_ENGINE_JDBC_DRIVER         = "JDBC_FORWARD_ONLY";
    String IFX_PARAM_ENGINE_RECOVERY_INTERVAL    = "RECOVERY_INTERVAL";
    String IFX_PARAM_ENGINE_RECOVERY_RETRY_COUNT = "RECOVERY_RETRY_COUNT";
    String IFX_PARAM_ENGINE_RECOVERY_MAIL_NOTIFY = "RECOVERY_MAIL_NOTIFY";

    /**
     * Each holds the name of a parameter key, not its value.
     */
    String IFX_PARAM_ENGINE_USER_NAME  = "USERNAME";
    String IFX_PARAM_ENGINE_PASSWORD  = "PASSWORD";
    String IFX_PARAM_ENGINE_SOAP_URL  = "SOAP_URL";
    String IFX_PARAM_ENGINE_REST_PORT  = "REST_PORT";

    /**
     * Dotted, lower-case keys for the socket, request size, dump and client certificate settings.
     */
    String IFX_PARAM_SOCKET_TIME_OUT    = "processor.socket.timeout";
    String IFX_PARAM_REQUEST_LINE_MAX_SIZE = "requestline.maxsize";
    String IFX_PARAM_HEADERS_MAX_SIZE      = "headers.maxsize";
    String IFX_PARAM_BACKLOG               = "backlog";
    String IFX_PARAM_RECEIVER_BUFFER_SIZE  = "processor.socket.receivebuffersize";
    String IFX_PARAM_DUMP_ENABLE           = "dump";
    String IFX_PARAM_DUMP_DIRECTORY        = "dump.directory";
    String IFX_PARAM_CLIENT_AUTH           = "clientauth";
    String IFX_PARAM_NOT_VALID_YET_CLIENT  = "acceptnotvalidyetclient";
    String IFX_PARAM_EXPIRED_CLIENT        = "acceptexpiredclient";
    String IFX_PARAM_DEBUG_LOG             = "ssl.debuglog";
    String PARAM_CONFIG                    = "config";

    /**
     * IFX_PARAM_PORT, ATTRIBUTE_PORT and XCONF_NOTIFICATION_PORT all hold "port". They are
     * separate constants, so renaming the text of one leaves the others unchanged.
     */
    String IFX_PARAM_PORT               = "port";
    String PARAM_SUPPORT_USERS          = "SUPPORT_USERS";

    /**
     * Process identifiers carry a protocol suffix, so one service can have several. FlowService,
     * for example, has HTTPD, SSL and AJP entries.
     */
    String MC_HTTPD                     = "MC-HTTPD";
    String MC_HTTPS                     = "MC-SSL";

    String FLOW_SERVICE_HTTPD           = "FlowService-HTTPD";
    String FLOW_SERVICE_HTTPS           = "FlowService-SSL";
    String FLOW_SERVICE_AJP             = "FlowService-AJP";
    String FLOW_SERVICE_ADMIN           = "Admin-HTTPD";
    String FLOW_SERVICE_ADMIN_SSL       = "Admin-SSL";

    /**
     * All three share the stem "FlowService-Engine". A prefix match on FLOW_SERVICE_ENGINE would
     * therefore also match the parallel and high-priority identifiers.
     */
    String FLOW_SERVICE_ENGINE          = "FlowService-Engine";
    String FLOW_SERVICE_ENGINE_PARALLEL = "FlowService-Engine-Parallel";
    String FLOW_SERVICE_ENGINE_HIGH_PRIORITY   = "FlowService-Engine-HighPriority";

    /**
     * Spelled "FTPService", while SERVICE_NAME_FTP_SERVICE is "FtpService". The two strings are
     * not equal, even ignoring the suffix.
     */
    String FTP_SERVICE_PROCESS_ID       = "FTPService-FTPD";
    /**
     * Bare file names with no directory part, so the directory must be supplied separately.
     */
    String FILE_NAME_XCONF_FTP          = "ftpconfig.xconf";
    String FILE_NAME_XCONF_ASMON        = "asmon.xconf";
    /**
     * The only .properties name in this list. All the others end in .xconf.
     */
    String FILE_NAME_PROPERTIES_SYSTEM_MAIL = "sysmail.properties";
    String FILE_NAME_XCONF_ASFLOG       = "asflog.xconf";
    String FILE_NAME_XCONF_ASMONLOG     = "asmonlog.xconf";
    String FILE_NAME_XCONF_FLOWSERVICE_LOG_SETTING = "flowservicelogsetting.xconf";
    String FILE_NAME_XCONF_FTP_LOG_SETTING = "ftpservicelogsetting.xconf";
    String FILE_NAME_XCONF_PROXY        = "asproxies.xconf";
    String FILE_NAME_XCONF_MAINTENANCE  = "maintenance.xconf";
    String FILE_NAME_XCONF_API          = "mclog.xconf";
    String FILE_NAME_MCSETTINGS_XCONF   = "mcsettings.xconf";
    String FILE_NAME_ASCONNECTIONS_XCONF   = "asconnections.xconf";

    /**
     * Lower-case service ids, distinct from the capitalised SERVICE_NAME_ values. For example,
     * "flowservice" is not equal to "FlowService".
     */
    String XCONF_SERVICE_ID_FLOW        = "flowservice";
    String XCONF_SERVICE_ID_FTP         = "ftpservice";

    /**
     * XCONF_FTP_ROOT_ELEMENT names the root tag. The other names identify individual FTP settings,
     * and several share a setting name with a DEFAULT_FTP_ constant below, for example
     * XCONF_FTP_IDLE_TIME_OUT and DEFAULT_FTP_IDLE_TIMEOUT.
     */
    String XCONF_FTP_ROOT_ELEMENT       = "FTPConfiguration";
    String XCONF_FTP_IDLE_TIME_OUT      = "IdleTimeout";
    String XCONF_FTP_MAX_CONNECTIONS    = "MaximumConnections";
    String XCONF_FTP_ALLOW_ANONYMOUS_LOGIN = "AllowAnonymousLogin";
    String XCONF_FTP_MAX_ANONYMOUS_CONNECTIONS  = "MaximumAnonymousConnections";
    String XCONF_FTP_DEFAULT_GROUP      = "DefaultGroup";
    String XCONF_FTP_ANONYMOUS_HOME     = "AnonymousHome";
    String XCONF_FTP_ACTIVE_SOURCE_PORT = "ActiveSourcePort";
    /**
     * The low and high passive-port defaults below are both 0, so by default the low and high
     * values are equal.
     */
    String XCONF_FTP_PASSIVE_LISTEN_PORT_LOW   = "PassiveListenPortLow";
    String XCONF_FTP_PASSIVE_LISTEN_PORT_HIGH    = "PassiveListenPortHigh";
    String XCONF_FTP_PASSIVE_ADDRESS    = "PassiveAddress";
    String XCONF_FTP_NOTIFICATION_RETRY_COUNT   = "NotificationRetryCount";
    String XCONF_FTP_NOTIFICATION_TIMEOUT       = "NotificationTimeout";
    String XCONF_FTP_VIRTUAL_ROOT               = "VirtualRootDirectoryName";

    /**
     * Several of these repeat texts held by other constants: "host" equals ELEMENT_HOST, and
     * "port", "from", "to", "subject", "encoding" and "timeout" equal their ATTRIBUTE_
     * counterparts.
     */
    String XCONF_NOTIFICATION_ENABLED      = "mailNotificationEnabled";
    String XCONF_NOTIFICATION_HOST         = "host";
    String XCONF_NOTIFICATION_SSL_TYPE     = "sslType";
    String XCONF_NOTIFICATION_PORT         = "port";
    String XCONF_NOTIFICATION_FROM         = "from";
    String XCONF_NOTIFICATION_TO           = "to";
    String XCONF_NOTIFICATION_SUBJECT      = "subject";
    String XCONF_NOTIFICATION_ENCODING     = "encoding";
    String XCONF_NOTIFICATION_TIMEOUT      = "timeout";
    String XCONF_NOTIFICATION_AUTH         = "auth";
    String XCONF_NOTIFICATION_POPHOST      = "pophost";
    String XCONF_NOTIFICATION_POP_SSL_TYPE = "popSslType";
    String XCONF_NOTIFICATION_APOP         = "apop";
    String XCONF_NOTIFICATION_USER         = "user";
    /**
     * Holds the key name "password", not a password.
     */
    String XCONF_NOTIFICATION_PASSWORD     = "password";
    String XCONF_NOTIFICATION_POPPORT      = "popport";
    String XCONF_NOTIFICATION_INTERVAL     = "interval";
    String XCONF_NOTIFICATION_SMTP_AUTH_TYPE = "smtpauthtype";

    String XCONF_SERVER_SERVER_ID          = "ServerId";
    String XCONF_SERVER_SERVER_NAME        = "ServerName";

    String XCONF_NOTIFICATION_PROTOCOL        = "protocol";
    String XCONF_NOTIFICATION_POPPROTOCOL     = "popprotocol";

    /**
     * The SMTP-over-SSL value is the word "default" rather than a protocol name.
     * VALUE_NOTIFICATION_TYPE_POP3 contains spaces, so comparisons must use the full text.
     */
    String VALUE_NOTIFICATION_SMTP_OVER_SSL   = "default";
    String VALUE_NOTIFICATION_START_TLS       = "starttls";
    String VALUE_NOTIFICATION_TYPE_POP3       = "POP before SMTP";
    String VALUE_NOTIFICATION_TYPE_SMTP       = "SMTP";
    String VALUE_NOTIFICATION_TYPE_NONE       = "NONE";
    String VALUE_NOTIFICATION_SMTP_TYPE_PLAIN = "plain";
    String VALUE_NOTIFICATION_SMTP_MD5        = "cram-md5";
    String VALUE_NOTIFICATION_PROTOCOL_SMTP   = "smtp";
    String VALUE_NOTIFICATION_PROTOCOL_SMTPS  = "smtps";
    String VALUE_NOTIFICATION_POPPROTOCOL_POPS = "pops";
    String VALUE_NOTIFICATION_POPPROTOCOL_POP3 = "pop3";

    /**
     * Attribute names are all lower case except docRoot, authRealm, authUsername and authPassword.
     * ATTRIBUTE_ID and ATTRIBUTE_ENABLE duplicate ATTR_ID and ATTR_ENABLE.
     */
    String ATTRIBUTE_MAX                = "max";
    String ATTRIBUTE_POOL               = "pool";
    String ATTRIBUTE_WARN_QUEUE_SIZE    = "warnqueuesize";
    String ATTRIBUTE_QUEUE_SIZE         = "queuesize";
    String ATTRIBUTE_ID                 = "id";
    String ATTRIBUTE_TIMEOUT            = "timeout";
    String ATTRIBUTE_NAME               = "name";
    String ATTRIBUTE_ENABLE             = "enable";
    String ATTRIBUTE_DENY               = "deny";
    String ATTRIBUTE_ALLOW              = "allow";
    String ATTRIBUTE_PATH               = "path";
    String ATTRIBUTE_CLASS              = "class";
    String ATTRIBUTE_DOC_ROOT           = "docRoot";
    String ATTRIBUTE_BODY_SIZE          = "bodysize";
    String ATTRIBUTE_SERVER             = "server";
    String ATTRIBUTE_PORT               = "port";
    String ATTRIBUTE_FROM               = "from";
    String ATTRIBUTE_ENCODING           = "encoding";
    String ATTRIBUTE_TO                 = "to";
    String ATTRIBUTE_SUBJECT            = "subject";
    String ATTRIBUTE_PROPERTIES         = "properties";
    String ATTRIBUTE_PRIORITY           = "priority";
    String ATTRIBUTE_HOST_NAME          = "hostname";
    String ATTRIBUTE_AUTH_REALM         = "authRealm";
    String ATTRIBUTE_AUTH_USER_NAME     = "authUsername";
    String ATTRIBUTE_AUTH_PASSWORD      = "authPassword";

    /**
     * A fully qualified class name held as plain text. The compiler does not check it, so it must
     * be updated by hand if that class moves.
     */
    String CLASS_FLOWEXEC               = "com.pelvonia.asteria.flowengine2.ashttpd.FlowExecByURLForOld";
    /**
     * A relative path with forward slashes and no leading slash, resolved against some base
     * directory.
     */
    String DOC_ROOT_FLOWEXEC            = "services/flowservice/htdocs/FlowService";
    /**
     * 1048576 equals 1024 * 1024. It is held as a String, so any numeric use requires parsing.
     */
    String BODY_SIZE                    = "1048576";

    /* Maximum number of messages */
    int DEFAULT_QUEUE_SIZE              = 64;
    /* The interval of recovery process*/
    int DEFAULT_ENGINE_RECOVERY_INTERVAL = 300;
    /* Maximum number of consecutive recovery process */
    int DEFAULT_ENGINE_RECOVERY_RETRY_COUNT = 3;
    /* Default port number of active mode for FTP service*/
    int DEFAULT_FTP_ACTIVE_SOURCE_PORT  = 20;
    /* Lower port number of passive mode */
    int DEFAULT_FTP_PASSIVE_LISTEN_PORT_LOW   = 0;
    /* Higher port number of passive mode */
    int DEFAULT_FTP_PASSIVE_LISTEN_PORT_HIGH  = 0;
    int DEFAULT_FTP_IDLE_TIMEOUT        = 300;
    int DEFAULT_FTP_MAX_CONNECTIONS     = 100;
    String DEFAULT_FTP_DOMAIN_NAME      = "/";
    boolean DEFAULT_FTP_ALLOW_ANONYMOUS = false;
    String DEFAULT_FTP_ANONYMOUS_HOME   = "home/anonftp";
    int DEFAULT_FTP_ANONYMOUS_CONNECTION_COUNT  = 10;
    String DEFAULT_FTP_VIRTUAL_ROOT     = "";
    /**
     * Authentication type of the SFTP service when the configuration names none.
     */
    String DEFAULT_AUTHENTICATION_TYPE  = SftpConfiguration.DEFAULT_AUTH_TYPE.toString();
    /**
     * A single forward slash, the same text as DEFAULT_FTP_DOMAIN_NAME.
     */
    String SEPERATOR_LOG                = "/";

    /**
     * Mail defaults: SMTP on port 25 with neither SSL nor STARTTLS, a subject and utf-8 encoding,
     * a timeout of 60, no authentication, and POP3 on port 110 with an interval of 5.
     */
    boolean DEFAULT_NOTIFICATION_SMTP_OVER_SSL  = false;
    boolean DEFAULT_NOTIFICATION_START_TLS      = false;
    int DEFAULT_NOTIFICATION_PORT       = 25;
    String DEFAULT_NOTIFICATION_SUBJECT = "!!!Flow Service Notification !!!";
    String DEFAULT_NOTIFICATION_ENCODING = "utf-8";
    int DEFAULT_NOTIFICATION_TIME_OUT   = 60;
    /**
     * Taken from VALUE_NOTIFICATION_TYPE_NONE, so it equals "NONE", and a change to that value
     * changes this default as well.
     */
    String DEFAULT_NOTIFICATION_AUTHENTICATION_TYPE  = VALUE_NOTIFICATION_TYPE_NONE;
    boolean DEFAULT_NOTIFICATION_POP_OVER_SSL   = false;
    boolean DEFAULT_NOTIFICATION_START_TLS_FOR_POP   = false;
    int DEFAULT_NOTIFICATION_POP3_PORT  = 110;
    /**
     * The only mail boolean default that is true; all the other boolean mail defaults here are
     * false.
     */
    boolean DEFAULT_NOTIFICATION_APOP   = true;
    int DEFAULT_NOTIFICATION_POP3_INTERVAL  = 5;
    /**
     * Likewise tied to VALUE_NOTIFICATION_SMTP_TYPE_PLAIN, so it equals "plain".
     */
    String DEFAULT_NOTIFICATION_SMTP_AUTHENTICATION = VALUE_NOTIFICATION_SMTP_TYPE_PLAIN;
    String DEFAULT_NOTIFICATION_COMMENT = "System mail settings";
}// End of ConfigurationConst
