/*
 * Handles a named command with option and parameters, returning a string.
 */
package com.pelvonia.asteria.monitor;

import java.util.Map;

public interface ICommandProvider {
	public String run(String command, String option, Map<String, String> params);
}
