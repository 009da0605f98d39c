/*
 * Represents one node of a flow hierarchy search, built around a SearchResult. It holds a list of
 * child nodes, a list of triggers, and a flag that marks nodes whose next level has not been
 * searched yet. The tree view reads that flag to decide when to search further.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.ArrayList;
import java.util.List;

/**
 * フロー階層検索結果
 */
public class FlowHierarchySearchResult
{

	private SearchResult _result;

	/**
	 * Children and triggers are only appended, never removed or reordered.
	 */
	private List<FlowHierarchySearchResult> _childs = new ArrayList<FlowHierarchySearchResult>();

	private List<Trigger> _triggers = new ArrayList<Trigger>();

	/**
	 * False unless the code that builds the results sets it.
	 */
	private boolean _needNextSearch = false;

	public FlowHierarchySearchResult(SearchResult result)
	{

		_result = result;

	}

	public void addChild(List<FlowHierarchySearchResult> childs)
	{
		_childs.addAll(childs);
	}

	public SearchResult getResult()
	{
		return _result;
	}

	public String getProjectName()
	{
		return _result.getProjectName();
	}
	public String getFlowName()
	{
		return _result.getFlowName();
	}

	public int getChildSize()
	{
		return _childs.size();
	}
	public FlowHierarchySearchResult getChild(int i)
	{
		return _childs.get(i);
	}

	public void setNeedNextSearch(boolean need)
	{
		_needNextSearch = need;
	}
	public boolean isNeedNextSearch()
	{
		return _needNextSearch;
	}

	public int getTriggerSize()
	{
		return _triggers.size();
	}

	public Trigger getTrigger(int i)
	{
		return _triggers.get(i);
	}

	public void addTriggerList(List<Trigger> triggers)
	{
		_triggers.addAll(triggers);

	}

}
