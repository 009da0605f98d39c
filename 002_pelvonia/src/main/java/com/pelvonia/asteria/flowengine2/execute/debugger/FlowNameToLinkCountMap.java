/*
 * Keys link-count tables by flow name; the Flow overloads take the name from the flow, so two
 * flows with the same name share one entry.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

import com.pelvonia.asteria.flowengine2.flow.Flow;

import java.util.HashMap;

public class FlowNameToLinkCountMap extends HashMap<String, LinkNameToCountMap>
{
	private static final long serialVersionUID = -7416853645188749841L;

	public LinkNameToCountMap get(Flow flow)
	{
		return get(flow.getName());
	}

	public void put(Flow flow, LinkNameToCountMap map)
	{
		put(flow.getName(), map);
	}
}
