/*
 * Client-side proxy that forwards flow engine operations to a remote service through the inherited
 * invokeMethod, passing the FLOW context on every call. Each public method packs its arguments
 * into named Pair values, names the remote operation and its call type, and gives the class it
 * expects back. The short overloads only fill in default flags or timeouts and delegate to the
 * full form. Every AsteriaClientException from the base class is rethrown as FlowClientException,
 * so callers deal with one exception type. Login state is held by the base class: login sets it
 * up, and post, postDebugRequest, execute and rerun call checkLogin before they invoke.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.uuid.UUID;

/**
 * Adds the ExecuteClient operations on top of the session handling inherited from
 * AsteriaSessionClientRest; the class itself keeps no mutable state, only the constant context.
 */
public class FlowExecuteClientRest extends AsteriaSessionClientRest implements ExecuteClient {

    /**
     * Shared by getContextType and every invokeMethod call, so all operations here go to the same
     * context; changing it moves every call at once.
     */
    private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.FLOW;


    /**
     * Builds the client on a call handler; transport and session handling are left to the base
     * class.
     */
    public FlowExecuteClientRest(CallHandlerInterface callHandler) {
        super(callHandler);
    }

	/**
	 * Builds the client from an existing REST client; what is carried over is decided by the base
	 * class constructor.
	 */
	public FlowExecuteClientRest(AsteriaSessionClientRest client) {
        super(client);
    }
    
    
    /**
     * Exposes the same constant passed to invokeMethod, so anything that routes by context type
     * sees FLOW.
     */
    public CallHandlerInterface.ContextType getContextType(){
        return CONTEXT;
    }
    
    
    

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#post(com.pelvonia.asteria.flowengine2.soap.FlowRequest)
     */
    public String post(FlowRequest request) throws FlowClientException {
        // Shortest form: not suspended and result streams kept, reached through the two-flag
        // overload.
        return post(request, false);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#post(com.pelvonia.asteria.flowengine2.soap.FlowRequest, boolean)
     */
    public String post(FlowRequest request, boolean bSuspend) throws FlowClientException {
        // Keeps unused result streams by passing false for the clean flag.
        return post(request, bSuspend, false);
    }

    /**
     * bCleanUnusedResultStream is sent as "bCleanResult"; the server drops result streams no one reads.
     */
    public String post(FlowRequest request, boolean bSuspend, boolean bCleanUnusedResultStream) throws FlowClientException {
        try {
            // Runs before the session id is filled in, so a failed login check leaves the caller's
            // request unchanged.
            checkLogin();
            if (request.getSessionId() == null) {
                // A fresh UUID string is written into the caller's own request object, so it is
                // still set after the call returns.
                request.setSessionId(new UUID().toString());
            }
            // The three parameter names must match what the remote post operation reads; the clean
            // flag goes out under the key "bCleanResult", not under its Java name. The String
            // result is returned as is.
            return invokeMethod(CONTEXT, "post", CallHandlerInterface.CallType.PROCESS, String.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("bSuspend", bSuspend)
                                , new Pair<String,Object>("bCleanResult", bCleanUnusedResultStream));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    public String postDebugRequest(FlowRequest request) throws FlowClientException {
        try {
            checkLogin();
            // Sends only the request; unlike post, no session id is filled in here, so the request
            // is passed exactly as the caller built it.
            return invokeMethod(CONTEXT, "postDebugRequest", CallHandlerInterface.CallType.PROCESS, String.class
                                , new Pair<String,Object>("request",request));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#execute(com.pelvonia.asteria.flowengine2.soap.FlowRequest)
     */
    public FlowResponse execute(FlowRequest request) throws FlowClientException {
        try {
            checkLogin();
            // Same session id defaulting as post, so execute and post treat a request with no
            // session id alike.
            if (request.getSessionId() == null) {
                request.setSessionId(new UUID().toString());
            }
            // Expects a FlowResponse rather than a String; the remote execute operation decides
            // what is returned.
            return invokeMethod(CONTEXT, "execute", CallHandlerInterface.CallType.PROCESS, FlowResponse.class
                                , new Pair<String,Object>("request", request));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    public String login(String username, Password password, long lifetime) throws FlowClientException {
        try {
            // Delegates to the base login and only converts its exception; the returned String is
            // passed through unchanged.
            return super.login(username, password, lifetime);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    @Override
    public String login(User user, long lifetime) throws FlowClientException {
        try {
            // Same wrapping as the username and password form, for a User object.
            return super.login(user, lifetime);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#logout()
     */
    public boolean logout() throws FlowClientException {
        try {
            // Only wraps the base logout so the method keeps the FlowClientException contract.
            return super.logout();
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#releaseSession(java.lang.String)
     */
    public boolean releaseSession(String sessionid) throws FlowClientException {
        try {
            // Passes the given session id to the base class; the id is not checked for null or
            // emptiness here.
            return super.releaseSession(sessionid);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#killFlow(java.lang.String)
     */
    public String killFlow(String requestId) throws FlowClientException {
        // Default timeout of 5, the same default used by showRequest and suspend.
        return killFlow(requestId, 5);
    }
    
    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#killFlow(java.lang.String, int)
     */
    public String killFlow(String requestId, int timeout) throws FlowClientException {
        try {
            // Sends requestId and timeout unchanged; no checkLogin call is made before this
            // request.
            return invokeMethod(CONTEXT, "killFlow", CallHandlerInterface.CallType.PROCESS, String.class
                                , new Pair<String,Object>("requestId", requestId)
                                , new Pair<String,Object>("timeout", timeout));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#resume(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest)
     */
    public RunningStatus resume(RunningStatusRequest request) throws FlowClientException {
        // Passes -1 as the timeout, as step, stepOut and stepOver do, instead of the 5 used by
        // killFlow, showRequest and suspend.
        return resume(request, -1);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#resume(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest, int)
     */
    public RunningStatus resume(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // The bDeep flag is always sent as false; no overload lets the caller set it.
            return invokeMethod(CONTEXT, "resume", CallHandlerInterface.CallType.PROCESS, RunningStatus.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("timeout", timeout)
                                , new Pair<String,Object>("bDeep", false));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#step(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest)
     */
    public RunningStatus step(RunningStatusRequest request) throws FlowClientException {
        // Delegates with timeout -1; the full form sends no bDeep flag, unlike resume.
        return step(request, -1);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#step(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest, int)
     */
    public RunningStatus step(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // Sends only request and timeout under the remote name "step".
            return invokeMethod(CONTEXT, "step", CallHandlerInterface.CallType.PROCESS, RunningStatus.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("timeout", timeout));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#stepOut(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest)
     */
    public RunningStatus stepOut(RunningStatusRequest request) throws FlowClientException {
        // Same -1 default as the other stepping calls.
        return stepOut(request, -1);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#stepOut(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest, int)
     */
    public RunningStatus stepOut(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // Identical in shape to step except for the remote method name "stepOut".
            return invokeMethod(CONTEXT, "stepOut", CallHandlerInterface.CallType.PROCESS, RunningStatus.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("timeout", timeout));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#stepOver(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest)
     */
    public RunningStatus stepOver(RunningStatusRequest request) throws FlowClientException  {
        // Same -1 default as the other stepping calls.
        return stepOver(request, -1);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#stepOver(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest, int)
     */
    public RunningStatus stepOver(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // Identical in shape to step except for the remote method name "stepOver".
            return invokeMethod(CONTEXT, "stepOver", CallHandlerInterface.CallType.PROCESS, RunningStatus.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("timeout", timeout));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#setBreakInfo(java.lang.String, com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo)
     */
    public void setBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
        try {
            // Uses call type SET with Void.class, and any result is discarded; the break info
            // object is sent under the key "breakInfo".
            invokeMethod(CONTEXT, "setBreakInfo", CallHandlerInterface.CallType.SET, Void.class
                                , new Pair<String,Object>("requestId", requestId)
                                , new Pair<String,Object>("breakInfo", bi));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#removeBreakInfo(java.lang.String, com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo)
     */
    public void removeBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
        try {
            // Mirrors setBreakInfo with call type DELETE, sending the same two keys, so a
            // breakpoint is removed by passing the same requestId and BreakInfo used to set it.
            invokeMethod(CONTEXT, "removeBreakInfo", CallHandlerInterface.CallType.DELETE, Void.class
                                , new Pair<String,Object>("requestId", requestId)
                                , new Pair<String,Object>("breakInfo", bi));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#showRequest(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest)
     */
    public RunningStatus showRequest(RunningStatusRequest request) throws FlowClientException {
        // Default timeout of 5, matching killFlow and suspend.
        return showRequest(request, 5);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#showRequest(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest, int)
     */
    public RunningStatus showRequest(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // The remote name here is "/requestStatus", with a leading slash, unlike the other
            // calls; bDeep is fixed to Boolean.FALSE, the same value resume sends as a primitive
            // false.
            return invokeMethod(CONTEXT, "/requestStatus", CallHandlerInterface.CallType.PROCESS, RunningStatus.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("timeout", timeout)
                                , new Pair<String,Object>("bDeep", Boolean.FALSE));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#suspend(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest)
     */
    public RunningStatus suspend(RunningStatusRequest request) throws FlowClientException {
        // Default timeout of 5, matching showRequest.
        return suspend(request, 5);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#suspend(com.pelvonia.asteria.flowengine2.soap.RunningStatusRequest, int)
     */
    public RunningStatus suspend(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // Sends the same three keys as showRequest, with bDeep fixed to false, but targets
            // "suspend" and returns the resulting RunningStatus.
            return invokeMethod(CONTEXT, "suspend", CallHandlerInterface.CallType.PROCESS, RunningStatus.class
                                , new Pair<String,Object>("request", request)
                                , new Pair<String,Object>("timeout", timeout)
                                , new Pair<String,Object>("bDeep", Boolean.FALSE));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    /**
     * Runs a mapping request and returns a MappingResult; no checkLogin call and no session id
     * handling.
     */
    public MappingResult executeMapper(MappingRequest request) throws FlowClientException {
        try {
            // Only the request is sent, under the key "request", like postDebugRequest.
            return invokeMethod(CONTEXT, "executeMapper", CallHandlerInterface.CallType.PROCESS, MappingResult.class
                                , new Pair<String,Object>("request", request));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelvonia.asteria.flowengine2.client.ExecuteClient#rerun(String yyyyMMdd, String requestId)
	 */
	public String rerun(String yyyyMMdd, String requestId) throws FlowClientException {
		try {
			// Checks the login before invoking, as post and execute do.
			checkLogin();
			// The first argument is sent unchanged under the key "yyyyMMdd", and requestId under
			// "requestId"; neither is parsed or validated on the client.
			return invokeMethod(CONTEXT, "rerun", CallHandlerInterface.CallType.PROCESS, String.class, new Pair<String, Object>("yyyyMMdd", yyyyMMdd),
					new Pair<String, Object>("requestId", requestId));
		} catch (AsteriaClientException e) {
			// Wrapped the same way as every other call, so rerun failures reach callers as
			// FlowClientException.
			throw new FlowClientException(e);
		}
	}
}
