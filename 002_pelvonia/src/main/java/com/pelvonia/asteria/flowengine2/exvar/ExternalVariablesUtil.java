package com.pelvonia.asteria.flowengine2.exvar;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

/**
 * Utilities for external variables definitions.
 */
public class ExternalVariablesUtil {

	private ExternalVariablesUtil() {
	}

	/**
	 * Checks whether a flow compiled with <code>copy</code> can run with the
	 * definition <code>origin</code>: the block names match, and every variable
	 * of <code>copy</code> exists in the same kind of <code>origin</code> with
	 * the same type. <code>origin</code> may define more variables.
	 *
	 * @param origin the current definition.
	 * @param copy the definition the flow was made with.
	 * @return true if executable.
	 */
	public static boolean isExecutable(ExternalVariables origin, ExternalVariables copy) {
		if (origin == null || copy == null) {
			return false;
		}
		if (!origin._getVariablesName().equals(copy._getVariablesName())) {
			return false;
		}
		return contains(origin._getConstants(), copy._getConstants())
			&& contains(origin._getRequestVariables(), copy._getRequestVariables())
			&& contains(origin._getSessionVariables(), copy._getSessionVariables())
			&& contains(origin._getApplicationVariables(), copy._getApplicationVariables());
	}

	private static boolean contains(VariableList origin, VariableList copy) {
		if (copy == null || copy.size() == 0) {
			return true;
		}
		if (origin == null) {
			return false;
		}
		for (int i = 0; i < copy.size(); i++) {
			String name = copy.getName(i);
			Value v1 = origin.getValue(name);
			Value v2 = copy.getValue(name);
			if (v1 == null || !v1.getType().equals(v2.getType())) {
				return false;
			}
		}
		return true;
	}
}
