package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class PenStyle {
	/**
	 * The tags are the XML's line style names. The map is created in register because these constants are built before any
	 * initializer on map would run.
	 */
	public static final PenStyle CONTINUOUS = new PenStyle("xlContinuous");
	public static final PenStyle DASH = new PenStyle("xlDash");
	public static final PenStyle DASH_DOT = new PenStyle("xlDashDot");
	public static final PenStyle DASH_DOT_DOT = new PenStyle("xlDashDotDot");
	public static final PenStyle DOT = new PenStyle("xlDot");
	public static final PenStyle DOUBLE = new PenStyle("xlDouble");
	public static final PenStyle SLANT_DASH_DOT = new PenStyle("xlSlantDashDot");
	
	private final String tag;
	private static Map map;

	private PenStyle(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	/**
	 * Returns null for an unknown or missing tag.
	 */
	public static PenStyle fromTag(String tag) {
		return (PenStyle) map.get(tag);
	}

	private static void register(PenStyle v) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(v.tag, v);
	}
}
