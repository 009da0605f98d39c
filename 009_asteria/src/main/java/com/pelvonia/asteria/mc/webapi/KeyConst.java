/*
 * Defines one shared set of string keys as compile-time constants, so that code on both sides of
 * an exchange reads and writes each entry under exactly the same spelling by naming a constant
 * instead of typing a literal. The constants are arranged in topic groups, and a group often pairs
 * a parent key such as KEY_OS with child keys such as KEY_OS_NAME whose values are plain words.
 * Nothing here holds state or runs code; the one rule is that a writer and a reader of an entry
 * must use the same string, compared case-sensitively. Several constants hold the same value:
 * KEY_VERSION, KEY_OS_VERSION and KEY_JAVA_VERSION are all "version", so a distinct constant name
 * does not mean a distinct key.
 */
package com.pelvonia.asteria.mc.webapi;

/**
 * Fields of an interface are implicitly public, static and final, so a class that implements it
 * can use these names without qualification. Each value is a compile-time constant String, which
 * javac copies into every class that refers to it; after changing a value, recompile every user,
 * or the old string stays in their class files. Because they are constant expressions, they are
 * also valid switch case labels, but two constants with the same value cannot both be case labels
 * in one switch, since duplicate labels do not compile.
 */
public interface KeyConst {
	/**
	 * The value carries its own prefix, "sessionId", so it stays distinct from the generic KEY_ID
	 * ("id") and KEY_SESSION_TIME_OUT ("sessionTimeOut").
	 */
	public static final String KEY_SESSION_ID 										= "sessionId";
	
	/**
	 * Parent key of the version group; its children KEY_VERSION_MAJOR and KEY_VERSION_BUILD hold
	 * the plain words "major" and "build". The value "version" is shared with KEY_OS_VERSION and
	 * KEY_JAVA_VERSION, so String.equals treats all three as one key.
	 */
	public static final String KEY_VERSION 											= "version";
	public static final String KEY_VERSION_MAJOR 									= "major";
	public static final String KEY_VERSION_BUILD 									= "build";
	
	/**
	 * Both child keys of this group end in "Directory" and differ from each other and from every
	 * other value here, so they can share one flat map without overwriting each other.
	 */
	public static final String KEY_LOCATION 										= "location";
	public static final String KEY_LOCATION_INSTALLATION_DIRECTORY 					= "installationDirectory";
	public static final String KEY_LOCATION_DATA_DIRECTORY 							= "dataDirectory";
	
	/**
	 * Children of this group hold short words, three of which repeat values used elsewhere: "name"
	 * (KEY_OS_NAME), "version" (KEY_OS_VERSION) and "locale" (KEY_OS_LOCALE). In a single flat
	 * map, map.put(KEY_OS_NAME, "a") followed by map.put(KEY_LICENSE_NAME, "b") leaves one entry,
	 * whose value is "b", so same-valued children only stay apart when they are kept in separate
	 * maps.
	 */
	public static final String KEY_OS 												= "os";
	public static final String KEY_OS_ARCHITECTURE 									= "architecture";
	public static final String KEY_OS_NAME 											= "name";
	public static final String KEY_OS_VERSION 										= "version";
	/**
	 * Equal to KEY_LOCALE ("locale"), so either constant reads the same entry.
	 */
	public static final String KEY_OS_LOCALE 										= "locale";
	public static final String KEY_OS_TIMEZONE 										= "timezone";
	
	/**
	 * KEY_JAVA_VERSION below is "version" again, while KEY_JAVA_DATA_MODEL is the unique
	 * "dataModel".
	 */
	public static final String KEY_JAVA 											= "java";
	public static final String KEY_JAVA_VENDOR 										= "vendor";
	public static final String KEY_JAVA_VERSION 									= "version";
	public static final String KEY_JAVA_DATA_MODEL 									= "dataModel";
	
	/**
	 * KEY_LICENSE_TYPE ("type") equals KEY_TYPE and KEY_LICENSE_NAME ("name") equals KEY_NAME, so
	 * these two children can be swapped with the generic keys without any change in behaviour.
	 */
	public static final String KEY_LICENSE 											= "license";
	public static final String KEY_LICENSE_TYPE 									= "type";
	public static final String KEY_LICENSE_NAME 									= "name";
	public static final String KEY_LICENSE_EXPIRE_DATE 								= "expireDate";
	public static final String KEY_LICENSE_OPTIONS 									= "options";

	/**
	 * Within this group only KEY_SERVICE_ID repeats the group word ("serviceId"); KEY_SERVICE_NAME
	 * is plain "name" and KEY_SERVICE_STATUS is plain "status", which equal KEY_NAME and
	 * KEY_STATUS.
	 */
	public static final String KEY_SERVICE 											= "service";
	public static final String KEY_SERVICE_ID 										= "serviceId";
	public static final String KEY_SERVICE_NAME 									= "name";
	public static final String KEY_SERVICE_AUTO_START 								= "autoStart";
	public static final String KEY_SERVICE_EXTERNAL 								= "external";
	public static final String KEY_SERVICE_STATUS 									= "status";
	/**
	 * "moduleNo" ends in the abbreviation as written; a reader that builds the key from the
	 * constant name would look for a different string.
	 */
	public static final String KEY_SERVICE_MODULE_NO 								= "moduleNo";

	/**
	 * The keys that follow are prefixed by their own words rather than by a group word;
	 * KEY_JAVA_OPTIONS is "javaOptions", a different key from KEY_JAVA ("java") despite the shared
	 * name prefix.
	 */
	public static final String KEY_CONFIGURATION 									= "configuration";
	public static final String KEY_JAVA_OPTIONS 									= "javaOptions";
	public static final String KEY_SYSTEM_PROPERTIES 								= "systemProperties";
	public static final String KEY_DEFAULT_MAX_MEMORY 								= "defaultMaxMemory";
	
	/**
	 * The process group splits into worker thread counts (run, pool, max, dead), run counts per
	 * role, queue level against its maximum, the minimum and maximum processing time, and total
	 * and free memory; each of these values is distinct.
	 */
	public static final String KEY_PROCESS 											= "process";
	public static final String KEY_PROCESS_NAME 									= "processName";
	public static final String KEY_WORKER_THREAD_RUN 								= "workerThreadRun";
	public static final String KEY_WORKER_THREAD_POOL 								= "workerThreadPool";
	public static final String KEY_WORKER_THREAD_MAX 								= "workerThreadMax";
	public static final String KEY_WORKER_THREAD_DEAD 								= "workerThreadDead";
	public static final String KEY_RUN_COUNT_WORKER_OUT 							= "runCountWorkerOut";
	public static final String KEY_RUN_COUNT_WORKER_IN 								= "runCountWorkerIn";
	public static final String KEY_RUN_COUNT_ACCEPTER 								= "runCountAccepter";
	/**
	 * KEY_QUEUE_VALUE and KEY_QUEUE_MAX are a current/limit pair under separate keys, so a reader
	 * needs both entries to relate the current level to the limit.
	 */
	public static final String KEY_QUEUE_VALUE 										= "queueValue";
	public static final String KEY_QUEUE_MAX 										= "queueMax";
	public static final String KEY_PROCESSING_TIME_MIN 								= "processingTimeMin";
	public static final String KEY_PROCESSING_TIME_MAX 								= "processingTimeMax";
	public static final String KEY_TOTAL_MEMORY 									= "totalMemory";
	public static final String KEY_FREE_MEMORY 										= "freeMemory";
	
	/**
	 * Generic "data" key; the settings keys after it are all distinct camelCase strings until the
	 * next group.
	 */
	public static final String KEY_DATA 											= "data";
	/**
	 * Three keys hold an on/off switch and two separate lists, so the allow list and the deny list
	 * are never merged under one key.
	 */
	public static final String KEY_IP_CONTROL_ENABLE 								= "ipControlEnable";
	public static final String KEY_IP_ALLOW_LIST 									= "ipAllowList";
	public static final String KEY_IP_DENY_LIST 									= "ipDenyList";
	public static final String KEY_IP 												= "ip";
	public static final String KEY_FLOW_ENGINE 										= "flowEngine";
	public static final String KEY_THREAD_POOL_SIZE 								= "threadPoolSize";
	public static final String KEY_THREAD_MAX_SIZE 									= "threadMaxSize";
	public static final String KEY_REQUEST_QUEUE_SIZE 								= "requestQueueSize";
	public static final String KEY_REQUEST_QUEUE_WARNING_SIZE 						= "requestQueueWarningSize";
	public static final String KEY_OBSERVATION_TIME_OUT 							= "observationTimeOut";
	public static final String KEY_PROJECT_CACHE_SIZE 								= "projectCacheSize";
	public static final String KEY_SESSION_TIME_OUT 								= "sessionTimeOut";
	public static final String KEY_CONNECTION_POOL_SIZE 							= "connectionPoolSize";
	public static final String KEY_CONNECTION_POOL_TIME_OUT 						= "connectionPoolTimeOut";
	public static final String KEY_CONNECTION_REUSE_COUNT 							= "connectionReuseCount";
	public static final String KEY_AAC_CACHE_TIME 									= "aacCacheTime";
	public static final String KEY_DTD_XML_SCHEMA_FILE_PATH 						= "dtdXmlSchemaFilePath";
	public static final String KEY_JDBC_FORWARD_ONLY_DRIVERS 						= "jdbcForwardOnlyDrivers";
	/**
	 * The stored string is exactly "recoveryInteval"; any code that writes or reads this entry
	 * with a literal instead of the constant must use that same spelling, since matching is by
	 * exact string.
	 */
	public static final String KEY_RECOVERY_INTERVAL 								= "recoveryInteval";
	public static final String KEY_RECOVERY_RETRY_COUNT 							= "recoveryRetryCount";
	public static final String KEY_RECOVERY_MAIL_NOTIFY 							= "recoveryMailNotify";
	public static final String KEY_CHECKPOINT_CONNECTION 							= "checkpointConnection";
	public static final String KEY_CHECKPOINT_STORE_PATH 							= "checkpointStorePath";
	public static final String KEY_CHECKPOINT_DEFAULT_MAX_RETRY_COUNT 				= "checkpointDefaultMaxRetryCount";
	public static final String KEY_CHECKPOINT_DEFAULT_RETRY_INTERVAL 				= "checkpointDefaultRetryInterval";
	public static final String KEY_SERVICE_RETRY_INTERVAL 							= "serviceRetryInterval";
	/**
	 * The value ends in "Monitortimeout" with a lowercase t; because key matching is
	 * case-sensitive, "serviceHeartbeatMonitorTimeout" would be a different key.
	 */
	public static final String KEY_SERVICE_HEARTBEAT_MONITOR_TIMEOUT 				= "serviceHeartbeatMonitortimeout";
	/**
	 * Distinct from KEY_CHECKPOINT_CONNECTION ("checkpointConnection") only by the "List" suffix,
	 * so the two entries coexist in one map.
	 */
	public static final String KEY_CHECKPOINT_CONNECTION_LIST 						= "checkpointConnectionList";
	/**
	 * Parallel and high-priority threads each get a maximum size and an observation timeout under
	 * four separate keys, mirroring KEY_THREAD_MAX_SIZE and KEY_OBSERVATION_TIME_OUT above.
	 */
	public static final String KEY_PARALLEL_THREAD_MAX_SIZE 						= "parallelThreadMaxSize";
	public static final String KEY_PARALLEL_THREAD_OBSERVATION_TIME_OUT 			= "parallelThreadObservationTimeOut";
	public static final String KEY_HIGH_PRIORITY_THREAD_MAX_SIZE 					= "highPriorityThreadMaxSize";
	public static final String KEY_HIGH_PRIORITY_THREAD_OBSERVATION_TIME_OUT 		= "highPriorityThreadObservationTimeOut";
	public static final String KEY_OPTION 											= "option";
	public static final String KEY_SELECTED_CONNECTION 								= "selectedConnection";
	
	/**
	 * The listener keys after this carry no listener prefix ("enable", "port", "backlogSize" and
	 * so on), so the same strings can be used inside the HTTP, HTTPS and other listener entries;
	 * they only stay apart when each listener's values are held in its own map.
	 */
	public static final String KEY_HTTP_LISTENER 									= "httpListener";
	public static final String KEY_ENABLE 											= "enable";
	public static final String KEY_PORT 											= "port";
	public static final String KEY_SOCKET_OPTION_ENABLE 							= "socketOptionEnable";
	public static final String KEY_RECEIVE_TIME_OUT 								= "receiveTimeOut";
	public static final String KEY_REQUEST_LINE_MAX_SIZE 							= "requestLineMaxSize";
	public static final String KEY_HEADER_MAX_SIZE 									= "headerMaxSize";
	public static final String KEY_BACKLOG_SIZE 									= "backlogSize";
	public static final String KEY_RECEIVE_BUFFER_SIZE 								= "receiveBufferSize";
	public static final String KEY_DUMP_ENABLE 										= "dumpEnable";
	public static final String KEY_DUMP_DIRECTORY 									= "dumpDirectory";
	
	/**
	 * Adds client-certificate keys on top of the unprefixed listener keys above; the two "accept"
	 * keys are separate booleans, one for certificates not yet valid and one for expired ones.
	 */
	public static final String KEY_HTTPS_LISTENER 									= "httpsListener";
	public static final String KEY_CLIENT_AUTHENTICATION 							= "clientAuthentication";
	public static final String KEY_ACCEPT_NOT_VALID_YET_CLIENT_CERTIFICATION 		= "acceptNotValidYetClientCertification";
	public static final String KEY_ACCEPT_EXPIRED_CLIENT_CERTIFICATION 				= "acceptExpiredClientCertification";
	public static final String KEY_SSL_DEBUG_LOG_ENABLE 							= "sslDebugLogEnable";
	
	/**
	 * The passive-mode range is held as two keys, KEY_PASSIVE_MODE_PORT_MIN and
	 * KEY_PASSIVE_MODE_PORT_MAX, next to a key that switches automatic port selection, so the
	 * range entries and the switch are read separately.
	 */
	public static final String KEY_ACTIVE_MODE_PORT 								= "activeModePort";
	public static final String KEY_PASSIVE_MODE_PORT_AUTOMATIC_SPECIFICATION 		= "passiveModePortAutomaticSpecification";
	public static final String KEY_PASSIVE_MODE_PORT_MIN 							= "passiveModePortMin";
	public static final String KEY_PASSIVE_MODE_PORT_MAX 							= "passiveModePortMax";
	public static final String KEY_PASSIVE_MODE_ADDRESS 							= "passiveModeAddress";
	public static final String KEY_IDLE_TIME_OUT 									= "idleTimeOut";
	public static final String KEY_MAX_CONNECTION_COUNT 							= "maxConnectionCount";
	public static final String KEY_DEFAULT_DOMAIN_NAME 								= "defaultDomainName";
	public static final String KEY_ANONYMOUS_LOGIN_ENABLE 							= "anonymousLoginEnable";
	public static final String KEY_ANONYMOUS_HOME_DIRECTORY 						= "anonymousHomeDirectory";
	public static final String KEY_MAX_ANONYMOUS_CONNECTION_COUNT 					= "maxAnonymousConnectionCount";
	public static final String KEY_VIRTUAL_ROOT_DIRECTORY 							= "virtualRootDirectory";
	/**
	 * The value is only "authType", without the sftp prefix of the constant, so it differs from
	 * "authenticationType", "smtpAuthenticationType" and "oauthAuthType" below.
	 */
	public static final String KEY_SFTP_SERVER_AUTH_TYPE 							= "authType";
	public static final String KEY_SFTP_SERVER_AUTH_ID 								= "authId";
	public static final String KEY_SFTP_SERVER_AUTH_PK 								= "authPk";
	public static final String KEY_SFTP_SERVER_KEY_FINGERPRINT 						= "serverKeyFingerprint";
	/**
	 * The value is "serverKey", not "serverKeyFile", and it is also separate from KEY_KEY_FILE
	 * ("keyFile").
	 */
	public static final String KEY_SFTP_SERVER_KEY_FILE 							= "serverKey";
	public static final String KEY_SFTP_SERVER_KEY_PASSPHRASE 						= "serverKeyPassphrase";

	/**
	 * The value is "loginTimeout" with a lowercase o, while KEY_TIME_OUT is "timeOut" and
	 * KEY_IDLE_TIME_OUT is "idleTimeOut"; case-sensitive matching makes these three unrelated
	 * keys.
	 */
	public static final String KEY_LOGIN_TIME_OUT 									= "loginTimeout";

	/**
	 * Mail notification settings; KEY_USE_SMTP_OVER_SSL and KEY_USE_START_TLS are two separate
	 * booleans rather than one mode value.
	 */
	public static final String KEY_MAIL_NOTIFICATION_ENABLED 						= "mailNotificationEnabled";
	public static final String KEY_SERVER_NAME 										= "serverName";
	public static final String KEY_SERVER_ID 										= "serverId";
	public static final String KEY_USE_SMTP_OVER_SSL 								= "useSmtpOverSsl";
	public static final String KEY_USE_START_TLS 									= "useStartTls";
	public static final String KEY_FROM_MAIL_ADDRESS 								= "fromMailAddress";
	public static final String KEY_TO_MAIL_ADDRESS 									= "toMailAddress";
	public static final String KEY_MAIL_SUBJECT 									= "mailSubject";
	public static final String KEY_ENCODING 										= "encoding";
	public static final String KEY_TIME_OUT 										= "timeOut";
	
	/**
	 * The POP3 keys repeat the SSL and STARTTLS pair under their own names ("usePopOverSsl",
	 * "useStartTlsForPop"), so they do not collide with the SMTP pair above.
	 */
	public static final String KEY_AUTHENTICATION_TYPE 								= "authenticationType";
	public static final String KEY_POP3_SERVER_NAME 								= "pop3ServerName";
	public static final String KEY_POP3_HOST_NAME 									= "pop3HostName";
	public static final String KEY_USE_POP_OVER_SSL 								= "usePopOverSsl";
	public static final String KEY_USE_START_TLS_FOR_POP 							= "useStartTlsForPop";
	public static final String KEY_POP3_PORT 										= "pop3Port";
	public static final String KEY_USE_APOP 										= "useApop";
	public static final String KEY_POP3_INTERVAL 									= "pop3Interval";
	/**
	 * "userName" and "password" are plain words with no group prefix, so any group that stores
	 * credentials uses the same two strings.
	 */
	public static final String KEY_USER_NAME 										= "userName";
	public static final String KEY_PASSWORD 										= "password";
	public static final String KEY_SMTP_AUTHENTICATION_TYPE 						= "smtpAuthenticationType";
	public static final String KEY_KEY_FILE 										= "keyFile";
	public static final String KEY_KEY_FILE_PASSPHRASE 								= "keyFilePassphrase";
	public static final String KEY_PASSIVE_MODE 									= "passiveMode";
	
	/**
	 * A boolean switch and an alias name are kept as two keys.
	 */
	public static final String KEY_USE_USER_CLIENT_CERT 							= "useUserClientCert";
	public static final String KEY_CLIENT_CERT_ALIAS 								= "clientCertAlias";
	
	/**
	 * KEY_USE_OAUTH is the switch for the OAuth keys that follow; every one of them starts with
	 * "oauth" except the switch itself ("useOAuth", with a capital A).
	 */
	public static final String KEY_USE_OAUTH 										= "useOAuth";
	public static final String KEY_OAUTH_CALLBACK_URL 								= "oauthCallbackUrl";
	public static final String KEY_OAUTH_AUTHORIZATION_SERVER_URL 					= "oauthAuthorizationServerUrl";
	public static final String KEY_OAUTH_TOKEN_SERVER_URL 							= "oauthTokenServerUrl";
	public static final String KEY_OAUTH_CLIENT_ID 									= "oauthClientId";
	public static final String KEY_OAUTH_CLIENT_SECRET 								= "oauthClientSecret";
	public static final String KEY_OAUTH_SCOPE 										= "oauthScope";
	public static final String KEY_OAUTH_USE_PROXY 									= "oauthUseProxy";
	public static final String KEY_OAUTH_CREDENTIALS_STORE_FOLDER 					= "oauthCredentialsStoreFolder";
	public static final String KEY_OAUTH_AUTH_COMMAND_SENDING_METHOD 				= "oauthAuthCommandSendingMethod";
	public static final String KEY_OAUTH_AUTH_TYPE 									= "oauthAuthType";
	
	public static final String KEY_AJP13_LISTENER 									= "ajp13Listener";
	
	/**
	 * The value is "flowDesignerListener"; the constant identifier is spelled differently, so a
	 * text search for the literal will not find code that uses the constant.
	 */
	public static final String KEY_FLOW_DESIGNER_LISTNER 							= "flowDesignerListener";
	
	/**
	 * The value is "pollingService", longer than the constant name suggests, and it is distinct
	 * from KEY_SCHEDULER_SERVICE ("schedulerService").
	 */
	public static final String KEY_POLLING 											= "pollingService";
	public static final String KEY_SCHEDULER_SERVICE 								= "schedulerService";
	public static final String KEY_SCHEDULER_ENGINE 								= "schedulerEngine";
	
	/**
	 * Short general-purpose words; none of these three values repeats another value here.
	 */
	public static final String KEY_ALL 												= "all";
	public static final String KEY_INFO 											= "info";
	public static final String KEY_LEVEL 											= "level";

	public static final String KEY_HTTP 											= "http";
	public static final String KEY_HTTPS 											= "https";
	
	public static final String KEY_REALM 											= "realm";
	
	public static final String KEY_PROXY_TYPE 										= "proxyType";
	
	/**
	 * KEY_USER ("user") has the same value as KEY_PARAM_FLOW_METRICS_REQ_USER, so either constant
	 * names the same key.
	 */
	public static final String KEY_SYSTEM 											= "system";
	public static final String KEY_USER 											= "user";
	
	/**
	 * Connection-definition keys; KEY_NAME ("name") is the fourth constant with that value, after
	 * KEY_OS_NAME, KEY_LICENSE_NAME and KEY_SERVICE_NAME.
	 */
	public static final String KEY_ID 												= "id";
	public static final String KEY_NAME 											= "name";
	public static final String KEY_OVERRIDE 										= "override";
	public static final String KEY_OVERRIDE_ROLE 									= "overrideRole";
	public static final String KEY_DB_TYPE 											= "dbType";
	public static final String KEY_DRIVER 											= "driver";
	public static final String KEY_URL 												= "url";
	public static final String KEY_SCHEMA 											= "schema";
	public static final String KEY_POOL 											= "pool";
	public static final String KEY_XA 												= "xa";
	public static final String KEY_DYNAMIC 											= "dynamic";
	public static final String KEY_SERVER 											= "server";
	public static final String KEY_ID_FILE 											= "idFile";	
	
	/**
	 * Error message and stack trace are two keys, so a reader can take the message without the
	 * trace.
	 */
	public static final String KEY_ERROR_MESSAGE 									= "errorMessage";
	public static final String KEY_STACK_TRACE 										= "stackTrace";
	
	/**
	 * Remote versions and local versions are separate keys (localJdbcMajorVersion against
	 * jdbcMajorVersion, and so on), so both sets can be held side by side.
	 */
	public static final String KEY_DB_NAME 											= "dbName";
	public static final String KEY_DB_VERSION 										= "dbVersion";
	public static final String KEY_JDBC_DRIVER 										= "jdbcDriver";
	public static final String KEY_JDBC_VERSION 									= "jdbcVersion";
	public static final String KEY_JDBC_URL 										= "jdbcUrl";
	public static final String KEY_LOCAL_JDBC_MAJOR_VERSION 						= "localJdbcMajorVersion";
	public static final String KEY_LOCAL_JDBC_MINOR_VERSION 						= "localJdbcMinorVersion";
	public static final String KEY_JDBC_MAJOR_VERSION 								= "jdbcMajorVersion";
	public static final String KEY_JDBC_MINOR_VERSION 								= "jdbcMinorVersion";
	public static final String KEY_NOTES_VERSION 									= "notesVersion";
	
	public static final String KEY_PROXY_SERVER 									= "proxyServer";
	
	public static final String KEY_RESPONSE 										= "response";
	public static final String KEY_REQUEST_ID 										= "requestId";

	public static final String KEY_HOST_NAME 										= "hostName";
	public static final String KEY_PROTOCOL 										= "protocol";
	public static final String KEY_FTP_DIR 											= "ftpDir";
	public static final String KEY_MAILBOX 											= "mailbox";
	public static final String KEY_JNDI 											= "jndi";
	public static final String KEY_QUEUE_CONNECTION_FACTORY 						= "queueConnectionFactory";
	public static final String KEY_PARAMETERS 										= "parameters";
	/**
	 * "maskedParameters" is a separate key from "parameters", so the two entries never overwrite
	 * each other.
	 */
	public static final String KEY_MASKED_PARAMETERS 								= "maskedParameters";
	public static final String KEY_CONNECTION_POOL 									= "connectionPool";
	public static final String KEY_USE_IMAP4_OVER_SSL 								= "useImap4OverSsl";
	public static final String KEY_INITIAL_FACTORY 									= "initialFactory";
	
	/**
	 * "type" equals KEY_LICENSE_TYPE.
	 */
	public static final String KEY_TYPE 											= "type";
	public static final String KEY_FILE_NAME 										= "fileName";
	/**
	 * The value is spelled exactly "subCatagory", matching the spelling of KEY_CATAGORY
	 * ("catagory"); readers must match these literals as written.
	 */
	public static final String KEY_SUB_CATAGORY 									= "subCatagory";
	public static final String KEY_FILE_SIZE 										= "fileSize";
	public static final String KEY_FILE_NUMBER 										= "fileNumber";
	
	public static final String KEY_CALENDAR 										= "calendar";
	public static final String KEY_HOLIDAYS 										= "holidays";
	public static final String KEY_LIST 											= "list";
	public static final String KEY_RULE 											= "rule";
	/**
	 * The value is plural, "numberOfYears", although the constant name is singular.
	 */
	public static final String KEY_NUMBER_OF_YEAR 									= "numberOfYears";
	public static final String KEY_DAYS_OF_WEEK 									= "daysOfWeek";
	public static final String KEY_NATIONAL_HOLIDAY 								= "nationalHoliday";
	public static final String KEY_LOCALE 											= "locale";
	
	public static final String KEY_SCHEDULE 										= "schedule";
	public static final String KEY_HOUR 											= "hour";
	public static final String KEY_MINUTE 											= "minute";
	
	/**
	 * KEY_RETENTION_PERIOD and KEY_CHECKPOINT_RETENTION_PERIOD are distinct values, so general and
	 * checkpoint retention are stored separately.
	 */
	public static final String KEY_RETENTION_PERIOD 								= "retentionPeriod";
	
	public static final String KEY_CHECKPOINT 										= "checkpoint";
	public static final String KEY_CHECKPOINT_RETENTION_PERIOD 						= "checkpointRetentionPeriod";
	
	public static final String KEY_EXECUTE_DATE 									= "executeDate";
	public static final String KEY_TIME 											= "time";
	public static final String KEY_COMMENT 											= "comment";
	public static final String KEY_BACKUP 											= "backup";
	public static final String KEY_OWNER 											= "owner";
	/**
	 * "project" and "flow" equal KEY_PARAM_FLOW_METRICS_REQ_PROJECT and
	 * KEY_PARAM_FLOW_METRICS_REQ_FLOW below.
	 */
	public static final String KEY_PROJECT 											= "project";
	public static final String KEY_FLOW 											= "flow";
	public static final String KEY_MODE 											= "mode";
	public static final String KEY_EXECUTE_USER 									= "executeUser";
	public static final String KEY_EXECUTE_PASSWORD 								= "executePassword";
	/**
	 * "status" equals KEY_SERVICE_STATUS.
	 */
	public static final String KEY_STATUS 											= "status";
	public static final String KEY_LAST_EXECUTED_TIME 								= "lastExecutedTime";
	
	public static final String KEY_TARGET_NAMESPACE 								= "targetNamespace";
	public static final String KEY_STYLE 											= "style";
	
	public static final String KEY_FOLDER 											= "folder";
	public static final String KEY_CONTAINS_SUBFOLDERS 								= "containsSubfolders";
	
	/**
	 * Schedule timing keys; start and end time, and valid time start and end, are four separate
	 * keys rather than two range values.
	 */
	public static final String KEY_NEXT_EXECUTE_TIME 								= "nextExecuteTime";
	public static final String KEY_FUTURE_SCHEDULE 									= "futureSchedule";
	public static final String KEY_START_TIME 										= "startTime";
	public static final String KEY_END_TIME 										= "endTime";
	public static final String KEY_INTERVAL 										= "interval";
	public static final String KEY_VALID_TIME_START 								= "validTimeStart";
	public static final String KEY_VALID_TIME_END 									= "validTimeEnd";
	public static final String KEY_EXECUTE_TIME 									= "executeTime";
	public static final String KEY_DATES 											= "dates";
	public static final String KEY_CONNECTION 										= "connection";
	public static final String KEY_DESCRIPTION 										= "description";
	public static final String KEY_EXECUTED_TIMES 									= "executedTimes";
	/**
	 * "scheduleId" carries its own prefix, so it does not collide with the generic KEY_ID.
	 */
	public static final String KEY_SCHEDULE_ID 										= "scheduleId";
	public static final String KEY_WORK_ON_HOLIDAYS 								= "workOnHolidays";
	public static final String KEY_EXECUTE_AFTER_RESTART 							= "executeAfterRestart";
	public static final String KEY_OPERATION 										= "operation";
	public static final String KEY_USE 												= "use";

	public static final String KEY_END_POINT											= "endPoint";
	
	/**
	 * The value is spelled exactly "attachementProject", and KEY_ATTACHMENT_FLOW is
	 * "attachementFlow"; literals must match these strings, not the constant names.
	 */
	public static final String KEY_ATTACHMENT_PROJECT								= "attachementProject";
	public static final String KEY_ATTACHMENT_FLOW									= "attachementFlow";
	public static final String KEY_EXCEPTION_PROJECT								= "exceptionProject";
	public static final String KEY_EXCEPTION_FLOW									= "exceptionFlow";
	public static final String KEY_SAME_TRANSACTION									= "sameTransaction";
	
	public static final String KEY_HTML_MAIL										= "htmlMail";

	public static final String KEY_WAIT_FOR_MULTI_START								= "waitForMultiStart";
	
	/**
	 * A delete switch and the value returned for a delete are two separate keys.
	 */
	public static final String KEY_DELETE_MAIL										= "deleteMail";
	public static final String KEY_RETURN_VALUE_FOR_DELETE							= "returnValueForDelete";

	/**
	 * KEY_DELETE ("delete") and KEY_DELETE_WHEN ("deleteWhen") are distinct, and both differ from
	 * KEY_DELETE_MAIL ("deleteMail").
	 */
	public static final String KEY_QUEUE_NAME										= "queueName";
	public static final String KEY_SELECTOR											= "selector";
	public static final String KEY_DELETE											= "delete";
	public static final String KEY_DELETE_WHEN										= "deleteWhen";
	
	/**
	 * "enableHttp" and "enableHttps" differ from KEY_ALLOW_HTTP ("allowHttp") below.
	 */
	public static final String KEY_ENABLE_HTTP										= "enableHttp";
	public static final String KEY_ENABLE_HTTPS										= "enableHttps";
	
	/**
	 * Generic words used for paths, arguments and document settings; KEY_INCLUDES and KEY_EXCLUDES
	 * hold two separate patterns.
	 */
	public static final String KEY_ARGUMENTS										= "arguments";
	public static final String KEY_VALUE											= "value";
	public static final String KEY_PATH												= "path";
	public static final String KEY_BASIC_AUTHENTICATION								= "basicAuthentication";
	public static final String KEY_DOCUMENT_ROOT									= "documentRoot";
	public static final String KEY_WELCOME_PAGE										= "welcomePage";
	public static final String KEY_LISTING											= "listing";
	public static final String KEY_INCLUDES											= "includes";
	public static final String KEY_EXCLUDES											= "excludes";
	public static final String KEY_DELETABLE										= "deletable";
	public static final String KEY_CONTEXT											= "context";
	public static final String KEY_MAX_BODY_SIZE									= "maxBodySize";
	public static final String KEY_RUN_FLOW_DIRECTLY								= "runFlowDirectly";	
	
	/**
	 * Log-row keys; KEY_CATAGORY is the literal "catagory".
	 */
	public static final String KEY_ROW 												= "row";
	public static final String KEY_DATE_TIME 										= "dateTime";
	public static final String KEY_CATAGORY 										= "catagory";
	public static final String KEY_THREAD 											= "thread";
	public static final String KEY_MESSAGE 											= "message";
	public static final String KEY_LOG 												= "log";
	
	public static final String KEY_MAX_PAGE_NUMBER 									= "maxPageNumber";
	
	/**
	 * KEY_HOME ("home") and KEY_HOME_DIRECTORY ("homeDirectory") are different keys.
	 */
	public static final String KEY_DOMAIN 											= "domain";
	public static final String KEY_HOME 											= "home";
	public static final String KEY_HOME_DIRECTORY 									= "homeDirectory";
	public static final String KEY_IS_DEFAULT 										= "isDefault";
	
	/**
	 * Three keys that each hold their own setting for moving a home, so copying and deleting can
	 * be set independently.
	 */
	public static final String KEY_ATTRIBUTE_HOME 									= "attributeHome";
	public static final String KEY_COPY_FROM_CURRENT_HOME 							= "copyFromCurrentHome";
	public static final String KEY_DELETE_FORMER_HOME 								= "deleteFormerHome";

	public static final String KEY_BASIC 											= "basic";
	public static final String KEY_EXTENSION 										= "extension";

	public static final String KEY_ROLE 											= "role";
	public static final String KEY_PERMISSION 										= "permission";
	public static final String KEY_ATTRIBUTE 										= "attribute";
	
	/**
	 * KEY_SFTP_PK_FINGERPRINT is "sftpPKFingerprint" with both P and K in capitals, distinct from
	 * KEY_SFTP_SERVER_KEY_FINGERPRINT ("serverKeyFingerprint").
	 */
	public static final String KEY_FTP 												= "ftp";
	public static final String KEY_SFTP 											= "sftp";
	public static final String KEY_ALLOW_FTP 										= "allowFtp";
	public static final String KEY_ALLOW_UPLOAD 									= "allowUpload";
	public static final String KEY_SFTP_PUBLIC_KEY 									= "sftpPublicKey";
	public static final String KEY_SFTP_PK_FINGERPRINT 								= "sftpPKFingerprint";
	public static final String KEY_FTP_URL 											= "ftpUrl";
	public static final String KEY_OTHER 											= "other";

	/**
	 * "makeExportFileWhenUpdate" is a switch, while KEY_EXPORT_FILE_NAME holds the file name it
	 * applies to.
	 */
	public static final String KEY_MAKE_EXPORT_FILE_WHEN_UPDATE 					= "makeExportFileWhenUpdate";
	public static final String KEY_EXPORT_FILE_NAME 								= "exportFileName";
	public static final String KEY_DESIGNER_READ_ONLY 								= "designerReadOnly";
	public static final String KEY_ALLOW_HTTP 										= "allowHttp";
	public static final String KEY_CONTEXT_PATH										= "contextPath";
	
	public static final String KEY_AUTO_REGISTER 									= "autoRegister";
	public static final String KEY_DEFAULT_FLOW 									= "defaultFlow";
	
	/**
	 * Version-control keys start with "vc", except the switch, the file patterns and the two
	 * "make" keys.
	 */
	public static final String KEY_ALLOW_VERSION_CONTROL							= "allowVersionControl";
	public static final String KEY_VC_TYPE						   					= "vcType";
	public static final String KEY_VC_URL							   				= "vcUrl";
	/**
	 * The value "svnUrl" is a separate key from KEY_VC_URL ("vcUrl"); an entry stored under one is
	 * not found under the other.
	 */
	public static final String KEY_SVN_URL_DEPRECATED		   						= "svnUrl";
	/**
	 * The value is "vcAuthentication", not "vcAuthType".
	 */
	public static final String KEY_VC_AUTH_TYPE						   				= "vcAuthentication";
	public static final String KEY_VC_TOKEN						   					= "vcToken";
	public static final String KEY_VC_SSHKEY											= "vcSshKey";
	/**
	 * The value is "vcPassphrase", not "vcSshPw".
	 */
	public static final String KEY_VC_SSHPW											= "vcPassphrase";	
	public static final String KEY_VC_BRANCH						                = "vcBranch";
	public static final String KEY_VC_EMAIL						                 	= "vcEmail";
	public static final String KEY_IGNORE_FILE_PATTERNS							    = "ignoreFilePatterns";
	public static final String KEY_LOCK_FILE_PATTERNS								= "lockFilePatterns";
	public static final String KEY_MAKE_FOLDER_ON_REPOSITORY						= "makeFolderOnRepository";
	public static final String KEY_VERSION_SETTING									= "versionSetting";
	/**
	 * The value is "makeRepository"; the constant identifier is spelled differently.
	 */
	public static final String KEY_MAKE_REPOSITORYL									= "makeRepository";
	
	
	/**
	 * The value is plain "fingerprint", separate from "fingerprintSha1", "fingerprintSha256" and
	 * "sftpPKFingerprint".
	 */
	public static final String KEY_FINGERPINT 										= "fingerprint";
	public static final String KEY_CERTIFICATE 										= "certificate";
	/**
	 * These seven values are uppercase, unlike the camelCase values elsewhere; since key matching
	 * is case-sensitive, a lowercase lookup will not find them.
	 */
	public static final String KEY_C 												= "C";
	public static final String KEY_ST 												= "ST";
	public static final String KEY_L 												= "L";
	public static final String KEY_O 												= "O";
	public static final String KEY_OU 												= "OU";
	public static final String KEY_CN 												= "CN";
	public static final String KEY_SAN 												= "SAN";
	public static final String KEY_ALIAS 											= "alias";
	public static final String KEY_SUBJECT 											= "subject";
	public static final String KEY_ISSUER 											= "issuer";
	public static final String KEY_NOT_BEFORE 										= "notBefore";
	public static final String KEY_NOT_AFTER 										= "notAfter";
	public static final String KEY_SIGNATURE_ALGORITHM 								= "signatureAlgorithm";
	public static final String KEY_FINGERPRINT_SHA1 								= "fingerprintSha1";
	public static final String KEY_FINGERPRINT_SHA256 								= "fingerprintSha256";
	public static final String KEY_SERIAL_NUMBER 									= "serialNumber";
	public static final String KEY_SERIAL_NUMBER_HEX 								= "serialNumberHex";
	public static final String KEY_CHAIN_INFO 										= "chainInfo";
	public static final String KEY_USAGE 											= "usage";
	/**
	 * The nine usage keys use the X.509 key usage names as their strings, including the mixed-case
	 * "cRLSign".
	 */
	public static final String KEY_DIGITAL_SIGNATURE 								= "digitalSignature";
	public static final String KEY_NON_REPUDIATION 									= "nonRepudiation";
	public static final String KEY_KEY_ENCIPHERMENT 								= "keyEncipherment";
	public static final String KEY_DATA_ENCIPHERMENT 								= "dataEncipherment";
	public static final String KEY_KEY_AGREEMENT 									= "keyAgreement";
	public static final String KEY_KEY_CERTSIGN 									= "keyCertSign";
	public static final String KEY_CRL_SIGN 										= "cRLSign";
	public static final String KEY_ENCIPHER_ONLY 									= "encipherOnly";
	public static final String KEY_DECIPHER_ONLY 									= "decipherOnly";
	/**
	 * Key size, key algorithm and validity period are separate keys from the private key password.
	 */
	public static final String KEY_PRIVATE_KEY_PASSWORD 							= "privateKeyPassword";
	public static final String KEY_KEY_SIZE 										= "keySize";
	public static final String KEY_KEY_ALGORITHM 									= "keyAlgorithm";
	public static final String KEY_VALID_PERIOD 									= "validPeriod";
	
	
	public static final String KEY_EXIST											= "exist";
	
	/**
	 * "recoveryServerName" and "recoveryServerId" are prefixed, so they do not collide with
	 * KEY_SERVER_NAME and KEY_SERVER_ID.
	 */
	public static final String KEY_RECOVERY_SERVER_NAME								= "recoveryServerName";
	public static final String KEY_RECOVERY_SERVER_ID								= "recoveryServerId";
	public static final String KEY_IS_SELF											= "isSelf";
	/**
	 * "accessKey" and "secretKey" are two separate keys, stored next to a proxy switch and a
	 * region.
	 */
	public static final String KEY_ACCESS_KEY										= "accessKey";
	public static final String KEY_SECRET_KEY										= "secretKey";
	public static final String KEY_USE_PROXY										= "useProxy";	
	public static final String KEY_REGION											= "region";
	
	public static final String KEY_REVISION											= "revision";
	
	/**
	 * Login name, API token and app id are separate keys from KEY_USER_NAME ("userName") and
	 * KEY_PASSWORD.
	 */
	public static final String KEY_AUTH												= "auth";
	public static final String KEY_LOGIN_NAME										= "loginName";
	public static final String KEY_API_TOKEN										= "apiToken";
	public static final String KEY_APP_ID											= "appId";
	
	/**
	 * Basic-auth credentials are prefixed ("basicAuthLoginName", "basicAuthPassword"), so they do
	 * not collide with the plain "loginName" and "password".
	 */
	public static final String KEY_USE_BASIC_AUTH									= "useBasicAuth";
	public static final String KEY_BASIC_AUTH_LOGIN_NAME							= "basicAuthLoginName";
	public static final String KEY_BASIC_AUTH_PASSWORD								= "basicAuthPassword";

	public static final String KEY_DISPLAY_NAME										= "displayName";
	
	public static final String KEY_HAS_LICENSE										= "hasLicense";
	public static final String KEY_FSMC_USER_VISIBLE								= "fsmcUserVisible";

	/**
	 * "logs" is the value of KEY_DATA_MAP_FLOW_METRICS_LOGS, distinct from KEY_LOG ("log").
	 */
	public static final String KEY_DATA_MAP_FLOW_METRICS							= "flowMetrics";
	public static final String KEY_DATA_MAP_WORKER_ENABLE							= "workerEnable";
	public static final String KEY_DATA_MAP_FLOW_METRICS_LOGS						= "logs";

	/**
	 * Request parameter names; "user", "project" and "flow" are the same strings as KEY_USER,
	 * KEY_PROJECT and KEY_FLOW, so these constants and those are interchangeable.
	 */
	public static final String KEY_PARAM_FLOW_METRICS_REQ_USER						= "user";
	public static final String KEY_PARAM_FLOW_METRICS_REQ_PROJECT					= "project";
	public static final String KEY_PARAM_FLOW_METRICS_REQ_FLOW						= "flow";
	public static final String KEY_PARAM_FLOW_METRICS_REQ_TRIGGER					= "trigger";
	/**
	 * The value is exactly "aggrigate"; the request side must send this spelling for it to match.
	 */
	public static final String KEY_PARAM_FLOW_METRICS_REQ_AGGRIGATE					= "aggrigate";
	public static final String KEY_PARAM_FLOW_METRICS_REQ_START						= "start";
	public static final String KEY_PARAM_FLOW_METRICS_REQ_END						= "end";

	/**
	 * Response fields: per-flow name, day string, count and average, maximum and minimum time,
	 * trigger type and name, plus year, month, day and week-in-year; each value is distinct, so
	 * all of them fit in one map.
	 */
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_FLOW_NAME				= "flowName";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_DAY_STRING				= "dayString";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_COUNT					= "count";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_AVG_TIME				= "avgTime";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_MAX_TIME				= "maxTime";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_MIN_TIME				= "minTime";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_TRIGGER_TYPE			= "triggerType";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_TRIGGER_NAME			= "triggerName";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_YEAR					= "year";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_MONTH					= "month";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_DAY					= "day";
	public static final String KEY_DATA_MAP_FLOW_METRICS_RES_WEEK_IN_YEAR			= "weekInYear";

}
