package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * AttributeSetContext
 * <p>
 * Process context used while processing attribute sets. It keeps track of
 * the attribute sets currently being processed and sees only global variables.
 * <p>
 */
class AttributeSetContext extends ProcessContext {
	/**
	 * Names of the attribute sets on the current processing path, used to detect circular use.
	 */
	private TreeSet<Name> _setCurrentAttributeSet; // of Name

	/**
	 * Starts empty; processRecursive passes one context on through all nested uses, so the path
	 * accumulates there.
	 */
	public AttributeSetContext(ProcessContext parentContext) {
		super(parentContext);
		_setCurrentAttributeSet = new TreeSet<Name>();
	}

	public boolean isCurrentAttributeSet(Name name) {
		return _setCurrentAttributeSet.contains(name);
	}
	public void addCurrentAttributeSet(Name name) {
		_setCurrentAttributeSet.add(name);
	}
	public void removeCurrentAttributeSet(Name name) {
		_setCurrentAttributeSet.remove(name);
	}

	// implements Context
	public Value getVariable(Name name) {
		return ((ProcessorImpl)getProcessor()).getVariable(name, this);
	}
	
	// implements VariableBindingProvider
	public boolean isVariableAvailable(Name name) {
		return isVariableAvailable(name, true);
	}
	/**
	 * Local variables are never visible here; without global lookup the answer is always false.
	 */
	public boolean isVariableAvailable(Name name, boolean bLookupGlobal) {
		return bLookupGlobal ? ((ProcessorImpl)getProcessor()).isVariableAvailable(name) : false;
	}
	public void getVariables(TreeMap<Name, Value> mapVariable) {
		((ProcessorImpl)getProcessor()).getVariables(mapVariable, this);
	}

	// implements Context
	public String getNextAttrPrefix() {
		// Attribute prefix state belongs to the parent context and is only forwarded.
		return getParentContext().getNextAttrPrefix();
	}

	// implements Context
	public void addAttrPrefix(String strPrefix) {
		getParentContext().addAttrPrefix(strPrefix);
	}
}
