/*
 * Ends the flow the way the parent end-response component does, but first checks that the
 * configured next flow really exists, and carries a Param category of variables for that target.
 * execute starts from the owning project's id and, when a project name is set, swaps it in under
 * the same owner. It then asks the engine's project manager whether the flow exists and calls the
 * parent's execute only if it does. Message lookup prefers the EndResponse resource set and falls
 * back to the parent's.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.value.VariableList;

public class NextFlowComponent extends EndResponseComponent{

    private static final String FLOW_NOTFOUND = "5";
    
    public static final String COMPONENT_NAME = "NextFlow";
    
    public String getComponentName() {
        return COMPONENT_NAME;
    }
    
    public String getLicenseStr() {
        return "plan-standard";
    }
    
    private SimpleCategoryProperty _paramProp = new SimpleCategoryProperty("Param");
    
    public NextFlowComponent(){
        registerProperty(_paramProp);
    }
    
    public boolean execute(ExecuteContext context) throws FlowException{
        SubFlowProperty prop = getNextFlowProperty();
        String flowName = prop.getFlowName();
        // A null or empty flow name skips the existence check entirely and goes straight to the
        // parent's execute.
        if(flowName != null && flowName.length() > 0){
            //遷移先のフローが存在しなければエラー
            ProjectId id = getOwnerProject().getProjectId();
            String projectName = prop.getProjectName();
            if(projectName != null){
                id = new ProjectId(id.getOwnerName(), projectName );
            }
            if(!FlowEngine.getProjectManager().exists(id, flowName) ){
                // The FLOW_NOTFOUND message is filled with the property's string value rather than
                // the bare flow name.
                throw new ComponentExceptionByMessageCode(this, FLOW_NOTFOUND, prop.getValue().strValue());
            }
        }
        return super.execute(context);
    }

    public String getMessage(String key){
        String ret = getMessageResource("EndResponse", key );
        // A key missing from the EndResponse resources falls through to the parent's lookup.
        return ret != null ? ret : super.getMessage(key);
    }

    public VariableList getParams(){
        return _paramProp.getVariables();
    }
}
