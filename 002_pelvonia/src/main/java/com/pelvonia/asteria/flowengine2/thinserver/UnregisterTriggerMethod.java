/*
 * Answers an UnregisterTrigger call. It builds a trigger from the parsed request fields and the
 * logged-in user, looks up a registered trigger with the same type and key strings, and
 * unregisters through the engine's trigger manager if one exists. The response's boolean return is
 * true only when a match was found.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.interfaces.FlowDeployInterface;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.security.aac.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UnregisterTriggerMethod extends AbstractTriggerMethod
{

    public static final String METHOD_NAME = "UnregisterTrigger";

    public UnregisterTriggerMethod()
    {
    }

    @Override
    public Document execute(String sessionId) throws Exception
    {
        FlowSession loginSession = this.getLoginSession(sessionId);
        User user = loginSession.getUser();
        boolean bRet = false;
        Trigger t = createTrigger(user, _type, _map, _params);

        Trigger t2 = FlowDeployInterface.getTriggerByKey(sessionId, t.getType(), t.getKeyStrings());

        // With no match nothing is unregistered, and the call answers false rather than throwing.
        if(t2 != null) {
            FlowEngine.getTriggerManager().unregister(t);
            bRet = true;
        }

        Element ret = ResponseUtil.createResponseElement("UnregisterTrigger");
        ResponseUtil.setBooleanResponse(ret, "return", bRet);
        return ret.getOwnerDocument();
    }
}
