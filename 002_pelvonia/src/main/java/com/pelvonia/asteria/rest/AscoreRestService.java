/*
 * Abstract base for services that supplies shared parameter key strings, bearer-header constants
 * and a session-based role check. getSessionId reduces an Authorization header value to the id
 * that hasRole expects. hasRole looks up the logged-in user for that id and asks it about a role.
 * createUnauthorizedException builds the 401 error with its authentication challenge. Subclasses
 * inherit all of this, since the class itself cannot be instantiated.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.communication.Authorization;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.security.aac.User;

import org.apache.commons.httpclient.Header;

public abstract class AscoreRestService implements RestServiceInterface  {

	/**
	 * Header name and scheme prefix of a bearer credential; getSessionId strips this prefix from
	 * the header's value.
	 */
	protected static final String HEADER_AUTH_NAME = "Authorization";
	protected static final String HEADER_AUTH_VALUE_PREFIX = "Bearer ";
	
	/**
	 * Public keys shared across services. The string value is what counts, not the constant's
	 * name, and the two sometimes differ: PARAM_DIRECTORY is "dir" and
	 * PARAM_OAUTH_AUTHORIZATION_CODE is "code". No two constants here share a value.
	 */
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_FILENAME = "filename";
	public static final String PARAM_FILENAMES = "filenames";
	public static final String PARAM_CREDENTIALS = "credentials";
	public static final String PARAM_TIMEOUT = "timeout";
	public static final String PARAM_REQUEST = "request";
	/**
	 * Every PARAM_BOOLEAN_ key starts with a lowercase b, as in "bDeep".
	 */
	public static final String PARAM_BOOLEAN_DEEP = "bDeep";
	public static final String PARAM_PROJECT_NAME = "projectName";
	public static final String PARAM_FLOW_NAME = "flowName";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_DSNAME = "dsName";
	public static final String PARAM_USER = "user";
	public static final String PARAM_LOCALE = "locale";
	public static final String PARAM_PROTOCOL = "protocol";
	public static final String PARAM_EVENT = "event";
	public static final String PARAM_PROJECT = "project";
	public static final String PARAM_FLOW = "flow";
	public static final String PARAM_REQUEST_ID = "requestId";
	public static final String PARAM_SERVER_ID = "serverId";
	public static final String PARAM_WORKER_ID = "workerId";
	public static final String PARAM_TRANSACTION_ID = "transactionId";
	public static final String PARAM_CHANGE_STRING = "changeString";	
	public static final String PARAM_SERVICE_NAME = "serviceName";
	public static final String PARAM_DIR_NAME = "dirName";
	public static final String PARAM_SERVER_NAME = "serverName";
	public static final String PARAM_OWNER_NAME = "ownerName";
	public static final String PARAM_COMMAND_NAME = "commandName";
	public static final String PARAM_COMMAND_ARGUMENTS = "arguments";
	public static final String PARAM_RELATIVE_PATH = "relativePath";
	public static final String PARAM_JARS_INFO = "jarsInfo";
	public static final String PARAM_OWNER_DOMAIN = "ownerDomain";
	public static final String PARAM_CHECKPOINT_STATUS = "checkPointStatus";
	public static final String PARAM_REQUEST_STATUS = "requestStatus";
	public static final String PARAM_SORTKEY = "sortKey";
	public static final String PARAM_SIZE = "size";
	/**
	 * The key is this literal text itself, unlike the other keys, which echo their constant names.
	 */
	public static final String PARAM_DATE = "yyyyMMdd";
	public static final String PARAM_START = "start";
	public static final String PARAM_DAYS_BEFORE = "daysBefore";
	public static final String PARAM_FOREVER = "forever";
	public static final String PARAM_BOOLEAN_IGNORE_TIMEOUT = "bIgnoreTimeout";
	public static final String PARAM_BOOLEAN_ALL = "bAll";
	public static final String PARAM_LIFETIME = "lifetime";
	public static final String PARAM_PRODUCTVERSION = "productVersion";
	public static final String PARAM_BOOLEAN_SUSPEND = "bSuspend";
	public static final String PARAM_BOOLEAN_CLEANRESULT = "bCleanResult";
	public static final String PARAM_BREAK_INFO = "breakInfo";
	public static final String PARAM_XFPNAME = "xfpName";
	/**
	 * Mind the casing: "xfpFileName" and "libFileName" capitalise the N, while PARAM_FILENAME and
	 * PARAM_NEW_FILENAME are "filename" and "newFilename".
	 */
	public static final String PARAM_XFP_FILENAME = "xfpFileName";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_OLD_NAME = "oldName";
	public static final String PARAM_NEW_NAME = "newName";
	public static final String PARAM_SCHEDULE_ID = "scheduleId";
	public static final String PARAM_TRIGGER = "trigger";
	public static final String PARAM_TRIGGER_LIST = "triggerList";
	public static final String PARAM_OLD_TRIGGER = "oldTrigger";
	public static final String PARAM_NEW_TRIGGER = "newTrigger";
	public static final String PARAM_KEYS = "keys";
	public static final String PARAM_BOOLEAN_SAVE = "bSave";
	public static final String PARAM_FILEPATH = "filepath";
	public static final String PARAM_OPTION = "option";
	public static final String PARAM_LIB_FILENAME = "libFileName";
	public static final String PARAM_FUNCTIONNAME = "funcName";
	/**
	 * The value ends in an uppercase "ID", unlike the "Id" in "requestId" or "scheduleId".
	 */
	public static final String PARAM_VARIABLE_ID = "varID";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_NEW_FILENAME = "newFilename";
	public static final String PARAM_UPDATE_OPTION = "updateOption";
	public static final String PARAM_ENABLE_OPTION = "enableOption";
	public static final String PARAM_CONNECTION_TYPE = "connectionType";
	public static final String PARAM_SQL = "sql";
	public static final String PARAM_FLOW_PARAMS = "flowParams";
	public static final String PARAM_MAX = "max";
	public static final String PARAM_MAX_PER_DAY = "maxPerDay";
	public static final String PARAM_BOOLEAN_HEADER = "bHeader";
	public static final String PARAM_SQL_TYPE_MAP = "sqlTypeMap";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_BOOLEAN_RECURSIVE = "bRecursive";
	public static final String PARAM_BOOLEAN_HIDESYSTEMFILES = "bHideSystemFiles";
	public static final String PARAM_HOST = "host";
	public static final String PARAM_SRC = "src";
	public static final String PARAM_DEST = "dest";
	public static final String PARAM_DIRECTORY = "dir";
	public static final String PARAM_PATTERN = "pattern";
	public static final String PARAM_SEARCH_STRING = "searchString";
	public static final String PARAM_REVISION = "revision";
	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_BOOLEAN_COPY = "bCopy";
	public static final String PARAM_BOOLEAN_REPLACE = "bReplace";
	public static final String PARAM_BOOLEAN_OVERWRITE = "bOverwrite";

	public static final String PARAM_BOOLEAN_FUNCNAMES = "bFuncNames";
	public static final String PARAM_INPUT = "input";
	public static final String PARAM_SETTING = "setting";
	public static final String PARAM_PATH = "path";
	public static final String PARAM_LOG_TYPE_NAME = "logTypeName";
	public static final String PARAM_CONNECTION_NAME = "connectionName";
	public static final String PARAM_CONNECTION_ENTRY = "connectionEntry";
	public static final String PARAM_TABLE_NAME = "tableName";
	public static final String PARAM_PARAMETERS = "parameters";
	public static final String PARAM_OAUTH_ACCESS_TOKEN = "oauthAccessToken";
	public static final String PARAM_OAUTH_REFRESH_TOKEN = "oauthRefreshToken";
	/**
	 * The OAuth keys are not uniformly prefixed: this one is "callbackUrl" and the next is just
	 * "code".
	 */
	public static final String PARAM_OAUTH_CALLBACK_URL = "callbackUrl";
	public static final String PARAM_OAUTH_AUTHORIZATION_CODE = "code";
	public static final String PARAM_TABLE_LIST ="tableList";
	public static final String PARAM_INFOS = "infos";
	public static final String PARAM_SYSTEM_NAME = "systemName";
	public static final String PARAM_MASTER = "master";
	public static final String PARAM_GROUP_NAME = "groupName";
	public static final String PARAM_HOMEDIR_NAME = "homeDir";
	public static final String PARAM_NEW_CREDENTIALS="newCredentials";
	public static final String PARAM_ATTR_NAME = "attrName";
	public static final String PARAM_ATTR_OBJECT = "attrObject";
	public static final String PARAM_ROLE = "role";
	public static final String PARAM_DEPTH = "depth";
	public static final String PARAM_REPEAT = "repeat";
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_SCHEDULE_INFO = "scheduleInfo";
	public static final String PARAM_HOLIDAY_NAME = "holidayName";
	public static final String PARAM_HOLIDAY = "holiday";
	public static final String PARAM_TEST_STRING = "testString";
	public static final String PARAM_TEST_OBJECT = "testObject";
	public static final String PARAM_TRIGGER_TYPE = "triggerType";
	
	/**
	 * Delegates the role decision to the User found for the session id; this class adds no role
	 * logic of its own.
	 */
	@Override
	public boolean hasRole(Object sessionId, String role) throws RestException {
		try {
			// The cast means a sessionId that is not a String throws ClassCastException, which is
			// not caught here.
			User user = Authorization.getLoginUser((String)sessionId);
			return user.hasRole(role);
		}
		catch( CommunicationException e ) {
			// Only CommunicationException is converted; it is wrapped with the code -1, and other
			// exceptions pass through unchanged.
			throw new RestException(-1 , e);
		}
	}

	/**
	 * Returns a 401 RestException wrapping inner, with a WWW-Authenticate challenge naming realm
	 * "AAC", as HTTP expects alongside a 401. It is returned, not thrown, so the caller must throw
	 * it.
	 */
	public static RestException createUnauthorizedException( Throwable inner ) {
		RestException restEx = new RestException(401 , inner);
		restEx.addResponseHeader(new Header("WWW-Authenticate","asteria realm=\"AAC\"" ));
		return restEx;
	}
	
	/**
	 * Strips the bearer prefix, so "Bearer abc123" yields "abc123". A null header gives null.
	 */
	public static String getSessionId( String authorizationHeader ) {
		if( authorizationHeader != null ) {
			// String.replace removes every occurrence, not only a leading one, and matches "Bearer
			// " exactly, including case and the trailing space. So "bearer abc" or a value without
			// the prefix comes back unchanged.
			return authorizationHeader.replace(HEADER_AUTH_VALUE_PREFIX, "");
		}
		else {
			return null;
		}
	}
}
