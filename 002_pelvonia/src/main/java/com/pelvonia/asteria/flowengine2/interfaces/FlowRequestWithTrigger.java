/*
 * Extends the flow request with the type and name of the trigger that started the run; both stay
 * null until set, and nothing here checks them against each other.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;

public class FlowRequestWithTrigger extends FlowRequest {
    private GenericTrigger.TriggerType  _triggerType    = null;
    private String                      _triggerName    = null;

    public GenericTrigger.TriggerType getTriggerType() {
        return _triggerType;
    }
    public void setTriggerType(GenericTrigger.TriggerType  triggerType) {
        this._triggerType = triggerType;
    }
    
    public String getTriggerName() {
        return _triggerName;
    }
    public void setTriggerName(String name) {
        this._triggerName = name;
    }
    
    static final long serialVersionUID = 6020518258743185165L;
}
