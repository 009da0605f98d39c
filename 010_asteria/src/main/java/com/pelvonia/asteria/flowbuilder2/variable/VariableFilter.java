package com.pelvonia.asteria.flowbuilder2.variable;

/**
 * Returns true when the given variable meets the condition.
 */
public interface VariableFilter {
	boolean match(Variable v);
}
