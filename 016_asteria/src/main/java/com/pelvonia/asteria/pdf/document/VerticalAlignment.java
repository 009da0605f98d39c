package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class VerticalAlignment {
	/**
	 * The baseline variants place the text baseline on the top, middle or bottom edge. The map is created in register because these constants are built before any
	 * initializer on map would run.
	 */
	public static final VerticalAlignment TOP = new VerticalAlignment("top");
	public static final VerticalAlignment CENTER = new VerticalAlignment("center");
	public static final VerticalAlignment BOTTOM = new VerticalAlignment("bottom");
	public static final VerticalAlignment TOP_BASELINE = new VerticalAlignment("topbaseline");
	public static final VerticalAlignment CENTER_BASELINE = new VerticalAlignment("centerbaseline");
	public static final VerticalAlignment BOTTOM_BASELINE = new VerticalAlignment("bottombaseline");
	
	private final String tag;
	private static Map map;

	private VerticalAlignment(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	/**
	 * Returns null for an unknown or missing tag.
	 */
	public static VerticalAlignment fromTag(String tag) {
		return (VerticalAlignment) map.get(tag);
	}

	private static void register(VerticalAlignment v) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(v.tag, v);
	}
}
