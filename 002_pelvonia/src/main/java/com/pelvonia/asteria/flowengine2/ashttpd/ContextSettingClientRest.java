/*
 * Sends context-setting requests for the FLOW context type through the inherited invokeMethod,
 * naming a remote operation, a call type and the expected result class, and passing each argument
 * as a name-value pair.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.CallType;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.ContextType;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;

public class ContextSettingClientRest extends AsteriaSessionClientRest {

	/**
	 * getContextType and every call below use this one value, so all requests go to the same
	 * context.
	 */
	private static final ContextType CONTEXT = ContextType.FLOW;
	
	public ContextSettingClientRest(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	public ContextSettingClientRest(AsteriaSessionClientRest asteriaClient) {
		super(asteriaClient);
	}
	@Override
	public ContextType getContextType() {
		return CONTEXT;
	}
	public void setContext(ContextSetting setting) throws AsteriaClientException {
		invokeMethod(CONTEXT, "setContext", CallType.SET, Void.class, new Pair<String, Object>("setting", setting));
	}

	public ContextSetting getContext(User user) throws AsteriaClientException {
		// A lookup by user is a PROCESS call named contextForUser, while the path overload below
		// is a GET call named getContext.
		return invokeMethod(CONTEXT, "contextForUser", CallType.PROCESS, ContextSetting.class, new Pair<String, Object>("user", user));
	}

	public ContextSetting getContext(String path) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getContext", CallType.GET, ContextSetting.class, new Pair<String, Object>("path", path));
	}

	public void removeContext(String path) throws AsteriaClientException {
		// ContextSetting is given as the result type, but whatever comes back is discarded.
		invokeMethod(CONTEXT, "removeContext", CallType.DELETE, ContextSetting.class, new Pair<String, Object>("path", path));
	}
	
	public ContextSetting[] listContext() throws AsteriaClientException {
		// No argument pairs are passed, and the expected result type is an array of settings.
		return invokeMethod(CONTEXT, "listContext", CallType.GET, ContextSetting[].class);
	}
	
	public void reloadSetting() throws AsteriaClientException {
		invokeMethod(CONTEXT, "reloadSetting", CallType.PROCESS, Void.class);
	}

}
