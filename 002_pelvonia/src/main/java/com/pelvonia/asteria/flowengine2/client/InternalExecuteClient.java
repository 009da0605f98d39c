/*
 * Wraps the flow engine's execute and debugger calls behind one client object that holds a single
 * login session. A login overload stores the session id in `_sessionId`. Every other operation
 * first passes `checkLogin`, then forwards that id to `FlowExecuteInterface` or
 * `FlowAdminInterface` and wraps failures in `FlowClientException`. Calls must therefore follow
 * login, and a session can be replaced only after a successful logout. The overloads without a
 * timeout delegate with a fixed default.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.Authorization;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.client.NotLoginException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.version.ProductInfo;

/**
 * Flow Engine 2 Execute Mode Client
 */
public class InternalExecuteClient implements ExecuteClient {
	/**
	 * Null means not logged in; set by a login overload or the constructor, and cleared only by a
	 * successful logout.
	 */
	private String _sessionId = null;
	
	public InternalExecuteClient() {
	}
	
	public InternalExecuteClient(String sessionId) {
		_sessionId = sessionId;
	}
	
	/**
	 * Wraps any `AACException` from `Authorization.login` in `FlowClientException`; the product
	 * version is sent with the credentials.
	 */
	public String login(String username, String credentials, long lifetime)
			throws FlowClientException {
		// A second login on the same instance is refused rather than overwriting the active
		// session.
		if (_sessionId != null) {
			throw new FlowClientException(EngineInfo.getInstance().getMessage(2205));
		}
		try {
			_sessionId = Authorization.login(username, credentials, lifetime, ProductInfo.getVersion());
		} catch (AACException e) {
			throw new FlowClientException(e);
		}
		return _sessionId;
	}
	
	/**
	 * Delegates to the string overload, so the same already-logged-in check and exception wrapping
	 * apply.
	 */
	@Override
	public String login(String username, Password password, long lifetime)
			throws FlowClientException {
		return login(username, password.getPassword(), lifetime);		
	}
	
	/**
	 * Unlike the string overload, this calls `Authorization.login` with no catch block, so nothing
	 * from that call is wrapped here.
	 */
	@Override
	public String login(User user, long lifetime)
			throws FlowClientException {
		if (_sessionId != null) {
			throw new FlowClientException(EngineInfo.getInstance().getMessage(2205));
		}
		_sessionId = Authorization.login(user, lifetime);
		return _sessionId;
	}
	
	/**
	 * Guard used by every operation except login; the `NotLoginException` reaches callers only as
	 * the cause of a `FlowClientException`.
	 */
	private void checkLogin() throws FlowClientException {
		if (_sessionId == null) {
			throw new FlowClientException(new NotLoginException());
		}
	}

	@Override
	public boolean logout() throws FlowClientException {
		checkLogin();
		boolean ret = Authorization.logout(_sessionId);
		// When `Authorization.logout` returns false, the id is kept, so the client stays logged in
		// and can retry.
		if (ret) {
			_sessionId = null;
		}
		return ret;
	}

	@Override
	public boolean releaseSession(String sessionid) throws FlowClientException {
		checkLogin();
		// Releases the session id passed in, which may differ from this client's own session; only
		// the caller's own login is checked.
		return Authorization.releaseSession(sessionid);
	}

	@Override
	public String post(FlowRequest request)
			throws FlowClientException {
		// Equivalent to `post(request, false, false)`.
		return post(request, false);
	}

	@Override
	public String post(FlowRequest request, boolean bSuspend)
			throws FlowClientException {
		return post(request, bSuspend, false);
	}

	@Override
	public String post(FlowRequest request, boolean bSuspend, boolean bCleanUnusedResult)
			throws FlowClientException {
		checkLogin();
		// A session id already set on the request is kept; only a missing one is filled with this
		// client's session.
		if (request.getSessionId() == null) {
			request.setSessionId(_sessionId);
		}
		try {
			return FlowExecuteInterface.post(_sessionId, request, bSuspend, bCleanUnusedResult);
		} catch (CommunicationException e) {
			// Only `CommunicationException` and `EngineException` are wrapped; any other exception
			// propagates unchanged.
			throw new FlowClientException(e);
		} catch (EngineException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public FlowResponse execute(FlowRequest request)
			throws FlowClientException {
		checkLogin();
		if (request.getSessionId() == null) {
			request.setSessionId(_sessionId);
		}
		try {
			return FlowExecuteInterface.execute(_sessionId, request);
		} catch (Exception e) {
			// Unlike `post`, this catches every `Exception`, unchecked ones included, and wraps
			// it.
			throw new FlowClientException(e);
		}
	}

	@Override
	public String rerun(String date, String requestId)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.rerun(_sessionId, date, requestId);
		} catch (Exception e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public String killFlow(String requestId)
			throws FlowClientException {
		// Uses a default timeout of 5.
		return killFlow(requestId, 5);
	}

	@Override
	public String killFlow(String requestId, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.killFlow(_sessionId, requestId, timeout);
		} catch (Exception e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public RunningStatus resume(RunningStatusRequest request)
			throws FlowClientException {
		// Uses -1 as the default timeout, as do `step`, `stepOut` and `stepOver`.
		return resume(request, -1);
	}

	@Override
	public RunningStatus resume(RunningStatusRequest request, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.resume(_sessionId, request, timeout, false);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public RunningStatus step(RunningStatusRequest request)
			throws FlowClientException {
		return step(request, -1);
	}

	@Override
	public RunningStatus step(RunningStatusRequest request, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.step(_sessionId, request, timeout);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public RunningStatus stepOut(RunningStatusRequest request)
			throws FlowClientException {
		return stepOut(request, -1);
	}

	@Override
	public RunningStatus stepOut(RunningStatusRequest request, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.stepOut(_sessionId, request, timeout);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public RunningStatus stepOver(RunningStatusRequest request)
			throws FlowClientException {
		return stepOver(request, -1);
	}

	@Override
	public RunningStatus stepOver(RunningStatusRequest request, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.stepOver(_sessionId, request, timeout);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (ExecuteException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public void setBreakInfo(String requestId, BreakInfo bi)
			throws FlowClientException {
		checkLogin();
		try {
			FlowExecuteInterface.setBreakInfo(_sessionId, requestId, bi);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (EngineException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public void removeBreakInfo(String requestId, BreakInfo bi)
			throws FlowClientException {
		checkLogin();
		try {
			FlowExecuteInterface.removeBreakInfo(_sessionId, requestId, bi);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (EngineException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public RunningStatus showRequest(RunningStatusRequest request)
			throws FlowClientException {
		// Uses a default timeout of 5, as does `suspend`.
		return showRequest(request, 5);
	}

	@Override
	public RunningStatus showRequest(RunningStatusRequest request, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			// Goes through `FlowAdminInterface` rather than the execute interface, although it
			// uses the same session id.
			return FlowAdminInterface.showRequest(_sessionId, request, timeout, false);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (EngineException e) {
			throw new FlowClientException(e);
		}
	}

	@Override
	public RunningStatus suspend(RunningStatusRequest request)
			throws FlowClientException {
		return suspend(request, 5);
	}

	@Override
	public RunningStatus suspend(RunningStatusRequest request, int timeout)
			throws FlowClientException {
		checkLogin();
		try {
			return FlowExecuteInterface.suspend(_sessionId, request, timeout, false);
		} catch (CommunicationException e) {
			throw new FlowClientException(e);
		} catch (EngineException e) {
			throw new FlowClientException(e);
		}
	}
}
