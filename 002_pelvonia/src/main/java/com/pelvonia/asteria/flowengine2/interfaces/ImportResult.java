/*
 * Serializable summary of an import: a project count, a trigger count and one message string for
 * each detail entry, in the order of the input list.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import java.io.Serializable;
import java.util.List;

public class ImportResult implements Serializable {
    private int _project;
    private int _trigger;
    private String[] _details;
    
    public ImportResult(int project, int trigger, List<Object> detailList){
        _project = project;
        _trigger = trigger;
        _details = new String[detailList.size()];
        for(int i=0; i<detailList.size(); i++){
            Object o = detailList.get(i);
            // An exception contributes its message, which may be null, and any other object
            // contributes its toString.
            if(o instanceof Exception)
                _details[i] = ((Exception)o).getMessage();
            else
                _details[i] = o.toString();
        }
    }
    
    public int getProjectCount(){
        return _project;
    }
    public int getTriggerCount(){
        return _trigger;
    }
    public String[] getDetailMessages(){
        return _details;
    }
    
    
    static final long serialVersionUID = 7130185233643946742L;
}
