/*
 * Builds a project-level comparison in which each flow diff is bound to a flow in a separate
 * merged project, and lets the user add or remove whole flows in that project before saving it.
 * The constructor binds every child flow diff at once and creates any missing flows in the merged
 * project. mergeFlow and deleteMergedFlow later switch that binding on or off for one diff.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;

import java.io.IOException;
import java.util.List;

public class MergeDiff extends ProjectDiff
{
	private Project _mergedProject;
	
	public MergeDiff(Project p1, Project p2, Project mergedProject)
	{
		super(p1, p2);
		_mergedProject = mergedProject;
		updateChildList();
	}

	@Override
	protected BaseHolderDiff createBaseHolderDiff(BaseHolder h1, BaseHolder h2)
	{
		return new FlowMergeDiff((Flow)h1, (Flow)h2);
	}

	private void updateChildList()
	{
		List<BaseHolderDiff> childList = getChildList();
		for(BaseHolderDiff diff : childList)
		{
			// The cast assumes every child was made by createBaseHolderDiff.
			FlowMergeDiff flowMergeDiff = (FlowMergeDiff)diff;
			BaseHolder chosen = flowMergeDiff.getBaseHolder1();
			if(chosen == null)
				chosen = flowMergeDiff.getBaseHolder2();

			// Lookup tries the name first and then the id. When neither matches, a clone of the
			// chosen flow that keeps its id is added, so after construction every child has a
			// merged flow.
			BaseHolder child = _mergedProject.getChild(chosen.getName());
			if(child == null)
				child = _mergedProject.getChildById(chosen.getId());
			if(child == null)
			{
				Flow flow = (Flow)chosen.clone(chosen.getId());
				_mergedProject.addFlow(flow);
				child = (BaseHolder)flow;
			}
			flowMergeDiff.setMergeFlow((Flow)child);
		}
	}
	
	public void deleteMergedFlow(FlowMergeDiff flowMergeDiff)
	{
		if((flowMergeDiff != null) && (flowMergeDiff.getMergeFlow() != null))
		{
			_mergedProject.removeFlow(flowMergeDiff.getMergeFlow());
			flowMergeDiff.setMergeFlow(null);
		}
	}
	
	public void mergeFlow(FlowMergeDiff flowMergeDiff)
	{
		// Acts only when no merged flow is bound, so a second call does not add a duplicate clone.
		if((flowMergeDiff != null) && (flowMergeDiff.getMergeFlow() == null))
		{
			BaseHolder chosen = flowMergeDiff.getBaseHolder1();
			if(chosen == null)
				chosen = flowMergeDiff.getBaseHolder2();

			Flow flow = (Flow)chosen.clone(chosen.getId());
			_mergedProject.addFlow(flow);
			flowMergeDiff.setMergeFlow(flow);
		}
	}
	
	public void saveMergedProject() throws IOException
	{
		_mergedProject.getContext().getRootContext().getProjectManager().saveProject(_mergedProject);
	}
	
}
