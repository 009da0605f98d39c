/*
 * Answers an UpdateTrigger call. It builds the new trigger from the request and the logged-in
 * user, finds the registered one by type and key strings, and replaces it through the trigger
 * manager. When the enabled flags of the old and new trigger differ, it then resumes or pauses the
 * trigger to match. The response's return reports that step's result.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.interfaces.FlowDeployInterface;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.security.aac.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateTriggerMethod extends AbstractTriggerMethod
{

    public static final String METHOD_NAME = "UpdateTrigger";

    public UpdateTriggerMethod()
    {

    }

    @Override
    public Document execute(String sessionId) throws Exception
    {
        FlowSession loginSession = this.getLoginSession(sessionId);
        User user = loginSession.getUser();
        Trigger t = createTrigger(user, _type, _map, _params);
        // The wanted enabled state, compared below with the registered trigger's to decide whether
        // a pause or resume is needed.
        boolean bEnabled = t.isEnabled();
        Trigger ot = FlowDeployInterface.getTriggerByKey(sessionId, t.getType(), t.getKeyStrings());
        // An unknown trigger is an error here, while UnregisterTrigger answers false for the same
        // case.
        if (ot == null) {
            throw new EngineException(2123, t);
        }
        TriggerManager tm = FlowEngine.getTriggerManager();
        tm.update(ot, t);
        // Stays true when the enabled state is unchanged; otherwise it takes whatever resume or
        // pause returns.
        boolean bRet = true;
        if (ot.isEnabled() != bEnabled) {
            if(bEnabled) {
                bRet = tm.resume(t);
            }
            else {
                bRet = tm.pause(t);
            }
        }
        Element ret = ResponseUtil.createResponseElement("UpdateTrigger");
        ResponseUtil.setBooleanResponse(ret, "return", bRet);
        return ret.getOwnerDocument();
    }
}
