/*
 * Runs one flow request on a worker thread. It can first rebuild the request from a stored
 * checkpoint and checks the license when the mode is 6. It then checks out a session, builds an
 * execution context for the request's mode (or a breakable one when a debug request matches), runs
 * the flow and any chained next flows, and records the out parameters, the result and the metrics.
 * The fields _current and _context hold the work and the context in progress so other threads can
 * query the status or ask for a stop; run clears both in its finally block and then wakes any
 * threads waiting on the work info.
 */
package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointData;
import com.pelvonia.asteria.flowengine2.execute.BreakableContext;
import com.pelvonia.asteria.flowengine2.execute.DebugContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.execute.NormalExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ProfileContext;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.execute.TraceContext;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakPoint;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.MailboxAction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.NextFlowComponent;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowmetrics.framework.FlowMetricsRequestQueue;
import com.pelvonia.asteria.flowmetrics.framework.FlowMetricsWorkInfo;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.FlowDateFormat;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FlowWorker extends Worker {

	/**
	 * Work currently being executed; set in run before the context is built and cleared in run's
	 * finally block, and read from other threads by stopRequest and getCurrentWorkInfo.
	 */
	private FlowWorkInfo _current = null;
	/**
	 * Context of the flow now executing; chainFlow replaces it with each next flow's context, so
	 * status queries report the flow running at that moment.
	 */
	private ExecuteContext _context = null;

	@Override
	public void initialize() throws Exception {
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if (rm != null) {
			rm.add(this);
		}
	}

	@Override
	public void terminate() throws Exception {
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if (rm != null) {
			rm.remove(this);
		}
	}

	public static void terminateStatic(WorkerManager manager) {
		FlowEngine.term();
	}

	@Override
	public void stopRequest() {
		// Read into a local once so the null and status checks and the calls below all use the
		// same object even if run clears the field meanwhile.
		FlowWorkInfo info = _current;
		// status 3: running
		if (info != null && info.status() == 3) {
			// The cancel flag is set before resume so a suspended run wakes up with cancellation
			// already marked.
			info.setCanceled(true);
			info.resume();
		}
	}

	public FlowWorkInfo getCurrentWorkInfo() {
		return _current;
	}

	public RunningStatus getRunningStatus(RunningStatusRequest request, boolean bDeep) {
		// Returns null when no flow is running or when the work is not in status 3; otherwise the
		// context answers with bDeep passed through unchanged.
		ExecuteContext context = _context;
		if (context == null) {
			return null;
		}
		if (context.getWorkInfo().status() != 3) {
			return null;
		}
		return context.getRunningStatus(request, bDeep);
	}

	public String getCurrentComponentName(boolean bDeep) {
		ExecuteContext context = _context;
		if (context == null) {
			return null;
		}
		// Returns null when idle or when the context has no current component.
		Component c = context.getCurrentContext(bDeep).getCurrentComponent();
		if (c == null) {
			return null;
		}
		return c.getFullName();
	}

	@Override
	public void run(WorkInfo winfo) {
		// Resets this thread's date format time zone before any flow code runs on it.
		initWorker();
		FlowWorkInfo info = (FlowWorkInfo) winfo;
		// A checkpoint request loads its saved data by date and request id and restores session,
		// flow and variables into info before it starts; any failure is logged as 2709, and the
		// work is finished and waiters woken without executing anything.
		if(info.isCheckPoint()) {
			try {
				String requestId = info.getRequestId();
				CheckPointManager checkPointManager = FlowEngine.getCheckPointManager();
				Logger logger = checkPointManager.getLogger();
				CheckPointData checkPointData = getCheckPointData(checkPointManager, info.getDateForCheckPoint(), requestId);
				if(checkPointData == null) {
					logger.error(2706, requestId);
					throw new EngineException(2706, requestId);
				}
				checkPointData.setAdjustContext();

				setCheckPointInfoToWorkInfo(FlowEngine.getSessionManager(), FlowEngine.getProjectManager(), checkPointData,
						logger, info);
			} catch(Exception e) {
				FlowEngine.getLogger().error(2709, e);
				info.finish();
				notifyWorkInfo(info);
				return;
			}
		}
		info.start();
		Flow flow = info.getFlow();
		// mode 6 requires the enterprise plan license
		if (info.getMode() == 6) {
			try {
				ALM.check("plan-enterprise");
			} catch (LicenseException e) {
				FlowEngine.getLogger().error(9003);
				ExecuteResult result = new ExecuteResult(flow);
				result.addException(new ExecuteException(9003));

				info.setExecuteResult(result);
				info.finish();
				notifyWorkInfo(info);
				return;
			}
		}

		FlowSession session = info.getSession();
		// A request without a session gets a new one, stored on info so later steps and the caller
		// use the same session.
		if (session == null) {
			session = (FlowSession) FlowEngine.getSessionManager().createSession();
			info.setSession(session);
		}
		
		if (info.getTrigger()!=null) {
			info.getTrigger().countUp();
		}
		
		// Starts from the flow's own setting; after a normal run it is replaced by the result's
		// setting, so the flow's value only decides when execution throws.
		boolean bCloseSession = false;

		if (flow.isCloseSession() != null) {
			bCloseSession = flow.isCloseSession().booleanValue();
		}

		// Checked out for the whole run and checked back in by the finally block below.
		session.checkOut();

		_current = info;

		// For the first flow project and flow are passed as null; getContext may switch info to
		// mode 5 when a debug request matches.
		ExecuteContext context = getContext(info, null, null);
		try {

			SystemVariables sv = info.getSystemVariables();
			if (sv == null) {
				sv = new SystemVariables();
				info.setSystemVariables(sv);
			}
			context.setSystemVariables(sv);

			StreamDataObject stream = info.getStream();
			if (stream == null) {
				// A missing stream becomes the shared null-stream object, so the executer is
				// always given a stream object.
				stream = StreamDataNULL.INSTANCE;
			}

			FlowExecuter executer = createFlowExecuter(flow);
			// Published just before execution so status queries see the context only once it is
			// running.
			_context = context;
			ExecuteResult result = executer.execute(context, stream, info.getParam());
			result = chainFlow(info, result, context);
			bCloseSession = result.isCloseSession();
			info.setExecuteResult(result);
			setResultToFlowMetrics(context, result);
		} finally {
			// After chaining, _context holds the last flow's context, which is the one released
			// here.
			if (_context != null) {
				_context.release();
			}
			_current.finish();
			_current = null;
			_context = null;
			session.checkIn();
			// Depending on bCloseSession the session is removed from the manager or only reset.
			termSession(session, bCloseSession);
			notifyWorkInfo(info);
		}
	}

	/**
	 * Maps a context class to its mode number: normal 1, debug 2, profile 3, breakable 5. A
	 * TraceContext (mode 4) has no branch and throws unless it is also an instance of one of the
	 * tested classes.
	 */
	public static int getMode(ExecuteContext context) {
		if (context instanceof NormalExecuteContext) {
			return 1;
		} else if (context instanceof DebugContext) {
			return 2;
		} else if (context instanceof ProfileContext) {
			return 3;
		} else if (context instanceof BreakableContext) {
			return 5;
		}
		throw new IllegalStateException();
	}

	public static void initWorker() {
		// The date format instance is per thread, so it must be set on each worker thread that
		// runs flows.
		FlowDateFormat.getThreadInstance().setTimeZone(TimeZone.getDefault());
	}

	protected ExecuteContext getContext(FlowWorkInfo info, Project project, Flow flow) {
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if (rm != null) {
			FlowRequest debugRequest = null;
			// Mailbox triggers look for a debug request on the main flow first and then on the
			// attachment flow; a match adds a breakpoint on the flow that matched.
			if(info.getTrigger() != null && ("pop".equals(info.getTrigger().getType()) || "imap".equals(info.getTrigger().getType()))) {
				MailboxAction action = (MailboxAction)info.getTrigger().getRelatedObject();
				TriggerObject t = action.getMainFlow();
				debugRequest = rm.getDebugRequest(info, t.getOwnerName(), t.getProjectId().getName(), t.getFlowName());
				if(debugRequest == null && action.getAttachmentFlow()!=null) {
					t = action.getAttachmentFlow();
					debugRequest = rm.getDebugRequest(info, t.getOwnerName(), t.getProjectId().getName(), t.getFlowName());
				}
				if(debugRequest!=null) {
					debugRequest.addBreakInfo(new BreakPoint(t.getOwnerName(), t.getProjectId().getName(), t.getFlowName(), null)); 
				}
			} else {
				// Other triggers look up the debug request by project and flow, both null for the
				// first flow; a match also marks the work suspended.
				debugRequest = rm.getDebugRequest(info, project, flow);
				if (debugRequest != null) {
					info.setSuspended(true);
				}
			}
			if (debugRequest != null) {
				// switch to breakable mode
				info.setMode(5);
				info.setBreakInfoList(debugRequest.getBreakInfoList());
			}
		}

		// Mode 6 runs with a normal context once it has passed the license check. Any mode outside
		// 1 to 6 throws.
		switch (info.getMode()) {
		case 1:
		case 6:
			return new NormalExecuteContext(info);
		case 2:
			return new DebugContext(info);
		case 3:
			return new ProfileContext(info);
		case 4:
			return new TraceContext(info);
		case 5:
			BreakableContext context = new BreakableContext(info);
			List<BreakInfo> list = info.getBreakInfoList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					context.addBreakInfo(list.get(i));
				}
			}
			return context;
		}
		throw new IllegalStateException();
	}

	private static void notifyWorkInfo(FlowWorkInfo info) {
		synchronized (info) {
			// notifyAll needs the monitor of info, so it is taken here; threads waiting on the
			// work info wake up.
			info.notifyAll();
		}
	}

	public ExecuteContext getCurrentContext() {
		return _context;
	}

	/**
	 * Follows next-flow links until a result has none: each next flow gets a new context that
	 * inherits from the previous one, is run with the previous result's stream, and its result
	 * becomes the one checked by the loop. Returns the last result.
	 */
	private ExecuteResult chainFlow(FlowWorkInfo info, ExecuteResult result, ExecuteContext initialContext) {
		ExecuteContext context = initialContext;
		ExecuteContext prev = initialContext;
		while (result.hasNextFlow()) {
			SubFlowProperty prop = result.getNextFlowProperty();
			// The next flow's project defaults to the project of the component that ended the
			// flow; a project name in the property replaces only the name and keeps the owner, so
			// owner A with project P and property project Q gives (A, Q).
			ProjectId id = result.getEndComponent().getOwnerProject().getProjectId();
			String projectName = prop.getProjectName();
			if (projectName != null) {
				id = new ProjectId(id.getOwnerName(), projectName);
			}

			Flow flow = null;
			Project project = FlowEngine.getProjectManager().getProject(id);
			if (project != null) {
				flow = project.getFlow(prop.getFlowName());
			}
			if (flow == null) {
				// A missing project or flow logs error 3008 on the previous context, adds it to
				// the result, releases that context's transaction and returns at once, so no out
				// parameters or profile list are set.
				prev.error(3008, prop);
				result.addException(new ExecuteException(3008, prop));
				info.getSession().releaseTransaction(prev);
				return result;
			}
			context = getContext(info, project, flow);
			context.inherit(prev);

			StreamDataObject stream = result.getStream();
			Mapable params = null;
			// Parameters are passed only when the flow ended at a NextFlowComponent; other end
			// components pass null.
			if (result.getEndComponent() instanceof NextFlowComponent) {
				params = ((NextFlowComponent) result.getEndComponent()).getParams();
			}
			FlowExecuter executer = createFlowExecuter(flow);
			_context = context;
			result = executer.execute(context, stream, params);

			prev = context;
		}
		// Out parameters and the profile list come from the last context in the chain.
		doSetOutParam(info, context);
		if (info.getMode() == 3) {
			ProfileContext pcontext = (ProfileContext) context;
			result.setProfileList(pcontext.getProfileList());
		}
		return result;
	}

	private void doSetOutParam(FlowWorkInfo info, ExecuteContext context) {
		// Copies only public flow variables into the out parameters; with a public a and a private
		// b the result holds just a, and info is left unchanged when none are public.
		VariableList vl = context.getFlowVariables();
		if (vl.size() == 0) {
			return;
		}
		VariableList outParam = new VariableList();
		Iterator<String> it = vl.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (context.isFlowVariablePublic(key)) {
				outParam.putValue(key, vl.getValue(key));
			}
		}
		if (outParam.size() > 0) {
			info.setOutParam(outParam);
		}

	}

	protected void termSession(FlowSession session, boolean bCloseSession) {
		FlowSessionManager sm = FlowEngine.getSessionManager();
		if (bCloseSession) {
			sm.removeSession(session.getSessionId());
		} else {
			sm.resetSession(session.getSessionId());
		}
	}

	protected FlowExecuter createFlowExecuter(Flow flow) {
		return new FlowExecuter(flow);
	}
	
	private CheckPointData getCheckPointData(CheckPointManager manager, String date, String requestId) throws ConnectionException, ClassNotFoundException, SQLException, IOException {
		// Returns whatever the manager returns; run treats null as error 2706.
		return manager.get(date, requestId);
	}
	
	private void setCheckPointInfoToWorkInfo(FlowSessionManager sessionManager, ProjectManager projectManager,
			CheckPointData checkPointData, Logger logger, FlowWorkInfo info) throws EngineException {
		// get session
		FlowSession session = getFlowSession(sessionManager, checkPointData);
		// get flow
		ProjectId id = checkPointData.getProjectId();
		Project project = projectManager.getProject(id);
		if(project == null) {
			logger.error(2127, id);
			throw new EngineException(2127, id);
		}
		Flow flow = project.getFlow(checkPointData.getFlow());
		if(flow == null) {
			// For a missing flow the message names it as the project id, a dot and the flow name.
			String flowname = project.getProjectId().toString() + "." + checkPointData.getFlow();
			logger.error(2127, flowname);
			throw new EngineException(2127, flowname);
		}
		// set variables
		setVariablesToFlow(session, checkPointData, flow);
		checkPointData.applyPropertiesToWorkInfo(flow, session, info);
	}
	
	private void setVariablesToFlow(FlowSession session, CheckPointData checkPointData, Flow flow) throws EngineException {
		// Each saved external variable set replaces the flow's set of the same name with a new
		// instance built from the session and the saved request variables; saved flow variables
		// are then written into the flow's variables by name, overwriting current values.
		Map<String, ExternalVariables> exmap = checkPointData.getExternalVariablesMap();
		if(exmap.size()>0) {
			Iterator<String> ite = exmap.keySet().iterator();
			while(ite.hasNext()) {
				String key = ite.next();
				ExternalVariables ev = exmap.get(key);
				ExternalVariables nowEv = flow.getExternalVariables(ev._getVariablesName());
				ExternalVariables withStoredVariablesEv = nowEv.newInstance(session, ev._getRequestVariables());
				flow.addExternalVariables(withStoredVariablesEv);
			}
		}
		if(checkPointData.getFlowVaribales() != null) {
			VariableList vl = flow.getVariables();
			VariableList v = checkPointData.getFlowVaribales();
			for(int i=0; i<v.size();i++) {
				vl.putValue(v.getName(i), v.getValue(i));
			}
		}
	}
	
	private FlowSession getFlowSession(FlowSessionManager sessionManager,
			CheckPointData checkPointData) throws EngineException {
		String sessionId = checkPointData.getSessionId();
		// Without a saved session id a new random id is used, so getOrCreateSession makes a fresh
		// session with the saved lifetime.
		if(sessionId == null) {
			sessionId = new UUID().toString();
		}

		long lifeTime = checkPointData.getLifetime();

		FlowSession session = (FlowSession) sessionManager.getOrCreateSession(sessionId, lifeTime);

		String sessionUserName = checkPointData.getSessionUserName();
		// The saved user is set only when the session has no user yet; a lookup failure becomes
		// error 2130 with the user name.
		if (session.getUser() == null && sessionUserName != null) {
			try {
				session.setUser(getAACUser(sessionUserName));
			} catch (AACException e) {
				throw new EngineException(2130, sessionUserName);
			}
		}
		return session;
	
	}	


	private User getAACUser(String userName) throws AACException {
		// The user is looked up through the AAC client acting as the engine's super user.
		return FlowEngine.getAACClient().getUser(FlowEngine.getSuperUser(), userName);
	}

	private void setResultToFlowMetrics(ExecuteContext context, ExecuteResult result) {
		// Metrics end name: the end component's full name; if there is none, the component of the
		// first FlowException in the result; if there is no such exception, "Unknown". The status
		// is then set and the metrics are queued.
		Component end = result.getEndComponent();
		if (end == null) {
			context.getFlowMetrics().setEndComponentName("Unknown");
			for (int i = 0; i < result.getExceptionCount(); i++) {
				Exception e = result.getException(i);
				if (e instanceof FlowException) {
					FlowException fe = (FlowException) e;
					context.getFlowMetrics().setEndComponentName(fe.getComponent().getFullName());
					break;
				}
			}
		} else {
			context.getFlowMetrics().setEndComponentName(end.getFullName());
		}
		context.getFlowMetrics().setStatus(result.status());
		FlowMetricsRequestQueue.getInstance().addWorkInfo(new FlowMetricsWorkInfo(context.getFlowMetrics()));
	}
}
