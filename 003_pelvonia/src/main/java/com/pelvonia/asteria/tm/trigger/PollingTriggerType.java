/*
 * Names polling trigger types as "Polling", a dot and an action kind, and maps a trigger's polling
 * action to that kind. Each instance passes its composed name and its settings panel to the
 * schedule trigger base and keeps the bare kind.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.IMAP4Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingAction;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.schedule.AbstractScheduleTriggerType;

public abstract class PollingTriggerType extends AbstractScheduleTriggerType {
    public static final String PREFIX = "Polling";

    /**
     * Falls back to the bare prefix when no kind is found: a POP3 action gives "Polling.pop",
     * while an unrecognised action or a non-polling trigger gives "Polling".
     */
    public static String getType(Trigger t) {
        String actionType = getActionType(t);
        if (actionType == null) return PREFIX;
        return PREFIX + "." + actionType;
    }
    
    public static String getActionType(Trigger t) {
        // Any non-polling trigger, including null, yields null here.
        if (!(t instanceof PollingTrigger)) return null;
        PollingTrigger pt = (PollingTrigger)t;
        PollingAction action = pt.getPollingAction();
        if (action instanceof POP3Action) {
            return "pop";
        }
        if (action instanceof IMAP4Action) {
            return "imap";
        }
        if (action instanceof QueueAction) {
            return "queue";
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////

    private String _actionType;

    public PollingTriggerType(String actionType, AbstractTriggerPanel panel) {
        super(PREFIX + "." + actionType, panel);
        _actionType = actionType;
    }

    public String getActionType() {
        return _actionType;
    }

    /**
     * Maps in-process action code 1 to the skip label and code 2 to the wait label; any other code
     * throws IllegalStateException.
     */
    public static String getInprocessSummary(PollingTrigger pt) {
        switch (pt.getInProcessAction()) {
            case 1: return UI.POLLING_INPROCESS_SKIP;
            case 2: return UI.POLLING_INPROCESS_WAIT;
            default:
                throw new IllegalStateException();
        }
    }
}
