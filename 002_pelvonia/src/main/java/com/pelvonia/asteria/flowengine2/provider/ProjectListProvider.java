/*
 * Lists project names and, for a given project, its flow names, its project file name and the
 * arguments a named flow takes.
 */
package com.pelvonia.asteria.flowengine2.provider;

import com.pelvonia.asteria.value.VariableList;

public interface ProjectListProvider {
	public String[] getProjectNames();
	public String[] getFlowNames(String projectName);
	public String getProjectFileName(String projectName);
	public VariableList getFlowArguments(String projectName, String flowName);
}
