/*
 * Exposes the flow engine's administrative operations as REST endpoints; each @Api annotation
 * gives the URL and HTTP method a handler answers. Almost every handler reads the Authorization
 * header, turns it into a session with the inherited getSessionId, and passes that session with
 * its other parameters to the matching static method of FlowAdminInterface, returning the result
 * unchanged. Where a handler catches CommunicationException, or AACException in execByFtp, it
 * becomes the unauthorized exception built by createUnauthorizedException. The checked storage,
 * I/O, parsing or execution failures a call declares become RestException with status 500. The
 * class keeps no state of its own, so handlers can be called in any order.
 */
package com.pelvonia.asteria.flowengine2.rest.restservices;

import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.aac.UserEvent;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * getSessionId and createUnauthorizedException are called unqualified from static handlers and are
 * not declared in this class, so they come from AscoreRestService; a change to either changes the
 * session handling and error mapping of every endpoint here.
 */
public class FlowAdminRestService extends AscoreRestService {

	/**
	 * The command name and argument array go to executeCommandForResponse exactly as received;
	 * this handler checks neither and maps only CommunicationException.
	 */
	@Api(url = "/executeCommand", httpMethod = HttpMethod.POST)
	public static CommandResponse executeCommand(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam("commandName") String commandName, 
			@ApiParam("arguments") String[] arguments) throws RestException {
		try {
			return FlowAdminInterface.executeCommandForResponse(getSessionId(sessionId), commandName, arguments);
		} catch (CommunicationException e) {
			// createUnauthorizedException builds the exception and this throw ends the handler;
			// every other handler repeats the same pattern.
			throw createUnauthorizedException(e);
		}
	}

	@Api(url = "/clearAACCache", httpMethod = HttpMethod.POST)
	public static void clearAAC(
			@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			FlowAdminInterface.clearAAC(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The user parameter is optional, and whether it is present decides which clearProject
	 * overload runs.
	 */
	@Api(url = "/clearProjectCache", httpMethod = HttpMethod.POST)
	public static void clearProject(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam(value="user",required=false) User user) throws RestException {
		try {
			// With no user, the one-argument overload runs; with a user, the overload that also
			// takes the user runs.
			if (user == null) {
				FlowAdminInterface.clearProject(getSessionId(sessionId));
			} else {
				FlowAdminInterface.clearProject(getSessionId(sessionId), user);
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	@Api(url = "/clearConnectionPool", httpMethod = HttpMethod.POST)
	public static void clearConnection(
			@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			FlowAdminInterface.clearConnection(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Unlike most handlers here, this one and the three jar handlers after it are instance methods
	 * rather than static ones. bAll is a primitive boolean and is passed straight to
	 * getProjectIdList.
	 */
	@Api(url = "/getProjectList", httpMethod = HttpMethod.GET)
	public ProjectId[] getProjectList(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam("bAll") boolean bAll) throws RestException {
		try {
			return FlowAdminInterface.getProjectIdList(getSessionId(sessionId), bAll);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	@Api(url = "/getJarList", httpMethod = HttpMethod.GET)
	public String[] getJarList(
			@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.getJarList(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The filename and locale are forwarded unchanged to getJarInfo, which returns a JarInfo.
	 */
	@Api(url = "/getJarInfo", httpMethod = HttpMethod.GET)
	public JarInfo getJarInfo(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam("filename") String filename, 
			@ApiParam("locale") Locale l) throws RestException {
		try {
			return FlowAdminInterface.getJarInfo(getSessionId(sessionId), filename, l);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ProcessorException | java.io.IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * The URL /tempJarCopy differs from the method name; the String that prepareDownloadJar
	 * returns is passed back to the client as it is.
	 */
	@Api(url = "/tempJarCopy", httpMethod = HttpMethod.GET)
	public String prepareDownloadJar(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam("filename") String filename) throws RestException {
		try {
			return FlowAdminInterface.prepareDownloadJar(getSessionId(sessionId), filename);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (java.io.IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * bIgnoreTimeout is a boxed Boolean so that an absent parameter shows up as null; timeout and
	 * bDeep are primitives and have no such absent state.
	 */
	@Api(url = "/getRequestStatus", httpMethod = HttpMethod.GET)
	public static RunningStatus showRequest(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam("requestId") String requestID, 
			@ApiParam("timeout") int timeout,
			@ApiParam("bDeep") boolean bDeep, 
			@ApiParam(value = "bIgnoreTimeout", required = false) Boolean bIgnoreTimeout) throws RestException {
		try {
			// With bIgnoreTimeout null, the four-argument overload runs; otherwise its value goes
			// to the five-argument overload. The POST handler below makes the same choice.
			if (bIgnoreTimeout == null) {
				return FlowAdminInterface.showRequest(getSessionId(sessionId), requestID, timeout, bDeep);
			} else {
				return FlowAdminInterface.showRequest(getSessionId(sessionId), requestID, timeout, bDeep, bIgnoreTimeout);
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ExecuteException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * This overload takes the request as a RunningStatusRequest parameter instead of a requestId
	 * string, so Java tells the two showRequest handlers apart by that parameter's type while the
	 * URLs and HTTP methods keep them apart for clients.
	 */
	@Api(url = "/requestStatus", httpMethod = HttpMethod.POST)
	public static RunningStatus showRequest(@ApiHeader("Authorization") String sessionId,
			@ApiParam("request") RunningStatusRequest request,
			@ApiParam("timeout") int timeout,
			@ApiParam("bDeep") boolean bDeep, 
			@ApiParam(value="bIgnoreTimeout", required=false) Boolean bIgnoreTimeout) throws RestException {
		try {
			if (bIgnoreTimeout == null) {
				return FlowAdminInterface.showRequest(getSessionId(sessionId), request, timeout, bDeep);
			} else {
				return FlowAdminInterface.showRequest(getSessionId(sessionId), request, timeout, bDeep, bIgnoreTimeout);
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ExecuteException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Same shape as the GET status handler, but it looks up a worker by id and has no
	 * bIgnoreTimeout option; ExecuteException becomes status 500.
	 */
	@Api(url = "/getWorkerStatus", httpMethod = HttpMethod.GET)
	public static RunningStatus showWorker(
			@ApiHeader("Authorization") String sessionId,
			@ApiParam("workerId") String workerId, 
			@ApiParam("timeout") int timeout,
			@ApiParam("bDeep") boolean bDeep) throws RestException {
		try {
			return FlowAdminInterface.showWorker(getSessionId(sessionId), workerId, timeout, bDeep);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ExecuteException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Returns the RequestInfo array from listWorker unchanged; only CommunicationException is
	 * mapped.
	 */
	@Api(url = "/getWorkerList", httpMethod = HttpMethod.GET)
	public static RequestInfo[] listWorker(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.listWorker(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Same as listWorker but reads listRequest.
	 */
	@Api(url = "/getRequestList", httpMethod = HttpMethod.GET)
	public static RequestInfo[] listRequest(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.listRequest(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The protocol parameter is optional, and whether it is empty decides which getProtocolInfo
	 * overload runs.
	 */
	@Api(url = "/getProtocolInfo", httpMethod = HttpMethod.GET)
	public static ProtocolInfo getProtocolInfo(@ApiHeader("Authorization") String sessionId,
			@ApiParam(value="protocol",required=false) String protocol) throws RestException {
		try {
			// Any protocol for which StringUtil.isEmpty is true goes to the overload without a
			// protocol; any other value is passed to the overload that takes it.
			if (StringUtil.isEmpty(protocol)) {
				return FlowAdminInterface.getProtocolInfo(getSessionId(sessionId));
			} else {
				return FlowAdminInterface.getProtocolInfo(getSessionId(sessionId), protocol);
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * This is the only notify handler that maps EngineException and NetException, both to status
	 * 500.
	 */
	@Api(url = "/notifyChangeUser", httpMethod = HttpMethod.POST)
	public static void notifyChangeUser(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("user") User user) throws RestException {
		try {
			FlowAdminInterface.notifyChangeUser(getSessionId(sessionId), user);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (EngineException | NetException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * The change string is forwarded as is; only CommunicationException is mapped.
	 */
	@Api(url = "/notifyChange", httpMethod = HttpMethod.POST)
	public static void notifyChange(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("changeString") String changeString) throws RestException {
		try {
			FlowAdminInterface.notifyChange(getSessionId(sessionId), changeString);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The UserEvent is forwarded unchanged to notifyUserEvent.
	 */
	@Api(url = "/notifyUserEvent", httpMethod = HttpMethod.POST)
	public static void notifyUserEvent(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("event") UserEvent event) throws RestException {
		try {
			FlowAdminInterface.notifyUserEvent(getSessionId(sessionId), event);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The user parameter is optional, but unlike clearProject there is no branch here: a missing
	 * user reaches getFlowArguments as null.
	 */
	@Api(url = "/listFlowArguments", httpMethod = HttpMethod.POST)
	public static VariableList getFlowArguments(@ApiHeader("Authorization") String sessionId, 
			@ApiParam(value="user",required=false) User user,
			@ApiParam("projectName") String projectName, 
			@ApiParam("flowName") String flowName) throws RestException {
		try {
			return FlowAdminInterface.getFlowArguments(getSessionId(sessionId), user, projectName, flowName);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Returns the boolean from isServiceAvailable for the given service name.
	 */
	@Api(url = "/isServiceAvailable", httpMethod = HttpMethod.GET)
	public static boolean isServiceAvailable(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("serviceName") String serviceName) throws RestException {
		try {
			return FlowAdminInterface.isServiceAvailable(getSessionId(sessionId), serviceName);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * This is the only handler with no Authorization header. The caller is identified by the
	 * username and credentials parameters, and an AACException from execByFtp becomes the
	 * unauthorized exception.
	 */
	@Api(url = "/execByFtp", httpMethod = HttpMethod.POST)
	public static String[] execByFtp(@ApiParam("username") String username, 
			@ApiParam("credentials") String credentials,
			@ApiParam("relativePath") String relativePath) throws RestException {
		try {
			return FlowAdminInterface.execByFtp(username, credentials, relativePath);
		} catch (AACException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The boolean from recoverTransaction is returned as is; IOException becomes status 500.
	 */
	@Api(url = "/recoverTransaction", httpMethod = HttpMethod.POST)
	public static boolean recoverTransaction(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("transactionId") String transactionId) throws RestException {
		try {
			return FlowAdminInterface.recoverTransaction(getSessionId(sessionId), transactionId);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (java.io.IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * There is no try block and no throws clause because getExternalLibraryDirInfo declares no
	 * checked exceptions. Any unchecked exception it throws passes through without being mapped
	 * here.
	 */
	@Api(url = "/getExternalLibraryDirInfo", httpMethod = HttpMethod.GET)
	public static Map<String, Map<String, Integer>> getExternalLibraryDirInfo(@ApiHeader("Authorization") String sessionId) {
		return FlowAdminInterface.getExternalLibraryDirInfo(getSessionId(sessionId));
	}

	/**
	 * PUT replaces the entry for dirName with jarsInfo and returns the map that
	 * setExternalLibraryDirInfo gives back. As with the getter, no exception is mapped.
	 */
	@Api(url = "/setExternalLibraryDirInfo", httpMethod = HttpMethod.PUT)
	public static Map<String, Map<String, Integer>> setExternalLibraryDirInfo(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("dirName") String dirName, 
			@ApiParam("jarsInfo") Map<String, Integer> jarsInfo) {
		return FlowAdminInterface.setExternalLibraryDirInfo(getSessionId(sessionId), dirName, jarsInfo);
	}

	/**
	 * countRequestWithCheckPoint below takes the same nine filters in the same order, but not
	 * sortKey, start or size. A new or removed filter has to be changed in both handlers.
	 */
	@Api(url = "/getRequestsWithCheckPoint", httpMethod = HttpMethod.GET)
	public static CheckPointInfo[] listRequestWithCheckPoint(@ApiHeader("Authorization") String sessionId,
			@ApiParam("yyyyMMdd") String strSubmitDate, 
			@ApiParam("requestId") String strID, 
			@ApiParam("serverId") String strServerId, 
			@ApiParam("ownerDomain") String strDomain,
			@ApiParam("ownerName") String strUserName,
			@ApiParam("project") String strProject, 
			@ApiParam("flow") String strFlow, 
			@ApiParam("checkPointStatus") String strChkStatus, 
			@ApiParam("requestStatus") String strExeCode,
			@ApiParam("sortKey") String strSortKey, 
			@ApiParam("start") int start, 
			@ApiParam("size") int size) throws RestException {
		try {
			// All eleven filters are Strings, so the compiler cannot catch two of them passed in
			// the wrong order; the order here must match the FlowAdminInterface signature.
			return FlowAdminInterface.listRequestWithCheckPoint(getSessionId(sessionId), strSubmitDate, strID, strServerId, strDomain, strUserName, strProject, strFlow, strChkStatus, strExeCode, strSortKey,
					start, size);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Returns the int from countRequestWithCheckPoint for the same filter set as the list handler.
	 */
	@Api(url = "/getRequestsWithCheckPointCount", httpMethod = HttpMethod.GET)
	public static int countRequestWithCheckPoint(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("yyyyMMdd") String strSubmitDate,
			@ApiParam("requestId") String strID, 
			@ApiParam("serverId") String strServerId, 
			@ApiParam("ownerDomain") String strDomain,
			@ApiParam("ownerName") String strUserName, 
			@ApiParam("project") String strProject, 
			@ApiParam("flow") String strFlow, 
			@ApiParam("checkPointStatus") String strChkStatus, 
			@ApiParam("requestStatus") String strExeCode) throws RestException {
		try {
			return FlowAdminInterface.countRequestWithCheckPoint(getSessionId(sessionId), strSubmitDate, strID, strServerId, strDomain, strUserName, strProject, strFlow, strChkStatus, strExeCode);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * The URL /areCheckPointsUsed is served by useCheckPoint, whose boolean is returned unchanged.
	 */
	@Api(url = "/areCheckPointsUsed", httpMethod = HttpMethod.GET)
	public static boolean useCheckPoint(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.useCheckPoint(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Returns the boolean from isCheckPointAvailable; only CommunicationException is mapped.
	 */
	@Api(url = "/isCheckPointAvailable", httpMethod = HttpMethod.GET)
	public static boolean isCheckPointAvailable(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.isCheckPointAvailable(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Returns the String array from getCheckPointTableList unchanged.
	 */
	@Api(url = "/getCheckPointTableList", httpMethod = HttpMethod.GET)
	public static String[] getCheckPointTableList(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.getCheckPointTableList(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * A request is identified by its submit date in yyyyMMdd form together with its id, and both
	 * are passed to deleteRequest.
	 */
	@Api(url = "/deleteRequest", httpMethod = HttpMethod.DELETE)
	public static void deleteRequest(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("yyyyMMdd") String strSubmitDate,
			@ApiParam("requestId") String requestId) throws RestException {
		try {
			FlowAdminInterface.deleteRequest(getSessionId(sessionId), strSubmitDate, requestId);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Takes the same date and id pair as deleteRequest but uses POST and calls repairRequest; the
	 * exception mapping is the same.
	 */
	@Api(url = "/repairRequest", httpMethod = HttpMethod.POST)
	public static void repairRequest(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("yyyyMMdd") String strSubmitDate,
			@ApiParam("requestId") String strID) throws RestException {
		try {
			FlowAdminInterface.repairRequest(getSessionId(sessionId), strSubmitDate, strID);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/purgeRequests", httpMethod = HttpMethod.DELETE)
	public static void purgeRequest(@ApiHeader(value = "Authorization", required = false) String sessionId, 
			@ApiParam("daysBefore") String again) throws RestException {
		// The header is optional: maintenance.Purge sends this request without a login, and
		// purgeRequest checks no session. CommunicationException is not caught here. A NumberFormatException, for example from a
		// daysBefore value that is not a number, gets status 500 like the connection, SQL and I/O
		// failures. The parameter "again" holds the daysBefore value.
		try {
			// When the header is missing, sessionId is null and that null is handed to
			// getSessionId.
			FlowAdminInterface.purgeRequest(getSessionId(sessionId), again);
		} catch (NumberFormatException | ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Returns the list of ServerInformation from getServerInfoList unchanged.
	 */
	@Api(url = "/getServerInfoList", httpMethod = HttpMethod.GET)
	public static List<ServerInformation> getServerInfoList(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.getServerInfoList(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Only ConnectionException and SQLException are mapped to 500 here, because this handler
	 * catches no IOException, unlike its neighbours.
	 */
	@Api(url = "/getServerInfo", httpMethod = HttpMethod.GET)
	public static ServerInformation getServerInfo(@ApiHeader("Authorization") String sessionId) throws RestException {
		try {
			return FlowAdminInterface.getServerInfo(getSessionId(sessionId));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * The boolean from updateMyServerName is returned unchanged; connection, SQL and I/O failures
	 * give status 500.
	 */
	@Api(url = "/updateMyServerName", httpMethod = HttpMethod.PUT)
	public static boolean updateMyServerName(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("serverName") String serverName) throws RestException {
		try {
			return FlowAdminInterface.updateMyServerName(getSessionId(sessionId), serverName);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * The forever flag is passed to deleteServer unchanged along with the server id.
	 */
	@Api(url = "/deleteServer", httpMethod = HttpMethod.DELETE)
	public static void deleteServer(@ApiHeader("Authorization") String sessionId, 
			@ApiParam("serverId") String serverId, 
			@ApiParam("forever") boolean forever) throws RestException {
		try {
			FlowAdminInterface.deleteServer(getSessionId(sessionId), serverId, forever);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | IOException e) {
			throw new RestException(500, e);
		}
	}

}
