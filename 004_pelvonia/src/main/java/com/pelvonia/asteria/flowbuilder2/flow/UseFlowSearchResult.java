/*
 * Holds one search hit in the use-flow tree, together with the project and flow name taken from it
 * and any child hits added for the next level.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class UseFlowSearchResult {
	private SearchResult _result;
	private List<UseFlowSearchResult> _childs = new ArrayList<UseFlowSearchResult>();
	private boolean _needNextSearch = false;
	private String _projectName = "";
	private String _flowName = "";
	
	/**
	 * A tab in the result value splits it into project and flow, so "Proj\tMain" gives project
	 * Proj and flow Main. Without a tab the project comes from the result and the whole value,
	 * even null, is the flow name.
	 */
	public UseFlowSearchResult(SearchResult result)
	{
		_result = result;
		String value = _result.getValue();
		if (value != null && value.indexOf("\t") >= 0)
		{
			String[] values = value.split("\t");
			_projectName = values[0];
			_flowName = values[1];
		}
		else
		{
			_projectName = result.getProjectName();
			_flowName = value;
		}
	}
	/**
	 * Appends all the given children after the earlier ones; null adds nothing, and duplicates are
	 * kept.
	 */
	public void addChild(List<UseFlowSearchResult> childs)
	{
		if (childs != null)
		{
			_childs.addAll(childs);
		}
	}
	public SearchResult getResult()
	{
		return _result;
	}
	
	public String getProjectName()
	{
		return _projectName;
	}
	
	public String getFlowName()
	{
		return _flowName;
	}
	
	public int getChildSize()
	{
		return _childs.size();
	}
	
	public UseFlowSearchResult getChild(int i)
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
}
