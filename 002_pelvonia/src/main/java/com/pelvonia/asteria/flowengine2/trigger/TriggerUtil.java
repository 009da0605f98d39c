/*
 * Converts triggers between this package's classes and the trigger2 classes, carrying across the
 * project ID, flow name, URL or schedule data, mode and execute user. The two directions handle
 * unsupported types differently: conversion to the new form returns null, while conversion back
 * throws IllegalStateException.
 */
package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;

public class TriggerUtil
{
    public static com.pelvonia.asteria.flowengine2.trigger2.Trigger convertToNew(Trigger ot)
    {
        com.pelvonia.asteria.flowengine2.trigger2.Trigger ret = null;
        
        TriggerObject to = new TriggerObject(ot.getProjectId(), ot.getFlowName());
        
        if( ot instanceof URLTrigger )
        {
            String url = ((URLTrigger)ot).getURL();
            ret = new com.pelvonia.asteria.flowengine2.trigger2.URLTrigger(url, to);
        }
        else if( ot instanceof ScheduleTrigger )
        {
            ScheduleTrigger st = (ScheduleTrigger)ot;
            // Passes on schedule information when it is present; otherwise only the schedule ID is
            // passed.
            if( st.getScheduleInfo() != null )
            {
                ret = new com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger(st.getScheduleInfo(), to);
            }
            else
            {
                ret = new com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger(st.getScheduleId(), to);
            }
        }
            
        // Any other old type, such as a SOAP trigger, leaves ret null, and null is returned with
        // no mode or user copied.
        if( ret != null )
        {
            ret.setMode(ot.getMode());
            ret.setExecuteUserName(ot.getExecuteUserName());
        }
        
        return ret;
    }
    
    public static Trigger convertToOld(com.pelvonia.asteria.flowengine2.trigger2.Trigger nt)
    {
        Trigger ret = null;
        
        // The cast fails for a new trigger whose related object is not a TriggerObject.
        TriggerObject to = (TriggerObject)nt.getRelatedObject();
        
        if( nt instanceof com.pelvonia.asteria.flowengine2.trigger2.URLTrigger )
        {
            String url = ((com.pelvonia.asteria.flowengine2.trigger2.URLTrigger)nt).getURL();
            ret = new URLTrigger(to.getProjectId(), to.getFlowName(), url);
        }
        else if( nt instanceof com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger )
        {
            String id = ((com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger)nt).getScheduleId();
            // Only the schedule ID comes back, so the old trigger has no schedule information and
            // isNewSchedule is false.
            ret = new ScheduleTrigger(to.getProjectId(), to.getFlowName(), id);
        }
        
        if( ret != null )
        {
            ret.setMode(nt.getMode());
            ret.setExecuteUserName(nt.getExecuteUserName());
            return ret;
        }
        throw new IllegalStateException(nt.toString());
    }
}
