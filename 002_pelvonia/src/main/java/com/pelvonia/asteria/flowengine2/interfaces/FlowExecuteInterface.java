/*
 * Holds the static entry points that clients use to run and control flows. Requests are turned
 * into a FlowWorkInfo by createWorkInfo and then handed to the engine's request queue manager,
 * either returning the request id at once (post) or waiting for the result (execute). The
 * debugging calls (resume, step, suspend, break points, kill) first call getSession, so a failure
 * there ends the call with CommunicationException before the RunningStatusManager is used. Mapper
 * runs go to a debug handler or a simulator, and retry and rerun put a request back on the queue
 * from its checkpoint record.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.execute.BreakableContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.MappingDebugHandler;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.MappingSimulator;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.framework.RequestQueueManager;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.SQLException;

public class FlowExecuteInterface extends FlowClientInterface {
	
	/**
	 * Resolves the optional login session, the project and the flow, checks the invoke permission,
	 * finds or creates the execution session, and copies the request's settings into a new
	 * FlowWorkInfo. A missing project or flow throws 2127; for a missing flow the message names
	 * "project.flow".
	 */
	public static FlowWorkInfo createWorkInfo(String loginid, FlowRequest request)
		throws CommunicationException, EngineException {
		FlowSession loginSession = null;
		if(loginid != null){
			loginSession = getSession(loginid);
		}
		ProjectId id = new ProjectId(request.getUserName(), request.getProjectName());
		Project project = FlowEngine.getProjectManager().getProject(id);
		if(project == null){
			log.error(2127, id);
			throw new EngineException(2127, id);
		}
		Flow flow = project.getFlow(request.getFlowName());
		if(flow == null){
			String flowname = id.toString() + "."+ request.getFlowName();
			log.error(2127, flowname);
			throw new EngineException(2127,flowname);
		}
		// The permission check runs only when a login id was given, so calls without a login skip
		// it.
		if(loginSession != null && !flow.isInvokeAllowed(loginSession.getUser().getCanonicalName())){
			String username = loginSession.getUser().getCanonicalName();
			String flowname = flow.getFullName();
			log.error(2159, username, flowname);
			throw new EngineException(2159, username, flowname);
		}
		
		FlowSessionManager sm = FlowEngine.getSessionManager();
		FlowSession session = null;
		// Lookup and creation happen under the session manager's lock so that two requests with
		// the same session id cannot both find nothing and each create a session.
		synchronized(sm) {
			session = (FlowSession)sm.getSession(request.getSessionId());
			if(session == null){
				// With no session id the manager picks the id; otherwise the new session takes the
				// id from the request.
				if(request.getSessionId() == null){
					session = (FlowSession)sm.createSession(request.getLifetime());
				}else{
					session = (FlowSession)sm.createSession(request.getSessionId(),request.getLifetime());
				}
				// A user is set only on a new session with none; the login user wins when the
				// request asks for it and a login exists, else the named execute user is fetched
				// from the AAC client as the super user, with an AACException turned into 2130.
				// With neither, the session keeps no user.
				if(session.getUser() == null){
					if(request.isLoginUserAsExecuteUser() && loginSession != null){
						session.setUser(loginSession.getUser());
					}else if(request.getExecuteUserName() != null){
						//UserIdはStringではなくAAC側のオブジェクトを使う
						try {
							session.setUser(FlowEngine.getAACClient().getUser(FlowEngine.getSuperUser(),request.getExecuteUserName()));
						} catch (AACException e) {
							throw new EngineException(2130, request.getExecuteUserName());
						}
					}
				}
			}
		}
		FlowWorkInfo info = new FlowWorkInfo(request.getRequestId());

		info.setFlow(flow);
		info.setMode(request.getExecuteMode());
		info.setSession(session);
		info.setStream(request.getStream());
		info.setParam(request.getParams());
		info.setBreakInfoList(request.getBreakInfoList());
		if(request.getSystemVariables() != null){
			info.setSystemVariables(new SystemVariables(request.getSystemVariables()));
		}
		// Execute mode 6 goes to the high priority queue; other modes keep the queue type
		// FlowWorkInfo starts with.
		if(request.getExecuteMode() == 6){
			info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY);
		}

		// A FlowRequestWithTrigger with a trigger type gets a GenericTrigger of that type, named
		// when a trigger name is present; any other request gets a Client trigger.
		if(request instanceof FlowRequestWithTrigger){
			FlowRequestWithTrigger sub = null;
			sub = (FlowRequestWithTrigger)request;
			if(sub.getTriggerType() != null){
				if(sub.getTriggerName() != null){
					info.setTrigger(new GenericTrigger(sub.getTriggerType(),sub.getTriggerName()));
				}else{
					info.setTrigger(new GenericTrigger(sub.getTriggerType()));
				}
			}else{
				info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.Client));
			}
		}else{
			info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.Client));
		}

		return info;
	}
		
	/**
	 * 利用者名，プロジェクト名，フロー名，実行ユーザーをFlowRequestに設定すれば、
	 * FlowWorkInfoに登録し、実行を待つ。
	 * 
	 * @param FlowRequest request FlowRequest 該当するフロー実行情報
	 * @return String フロー実行時のrequestId
	 */
	public static String post(FlowRequest request)
		throws CommunicationException, EngineException {
		
		// Posts with no login, so the invoke permission check is skipped, and the request is not
		// suspended.
		return FlowExecuteInterface.post(null,request,false);
	}
	public static String post(String loginid, FlowRequest request, boolean bSuspend)
		throws CommunicationException, EngineException {

		return post(loginid, request, bSuspend, false);
	}
	/**
	 * The flags are set before addWorkInfo so the queue sees them from the start; the request id
	 * is returned without waiting for the flow to run.
	 */
	public static String post(String loginid, FlowRequest request, boolean bSuspend, boolean cleanUnusedResultStream)
		throws CommunicationException, EngineException {

		debug(EVENT_SESSION,203,"post");
		FlowWorkInfo info = createWorkInfo(loginid, request);
		info.setSuspended(bSuspend);
		info.setCleanResultOnFinish(cleanUnusedResultStream);
		FlowEngine.getRequestQueueManager().addWorkInfo(info);
		return info.getRequestId();
	}
	
	/**
	 * Returns null when the engine has no RunningStatusManager.
	 */
	public static String postDebugRequest(String loginId, FlowRequest request)
		throws CommunicationException, EngineException {
		
		debug(EVENT_SESSION,203,"postDebugRequest");
		getSession(loginId);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		return rm.postDebugRequest(request);
	}
	
	/**
	 * 利用者名，プロジェクト名，フロー名，実行ユーザーをFlowRequestに設定すれば、
	 * フローを実行する。
	 * 
	 * @param FlowRequest request FlowRequest 該当するフロー実行情報
	 * @return FlowReponse 該当するフロー実行結果
	 */
	public static FlowResponse execute(FlowRequest request) 
		throws CommunicationException, EngineException {
		return execute(null, request);
	}
	/**
	 * Queues the request and then blocks for up to the flow's timeout. A null result throws 2141
	 * when the work info status is 0, and 2160 otherwise.
	 */
	public static FlowResponse execute(String loginid, FlowRequest request) 
		throws CommunicationException, EngineException {
		
		debug(EVENT_SESSION,203,"execute");
		FlowWorkInfo info = createWorkInfo(loginid, request);
		FlowEngine.getRequestQueueManager().addWorkInfo(info);
		Flow flow = info.getFlow();
		FlowSession session = info.getSession();
		
		ExecuteResult result = info.waitExecute(flow.getTimeout());
		if(result == null){
			if(info.status() == 0){
				throw new EngineException(2141, session, flow.getFullName()); 
			}else{
				throw new EngineException(2160, flow.getFullName()); 
			}
		}
		FlowResponse response = new FlowResponse(session.getSessionId(), result);
		try {
			if(response != null){
				// Result streams are always converted with cleaning on; the second flag is true
				// only for execute mode 5. A StreamException becomes ExecuteException 2064.
				response.convertResultStreamToDefaultStrategy(true, request.getExecuteMode() == 5 );
			}
		} catch (StreamException e) {
			throw new ExecuteException(2064, e);
		}
		return response;
	}
	
	/**
	 * Reads one serialized FlowRequest from the bytes and posts it with no login, not suspended,
	 * and with unused result streams cleaned on finish. Class resolution is filtered by
	 * isAllowedClass.
	 */
	public static String postByBytes(byte[] request) 
		throws CommunicationException, EngineException {
		FlowRequest req = null;
		try( ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(new ByteArrayInputStream(request)){
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// A rejected name raises InvalidClassException, which is an IOException and so
					// becomes EngineException 2149 like any other read failure.
					if(!isAllowedClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "class not allowed");
					return super.resolveClass(desc);
				}
			} ){
			req = (FlowRequest)ois.readObject();
		}catch(ClassNotFoundException e){
			throw new EngineException(2149, "postByBytes", e);
		}catch(IOException e){
			throw new EngineException(2149, "postByBytes", e);
		}
		return FlowExecuteInterface.post(null,req,false,true);
	}
	
	/** The classes a posted request may hold; the SOAP interface reads its requests with the same list. */
	public static boolean isAllowedClass(String name) {
		// A plain prefix test on the class name: a name starting with "[" is an array type such as
		// "[Ljava.lang.String;", and subpackages pass too, so "java.util.concurrent.x" is accepted
		// while "javax.management.x" is not.
		return name.startsWith("[")
			|| name.startsWith("com.pelvonia.asteria.")
			|| name.startsWith("java.lang.")
			|| name.startsWith("java.util.")
			|| name.startsWith("java.math.")
			|| name.startsWith("java.sql.");
	}
	
	/**
	 * Returns null when there is no RunningStatusManager, otherwise whatever killFlow on it
	 * returns.
	 */
	public static String killFlow(String sessionid,String requestId, int timeout)
		throws CommunicationException, EngineException, Exception {
		
		debug(EVENT_SESSION,203,"killFlow");
		getSession(sessionid);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		return rm.killFlow(requestId,timeout);
	}
	
	public static RunningStatus resume(String sessionid, RunningStatusRequest request, int timeout,boolean bDeep)
		throws CommunicationException, ExecuteException {
		
		debug(EVENT_SESSION,203,"resume");
		getSession(sessionid);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		// After a resume, result streams are cleaned only when the status is 1 or 3, and the
		// second flag follows whether the status has a breakable context; step, stepOver and
		// stepOut below convert their results the same way.
		RunningStatus rs = rm.resume(request, timeout, bDeep);
		if(rs != null){
			boolean doClean = rs.status() == 1 || rs.status() == 3;
			rs.convertResultStreamToDefaultStrategy(doClean, rs.hasBreakableContext());
		}
		return rs;
	}

	public static RunningStatus step(String sessionid, RunningStatusRequest request, int timeout)
		throws CommunicationException, ExecuteException {
		
		debug(EVENT_SESSION,203,"step");
		getSession(sessionid);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		RunningStatus rs = rm.step(request, timeout);
		if(rs != null){
			boolean doClean = rs.status() == 1 || rs.status() == 3;
			rs.convertResultStreamToDefaultStrategy(doClean, rs.hasBreakableContext());
		}
		return rs;
	}
	
	public static RunningStatus stepOver(String sessionid, RunningStatusRequest request, int timeout)
		throws CommunicationException, ExecuteException {
		
		debug(EVENT_SESSION,203,"stepOver");
		getSession(sessionid);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		RunningStatus rs = rm.stepOver(request, timeout);
		if(rs != null){
			boolean doClean = rs.status() == 1 || rs.status() == 3;
			rs.convertResultStreamToDefaultStrategy(doClean, rs.hasBreakableContext());
		}
		return rs;
	}
	
	public static RunningStatus stepOut(String sessionid, RunningStatusRequest request, int timeout)
		throws CommunicationException, ExecuteException {
		
		debug(EVENT_SESSION,203,"stepOut");
		getSession(sessionid);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		RunningStatus rs = rm.stepOut(request, timeout);
		if(rs != null){
			boolean doClean = rs.status() == 1 || rs.status() == 3;
			rs.convertResultStreamToDefaultStrategy(doClean, rs.hasBreakableContext());
		}
		return rs;
	}
	
	/**
	 * The break point is first offered to a pending debug request; only when that returns false is
	 * it added to the running context. No context throws 2301, and a context that is not a
	 * BreakableContext throws 2302.
	 */
	public static void setBreakInfo(String sessionId, String requestId, BreakInfo bi)
		throws CommunicationException, EngineException {
		
		debug(EVENT_SESSION,203,"setBreakInfo");
		getSession(sessionId);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return;
		
		if(rm.setBreakInfoToDebugRequest(requestId, bi)) return;
		
		ExecuteContext context = rm.getContext(requestId);
		if(context == null) throw new EngineException(2301, requestId);
		if(!(context instanceof BreakableContext)) throw new EngineException(2302, requestId);
		((BreakableContext)context).addBreakInfo(bi);
	}
	/**
	 * Mirrors setBreakInfo, except that a missing context returns quietly instead of throwing
	 * 2301.
	 */
	public static void removeBreakInfo(String sessionId, String requestId, BreakInfo bi)
		throws CommunicationException, EngineException {
		
		debug(EVENT_SESSION, 203,"removeBreakInfo");
		getSession(sessionId);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return;
		
		if(rm.removeBreakInfoFromDebugRequest(requestId, bi)) return;
		
		ExecuteContext context = rm.getContext(requestId);
		if(context == null) return;
		if(!(context instanceof BreakableContext)) throw new EngineException(2302, requestId);
		((BreakableContext)context).removeBreakInfo(bi);
	}
	public static RunningStatus suspend(String sessionid, RunningStatusRequest request, int timeout,boolean bDeep)
		throws CommunicationException, ExecuteException {
		
		debug(EVENT_SESSION,203,"suspend");
		getSession(sessionid);
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if(rm == null)return null;
		
		RunningStatus rs = rm.suspend(request, timeout, bDeep);
		if(rs != null){
			//suspend ではlocal stream は削除しない
			rs.convertResultStreamToDefaultStrategy(rs.hasBreakableContext());
		}
		return rs;
	}
	
	/**
	 * Mapping request types 3 and 4 go to the debug handler without a session lookup; any other
	 * type runs in the simulator as the login user of sessionid.
	 */
	public static MappingResult executeMapper(String sessionid, MappingRequest request)
		throws CommunicationException, EngineException {
		debug(EVENT_SESSION, 203,"executeMapper");
		if(request.getMappingRequestType() == 3 || request.getMappingRequestType() == 4){
			MappingDebugHandler debughandler = new MappingDebugHandler(log);
			return debughandler.getResult(request);
		}else{
			MappingSimulator simulator = new MappingSimulator(getLoginUser(sessionid), log);
			return simulator.simulate(request);	
		}
	}
	
	public static String retry(String sessionid, String yyyyMMdd, String requestId)
		throws ExecuteException, ConnectionException, SQLException, IOException{
		
		//checkpointからのリクエスト再投入。
		return reexecute(sessionid, yyyyMMdd,requestId, true);
	}
	
	public static String rerun(String sessionid, String yyyyMMdd, String requestId)
		throws ExecuteException, ConnectionException, SQLException, IOException{
		
		//checkpointからのリクエスト再投入。
		return reexecute(sessionid, yyyyMMdd,requestId, false);
	}

	/**
	 * Being static and synchronized, all reruns and retries run one at a time on the class lock,
	 * so two calls for the same request cannot both pass the queue check below and queue it twice.
	 * A failed enterprise license check throws 9003.
	 */
	private synchronized static String reexecute(String sessionid, String yyyyMMdd, String requestId, boolean retry)
		throws ExecuteException, ConnectionException, SQLException, IOException{

		debug(EVENT_SESSION,203,"rerun");
		try{
			ALM.check("plan-enterprise");
		}catch(LicenseException e){
			throw new ExecuteException(9003);
		}

		CheckPointManager checkPointManager = FlowEngine.getCheckPointManager();

		String serverStatus = checkPointManager.getServerStatus();
		// Only the server status "normal" is accepted; any other value, null included, throws 2189
		// carrying that status.
		if(serverStatus != null && serverStatus.equals("normal")){
			CheckPointInfo checkPointInfo = checkPointManager.getRerunnableRequests(yyyyMMdd,requestId);
			if(checkPointInfo != null){
				// The owning server prepares the checkpoint itself; another server may take it
				// over only when the record allows it, else 2186, and a failed ownership change
				// throws 2184.
				if (checkPointInfo.getOwnerServerId() != null &&
					checkPointInfo.getOwnerServerId().equals(FlowEngine.getServerId())) {
					checkPointManager.prepare(yyyyMMdd, requestId);
				} else {
					if (!checkPointInfo.canOtherServerRetry()) {
						throw new ExecuteException(2186, requestId);
					}
					try {
						checkPointManager.changeOwner(yyyyMMdd, requestId);
					} catch (ConnectionException | SQLException ex) {
						throw new ExecuteException(2184,requestId);
					}
				}

				// The queue type is taken from the name stored in the checkpoint record, and a
				// queue that is not ready throws 2187. The owner step above has already run by
				// this point.
				RequestQueue.TYPE queueType =
					RequestQueue.getRequestQueueType(checkPointInfo.getRequestQueueTypeName());

				RequestQueueManager requestQueueManager = FlowEngine.getRequestQueueManager();
				if(!requestQueueManager.isReady(queueType)){
					throw new ExecuteException(2187, requestId);
				}
				if(requestQueueManager.getWorkInfo(requestId) == null){
					// The new info carries only the id, the checkpoint date, the queue type and
					// the flags, with no flow or session set, unlike createWorkInfo; retry sets
					// auto retry and rerun does not.
					FlowWorkInfo info = new FlowWorkInfo(requestId);
					info.setRequestQueueType(queueType);
					info.setDateForChekPoint(yyyyMMdd);
					info.setAutoRetry(retry?true:false);
					info.setCleanResultOnFinish(true);
					info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.CheckPointManager));
					requestQueueManager.addWorkInfo(info);
					return info.getRequestId();
				}else{
					//完了待ちエラー
					throw new ExecuteException(2184,requestId);
				}
			}else{
				//checkpoint情報が取れない エラー
				try{
					// A request still preparing or running gives 2184; any other status, or an
					// error while reading it, falls through to 2183.
					String status = checkPointManager.getRequestStatus(yyyyMMdd,requestId);
					if (status != null && (status.equals("preparing") || status.equals("running"))) {
						throw new ExecuteException(2184, requestId);
					}
				}catch(ConnectionException | SQLException | IOException ignore){}
				throw new ExecuteException(2183, requestId);
			}
		}else{
			throw new ExecuteException(2189, requestId, serverStatus);
		}
	}
}
