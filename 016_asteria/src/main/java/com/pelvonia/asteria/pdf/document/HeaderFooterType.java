/*
 * Fixed set of six header and footer slot types, each keyed by its XML tag string. Each
 * constructor registers its instance in a shared map that fromTag reads. An unregistered or null
 * tag gives null.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class HeaderFooterType {
	
	public static final HeaderFooterType HLEFT = new HeaderFooterType("hleft");
	public static final HeaderFooterType HCENTER = new HeaderFooterType("hcenter");
	public static final HeaderFooterType HRIGHT = new HeaderFooterType("hright");
	public static final HeaderFooterType FLEFT = new HeaderFooterType("fleft");
	public static final HeaderFooterType FCENTER = new HeaderFooterType("fcenter");
	public static final HeaderFooterType FRIGHT = new HeaderFooterType("fright");
	
	private final String tag;
	/**
	 * This field has no initializer, because the constants above initialize first and register
	 * into it. An initializer here would run after them and replace the filled map; register
	 * creates the map on its first call.
	 */
	private static Map map;

	private HeaderFooterType(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	public static HeaderFooterType fromTag(String tag) {
		return (HeaderFooterType) map.get(tag);
	}

	private static void register(HeaderFooterType hft) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(hft.tag, hft);
	}
}
