/*
 * Registers polling triggers as scheduled actions and refuses POP3 polling triggers whose main
 * flow has checkpoints enabled. createSchedulerAction builds a scheduler action aimed at the REST
 * context with method "polling" and the trigger's type as the "triggerType" argument.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTriggerRegistrar;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.license.LicenseException;

public class PollingTriggerRegistrar 
    extends ScheduleTriggerRegistrar
{
    private static final String METHOD_NAME = "polling";


    @Override
    protected FlowSchedulerAction createSchedulerAction(ScheduleTrigger st)
    {
        // Register REST API Action
    	FlowSchedulerAction action = new FlowSchedulerAction(FlowSchedulerAction.TARGETRESTCONTEXT, METHOD_NAME, CallHandlerInterface.CallType.PROCESS);
    	action.addArgument("triggerType", st.getType());
        return action;
    }
    
    @Override
    protected void validateTrigger(ScheduleTrigger trigger)
        throws TriggerException
    {
        // Only polling triggers are checked; any other schedule trigger passes without error.
        if (trigger instanceof PollingTrigger == false)
            return;
        
        PollingAction pa = ((PollingTrigger)trigger).getPollingAction();
        // Only POP3 actions are inspected, so other mailbox actions are registered without this
        // check.
        if (pa instanceof POP3Action)
        {
            POP3Action pop3action = (POP3Action)pa;
            TriggerObject to = pop3action.getMainFlow();
            Project project = FlowEngine.getProjectManager().getProject(to.getProjectId());
            // A missing project or flow is not an error here; registration continues without the
            // checkpoint check.
            if (project == null)
                return;
            
            Flow flow = project.getFlow(to.getFlowName());
            if (flow == null)
                return;
            
            StartComponent sc = flow.getStartComponent();
            try {
                // An enabled checkpoint rejects the trigger with code 2701 and the flow name, and
                // a LicenseException from the check is turned into code 9003.
                if (sc.isEnableCheckPoint())
                    throw new TriggerException(2701, flow.getName());
            }catch (LicenseException le){
                throw new TriggerException(9003);
            }
        }
    }
}
