/*
 * Counts how many times each link of a flow is passed, using three nested hash maps: project id,
 * then flow name, then link name mapped to a Long count. add walks down the levels and creates any
 * missing map on the way. entrySet exposes the top level for reading the totals.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class LinkCountInfo implements Serializable
{
	private static final long serialVersionUID = 4098795718716370646L;

	private ProjectIdToFlowLinkCountMap _map;

	/**
	 *  생성자 
	 */
	public LinkCountInfo()
	{
		_map = new ProjectIdToFlowLinkCountMap();
	}

	/**
	 * LinkCountInfo 에 값을 추가한다.
	 */
	public void add(Flow flow, String linkName)
	{
		ProjectId projectId = flow.getOwnerProject().getProjectId();

		FlowNameToLinkCountMap flowNameToLinkCountMap = _map.get(projectId);
		if (flowNameToLinkCountMap == null)
		{
			flowNameToLinkCountMap = new FlowNameToLinkCountMap();
			_map.put(projectId, flowNameToLinkCountMap);
		}

		LinkNameToCountMap linkNameToCountMap = flowNameToLinkCountMap.get(flow);
		if(linkNameToCountMap == null)
		{
			linkNameToCountMap = new LinkNameToCountMap();
			flowNameToLinkCountMap.put(flow, linkNameToCountMap);
		}

		// A link seen for the first time starts from zero, so after its first add its stored count
		// is 1.
		Long count = linkNameToCountMap.get(linkName);
		if (count == null) count = Long.valueOf(0);

		Long previousCount = count;
		count = Long.valueOf(count.longValue() + 1);
		linkNameToCountMap.put(linkName, count);
	}

	/**
	 * _map 의 엔트리 집합을 반환한다. 
	 */
	public Set<Map.Entry<ProjectId, FlowNameToLinkCountMap>> entrySet()
	{
		return _map.entrySet();
	}
}
