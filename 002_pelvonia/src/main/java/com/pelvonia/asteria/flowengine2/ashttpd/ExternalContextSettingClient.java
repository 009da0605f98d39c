/*
 * Adapts context-setting operations on ContextSetting objects to the session client's generic call
 * mechanism. Each public method hands the inherited invokeMethod the same FLOW context type, a
 * command name, a call type, the expected result class and any named arguments as Pair values.
 * Creation, lookup by path or user, removal, listing and reloading all go through that one path,
 * so behaviour such as errors and session handling comes from the superclass. No instance state is
 * kept beyond what the superclass holds.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;

public class ExternalContextSettingClient extends AsteriaSessionClient implements ContextSettingClient {

	// --------------------------------------------------------------------------
	// CLASS MEMBERS
	// --------------------------------------------------------------------------

	private static final CallHandlerInterface.ContextType CONTEXT =
			CallHandlerInterface.ContextType.FLOW;
	
	// --------------------------------------------------------------------------
	// CONSTRUCTION
	// --------------------------------------------------------------------------	

	/**
	 *Constructor for ExternalContextSettingClient
	 */
	public ExternalContextSettingClient(CallHandlerInterface callHandler) {
		// Builds the client directly on a call handler, which the superclass uses to carry out
		// every invokeMethod call below.
		super(callHandler);
	}

	/**
	 *Constructor for ExternalContextSettingClient
	 */
	public ExternalContextSettingClient(AsteriaSessionClient asteriaClient) {
		// Builds the client from an existing session client, which is passed on unchanged to the
		// superclass constructor.
		super(asteriaClient);
	}

	// --------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------	
	
	public CallHandlerInterface.ContextType getContextType(){
		// Returns the same FLOW context type that every call in this class sends, whatever the
		// instance.
		return CONTEXT;
	}
	
	/**
	 * Execute request command "setContext".
	 * 
	 * @see ContextSettingClient#setContext(ContextSetting)
	 */
	public void setContext(ContextSetting setting)throws AsteriaClientException {
		// Sends the whole setting under the argument name "setting" as a SET call and expects no
		// result value.
		invokeMethod
			(
				CONTEXT,
				"setContext",
				CallHandlerInterface.CallType.SET,
				Void.class,
				new Pair<>( "setting", setting )				
			);
	}	
	
	/**
	 * Execute request command "contextForUser".
	 */
	public ContextSetting getContext(User user)throws AsteriaClientException {
		// The remote command name is "contextForUser", not "getContext", and it runs as a PROCESS
		// call with the user passed under the name "user".
		return invokeMethod
			(
				CONTEXT,
				"contextForUser",
				CallHandlerInterface.CallType.PROCESS,
				ContextSetting.class,
				new Pair<>( "user", user )				
			);
	}	
	
	/**
	 * Execute request command "getContext".
	 * 
	 * @see ContextSettingClient#getContext(String)	 
	 */
	public ContextSetting getContext(String path)throws AsteriaClientException {
		// A GET call keyed only by the context path, sent under the argument name "path".
		return invokeMethod
			(
				CONTEXT,
				"getContext",
				CallHandlerInterface.CallType.GET,
				ContextSetting.class,
				new Pair<>( "path", path )				
			);
	}	

	/**
	 * Execute request command "removeContext".
	 * 
	 * @see ContextSettingClient#removeContext(String)	 
	 */
	public void removeContext(String path)throws AsteriaClientException {
		// Sent as a DELETE call with the path; whatever the call returns is discarded.
		invokeMethod
			(
				CONTEXT,
				"removeContext",
				CallHandlerInterface.CallType.DELETE,
				ContextSetting.class,
				new Pair<>( "path", path )				
			);
	}

	/**
	 * Execute request command "listContext".
	 * 
	 * @see ContextSettingClient#listContext()	 
	 */
	public ContextSetting[] listContext()throws AsteriaClientException {
		// Takes no arguments and asks for the result as an array of settings.
		return invokeMethod
			(
				CONTEXT,
				"listContext",
				CallHandlerInterface.CallType.GET,
				ContextSetting[].class
			);			
	}
	
	/**
	 * Triggers a PROCESS call named "reloadSetting" with no arguments and no result value.
	 */
	public void reloadSetting()throws AsteriaClientException {
		// Failures reach the caller as AsteriaClientException from invokeMethod.
		invokeMethod
			(
				CONTEXT,
				"reloadSetting",
				CallHandlerInterface.CallType.PROCESS,
				Void.class
			);
	}
	
}
