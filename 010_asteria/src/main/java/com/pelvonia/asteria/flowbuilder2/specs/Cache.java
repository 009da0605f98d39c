/*
 * Flattens descriptions and names of projects, flows, function libraries, functions, external
 * variables, Xsf files and their formats into one string map. Each key is a type prefix followed
 * by a path and a name. The add methods must run before the matching getters, which only look up
 * the composed keys and return null for anything not added. For Xsf files it also keeps the list
 * of format names per file and a reverse map from format ID to Xsf file path.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.gui.description.Description;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cache{

    private static final String PROJECT_PREFIX = "Project.";
    private static final String FLOW_PREFIX = "Flow.";
    private static final String LIB_PREFIX = "FunctionLib.";
    private static final String FUNCTION_PREFIX = "Function.";
    private static final String EXVAR_PREFIX = "ExVar.";
    private static final String XSF_PREFIX = "Xsf.";
    private static final String DEFSET_PREFIX = "DefSet.";
    private static final String EXVARNAME_PREFIX = "ExVarName.";
    private static final String XSFNAME_PREFIX = "DefSetName.";

    private Map<String, String> _map = new HashMap();
    private Map<String, String[]> _xsfMap = null;

    private Map<String, String> _formatIdMap = null;

    /**
     * Null values are not stored, so a getter returns null both for unknown keys and for entries
     * whose value was null.
     */
    private void put(String key, String value){
        if (value!=null) _map.put(key, value);
    }

    private void put(String key, Description desc){
        if (desc!=null && desc.getText()!=null) _map.put(key, desc.getText());
    }

    public void add(Project project){
        String key = PROJECT_PREFIX + project.getName();
        put(key,project.getDescription());

        for (int i = 0; i < project.getFlowCount(); i++){
            Flow flow = project.getFlow(i);
            // Keys join the prefix, project name and flow name with dots; flow main in project P
            // is stored under Flow.P.main, the same key getFlowDescription builds.
            key = FLOW_PREFIX + project.getName() + '.' + flow.getName();
            put(key, flow.getDescription());
        }
    }

    public void add(FunctionLib lib){
        String key = LIB_PREFIX + lib.getFilePath();
        put(key, lib.getDescription());

        for (int i = 0; i < lib.getFunctionCount(); i++){
            CompositeFunction func = lib.getFunction(i);
            key = FUNCTION_PREFIX + lib.getFilePath() + '.' + func.getName();
            put(key, func.getDescription());
        }
    }

    public void add(ExternalVariables ev){
        String key = EXVAR_PREFIX + ev.getFilePath();
        put(key, ev.getDescription());

        key = EXVARNAME_PREFIX + ev.getFilePath();
        put(key, ev.getName());
    }

    public void add(Xsf xsf){
        String key = XSF_PREFIX + xsf.getFilePath();
        put(key, xsf.getPropertyValue("Description"));

        key = XSFNAME_PREFIX + xsf.getFilePath();
        put(key, xsf.getPropertyName());

        // The ID array is overwritten in place with format names below, and then stored as the
        // DefSet name list for this file.
        String[] ids = xsf.formatIdArray();

        if (_formatIdMap==null){
            _formatIdMap = new HashMap();
        }

        for (int i =0; i < ids.length; i++){
            Format fmt = xsf.getFormatByID(ids[i]);
            // Each format's description is keyed by the Xsf path and the format name, not its ID,
            // matching the key getDefSetDescription builds.
            key = DEFSET_PREFIX + xsf.getFilePath() + '.' + fmt.getAttr("name");
            put(key, fmt.getPropertyValue("FormatDescription"));

            ids[i] = fmt.getAttr("name");
            // Maps the format ID to its owning Xsf path; a format ID that appears in two added
            // files keeps the path of the one added later.
            _formatIdMap.put(fmt.getID(), xsf.getFilePath());
        }

        if (_xsfMap==null) _xsfMap = new HashMap();
        _xsfMap.put(xsf.getFilePath(), ids);
    }

    public String getProjectDescription(String project){
        return _map.get(PROJECT_PREFIX + project);
    }

    public String getFlowDescription(String project, String flow){
        return _map.get(FLOW_PREFIX + project + '.' + flow);
    }

    public String getFunctionLibDescription(String lib){
        return _map.get(LIB_PREFIX + lib);
    }

    public String getFunctionDescription(String lib, String func){
        return _map.get(FUNCTION_PREFIX + lib + '.' + func);
    }

    public String getExvarDescription(String ev){
        return _map.get(EXVAR_PREFIX + ev);
    }

    public String getExvarName(String ev){
        return _map.get(EXVARNAME_PREFIX + ev);
    }

    public String getXsfDescription(String xsf){
        return _map.get(XSF_PREFIX + xsf);
    }

    public String getXsfName(String xsf){
        return _map.get(XSFNAME_PREFIX + xsf);
    }

    /**
     * Returns an immutable empty list when no Xsf has been added or the path is unknown. Otherwise
     * it returns a fixed-size list view backed by the stored name array.
     */
    public List getDefSetNames(String xsf){
        if (_xsfMap==null) return Collections.EMPTY_LIST;

        String[] ret = _xsfMap.get(xsf);
        if (ret==null) return Collections.EMPTY_LIST;

        return Arrays.asList(ret);
    }

    public String getDefSetDescription(String xsf, String defset){
        return _map.get(DEFSET_PREFIX + xsf + '.' + defset);
    }

    /**
     * Returns null until an Xsf has been added, and for IDs that no added Xsf contained.
     */
    public String getXsfFilePathByFormatId(String formatId){
        if (_formatIdMap==null) return null;
        return _formatIdMap.get(formatId);
    }

}
