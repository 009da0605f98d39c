package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class PenSize {
	/**
	 * The tags are the XML's border weight names. The map is created in register because these constants are built before any
	 * initializer on map would run.
	 */
	public static final PenSize HAIRLINE = new PenSize("xlHairline");
	public static final PenSize THIN = new PenSize("xlThin");
	public static final PenSize MEDIUM = new PenSize("xlMedium");
	public static final PenSize THICK = new PenSize("xlThick");
	
	private final String tag;
	private static Map map;

	private PenSize(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	/**
	 * Returns null for an unknown or missing tag.
	 */
	public static PenSize fromTag(String tag) {
		return (PenSize) map.get(tag);
	}

	private static void register(PenSize v) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(v.tag, v);
	}
}
