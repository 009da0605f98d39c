/*
 * Creates a trigger from the parsed request, registers it for the session and replies with a
 * Trigger element describing it. The inherited createTrigger builds the trigger from the parsed
 * type, fields and parameters. After registration the trigger is read back by its type and key
 * strings, so the reply shows the registered trigger rather than the locally built object.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.interfaces.FlowDeployInterface;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.security.aac.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Service Method Handler
 * 
 * 
 */
public class RegisterTriggerMethod extends AbstractTriggerMethod
{
	public static final String METHOD_NAME = "RegisterTrigger";
	
	public RegisterTriggerMethod()
	{
	}
	
	
	public Document execute(String sessionId) throws Exception
	{
		FlowSession loginSession = getLoginSession(sessionId);
		
		User user = loginSession.getUser();
		
		Trigger trigger = createTrigger(user, _type, _map, _params);
		
		FlowDeployInterface.registerTrigger(sessionId, trigger);
		
		Trigger registeredTrigger = FlowDeployInterface.getTriggerByKey(sessionId, trigger.getType(), trigger.getKeyStrings());
		
		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		Element elTrigger = ResponseUtil.createChildElement(ret, "Trigger");
		assignTriggerTo(registeredTrigger, elTrigger);
		return ret.getOwnerDocument();
	}
}
