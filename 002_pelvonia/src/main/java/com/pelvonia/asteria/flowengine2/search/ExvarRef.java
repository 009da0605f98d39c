/*
 * Records one external variable reference by name and file path, together with the flow names
 * added to it in insertion order, which getFlowName reads by index.
 */
package com.pelvonia.asteria.flowengine2.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExvarRef implements Serializable
{
    private static final long serialVersionUID = -3944234087894853065L;
    private String _name, _filepath;
    /**
     * Starts empty and accepts duplicate names.
     */
    private List<String> _flowList = new ArrayList<String>();
    
    public ExvarRef(String name, String filepath)
    {
        _name = name;
        _filepath = filepath;
    }
    
    public String getName() { return _name; }
    public String getFilePath() { return _filepath; }
    
    public void addFlowName(String flowname) { _flowList.add(flowname); }
    public int getFlowCount() { return _flowList.size(); }
    public String getFlowName(int idx) { return _flowList.get(idx); }
}
