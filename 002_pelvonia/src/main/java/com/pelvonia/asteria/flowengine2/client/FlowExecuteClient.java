/*
 * Gives callers a flow-engine client whose every operation is sent as a named remote call through
 * the inherited invokeMethod, always in the FLOW context. Submitting a request (post, execute)
 * first runs checkLogin and fills in a session id when the request has none. Debugger and control
 * calls (resume, step, stepOver, stepOut, suspend, showRequest, killFlow) act on a flow that is
 * already running, identified by a request or request id. Short overloads add a default timeout
 * and forward to the full form. Every AsteriaClientException is rethrown as FlowClientException,
 * so callers handle a single checked exception type.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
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
 * Every remote method here is named by a string and typed by the Class passed to invokeMethod,
 * which is how the reply is turned into a String, FlowResponse, RunningStatus or MappingResult.
 */
public class FlowExecuteClient extends AsteriaSessionClient implements ExecuteClient {

    /**
     * getContextType and every invokeMethod call read this one constant, so the reported context
     * and the context used for calls cannot differ.
     */
    private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.FLOW;

    /**
     * Each constructor hands its argument unchanged to AsteriaSessionClient: an endpoint URL, an
     * existing call handler, or another session client.
     */
    public FlowExecuteClient(String url) {
        super(url);
    }

    public FlowExecuteClient(CallHandlerInterface callHandler) {
        super(callHandler);
    }

    public FlowExecuteClient(AsteriaSessionClient client) {
        super(client);
    }

    @Override
    public CallHandlerInterface.ContextType getContextType() { return CONTEXT; }

    @Override
    public String post(FlowRequest request) throws FlowClientException {
        // post(request) becomes post(request, false), which becomes post(request, false, false),
        // so both flags default to false.
        return post(request, false);
    }

    @Override
    public String post(FlowRequest request, boolean bSuspend) throws FlowClientException {
        return post(request, bSuspend, false);
    }

    @Override
    public String post(FlowRequest request, boolean bSuspend, boolean bCleanUnusedResultStream) throws FlowClientException {
        try {
            checkLogin();
            // Only a null session id is replaced, by a freshly generated UUID string; a
            // caller-supplied id is kept. The request object itself is changed, so the caller can
            // read the assigned id after the call.
            if (request.getSessionId() == null)
                request.setSessionId(new UUID().toString());

            // Arguments travel as name/value pairs, and the flag named bCleanUnusedResultStream
            // here is sent under the key "bCleanResult"; the reply is read as a String.
            return invokeMethod(CONTEXT, "post", CallHandlerInterface.CallType.PROCESS, String.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("bSuspend", bSuspend),
                    new Pair<String, Object>("bCleanResult", bCleanUnusedResultStream));
        } catch (AsteriaClientException e) {
            // The original AsteriaClientException is kept as the cause of the FlowClientException.
            throw new FlowClientException(e);
        }
    }

    /**
     * Unlike post, this sends the request exactly as given and does not assign a session id.
     */
    public String postDebugRequest(FlowRequest request) throws FlowClientException {
        try {
            checkLogin();
            return invokeMethod(CONTEXT, "postDebugRequest", CallHandlerInterface.CallType.PROCESS, String.class,
                    new Pair<String, Object>("request", request));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public FlowResponse execute(FlowRequest request) throws FlowClientException {
        try {
            checkLogin();
            // Same session-id rule as post, but the call is typed to FlowResponse, so the caller
            // gets a response object rather than a String.
            if (request.getSessionId() == null)
                request.setSessionId(new UUID().toString());

            return invokeMethod(CONTEXT, "execute", CallHandlerInterface.CallType.PROCESS, FlowResponse.class,
                    new Pair<String, Object>("request", request));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public String login(String username, Password password, long lifetime) throws FlowClientException {
        try {
            return super.login(username, password, lifetime);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public String login(User user, long lifetime) throws FlowClientException {
        try {
            return super.login(user, lifetime);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public boolean logout() throws FlowClientException {
        try {
            return super.logout();
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public boolean releaseSession(String sessionid) throws FlowClientException {
        try {
            return super.releaseSession(sessionid);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public String killFlow(String requestId) throws FlowClientException {
        // The default timeout of 5 is also used by showRequest and suspend, while resume and the
        // step methods default to -1.
        return killFlow(requestId, 5);
    }

    @Override
    public String killFlow(String requestId, int timeout) throws FlowClientException {
        try {
            return invokeMethod(CONTEXT, "killFlow", CallHandlerInterface.CallType.PROCESS, String.class,
                    new Pair<String, Object>("requestId", requestId),
                    new Pair<String, Object>("timeout", Integer.valueOf(timeout)));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public RunningStatus resume(RunningStatusRequest request) throws FlowClientException {
        // resume(request) is resume(request, -1); the -1 is sent to the remote side as is.
        return resume(request, -1);
    }

    @Override
    public RunningStatus resume(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // bDeep is always sent as false from this client; no overload lets the caller set it.
            return invokeMethod(CONTEXT, "resume", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("timeout", Integer.valueOf(timeout)),
                    new Pair<String, Object>("bDeep", Boolean.valueOf(false)));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public RunningStatus step(RunningStatusRequest request) throws FlowClientException {
        return step(request, -1);
    }

    @Override
    public RunningStatus step(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // step, stepOver and stepOut send only the request and timeout, with no bDeep pair.
            return invokeMethod(CONTEXT, "step", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("timeout", Integer.valueOf(timeout)));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public RunningStatus stepOver(RunningStatusRequest request) throws FlowClientException {
        return stepOver(request, -1);
    }

    @Override
    public RunningStatus stepOver(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            return invokeMethod(CONTEXT, "stepOver", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("timeout", Integer.valueOf(timeout)));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public RunningStatus stepOut(RunningStatusRequest request) throws FlowClientException {
        return stepOut(request, -1);
    }

    @Override
    public RunningStatus stepOut(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            return invokeMethod(CONTEXT, "stepOut", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("timeout", timeout));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public void setBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
        try {
            // SET with Void.class: the break point for the given request id is sent and any
            // returned value is ignored. removeBreakInfo mirrors this with DELETE.
            invokeMethod(CONTEXT, "setBreakInfo", CallHandlerInterface.CallType.SET, Void.class,
                    new Pair<String, Object>("requestId", requestId),
                    new Pair<String, Object>("breakInfo", bi));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public void removeBreakInfo(String requestId, BreakInfo bi) throws FlowClientException {
        try {
            invokeMethod(CONTEXT, "removeBreakInfo", CallHandlerInterface.CallType.DELETE, Void.class,
                    new Pair<String, Object>("requestId", requestId),
                    new Pair<String, Object>("breakInfo", bi));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public RunningStatus showRequest(RunningStatusRequest request) throws FlowClientException {
        return showRequest(request, 5);
    }

    @Override
    public RunningStatus showRequest(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            // The remote method name is "/requestStatus", not "showRequest". The arguments match
            // suspend's: request, timeout and bDeep false.
            return invokeMethod(CONTEXT, "/requestStatus", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("timeout", Integer.valueOf(timeout)),
                    new Pair<String, Object>("bDeep", Boolean.FALSE));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    @Override
    public RunningStatus suspend(RunningStatusRequest request) throws FlowClientException {
        return suspend(request, 5);
    }

    @Override
    public RunningStatus suspend(RunningStatusRequest request, int timeout) throws FlowClientException {
        try {
            return invokeMethod(CONTEXT, "suspend", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair<String, Object>("request", request),
                    new Pair<String, Object>("timeout", timeout),
                    new Pair<String, Object>("bDeep", Boolean.FALSE));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * Sends a MappingRequest as a single pair and reads the reply as a MappingResult, a type that
     * FlowJsonSerializerHandler lists among its deserializers.
     */
    public MappingResult executeMapper(MappingRequest request) throws FlowClientException {
        try {
            return invokeMethod(CONTEXT, "executeMapper", CallHandlerInterface.CallType.PROCESS, MappingResult.class,
                    new Pair<String, Object>("request", request));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

	@Override
	public String rerun(String yyyyMMdd, String requestId) throws FlowClientException {
		try {
			// The date arrives as a String in the yyyyMMdd form named by the parameter; this
			// client does not check or parse it before sending it together with the request id.
			checkLogin();

			return invokeMethod(CONTEXT, "rerun", CallHandlerInterface.CallType.PROCESS, String.class,
					new Pair<String, Object>("yyyyMMdd", yyyyMMdd),
					new Pair<String, Object>("requestId", requestId));
		} catch (AsteriaClientException e) {
			throw new FlowClientException(e);
		}
	}
}
