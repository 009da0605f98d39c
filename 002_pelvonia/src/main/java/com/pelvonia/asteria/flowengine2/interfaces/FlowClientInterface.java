/*
 * Gives the flow client interfaces a shared logger and a helper that resolves a login session id
 * through CommunicationBase and casts the result to FlowSession.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

public class FlowClientInterface extends CommunicationBase {
	protected static final Logger log = new Logger("com.pelvonia.asteria.flow.ClientInterface", EngineInfo.getInstance());
	
	protected static FlowSession getSession(String sessionid)
		throws CommunicationException{
		return (FlowSession)getLoginSession(sessionid);
	}
}
