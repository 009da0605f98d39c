/*
 * Static entry points for client requests to the flow engine. They start flows asynchronously or
 * synchronously, control running or debug executions, manage breakpoints and run mapper
 * simulations. createWorkInfo is the shared first step: it resolves the project and flow, checks
 * the login user's invoke permission, finds or creates the execution session under the session
 * manager's lock, and packs the request into a FlowWorkInfo. post queues that work and returns its
 * request id, while execute queues it and waits for the result. Most control methods call
 * getSession with the caller's id, discard the result, and delegate to the RunningStatusManager.
 * They return null or do nothing when no manager exists.
 */
package com.pelvonia.asteria.flowengine2.soap;

import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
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
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * log, debug, getSession and getLoginUser used below come from FlowClientInterface.
 */
public class FlowExecuteInterface extends FlowClientInterface
{
    /**
     * loginid is optional. With null there is no invoke-permission check and no login user that
     * the new session could adopt.
     */
    public static FlowWorkInfo createWorkInfo(
        String loginid,
        FlowRequest request)
        throws CommunicationException, EngineException
    {
        FlowSession loginSession = null;
        if(loginid != null)
            loginSession = getSession(loginid);
        
        // get executing flow
        ProjectId id = new ProjectId(request.getUserName(),
                                     request.getProjectName());
        Project project =
                FlowEngine.getProjectManager().getProject(id);
        // A missing project gives 2127 with the project id. A missing flow gives 2127 with the id,
        // a dot and the flow name.
        if(project == null) {
            log.error(2127, id);
            throw new EngineException(2127, id);
        }
        Flow flow = project.getFlow(request.getFlowName());
        if(flow == null) {
            String flowname = id.toString() + '.' + request.getFlowName();
            log.error(2127, flowname);
            throw new EngineException(2127, flowname);
        }
        
        // check the authority
        if(loginSession != null
                && !flow.isInvokeAllowed(loginSession.getUser().getCanonicalName())) {
            String username = loginSession.getUser().getCanonicalName();
            String flowname = flow.getFullName();
            log.error(2159, username, flowname);
            throw new EngineException(2159, username, flowname);
        }

        // Locking on the session manager makes the lookup and the creation one step for callers
        // here. Two concurrent requests carrying the same new session id therefore end up sharing
        // one session instead of each creating one.
        FlowSessionManager sm = FlowEngine.getSessionManager();
        FlowSession session = null;
        synchronized(sm) {
            session = (FlowSession) sm.getSession(request.getSessionId());
            if(session == null) {
                // Without a session id the manager picks one; otherwise the new session takes the
                // requested id. Both use the requested lifetime.
                if(request.getSessionId() == null)
                    session = (FlowSession) sm.createSession(request.getLifetime());
                else
                    session = (FlowSession) sm.createSession(
                                                            request.getSessionId(),
                                                            request.getLifetime());
                // A user is assigned only to a session without one, so a reused session keeps its
                // user. The login user wins when the request asks for it and a login exists.
                // Otherwise the named execute user is fetched through AAC, where a failure gives
                // 2130; otherwise the session has no user.
                if(session.getUser() == null) {
                    if(request.isLoginUserAsExecuteUser()
                        && loginSession != null)
                        session.setUser(loginSession.getUser());
                    else if(request.getExecuteUserName() != null) {
                        try {
                            session.setUser(FlowEngine.getAACClient().getUser(
                                FlowEngine.getSuperUser(),
                                request.getExecuteUserName()));
                        } catch (AACException e) {
                            throw new EngineException(
                                2130, request.getExecuteUserName());
                        }
                    }
                }
            }
        }

        // The request's own id is carried through, and post returns it to the caller for later
        // control calls.
        FlowWorkInfo info = new FlowWorkInfo(request.getRequestId());
        info.setFlow(flow);
        info.setMode(request.getExecuteMode());
        info.setSession(session);
        info.setStream(request.getStream());
        info.setParam(request.getParams());
        info.setBreakInfoList(request.getBreakInfoList());
        // System variables are wrapped only when the request supplies them; otherwise none are set
        // on the work.
        if(request.getSystemVariables() != null)
            info.setSystemVariables(new SystemVariables(request.getSystemVariables()));

        return info;
    }
    
    /**
     * Anonymous, non-suspended asynchronous start.
     */
    public static String post(FlowRequest request)
        throws CommunicationException, EngineException
    {
        return post(null, request, false);
    }

    public static String post(
        String loginid,
        FlowRequest request,
        boolean bSuspend)
        throws CommunicationException, EngineException
    {
        debug(EVENT_SESSION, 203, "post");
        FlowWorkInfo info = createWorkInfo(loginid, request);
        // The suspended flag is set before queueing, so it is already in place when the work is
        // picked up.
        info.setSuspended(bSuspend);

        FlowEngine.getRequestQueueManager().addWorkInfo(info);
        
        return info.getRequestId();
    }
    
    /**
     * Hands the request to the running status manager instead of the request queue, and returns
     * whatever id that manager gives back.
     */
    public static String postDebugRequest(
        String loginId,
        FlowRequest request)
        throws CommunicationException, EngineException
    {
        debug(EVENT_SESSION, 203, "postDebugRequest");
        getSession(loginId);

        RunningStatusManager rm =
                FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.postDebugRequest(request);
    }
        
    public static FlowResponse execute(FlowRequest request)
        throws CommunicationException, EngineException, Exception
    {
        return execute(null, request);
    }

    /**
     * Synchronous start that blocks for up to the flow's timeout. Unlike the SOAP path, exceptions
     * raised during execution stay inside the returned result, which is paired with the session
     * id.
     */
    public static FlowResponse execute(
        String loginid,
        FlowRequest request)
        throws CommunicationException, EngineException
    {
        debug(EVENT_SESSION, 203, "execute");
        FlowWorkInfo info = createWorkInfo(loginid, request);

        FlowEngine.getRequestQueueManager().addWorkInfo(info);
        
        Flow flow = info.getFlow();
        FlowSession session = info.getSession();

        // wait for execute.
        ExecuteResult result = info.waitExecute(flow.getTimeout());
        // No result in time: status 0 raises 2141 with the session, and any other status raises
        // 2160 with only the flow name.
        if(result == null) {
            if(info.status() == 0) {
                throw new EngineException(2141, session, flow.getFullName());
            }
            else {
                throw new EngineException(2160, flow.getFullName());
            }
        }

        return new FlowResponse(session.getSessionId(), result);
    }

    /**
     * The bytes must be a Java-serialized FlowRequest. Each class name is checked through the
     * interfaces-package FlowExecuteInterface before it is resolved. That class is fully qualified
     * because it shares this class's simple name.
     */
    public static String postByBytes(byte [] request)
        throws CommunicationException, EngineException
    {
        try {
            ObjectInputStream ois =
                new ObjectInputStream(new ByteArrayInputStream(request)) {
                    protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                    {
                        // A refused class raises InvalidClassException, which is an IOException,
                        // so it ends up as code 2149 like any stream error.
                        if(!com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface.isAllowedClass(desc.getName()))
                            throw new InvalidClassException(desc.getName(),
                                                            "class not allowed");
                        return super.resolveClass(desc);
                    }
                };
            return post(null, (FlowRequest) ois.readObject(), false);
        } catch (ClassNotFoundException e) {
            throw new EngineException(2149, "postByBytes", e);
        } catch (IOException e) {
            throw new EngineException(2149, "postByBytes", e);
        }
    }

    /**
     * Returns the manager's answer for the given request id, or null when no running status
     * manager exists.
     */
    public static String killFlow(
        String sessionid,
        String requestId,
        int timeout)
        throws CommunicationException, EngineException, Exception
    {
        debug(EVENT_SESSION, 203, "killFlow");
        getSession(sessionid);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.killFlow(requestId, timeout);
    }
    
    /**
     * resume, step, stepOver and stepOut follow one pattern: look up the session, then delegate
     * with the timeout. resume and suspend also pass bDeep through.
     */
    public static RunningStatus resume(
        String sessionid,
        RunningStatusRequest request,
        int timeout,
        boolean bDeep)
        throws CommunicationException, ExecuteException, EngineException
    {
        debug(EVENT_SESSION, 203, "resume");
        getSession(sessionid);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.resume(request, timeout, bDeep);
    }

    public static RunningStatus step(
        String sessionid,
        RunningStatusRequest request,
        int timeout)
        throws CommunicationException, ExecuteException, EngineException
    {
        debug(EVENT_SESSION, 203, "step");
        getSession(sessionid);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.step(request, timeout);
    }
    
    public static RunningStatus stepOver(
        String sessionid,
        RunningStatusRequest request,
        int timeout)
        throws CommunicationException, ExecuteException, EngineException
    {
        debug(EVENT_SESSION, 203, "stepOver");
        getSession(sessionid);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.stepOver(request, timeout);
    }
    
    public static RunningStatus stepOut(
        String sessionid,
        RunningStatusRequest request,
        int timeout)
        throws CommunicationException, ExecuteException, EngineException
    {
        debug(EVENT_SESSION, 203, "stepOut");
        getSession(sessionid);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.stepOut(request, timeout);
    }

    /**
     * A breakpoint goes first to a pending debug request with this id, if the manager accepts it
     * there. Otherwise it goes to the running context, where a missing context gives 2301 and a
     * non-breakable one gives 2302.
     */
    public static void setBreakInfo(
        String sessionId,
        String requestId,
        BreakInfo bi)
        throws CommunicationException, EngineException
    {
        debug(EVENT_SESSION, 203, "setBreakInfo");
        getSession(sessionId);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return;
        
        if(rm.setBreakInfoToDebugRequest(requestId, bi))
            return;
        
        ExecuteContext context = rm.getContext(requestId);
        if(context == null)
            throw new EngineException(2301, requestId);
        if(!(context instanceof BreakableContext))
            throw new EngineException(2302, requestId);
        
        ((BreakableContext) context).addBreakInfo(bi);
    }
    
    /**
     * Same routing as setBreakInfo, except that a missing running context is ignored silently
     * instead of raising 2301.
     */
    public static void removeBreakInfo(
        String sessionId,
        String requestId,
        BreakInfo bi)
        throws CommunicationException, EngineException
    {
        debug(EVENT_SESSION, 203, "removeBreakInfo");
        getSession(sessionId);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return;
        
        if(rm.removeBreakInfoFromDebugRequest(requestId, bi))
            return;
        
        ExecuteContext context = rm.getContext(requestId);
        if(context == null)
            return;
        if(!(context instanceof BreakableContext))
            throw new EngineException(2302, requestId);
        
        ((BreakableContext) context).removeBreakInfo(bi);
    }

    /**
     * Declares no EngineException, unlike the other control methods.
     */
    public static RunningStatus suspend(
        String sessionid,
        RunningStatusRequest request,
        int timeout,
        boolean bDeep)
        throws CommunicationException, ExecuteException
    {
        debug(EVENT_SESSION, 203, "suspend");
        getSession(sessionid);
        
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        
        return rm.suspend(request, timeout, bDeep);
    }

    /**
     * Types 3 and 4 go to the debug handler without looking up any session. Other types run a
     * simulation as the login user resolved from sessionid.
     */
    public static MappingResult executeMapper(
        String sessionid,
        MappingRequest request)
        throws CommunicationException, EngineException
    {
        debug(EVENT_SESSION, 203, "executeMapper");
        
        if(request.getMappingRequestType() == 3
            || request.getMappingRequestType() == 4) {
            MappingDebugHandler debughandler
                = new MappingDebugHandler(log);
            return debughandler.getResult(request);
        }
        else {
            MappingSimulator simulator =
                new MappingSimulator(getLoginUser(sessionid), log);
            return simulator.simulate(request);
        }
    }
}
