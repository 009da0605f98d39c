package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class UnderlineStyle {
	/**
	 * The tags are the XML's underline names. The map is created in register because these constants are built before any
	 * initializer on map would run.
	 */
	public static final UnderlineStyle NONE = new UnderlineStyle("xlUnderlineStyleNone");
	public static final UnderlineStyle SINGLE = new UnderlineStyle("xlUnderlineStyleSingle");
	public static final UnderlineStyle DOUBLE = new UnderlineStyle("xlUnderlineStyleDouble");
	public static final UnderlineStyle SINGLE_ACCOUNTING = new UnderlineStyle("xlUnderlineStyleSingleAccounting");
	public static final UnderlineStyle DOUBLE_ACCOUNTING = new UnderlineStyle("xlUnderlineStyleDoubleAccounting");
	
	private final String tag;
	private static Map map;

	private UnderlineStyle(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	/**
	 * Returns null for an unknown or missing tag.
	 */
	public static UnderlineStyle fromTag(String tag) {
		return (UnderlineStyle) map.get(tag);
	}

	private static void register(UnderlineStyle v) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(v.tag, v);
	}
}
