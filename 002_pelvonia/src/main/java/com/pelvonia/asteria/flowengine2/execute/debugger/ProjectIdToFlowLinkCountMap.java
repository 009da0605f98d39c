/*
 * Top level of the link counts in LinkCountInfo: maps a project id to that project's per-flow
 * link-count tables.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;

import java.util.HashMap;

public class ProjectIdToFlowLinkCountMap extends HashMap<ProjectId, FlowNameToLinkCountMap>
{
	private static final long serialVersionUID = -5434548996847188681L;
}
