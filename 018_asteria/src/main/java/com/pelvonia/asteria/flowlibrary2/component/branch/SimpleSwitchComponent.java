/*
 * Runtime switch that passes its input stream to one exit, chosen by matching the target
 * property's string against per-branch values. postCompile rebuilds the Branches category property
 * into a two-way table. In that table each row's key is its State attribute (or its variable
 * name), and its value comes from compileBranch, which subclasses override. At execution, getState
 * looks the target value up in the table and falls back to "default". execute then hands the input
 * stream to that state's exit, which is created on demand.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * SimpleSwitchComponent
 * <code>Component</code> calls extended method of <code>ComponentCompiler</code> at the compile time and
 * uses the saved branch information at the execution time.
 */
public abstract class SimpleSwitchComponent<T> extends SimpleComponent {
    private static final String PROPERTY_TARGET_VALUE = "TargetValue";

    private static final String CATEGORY_BRANCHES = "Branches";

    public static final String STATE_ATTRIBUTE = "State";
    public static final String NAME_ATTRIBUTE = "Name";

    protected StringProperty _targetValueProp = new StringProperty(PROPERTY_TARGET_VALUE,
            true, true);
    private ExtendedCategoryProperty _branchesProps = new ExtendedCategoryProperty(CATEGORY_BRANCHES);
    /**
     * Exits for states the superclass does not supply, cached by state so each state reuses one
     * exit.
     */
    private Map<String, ComponentExit> _outMap = new HashMap<>();
    private SimpleSwitchComponent<T>.Branches _branches = new Branches();

    public String getLicenseStr() {
        return "plan-coreplus";
    }

    public SimpleSwitchComponent() {
        getInputConnector().setAcceptType(1023);
        getOutputConnector().setAcceptType(1023);
        registerProperty(_targetValueProp);
        registerProperty(_branchesProps);
        // "default" is present from construction with a null value, so no target value can select
        // it by matching.
        _branches.put("default", null);
    }

    protected ComponentCompiler getCompiler() {
        return new SimpleSwitchComponentCompiler(this);
    }

    protected class SimpleSwitchComponentCompiler extends ComponentCompiler {
        public SimpleSwitchComponentCompiler(Component component) {
            super(component);
        }

        protected void postCompile(@SuppressWarnings("unused") Map<String, Component> componentMap) {
            initializeLists();
        }

        private void initializeLists() {
            // Cleared first, so a recompile drops rows deleted since the previous compile.
            _branches.clear();
            VariableList branches = _branchesProps.getVariables();
            for (int i = 0; i < branches.size(); i++) {
                String name = branches.getName(i);
                Map<String, String> attributes = _branchesProps.getAttributeMap(name);
                String state = attributes.get(STATE_ATTRIBUTE);
                if (StringUtil.isEmpty(state)) {
                    state = name; // backward compatibility
                }
                T branch = compileBranch(state, attributes);
                // A null result drops the row entirely, so with the base compileBranch only
                // "default" remains after compile.
                if (branch != null)
                    _branches.put(state, branch);

            }
            // Put after all rows, so "default" is the last entry listed by getStateArray and
            // getBranches, unless a row already used that key.
            _branches.put("default", null); // for compatibility
        }

        protected T compileBranch(@SuppressWarnings("unused") String state,
                @SuppressWarnings("unused") Map<String, String> attributes) {
            return null;
        }
    }

    protected Set<Map.Entry<String, T>> getBranches() {
        return _branches.getEntries();
    }

    public Object clone() {
        SimpleSwitchComponent<T> ret = (SimpleSwitchComponent<T>) super.clone();
        // The clone gets its own Branches copy, so recompiling either component leaves the other's
        // table as it was.
        ret._branches = _branches.clone();
        return ret;
    }

    /**
     * Exits supplied by the superclass take priority; any other state gets a new exit on first
     * request, kept in _outMap for later calls.
     */
    public ComponentExit getComponentExit(String state) {
        ComponentExit ret;
        ret = super.getComponentExit(state);
        if (ret != null) {
            return ret;
        }
        ret = _outMap.get(state);
        if (ret == null) {
            ret = new ComponentExit(this);
            ret.getDefaultConnector().setAcceptType(1023);
            _outMap.put(state, ret);
        }
        return ret;
    }

    protected void release() {
        super.release();
        Set<String> keys = _outMap.keySet();
        for (String key : keys)
            releaseComponentExit(key);
    }

    public String[] getStateArray() {
        return _branches.getStateArray();
    }

    public String getState() {
        return getState(null);
    }

    /**
     * Example: rows with values "A" (state s1) and "B" (state s2). A target of "B" returns s2, and
     * "C" returns "default". If two rows share a value, the later row's state wins, because put
     * overwrites the reverse entry.
     */
    public String getState(ExecuteContext context) {
        String value = _targetValueProp.strValue();
        if (context != null && context.isDebugInfoEnabled()) {
            context.debugInfo("switch by " + value);
        }
        String state = _branches.getState(value);
        if (state != null) {
            return state;
        }
        return "default";
    }

    /**
     * Always returns true; the stream goes only to the default connector of the chosen exit.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        getComponentExit(getState(context)).getDefaultConnector().setStream(
                getInputConnector().getStream());
        return true;
    }

    /**
     * The forward map keeps insertion order for listing, and the reverse value-to-state map serves
     * lookups; null values appear only in the forward map.
     */
    class Branches {
        private final Map<String, T> _stateValueMap = new LinkedHashMap<>();
        private final Map<T, String> _valueStateMap = new HashMap<>();

        public void clear() {
            _stateValueMap.clear();
            _valueStateMap.clear();
        }

        public void put(String state, T value) {
            _stateValueMap.put(state, value);
            if (value != null)
                _valueStateMap.put(value, state);
        }

        public String getState(Object value) {
            return _valueStateMap.get(value);
        }

        public String[] getStateArray() {
            return _stateValueMap.keySet().toArray(
                    new String[_stateValueMap.size()]);
        }

        public Set<Map.Entry<String, T>> getEntries() {
            return _stateValueMap.entrySet();
        }

        public SimpleSwitchComponent<T>.Branches clone() {
            SimpleSwitchComponent<T>.Branches ret = new Branches();
            ret._stateValueMap.putAll(_stateValueMap);
            ret._valueStateMap.putAll(_valueStateMap);
            return ret;
        }
    }
}
