/*
 * Exposes a Map as a ReplaceItem: keywords iterates the map's keys and get returns null for an
 * absent keyword. The given map is held directly, not copied.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapReplaceItem implements ReplaceItem {
	private Map _map;

	public MapReplaceItem(Map map) {
		_map = map;
	}

	public MapReplaceItem() {
		this(new HashMap());
	}

	public Iterator keywords() { return _map.keySet().iterator(); }
	public Object get(String keyword) { return _map.get(keyword); }
}
