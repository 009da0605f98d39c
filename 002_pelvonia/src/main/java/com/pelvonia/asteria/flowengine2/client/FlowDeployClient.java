/*
 * Client-side proxy for the flow context of an Asteria server session. Each public method packs
 * its arguments into named Pair entries and hands them to the inherited invokeMethod, together
 * with a remote method name and a call type (GET, SET, PROCESS or DELETE); the reply comes back as
 * the requested class. Operations cover projects, flows, XFP files, schedules, triggers, searches,
 * database select tests and plugin or aspect messages. getSuperUserGroupName is the only call
 * routed through invokeMethodNotLoggedIn. The Document-returning methods receive raw bytes and
 * parse them locally, while importTriggers serializes a Document to bytes before sending it.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.CallType;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.ContextType;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.ipex.stream.OutputStreamByByte;
import com.pelvonia.xgrep.XGrepResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class FlowDeployClient extends AsteriaSessionClient {
	
	/**
	 * Every call in the class is sent under this one context, and getContextType reports the same
	 * value, so the context the client declares and the one it calls under cannot drift apart.
	 */
	private static final ContextType CONTEXT = ContextType.FLOW;

	public FlowDeployClient(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	/**
	 * Builds this flow client from an already constructed session client; what carries over from
	 * it is handled by the superclass constructor.
	 */
	public FlowDeployClient(AsteriaSessionClient asteriaClient){
		super(asteriaClient);
	}
	
	@Override
	public ContextType getContextType() {
		return CONTEXT;
	}

	/**
	 * The third argument is fixed at 604800, which is 7 × 86400 and so matches the seven-day note
	 * when read as seconds; this overload gives callers no way to pick another value.
	 */
	public String login(String username, String credentials) throws AsteriaClientException {
		return super.login(username, credentials, 604800L); // 7 days
	}
	
	public byte[] getProjectMap() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getProjectMap", CallType.GET, byte[].class);
	}
	
	public String[] getFlowNameList(String projectName) throws AsteriaClientException {
		// Each Pair couples a parameter name with its value. Several names differ from the Java
		// parameters in spelling, such as xfpName for xfpname and scheduleId for scheduleid, so
		// copy the exact strings from existing calls when adding or changing one.
		return invokeMethod(CONTEXT, "getFlowNameList", CallType.GET, String[].class, new Pair<String, Object>("projectName", projectName));
	}
	
	public FlowInfo[] getFlowInfoList(String projectName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFlowInfoList", CallType.GET, FlowInfo[].class, new Pair<String, Object>("projectName", projectName));
	}
	
	public XFPInfo[] getXFPList() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getXFPList", CallType.GET, XFPInfo[].class);
	}
	
	public byte[] getXFP(String xfpname) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getXFP", CallType.GET, byte[].class, new Pair<String, Object>("xfpName", xfpname));
	}
	
	public Document getProjectDocument(String projectName) throws AsteriaClientException {
		// The document arrives as bytes and is parsed here rather than being deserialized as a
		// Document by invokeMethod.
		byte[] data = invokeMethod(CONTEXT, "getProjectDocument", CallType.GET, byte[].class, new Pair<String, Object>("projectName", projectName));
		
		// There is no null check before parsing, unlike loadFunctionLib, so a null reply reaches
		// the ByteArrayInputStream constructor and fails there with a NullPointerException instead
		// of producing a null result.
		try {
			return DOMUtil.newInstance().parse(new ByteArrayInputStream(data));
			
		} catch (IOException e) {
			// Both the IO failure and the parser failure are wrapped in AsteriaClientException, so
			// callers deal with a single checked exception type, as the method signature promises.
			throw new AsteriaClientException(e);
		} catch (ProcessorException e) {
			throw new AsteriaClientException(e);
		}
	}
	
	public boolean deleteXFP(String xfpname) throws AsteriaClientException {
		// The reply is requested as Boolean and auto-unboxed into the boolean return; a null reply
		// would therefore throw NullPointerException at this return.
		return invokeMethod(CONTEXT, "deleteXFP", CallType.DELETE, Boolean.class, new Pair<String, Object>("xfpName", xfpname));
	}
	
	public boolean unregist(String projectName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "unregist", CallType.DELETE, Boolean.class, new Pair<String, Object>("projectName", projectName));
	}
	
	public byte[] regist(byte[] data) throws AsteriaClientException {
		// The byte payload goes out as a PROCESS call, and the server's byte reply is returned
		// unchanged; compile below has the same shape.
		return invokeMethod(CONTEXT, "regist", CallType.PROCESS, byte[].class, new Pair<String, Object>("data", data));
	}
	
	public byte[] compile(byte[] data) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "compile", CallType.PROCESS, byte[].class, new Pair<String, Object>("data", data));
	}
	
	public boolean renameFlow(String projectName, String oldName, String newName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "renameFlow", CallType.PROCESS, Boolean.class, 
				new Pair<String, Object>("projectName", projectName), 
				new Pair<String, Object>("oldName", oldName),
				new Pair<String, Object>("newName", newName));
	}
	
	public String getSuperUserGroupName() throws AsteriaClientException {
		// This is the one request that goes through invokeMethodNotLoggedIn, the variant the
		// superclass offers for calls made outside a logged-in session.
		return invokeMethodNotLoggedIn(CONTEXT, "getSuperUserGroupName", CallType.GET, String.class);
	}
	
	public SchedulerItem getSchedulerItem(String scheduleid) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getSchedulerItem", CallType.GET, SchedulerItem.class, new Pair<String, Object>("scheduleId", scheduleid));
	}
	
	public String[] getSchedulerHolidayNameList() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getSchedulerHolidayNameList", CallType.GET, String[].class);
	}
	
	public boolean pauseSchedule(String scheduleid) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "pauseSchedule", CallType.PROCESS, Boolean.class, new Pair<String, Object>("scheduleId", scheduleid));
	}
	
	public boolean resumeSchedule(String scheduleid) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "resumeSchedule", CallType.PROCESS, Boolean.class, new Pair<String, Object>("scheduleId", scheduleid));
	}

	public String getContextPath() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getContextPath", CallType.GET, String.class);
	}

	public boolean pauseTrigger(Trigger trigger) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "pauseTrigger", CallType.PROCESS, Boolean.class, new Pair<String, Object>("trigger", trigger));
	}
	
	public boolean resumeTrigger(Trigger trigger) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "resumeTrigger", CallType.PROCESS, Boolean.class, new Pair<String, Object>("trigger", trigger));
	}
	
	public boolean pauseAllTriggers() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "pauseAllTriggers", CallType.PROCESS, Boolean.class);
	}
	
	public boolean resumeAllTriggers() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "resumeAllTriggers", CallType.PROCESS, Boolean.class);
	}
	
	public boolean isAllTriggersEnabled() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "isAllTriggersEnabled", CallType.GET, Boolean.class);
	}

	/**
	 * The Void result of the SET call is discarded; success is signalled only by the absence of an
	 * AsteriaClientException.
	 */
	public void saveXFP(String xfpFileName, byte[] data) throws AsteriaClientException {
		invokeMethod(CONTEXT, "saveXFP", CallType.SET, Void.class, 
				new Pair<String, Object>("xfpFileName", xfpFileName), 
				new Pair<String, Object>("data", data));
	}
	
	public void saveFlow(String projectName, String flowName, byte[] data) throws AsteriaClientException {
		invokeMethod(CONTEXT, "saveFlow", CallType.SET, Void.class, 
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("flowName", flowName),
				new Pair<String, Object>("data", data));
	}
	
	public void registerTrigger(Trigger trigger) throws AsteriaClientException {
		invokeMethod(CONTEXT, "registerTrigger", CallType.SET, Void.class, 
				new Pair<String, Object>("trigger", trigger));
	}
	
	public void unregisterTrigger(Trigger trigger) throws AsteriaClientException {
		// Registration below uses SET while unregistration here uses PROCESS; the call type is
		// passed to invokeMethod alongside the name, so keep each pairing as it is.
		invokeMethod(CONTEXT, "unregisterTrigger", CallType.PROCESS, Void.class, 
				new Pair<String, Object>("trigger", trigger));
	}
	
	public Trigger getTriggerByKey(String type, String[] keys) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getTriggerByKey", CallType.GET, Trigger.class, 
				new Pair<String, Object>("type", type),
				new Pair<String, Object>("keys", keys));
	}

	public Trigger[] getTriggerList() throws AsteriaClientException {
		// With no arguments, the type defaults to null and bAll to false.
		return getTriggerList(null, false);
	}
	
	public Trigger[] getTriggerList(String type) throws AsteriaClientException {
		// For example, getTriggerList("X") becomes getTriggerList("X", false), and both arguments
		// are then always sent as named entries, including a null type.
		return getTriggerList(type, false);
	}

	public Trigger[] getTriggerList(String type, boolean bAll) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getTriggerList", CallType.GET, Trigger[].class, 
				new Pair<String, Object>("type", type),
				new Pair<String, Object>("bAll", bAll));
	}
	
	public Trigger updateTrigger(Trigger ot, Trigger nt) throws AsteriaClientException {
		// The old and new triggers travel under the keys oldTrigger and newTrigger, and the
		// Trigger deserialized from the reply is what the caller gets back.
		return invokeMethod(CONTEXT, "updateTrigger", CallType.PROCESS, Trigger.class, 
				new Pair<String, Object>("oldTrigger", ot),
				new Pair<String, Object>("newTrigger", nt));
	}
	
	public byte[] regist2(byte[] data, String filepath, boolean bSave) throws AsteriaClientException {
		// Unlike regist, this variant uses SET and also sends the file path and the bSave flag
		// with the data.
		return invokeMethod(CONTEXT, "regist2", CallType.SET, byte[].class,
				new Pair<String, Object>("data", data),
				new Pair<String, Object>("filepath", filepath),
				new Pair<String, Object>("bSave", bSave));
	}
	
	public void saveXFP2(final String projectName, final String filepath, final byte[] data) throws AsteriaClientException {
		invokeMethod(CONTEXT, "saveXFP2", CallType.SET, Void.class, 
				new Pair<String, Object>("projectName", projectName), 
				new Pair<String, Object>("filepath", filepath), 
				new Pair<String, Object>("data", data));
	}
	
	public Document loadFunctionLib(String user, String filepath) throws AsteriaClientException {
		byte[] data = invokeMethod(CONTEXT, "loadFunctionLib", CallType.GET, byte[].class, 
				new Pair<String, Object>("username", user), 
				new Pair<String, Object>("filepath", filepath));
		try {
			// A null reply is returned as null rather than parsed, so callers of this method must
			// handle a missing library themselves.
			if (data == null) 
				return null;
			else
				return DOMUtil.newInstance().parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new AsteriaClientException(e);
		} catch (ProcessorException e) {
			throw new AsteriaClientException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<XGrepResult> searchSubFlow(String project, String flow, SearchOptionEx option) throws AsteriaClientException {
		// List.class is raw, so the element type XGrepResult is supplied separately in the Type
		// array; the unchecked cast to List<XGrepResult> relies on invokeMethod honouring that
		// array. The other search methods follow the same pattern.
		return invokeMethod(CONTEXT, "searchSubFlow", CallType.PROCESS, List.class, new Type[] {XGrepResult.class}, 
				new Pair<String, Object>("projectName", project),
				new Pair<String, Object>("flowName", flow),
				new Pair<String, Object>("option", option));
	}
	
	@SuppressWarnings("unchecked")
	public List<XGrepResult> searchSubFunction(String libFileName, String func, SearchOptionEx option) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "searchSubFunction", CallType.PROCESS, List.class, new Type[] {XGrepResult.class}, 
				new Pair<String, Object>("libFileName", libFileName),
				new Pair<String, Object>("funcName", func),
				new Pair<String, Object>("option", option));
	}
	
	@SuppressWarnings("unchecked")
	public List<XGrepResult> searchExternalVariables(String filename, String varid, SearchOptionEx option) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "searchExternalVariables", CallType.PROCESS, List.class, new Type[] {XGrepResult.class}, 
				new Pair<String, Object>("filename", filename),
				new Pair<String, Object>("varID", varid),
				new Pair<String, Object>("option", option));
	}
	
	@SuppressWarnings("unchecked")
	public List<XGrepResult> searchProperty(String value, SearchOptionEx option) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "searchProperty", CallType.PROCESS, List.class, new Type[] {XGrepResult.class}, 
				new Pair<String, Object>("value", value),
				new Pair<String, Object>("option", option));
	}
	
	public void changeProjectFileName(String projectName, String newfilename) throws AsteriaClientException {
		invokeMethod(CONTEXT, "changeProjectFileName", CallType.PROCESS, Void.class, 
				new Pair<String, Object>("projectName", projectName), 
				new Pair<String, Object>("newFilename", newfilename));
	}
	
	public Document exportTriggers(Trigger[] triggers, int option) throws AsteriaClientException {
		// The triggers are sent under the key triggerList, with the int option passed through as
		// is.
		byte[] data = invokeMethod(CONTEXT, "exportTriggers", CallType.PROCESS, byte[].class, 
				new Pair<String, Object>("triggerList", triggers),
				new Pair<String, Object>("option", option));
		
		try {
			return DOMUtil.newInstance().parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new AsteriaClientException(e);
		} catch (ProcessorException e) {
			throw new AsteriaClientException(e);
		}
	}
	
	public Document exportTriggers() throws AsteriaClientException {
		// This overload calls a differently named remote method, getExportedTriggersAll, as a GET
		// request with no arguments, then parses the reply exactly as the filtered export does.
		byte[] data = invokeMethod(CONTEXT, "getExportedTriggersAll", CallType.GET, byte[].class);
		
		try {
			return DOMUtil.newInstance().parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new AsteriaClientException(e);
		} catch (ProcessorException e) {
			throw new AsteriaClientException(e);
		}
	}
	
	/**
	 * Delegates with fixed values: 12 for updateOption and 21 for enableOption.
	 */
	public ImportResult importTriggers(Document doc) throws AsteriaClientException {
		// default update and status option flags
		return importTriggers(doc, 12, 21);
	}
	
	public ImportResult importTriggers(Document doc, int updateOption, int enableOption) throws AsteriaClientException {
		// The byte stream collects the XML that the writer produces; the finally block closes it
		// whether serialization or the remote call throws.
		OutputStreamByByte os = new OutputStreamByByte();
		try {
		XMLWriter writer = new XMLWriter(os);
		writer.write(doc);

		// The buffer is read only after write has returned, so the request carries the whole
		// serialized document; the bytes sent are exactly what XMLWriter wrote, not the caller's
		// original source text.
		byte[] data = os.getBuffer();
		return invokeMethod(CONTEXT, "importTriggers", CallType.PROCESS, ImportResult.class, 
				new Pair<String, Object>("data", data), 
				new Pair<String, Object>("updateOption", updateOption), 
				new Pair<String, Object>("enableOption", enableOption));
		}finally{
			os.close();
		}
	}

	public List<String[]> selectTest(String dsName, String sql, VariableList flowParams, int max) throws AsteriaClientException {
		// The shorter overloads only fill in defaults: four arguments give bHeader false, five
		// give sqlTypeMap null, and six give connectionType "RDBConnection". So selectTest(ds,
		// sql, p, 10) ends as selectTest("RDBConnection", ds, sql, p, 10, false, null).
		return selectTest(dsName, sql, flowParams, max, false);
	}
	
	public List<String[]> selectTest(String dsName, String sql, VariableList flowParams, int max, boolean bHeader) throws AsteriaClientException {
		return selectTest(dsName, sql, flowParams, max, bHeader, null);
	}
	
	@SuppressWarnings("unchecked")
	public List<String[]> selectTest(String dsName, String sql, VariableList flowParams, int max, boolean bHeader, Map<String, Integer> sqlTypeMap) throws AsteriaClientException {
		return selectTest("RDBConnection", dsName, sql, flowParams, max, bHeader, sqlTypeMap);
	}
	
	@SuppressWarnings("unchecked")
	public List<String[]> selectTest(String connectionType, String dsName, String sql, VariableList flowParams, int max, boolean bHeader, Map<String, Integer> sqlTypeMap) throws AsteriaClientException {
		// The element type is passed here as a Class array holding String[].class; since Class
		// implements Type, this matches the Type arrays used by the search methods. Every
		// parameter is sent by name, including null ones.
		return invokeMethod(CONTEXT, "selectTest", CallType.PROCESS, List.class, 
				new Class[] {String[].class}, 
				new Pair<String, Object>("connectionType", connectionType), 
				new Pair<String, Object>("dsName", dsName),
				new Pair<String, Object>("sql", sql), 
				new Pair<String, Object>("flowParams", flowParams), 
				new Pair<String, Object>("max", max),
				new Pair<String, Object>("bHeader", bHeader),
				new Pair<String, Object>("sqlTypeMap", sqlTypeMap));
	}
	
	/**
	 * Only a PollingTrigger is accepted here, so other trigger kinds cannot be passed to
	 * kickPolling at compile time.
	 */
	public void kickPolling(PollingTrigger trigger) throws AsteriaClientException {
		invokeMethod(CONTEXT, "kickPolling", CallType.PROCESS, Void.class, 
			new Pair<String, Object>("trigger", trigger));
	}
	
	public List<ExternalVariablesStatus> checkExvarStatus(String filepath) throws AsteriaClientException {
		// Unlike the search methods, no element-type array is supplied, so the list elements are
		// whatever invokeMethod produces for a raw List.
		return invokeMethod(CONTEXT, "checkExvarStatus", CallType.GET, List.class,
				new Pair<String, Object>("filepath", filepath));
	}
	
	public PluginResponse pluginCall(PluginRequest request) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "pluginCall", CallType.PROCESS, PluginResponse.class, 
			new Pair<String, Object>("request", request));
	}
	
	public AspectMessage<String, ?> communicateAspect(AspectMessage<String, Object> message) throws AsteriaClientException {
		// The message goes out typed as AspectMessage<String, Object>, but the reply is requested
		// through the raw AspectMessage.class and returned with a wildcard value type, so callers
		// must check the value types they read from it.
		return invokeMethod(CONTEXT, "communicateAspect", CallType.PROCESS, AspectMessage.class, 
				new Pair<String, Object>("message", message));
	}
}
