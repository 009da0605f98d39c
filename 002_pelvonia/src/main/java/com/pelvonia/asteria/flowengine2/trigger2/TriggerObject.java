/*
 * Names one flow inside one project; equality and hashing both go only through the joined text of
 * project id, a dot, then flow name.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;

import java.io.Serializable;

public class TriggerObject
    implements Serializable
{
    private ProjectId _projectId = null;  
    private String _flowname = null;   

    
    static final long serialVersionUID = -8785472004634996372L;

    

    public TriggerObject(ProjectId pid, String flowname)
    {
    	_projectId = pid;
    	_flowname = flowname;   	
    }


    public String getOwnerName() {
        // Throws NullPointerException if no project id has been set.
        return _projectId.getOwnerName();
    }

    public ProjectId getProjectId() {
    	return _projectId;
    }
    
    public void setProjectId(ProjectId pid) {
        _projectId = pid;
    }

    public String getFlowName() {
    	return _flowname;
    }

    public void setFlowName(String name) {
        _flowname = name;
    }

    public String toString() {
        return _projectId + "." + _flowname;
    }

    /**
     * The hash follows the joined text, so calling a setter on an instance already used as a hash
     * key moves it to another bucket.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object o) {
        if(o == this) return true;
        if(o instanceof TriggerObject)
            return toString().equals(o.toString());
        return false;
    }
}
