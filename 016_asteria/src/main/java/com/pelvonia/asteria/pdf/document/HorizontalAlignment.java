/*
 * Fixed set of three horizontal alignment values, each keyed by its XML tag. Each constructor
 * registers its instance in a shared map, and fromTag returns null for any other tag.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class HorizontalAlignment {
	public static final HorizontalAlignment LEFT = new HorizontalAlignment("left");
	public static final HorizontalAlignment RIGHT = new HorizontalAlignment("right");
	public static final HorizontalAlignment CENTER = new HorizontalAlignment("center");
	
	private final String tag;
	/**
	 * Left without an initializer so the registrations made by the constants, which run first, are
	 * kept; register creates the map when it is first needed.
	 */
	private static Map map;

	private HorizontalAlignment(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	public static HorizontalAlignment fromTag(String tag) {
		return (HorizontalAlignment) map.get(tag);
	}

	private static void register(HorizontalAlignment ha) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(ha.tag, ha);
	}
}
