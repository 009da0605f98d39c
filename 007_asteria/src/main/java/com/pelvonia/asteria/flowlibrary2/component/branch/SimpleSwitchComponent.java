/*
 * Base class for switch components that pick an exit by testing a target value against named
 * branches. Branch names come from the Branches category property. After compilation,
 * compileBranch turns each one into a T, and only non-null results are kept, in property order,
 * followed by "default". getState maps the target value to a branch name or to "default", execute
 * hands the input stream to that exit, and exits are created on demand and released in release.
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
import com.pelvonia.asteria.value.VariableList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class SimpleSwitchComponent <T> extends SimpleComponent {
	@Override
	public String getLicenseStr() {return "plan-coreplus";}
	private static final String PROPERTY_TARGET_VALUE = "TargetValue";
	private static final String CATEGORY_BRANCHES = "Branches";

	protected StringProperty _targetValueProp = new StringProperty(PROPERTY_TARGET_VALUE, true, true);
	private ExtendedCategoryProperty _branchesProps = new ExtendedCategoryProperty(CATEGORY_BRANCHES);

    private Map<String, ComponentExit> _outMap = new HashMap<String, ComponentExit>();
    /**
     * Insertion-ordered map from branch name to compiled value. "default" is always present with a
     * null value, so code iterating it must skip nulls.
     */
    private Map<String, T> _branches= new LinkedHashMap<String, T>();

    public SimpleSwitchComponent() {
        getInputConnector().setAcceptType(1023);
        getOutputConnector().setAcceptType(1023);

        registerProperty(_targetValueProp);
        registerProperty(_branchesProps);

        // Seeds "default" so that getStateArray lists it before any compilation.
        _branches.put("default", null);
    }

    protected ComponentCompiler getCompiler() {
		return new SimpleSwitchComponentCompiler(this);
	}

	protected class SimpleSwitchComponentCompiler extends ComponentCompiler {
		public SimpleSwitchComponentCompiler(Component component) {
			super(component);
		}

		/**
		 * Runs after compilation and rebuilds the branch map from the current property values.
		 */
		protected void postCompile(Map<String, Component> cMap) {
			initializeLists();
		}

		private void initializeLists() {
			// Clearing first keeps branches that were removed from the property from lingering.
			_branches.clear();

			VariableList branches = _branchesProps.getVariables();
			for(int i = 0; i < branches.size(); i++) {
				String state = branches.getName(i);
				Map<String, String> attributes = _branchesProps.getAttributeMap(state);

				T branch = compileBranch(state, attributes);
				// A null result drops the branch, so its name never becomes a state and a target
				// equal to it falls to "default".
				if(branch != null) {
					_branches.put(state, branch);
				}
			}
			// Put last so that "default" follows the compiled branches. If a branch was itself
			// named "default", it keeps its position but its value is reset to null.
			_branches.put("default", null);
		}

		/**
		 * The base version returns null for every branch, which leaves only "default" unless a
		 * subclass overrides it.
		 */
		protected T compileBranch(String state, Map<String, String> attributes) {
			return null;
		}
	}

	protected Set<Map.Entry<String, T>> getBranches() {
		return _branches.entrySet();
	}

	public Object clone() {
		@SuppressWarnings("unchecked")
		SimpleSwitchComponent<T> ret = (SimpleSwitchComponent<T>)super.clone();

		// Gives the clone its own copy of the branch map, so rebuilding one map does not change
		// the other.
		ret._branches = new LinkedHashMap<String, T>(_branches);
		return ret;
	}

    public ComponentExit getComponentExit(String state) {
    	ComponentExit ret = super.getComponentExit(state);
    	if(ret != null) return ret;
    	ret = _outMap.get(state);
    	if(ret == null) {
    		ret = new ComponentExit(this);
    		ret.getDefaultConnector().setAcceptType(1023);
    		_outMap.put(state, ret);
    	}
    	return ret;
    }

    protected void release() {
        super.release();
        Set<String> keys = _outMap.keySet();
		for(String key : keys) {
			releaseComponentExit(key);
		}
    }

    public String[] getStateArray() {
        // Order follows the branch map; for example, compiling branches a and b gives {"a", "b",
        // "default"}.
        return _branches.keySet().toArray(new String[_branches.size()]);
    }

    public String getState() {
    	return getState(null);
    }

    public String getState(ExecuteContext context) {
    	String value = _targetValueProp.strValue();
    	if (context != null && context.isDebugInfoEnabled()) context.debugInfo("switch by " + value);
    	// Only an exact key match counts. With branches a and default, target "a" selects "a",
    	// while "A" or null selects "default".
    	return _branches.containsKey(value) ? value : "default"; 
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        ComponentExit exit = getComponentExit(getState(context));
        // The chosen exit's default connector takes over the input stream.
        exit.getDefaultConnector().setStream(getInputConnector().getStream());
        return true;
    }
}
