package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

/**
 *  Project is a set of flow data(flow node in tree).
 *  This class maintains a set of flow data.
 */
public class Project extends Binder {

    /**
     * Shared by every project. Both constructors read it at construction time, so it must be set
     * before any Project is created.
     */
    private static BinderMetaData META;

    /**
     * Sets your own META data.
     */
    public static void setDefaultMetaData(BinderMetaData meta) {
        META = meta;
    }

    /**
     * Returns your own META data.
     */
    public static BinderMetaData getDefaultMetaData() {
        return META;
    }

    /**
     * The prefix of flow ID.
     */
    public static final String FLOW_PREFIX  = "Flow";

    private static final String[] CATEGORY_NAMES = {
        "Project Properties"
    };

    /**
     * Validates project name.
     */
    public static boolean isValidProjectName(String name) {
        return BaseUtil.isValidName(name);
    }

    private ProjectLoadHelper _loadHelper = null;
    /**
     * Created on first use; null means no external variables. Keys are paths as returned by
     * getTargetPath.
     */
    private Map               _exVarMap   = null; // filepath:ExternalVariablesInfo
    private boolean           _bExvarModified = false;

    private String         _originalName = null;


    private ParserResult   _parserResultData = null;

    /**
     * Creates the project node.
     */
    public Project(String name, String filepath) {
        super(META, name, filepath, new UUID().toString());
    }

    Project(String name, String filepath, String id) {
        super(META, name, filepath, id);
    }

    /**
     * gets the PropertyHolder category names.
     */
    public String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }

    /**
     * gets the PropertyHolder for specified category.
     */
    public PropertyHolder getPropertyHolder(String name) {
        // Only the single category returns this project; any other name yields null. A null name
        // throws.
        return name.equals(CATEGORY_NAMES[0]) ? this : null;
    }

    /**
     * sets original name.
     */
    void setOriginalName(String name) {
        _originalName = name;
    }

    /**
     * returns original name.
     */
    public String getOriginalName() {
        return _originalName;
    }

    /**
     * Resets the original names of this project and its flows to the current names.
     */
    public void resetOriginalName() {
        _originalName = getName();

        for (int i = 0; i < getFlowCount(); i++)
        {
            Flow flow = getFlow(i);

            flow.setOriginalName(flow.getName());
        }

    }

    /**
     * Generates flow name.
     * The flow name name is unique for this project.
     */
    public String generateFlowName() {
        // Returns the first free name counting from 1. With Flow1 and Flow2 present it gives
        // "Flow3"; with only Flow2 present it gives "Flow1".
        int idx = 1;

        String name = FLOW_PREFIX + idx;

        while (getFlow(name) != null) {
            idx++;
            name = FLOW_PREFIX + idx;
        }

        return name;
    }
    /**
     * gets the prefix of childs.
     */
    protected String getIdPrefix() {
        return FLOW_PREFIX;
    }

    /**
     * Creates the new flow.
     */
    public Flow createFlow(String flowname) {
        Flow ret = new Flow(this, getNextId(), flowname);

        ret.init();

        return ret;
    }
    /**
     * gets the number of flow in this project.
     */
    public int getFlowCount() {
        return getChildCount();
    }

    /**
     * gets the flow in this project.
     */
    public Flow getFlow(int idx) {
        return (Flow)getChild(idx);
    }

    /**
     * gets the flow with the specified name in this project.
     */
    public Flow getFlow(String name) {
        return (Flow)getChild(name);
    }

    /**
     * Returns whether the flow with the specified name exists.
     */
    public boolean existsFlow(String name) {
        return getFlow(name) != null;
    }

    /**
     * Returns the project context.
     */
    public ProjectContext getContext() {
        return (ProjectContext)getBinderContext();
    }

    /**
     * appends the flow to this project.
     */
    public UndoableEdit addFlow(Flow flow) {
        return insertFlow(flow, getChildCount());
    }

    /**
     * Inserts the flow at specified index.
     */
    public UndoableEdit insertFlow(Flow flow, int idx) {
        // The owner and the external variable references are set up before the child is inserted.
        // Passing false fires no reference events during insertion.
        flow.setOwnerProject(this);
        // external variables reference count.
        List list = ExternalVariablesUtil.getExternalVariables(flow);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ExternalVariables ev = (ExternalVariables)list.get(i);
                addExternalVariablesRef(ev, flow, false);
            }
        }

        return insertChild(flow, idx);
    }

    /**
     * removes the flow from this project.
     */
    public UndoableEdit removeFlow(Flow flow) {
        // external variables reference count.
        List list = ExternalVariablesUtil.getExternalVariables(flow);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ExternalVariables ev = (ExternalVariables)list.get(i);
                removeExternalVariablesRef(getTargetPath(ev.getFilePath()), flow);
            }
        }

        return removeChild(flow);
    }

    /**
     * removes the flow at specified index.
     */
    public UndoableEdit removeFlow(int idx) {
        Flow flow = getFlow(idx);
        return removeFlow(flow);
    }
    /**
     * gets the load helper which is maintained temporary about project.
     */
    public ProjectLoadHelper getLoadHelper() {
        return _loadHelper;
    }

    /**
     * sets the load helper which is maintained temporary about project.
     */
    public void setLoadHelper(ProjectLoadHelper helper) {
        _loadHelper = helper;
    }

    /**
     * gets the external variables about specified file path.
     *
     * @return null if the variables doesn't exist.
     */
    public ExternalVariables getExternalVariables(String filepath) {
        if (_exVarMap == null)
            return null;

        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        return info != null ? info.getVariables() : null;
    }

    /**
     * Adds the external variables without flow.
     */
    public void addExternalVariables(ExternalVariables ev) {
        if (_exVarMap == null) {
            _exVarMap = new HashMap();
        }

        // Replaces any entry already stored for this path, which discards that entry's flow list.
        // An entry with no flows is not returned by getExternalVariables().
        _exVarMap.put(getTargetPath(ev.getFilePath()), new ExternalVariablesInfo(ev));
    }

    /**
     * Adds the external variables with flow for reference count.
     */
    public ExternalVariables addExternalVariablesRef(ExternalVariables ev, Flow flow) {
        return addExternalVariablesRef(ev, flow, true);
    }

    /**
     * Reference count per target path, and a flow is counted at most once. If the path is already
     * registered, the stored variables are kept and returned, so the result may not be ev. Event
     * 201 fires only when the flow is newly added and bFire is true.
     */
    public ExternalVariables addExternalVariablesRef(ExternalVariables ev, Flow flow, boolean bFire) {
        if (_exVarMap == null) {
            _exVarMap = new HashMap();
        }

        String filepath = getTargetPath(ev.getFilePath());
        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        if (info == null) {
            info = new ExternalVariablesInfo(ev);
            _exVarMap.put(filepath, info);
        }

        if (flow != null && !info.containsFlow(flow)) {
            info.addFlow(flow);

            info.getVariables().getVariables().addFieldDefinitionListener(flow);

            if (bFire) {
                flow.fireExternalVariablesEvent(info.getVariables(), 201);
            }
        }

        return info.getVariables();
    }

    /**
     * Removes the flow for reference count for external variables.
     * The external variables is removed if reference count is 0.
     */
    public void removeExternalVariablesRef(String filepath, Flow flow) {
        // filepath must already be in target-path form. The entry is dropped when its last flow
        // leaves, and event 202 still fires with its variables afterwards.
        if (_exVarMap == null)
            return;

        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);

        if (info != null && info.containsFlow(flow)) {
            info.removeFlow(flow);

            info.getVariables().getVariables().removeFieldDefinitionListener(flow);

            if (info.getFlowCount() == 0) {
                _exVarMap.remove(filepath);
            }

            flow.fireExternalVariablesEvent(info.getVariables(), 202);
        }
    }

    /**
     * Returns whether the external valiables is referenced with specified file path by the flow.
     */
    public boolean isExternalVariablesReferenced(String filepath, Flow flow) {
        if (_exVarMap == null)
            return false;

        // filepath is used as the map key exactly as given, with no getTargetPath conversion.
        ExternalVariablesInfo info = (ExternalVariablesInfo)_exVarMap.get(filepath);
        if (info == null)
            return false;

        return info.containsFlow(flow);
    }

    /**
     * Returns whether the external valiables is referenced.
     */
    public boolean isExternalVariablesReferenced(ExternalVariables exVar) {
        // Matches by identity, and also finds entries that have no flows, such as those added by
        // addExternalVariables.
        if (_exVarMap == null)
            return false;

        Iterator it = _exVarMap.values().iterator();
        while (it.hasNext()) {
            ExternalVariablesInfo info = (ExternalVariablesInfo)it.next();
            if (info.getVariables() == exVar) {
                return true;
            }
        }

        return false;
    }

    /**
     * gets all external variables.
     */
    public Iterator getExternalVariables() {
        // Returns a snapshot of the entries that have at least one flow, so later changes to the
        // map do not affect the iterator.
        if (_exVarMap == null)
            return Collections.EMPTY_LIST.iterator();

        List list = new ArrayList(_exVarMap.size());
        Iterator it = _exVarMap.values().iterator();
        while (it.hasNext()) {
            ExternalVariablesInfo info = (ExternalVariablesInfo)it.next();
            if (info.getFlowCount() > 0) {
                list.add(info.getVariables());
            }
        }

        return list.iterator();
    }

    /**
     * Pairs the variables with the flows that reference them; the list size is the reference
     * count.
     */
    private static class ExternalVariablesInfo {
        private ExternalVariables _variables;
        private List              _flowList  = new ArrayList();

        public ExternalVariablesInfo(ExternalVariables exVar) {
            _variables = exVar;
        }

        public ExternalVariables getVariables() {
            return _variables;
        }

        public void addFlow(Flow flow) {
            _flowList.add(flow);
        }

        public void removeFlow(Flow flow) {
            _flowList.remove(flow);
        }

        public boolean containsFlow(Flow flow) {
            return _flowList.contains(flow);
        }

        public int getFlowCount() {
            return _flowList.size();
        }
    }

    protected void checkChildName(String name) throws PropertyChangeVetoException {
        // The base name check runs first; then the flow name rule is applied, and a failure is
        // reported with message 2000.
        super.checkChildName(name);

        if (!Flow.isValidFlowName(name)) {
            String msg = BuilderInfo.getInstance().getFormatString(2000, UI.LABEL_FLOW, name);
            throw new PropertyChangeVetoException(msg);
        }
    }

    boolean isExvarModified()
    {
        return _bExvarModified ;
    }
    void setExvarModified(boolean b)
    {
        _bExvarModified = b;
    }

    /**
     *  Set parser result data.
     *  and Get parser result data.
     */
    public void setParserResult(ParserResult data)
    {
          _parserResultData = data;
    }

    public ParserResult getParserResult()
    {
         return _parserResultData;
    }

    /**
     * @return  if unknown item exist then true
     */
    public boolean hasParsedUnknownItemError()
    {
         // False when no parser result has been set.
         return (_parserResultData != null) ? _parserResultData._hasUnknownItem : false;
    }
}
