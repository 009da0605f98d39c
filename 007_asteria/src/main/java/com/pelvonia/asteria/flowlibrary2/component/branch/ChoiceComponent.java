/*
 * Routes the input stream to one of several numbered exits chosen by the Index property, with
 * BranchCount setting how many exits exist. Index 1 maps to the state "default" and any other
 * index to its decimal text, so execute, getState and getStateArray use the same names. Exits the
 * superclass does not supply are created on demand, cached per component and released together in
 * release.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChoiceComponent extends SimpleComponent {
    public static final String COMPONENT_NAME = "Choice";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	@Override
	public String getLicenseStr() {return "plan-coreplus";}

    /**
     * Message code sent with the rejected index text when execute finds the index out of range.
     */
    private static final String ILLEGAL_INDEX = "1";
    private IntegerProperty _branchCountProp = new IntegerProperty("BranchCount", true, false, 1L);
    private IntegerProperty _indexProp = new IntegerProperty("Index", true, true);

    /**
     * Exits created on demand, keyed by state name; release walks these keys.
     */
    private Map<String, ComponentExit> _outMap = new HashMap<String, ComponentExit>();

    public ChoiceComponent() {
        getInputConnector().setAcceptType(1023);
        getOutputConnector().setAcceptType(1023);

        registerProperty(_branchCountProp);
        registerProperty(_indexProp);
    }

    @Override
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

    public String[] getStateArray() {
        int cnt = _branchCountProp.intValue();
        if(cnt <= 0) return super.getStateArray();
        // The first slot stands for index 1. For example, a count of 3 yields {"default", "2",
        // "3"}.
        String[] ret = new String[cnt];
        ret[0] = "default";
        for(int i = 1; i < ret.length; i++) {
        	ret[i] = Integer.toString(i + 1);
        }
        return ret;
    }

    public String getState() {
    	int idx = _indexProp.intValue();
        if(idx == 1) return "default";
        return Integer.toString(idx);
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        int cnt = _branchCountProp.intValue();
        int idx = _indexProp.intValue();
        // Valid indexes run from 1 to BranchCount inclusive. With a count of 3, index 0 or 4
        // throws, and no exit receives the stream.
        if(idx<=0||idx>cnt){
            throw new ComponentExceptionByMessageCode(this, ILLEGAL_INDEX, Integer.toString(idx));
        }
        String state = (idx == 1)? "default" : Integer.toString(idx);
        ComponentExit exit = getComponentExit(state);
        // The selected exit's default connector takes the input stream; the other exits get
        // nothing.
        exit.getDefaultConnector().setStream(getInputConnector().getStream());
        return true;
    }

    protected void release() {
        super.release();
        Set<String> keys = _outMap.keySet();
		for(String key : keys) {
			releaseComponentExit(key);
		}
    }
}
