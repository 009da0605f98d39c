/*
 * Exposes flow engine deployment operations over REST. Each static method is bound by its @Api
 * annotation to a URL and HTTP verb, reads the caller's Authorization header, and turns it into a
 * session id through the inherited getSessionId. It then forwards that id, with the request
 * parameters, to the static method of the same name on FlowDeployInterface and returns the result
 * as it comes back. A CommunicationException becomes the exception built by
 * createUnauthorizedException. The other checked exceptions a call declares become an HTTP 500
 * RestException wrapping the cause. The class has no fields, so the endpoints share no state here.
 */
package com.pelvonia.asteria.flowengine2.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowDeployInterface;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.xgrep.XGrepResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Every endpoint is a static method, so each request carries everything it needs in its header and
 * parameters. The base class supplies both getSessionId and createUnauthorizedException, which
 * every method except getSuperUserGroupName relies on.
 */
public class FlowDeployRestService extends AscoreRestService {

	/**
	 * Returns the project map as raw bytes exactly as FlowDeployInterface produced them; nothing
	 * is encoded or decoded here, so the byte format is defined downstream.
	 */
	@Api(url="/getProjectMap", httpMethod=HttpMethod.GET)
	public static byte[] getProjectMap(@ApiHeader("Authorization") String ssid) throws RestException {
		// The session lookup runs inside the try, so a CommunicationException raised while
		// resolving the header or during the downstream call lands in the same unauthorized
		// branch.
		try {
			return FlowDeployInterface.getProjectMap(getSessionId(ssid));
		} catch(CommunicationException e) {
			// The exception returned by createUnauthorizedException is thrown, so control never
			// reaches the end of the method without a result or an exception.
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			// HTTP_INTERNAL_ERROR is the standard 500 status; the original EngineException is kept
			// as the cause so its message and stack reach the REST layer.
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Api(url="/getFlowNameList", httpMethod=HttpMethod.GET)
	public static String[] getFlowNameList(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectname) throws RestException {
		try {
			return FlowDeployInterface.getFlowNameList(getSessionId(ssid), projectname);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Takes the same projectName parameter as getFlowNameList but returns FlowInfo objects rather
	 * than bare names; the array is passed back untouched.
	 */
	@Api(url="/getFlowInfoList", httpMethod=HttpMethod.GET)
	public static FlowInfo[] getFlowInfoList(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectname) throws RestException {
		try {
			return FlowDeployInterface.getFlowInfoList(getSessionId(ssid), projectname);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Listing XFP files can also fail with IOException, which the multi-catch folds into the same
	 * 500 response as EngineException.
	 */
	@Api(url="/getXFPList", httpMethod=HttpMethod.GET)
	public static XFPInfo[] getXFPList(@ApiHeader("Authorization") String ssid) throws RestException {
		try {
			return FlowDeployInterface.getXFPList(getSessionId(ssid));
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Fetches one XFP by the xfpName query parameter and returns its content as bytes; I/O and
	 * engine failures both become 500.
	 */
	@Api(url="/getXFP", httpMethod=HttpMethod.GET)
	public static byte[] getXFP(@ApiHeader("Authorization") String ssid, @ApiParam("xfpName")String xfpname) throws RestException {
		try {
			return FlowDeployInterface.getXFP(getSessionId(ssid), xfpname);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Returns the project document as bytes for the given projectName; the same three-way error
	 * mapping as getXFP applies.
	 */
	@Api(url="/getProjectDocument", httpMethod=HttpMethod.GET)
	public static byte[] getProjectDocument(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectName) throws RestException {
		try {
			return FlowDeployInterface.getProjectDocument(getSessionId(ssid), projectName);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * DELETE endpoint keyed by xfpName. The boolean from deleteXFP is passed back as returned, and
	 * I/O failures are reported as 500 along with engine failures.
	 */
	@Api(url="/deleteXFP", httpMethod=HttpMethod.DELETE)
	public static boolean deleteXFP(@ApiHeader("Authorization") String ssid, @ApiParam("xfpName")String xfpname) throws RestException {
		try {
			return FlowDeployInterface.deleteXFP(getSessionId(ssid), xfpname);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * DELETE endpoint keyed by projectName. Unlike deleteXFP it declares no IOException, so only
	 * EngineException maps to 500.
	 */
	@Api(url="/unregist", httpMethod=HttpMethod.DELETE)
	public static boolean unregist(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectName) throws RestException {
		try {
			return FlowDeployInterface.unregist(getSessionId(ssid), projectName);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Takes the request data as bytes under the data parameter and returns bytes from the
	 * interface.
	 */
	@Api(url="/regist", httpMethod=HttpMethod.POST)
	public static byte[] regist(@ApiHeader("Authorization") String ssid, @ApiParam("data")byte[] data) throws RestException {
		try {
			return FlowDeployInterface.regist(getSessionId(ssid), data);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | ProcessorException| IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Shares the parameter shape and error mapping of regist exactly; only the FlowDeployInterface
	 * method that receives the bytes differs.
	 */
	@Api(url="/compile", httpMethod=HttpMethod.POST)
	public static byte[] compile(@ApiHeader("Authorization") String ssid, @ApiParam("data")byte[] data) throws RestException {
		try {
			return FlowDeployInterface.compile(getSessionId(ssid), data);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | ProcessorException | IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Binds three query values, projectName, oldName and newName, and passes them in that order;
	 * swapping the last two would rename in the opposite direction.
	 */
	@Api(url="/renameFlow", httpMethod=HttpMethod.POST)
	public static boolean renameFlow(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectName, @ApiParam("oldName")String oldName, @ApiParam("newName")String newName) throws RestException {
		try {
			return FlowDeployInterface.renameFlow(getSessionId(ssid), projectName, oldName, newName);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The only endpoint here that takes no Authorization header and declares no RestException: it
	 * never calls getSessionId and returns the interface's value directly.
	 */
	@Api(url="/getSuperUserGroupName", httpMethod=HttpMethod.GET)
	public static String getSuperUserGroupName() {
		return FlowDeployInterface.getSuperUserGroupName();
	}

	/**
	 * Schedule endpoints add SchedulerException to the 500 mapping. The scheduleId string is
	 * passed through as received, with no check here.
	 */
	@Api(url="/getSchedulerItem", httpMethod=HttpMethod.GET)
	public static SchedulerItem getSchedulerItem(@ApiHeader("Authorization") String ssid, @ApiParam("scheduleId")String scheduleId) throws RestException {
		try {
			return FlowDeployInterface.getSchedulerItem(getSessionId(ssid), scheduleId);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | SchedulerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Needs only the session. The list of holiday names comes straight from the interface, and
	 * scheduler failures become 500.
	 */
	@Api(url="/getSchedulerHolidayNameList", httpMethod=HttpMethod.GET)
	public static String[] getSchedulerHolidayNameList(@ApiHeader("Authorization") String ssid) throws RestException {
		try {
			return FlowDeployInterface.getSchedulerHolidayNameList(getSessionId(ssid));
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | SchedulerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * POST endpoint that pauses by scheduleId. It mirrors resumeSchedule, with the same inputs and
	 * the same error mapping.
	 */
	@Api(url="/pauseSchedule", httpMethod=HttpMethod.POST)
	public static boolean pauseSchedule(@ApiHeader("Authorization") String ssid, @ApiParam("scheduleId")String scheduleId) throws RestException {
		try {
			return FlowDeployInterface.pauseSchedule(getSessionId(ssid), scheduleId);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | SchedulerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The client still sends scheduleId; only the Java parameter is spelled scheduleid, which has
	 * no effect on the request.
	 */
	@Api(url="/resumeSchedule", httpMethod=HttpMethod.POST)
	public static boolean resumeSchedule(@ApiHeader("Authorization") String ssid, @ApiParam("scheduleId")String scheduleid) throws RestException {
		try {
			return FlowDeployInterface.resumeSchedule(getSessionId(ssid), scheduleid);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | SchedulerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Trigger state endpoints map TriggerException, not EngineException, to 500. The trigger
	 * argument arrives already typed as Trigger under the trigger parameter.
	 */
	@Api(url="/pauseTrigger", httpMethod=HttpMethod.POST)
	public static boolean pauseTrigger(@ApiHeader("Authorization") String ssid, @ApiParam("trigger")Trigger trigger) throws RestException {
		try {
			return FlowDeployInterface.pauseTrigger(getSessionId(ssid), trigger);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(TriggerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The counterpart of pauseTrigger, with an identical signature and error mapping; the boolean
	 * result is returned unchanged.
	 */
	@Api(url="/resumeTrigger", httpMethod=HttpMethod.POST)
	public static boolean resumeTrigger(@ApiHeader("Authorization") String ssid, @ApiParam("trigger")Trigger trigger) throws RestException {
		try {
			return FlowDeployInterface.resumeTrigger(getSessionId(ssid), trigger);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(TriggerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Acts on the session alone, with no trigger argument. Like the single-trigger variants, it
	 * translates only TriggerException and CommunicationException.
	 */
	@Api(url="/pauseAllTriggers", httpMethod=HttpMethod.POST)
	public static boolean pauseAllTriggers(@ApiHeader("Authorization") String ssid) throws RestException {
		try {
			return FlowDeployInterface.pauseAllTriggers(getSessionId(ssid));
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(TriggerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The counterpart of pauseAllTriggers; the two must stay in step if either gains parameters or
	 * new exception types.
	 */
	@Api(url="/resumeAllTriggers", httpMethod=HttpMethod.POST)
	public static boolean resumeAllTriggers(@ApiHeader("Authorization") String ssid) throws RestException {
		try {
			return FlowDeployInterface.resumeAllTriggers(getSessionId(ssid));
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(TriggerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * A GET query that returns a boolean from the interface; a TriggerException during the check
	 * becomes 500 rather than a false result.
	 */
	@Api(url="/isAllTriggersEnabled", httpMethod=HttpMethod.GET)
	public static boolean isAllTriggersEnabled(@ApiHeader("Authorization") String ssid) throws RestException {
		try {
			return FlowDeployInterface.isAllTriggersEnabled(getSessionId(ssid));
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(TriggerException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * A void PUT endpoint: on success the client gets no payload. The file name must be sent as
	 * xfpFileName, and the body bytes as data.
	 */
	@Api(url="/saveXFP", httpMethod=HttpMethod.PUT)
	public static void saveXFP(@ApiHeader("Authorization") String ssid, @ApiParam("xfpFileName")String filename, @ApiParam("data")byte[] data) throws RestException {
		try {
			FlowDeployInterface.saveXFP(getSessionId(ssid), filename, data);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | ProcessorException | EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Saves flow bytes under projectName and flowName. IOException, ProcessorException and
	 * EngineException are all reported alike as 500.
	 */
	@Api(url="/saveFlow", httpMethod=HttpMethod.PUT)
	public static void saveFlow(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String project, @ApiParam("flowName")String flowname, @ApiParam("data")byte[] data) throws RestException {
		try {
			FlowDeployInterface.saveFlow(getSessionId(ssid), project, flowname, data);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | ProcessorException | EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * registerTrigger uses PUT while unregisterTrigger uses POST. Both are void and map only
	 * EngineException to 500.
	 */
	@Api(url="/registerTrigger", httpMethod=HttpMethod.PUT)
	public static void registerTrigger(@ApiHeader("Authorization") String ssid, @ApiParam("trigger")Trigger trigger) throws RestException {
		try {
			FlowDeployInterface.registerTrigger(getSessionId(ssid), trigger);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Takes the same single Trigger parameter as registerTrigger, so clients send the same shape
	 * to register and to unregister.
	 */
	@Api(url="/unregisterTrigger", httpMethod=HttpMethod.POST)
	public static void unregisterTrigger(@ApiHeader("Authorization") String ssid, @ApiParam("trigger")Trigger trigger) throws RestException {
		try {
			FlowDeployInterface.unregisterTrigger(getSessionId(ssid), trigger);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Looks up one trigger by a type string plus an array of key strings; both are passed through
	 * as received.
	 */
	@Api(url="/getTriggerByKey", httpMethod=HttpMethod.GET)
	public static Trigger getTriggerByKey(@ApiHeader("Authorization") String ssid, @ApiParam("type")String type, @ApiParam("keys")String[] keys) throws RestException {
		try {
			return FlowDeployInterface.getTriggerByKey(getSessionId(ssid), type, keys);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The boolean parameter is sent as bAll and forwarded unchanged with the type; what it selects
	 * is decided by the interface.
	 */
	@Api(url="/getTriggerList", httpMethod=HttpMethod.GET)
	public static Trigger[] getTriggerList(@ApiHeader("Authorization") String ssid, @ApiParam("type")String type, @ApiParam("bAll")boolean bAll) throws RestException {
		try {
			return FlowDeployInterface.getTriggerList(getSessionId(ssid), type, bAll);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Receives the old and new triggers under oldTrigger and newTrigger, passes them in that
	 * order, and returns the Trigger the interface gives back.
	 */
	@Api(url="/updateTrigger", httpMethod=HttpMethod.POST)
	public static Trigger updateTrigger(@ApiHeader("Authorization") String ssid, @ApiParam("oldTrigger")Trigger ot, @ApiParam("newTrigger")Trigger nt) throws RestException {
		try {
			return FlowDeployInterface.updateTrigger(getSessionId(ssid), ot, nt);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Widens regist with the filepath and bSave parameters and uses PUT rather than POST; its
	 * error mapping is the same as regist.
	 */
	@Api(url="/regist2", httpMethod=HttpMethod.PUT)
	public static byte[] regist2(@ApiHeader("Authorization") String ssid, @ApiParam("data")byte[] data, @ApiParam("filepath")String filepath, @ApiParam("bSave")boolean bSave) throws RestException {
		try {
			return FlowDeployInterface.regist2(getSessionId(ssid), data, filepath, bSave);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | ProcessorException | EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Takes projectName, filepath and data, and forwards them to saveXFP2 in that order after the
	 * session id.
	 */
	@Api(url="/saveXFP2", httpMethod=HttpMethod.PUT)
	public static void saveXFP2(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectName, @ApiParam("filepath")String filepath, @ApiParam("data")byte[] data) throws RestException {
		try {
			FlowDeployInterface.saveXFP2(getSessionId(ssid), projectName, filepath, data);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | ProcessorException | EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Receives a username parameter separately from the session id and forwards both, along with
	 * filepath; the library comes back as bytes.
	 */
	@Api(url="/loadFunctionLib", httpMethod=HttpMethod.GET)
	public static byte[] loadFunctionLib(@ApiHeader("Authorization") String ssid, @ApiParam("username")String user, @ApiParam("filepath")String filepath) throws RestException {
		try {
			return FlowDeployInterface.loadFunctionLib(getSessionId(ssid), user, filepath);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | EngineException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The four search endpoints use POST, take a SearchOptionEx option, and map only IOException
	 * to 500. Their XGrepResult lists are returned as built by the interface.
	 */
	@Api(url="/searchSubFlow", httpMethod=HttpMethod.POST)
	public static List<XGrepResult> searchSubFlow(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String project, @ApiParam("flowName")String flow, @ApiParam("option")SearchOptionEx option) throws RestException {
		try {
			return FlowDeployInterface.searchSubFlow(getSessionId(ssid), project, flow, option);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Searches within the library file named by libFileName for funcName, with the same option
	 * handling and error mapping as searchSubFlow.
	 */
	@Api(url="/searchSubFunction", httpMethod=HttpMethod.POST)
	public static List<XGrepResult> searchSubFunction(@ApiHeader("Authorization") String ssid, @ApiParam("libFileName")String libFileName, @ApiParam("funcName")String func, @ApiParam("option")SearchOptionEx option) throws RestException {
		try {
			return FlowDeployInterface.searchSubFunction(getSessionId(ssid), libFileName, func, option);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Searches the file named by filename for varID; the Java parameter varid carries that value
	 * unchanged.
	 */
	@Api(url="/searchExternalVariables", httpMethod=HttpMethod.POST)
	public static List<XGrepResult> searchExternalVariables(@ApiHeader("Authorization") String ssid, @ApiParam("filename")String filename, @ApiParam("varID")String varid, @ApiParam("option")SearchOptionEx option) throws RestException {
		try {
			return FlowDeployInterface.searchExternalVariables(getSessionId(ssid), filename, varid, option);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Searches for a property value across whatever the interface scans, and takes no project or
	 * file argument.
	 */
	@Api(url="/searchProperty", httpMethod=HttpMethod.POST)
	public static List<XGrepResult> searchProperty(@ApiHeader("Authorization") String ssid, @ApiParam("value")String value, @ApiParam("option")SearchOptionEx option) throws RestException {
		try {
			return FlowDeployInterface.searchProperty(getSessionId(ssid), value, option);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Only CommunicationException is caught here; any unchecked exception from the call passes
	 * through without being turned into a RestException.
	 */
	@Api(url="/changeProjectFileName", httpMethod=HttpMethod.POST)
	public static void changeProjectFileName(@ApiHeader("Authorization") String ssid, @ApiParam("projectName")String projectname, @ApiParam("newFilename")String newfilename) throws RestException {
		try {
			FlowDeployInterface.changeProjectFileName(getSessionId(ssid), projectname, newfilename);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Serves /getExportedTriggersAll through the overload of exportTriggers that takes no trigger
	 * list or option. Both overloads return bytes and translate only CommunicationException.
	 */
	@Api(url="/getExportedTriggersAll", httpMethod=HttpMethod.GET)
	public static byte[] exportTriggers(@ApiHeader("Authorization") String ssid) throws RestException {
		try {
			return FlowDeployInterface.exportTriggers(getSessionId(ssid));
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The int option is forwarded with the trigger array and is not range-checked here; its
	 * meaning lies in the interface.
	 */
	@Api(url="/exportTriggers", httpMethod=HttpMethod.POST)
	public static byte[] exportTriggers(@ApiHeader("Authorization") String ssid, @ApiParam("triggerList")Trigger[] triggers, @ApiParam("option")int option) throws RestException {
		try {
			return FlowDeployInterface.exportTriggers(getSessionId(ssid), triggers, option);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * The two ints sent as updateOption and enableOption are forwarded as u_option and e_option in
	 * that order. IOException and ProcessorException become 500.
	 */
	@Api(url="/importTriggers", httpMethod=HttpMethod.POST)
	public static ImportResult importTriggers(@ApiHeader("Authorization") String ssid, @ApiParam("data")byte[] data, @ApiParam("updateOption")int u_option, @ApiParam("enableOption")int e_option) throws RestException {
		try {
			return FlowDeployInterface.importTriggers(getSessionId(ssid), data, u_option, e_option);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | ProcessorException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Forwards the connection type, data source name, SQL text, flow variables, max count and
	 * header flag without checks. sqlTypeMap is declared required=false, so clients may leave it
	 * out.
	 */
	@Api(url="/selectTest", httpMethod=HttpMethod.POST)
	public static List<String[]> selectTest(@ApiHeader("Authorization") String ssid, @ApiParam("connectionType")String connectionType, @ApiParam("dsName")String dsName, @ApiParam("sql")String sql, @ApiParam("flowParams")VariableList flowParams, @ApiParam("max")int max, @ApiParam("bHeader") boolean bHeader, @ApiParam(value="sqlTypeMap", required=false) Map<String, Integer> sqlTypeMap) throws RestException {
		try {
			return FlowDeployInterface.selectTest(getSessionId(ssid), connectionType, dsName, sql, flowParams, max, bHeader, sqlTypeMap);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(SQLException | ConnectionException | FlowException | ResourceNotFoundException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Accepts only a PollingTrigger, not a general Trigger. The method is void and translates only
	 * CommunicationException.
	 */
	@Api(url="/kickPolling", httpMethod=HttpMethod.POST)
	public static void kickPolling(@ApiHeader("Authorization") String ssid, @ApiParam("trigger")PollingTrigger trigger) throws RestException {
		try {
			FlowDeployInterface.kickPolling(getSessionId(ssid), trigger);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}

	/**
	 * Returns a list of ExternalVariablesStatus for the given filepath. IOException and
	 * CompileException become 500.
	 */
	@Api(url="/checkExvarStatus", httpMethod=HttpMethod.GET)
	public static List<ExternalVariablesStatus> checkExvarStatus(@ApiHeader("Authorization") String ssid, @ApiParam("filepath")String filepath) throws RestException {
		try {
			return FlowDeployInterface.checkExvarStatus(getSessionId(ssid), filepath);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(IOException | CompileException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Passes a PluginRequest through and returns the PluginResponse unchanged; both
	 * EngineException and FlowException become 500.
	 */
	@Api(url="/pluginCall", httpMethod=HttpMethod.POST)
	public static PluginResponse pluginCall(@ApiHeader("Authorization") String ssid, @ApiParam("request")PluginRequest request) throws RestException {
		try {
			return FlowDeployInterface.pluginCall(getSessionId(ssid), request);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch(EngineException | FlowException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The request is typed AspectMessage<String, Object>, while the reply is AspectMessage<String,
	 * ?>. Only CommunicationException is translated; other exceptions pass through.
	 */
	@Api(url="/communicateAspect", httpMethod=HttpMethod.POST)
	public static AspectMessage<String, ?> communicateAspect(@ApiHeader("Authorization") String ssid, @ApiParam("message")AspectMessage<String, Object> message) throws RestException {
		try {
			return FlowDeployInterface.communicateAspect(getSessionId(ssid), message);
		} catch(CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}
}
