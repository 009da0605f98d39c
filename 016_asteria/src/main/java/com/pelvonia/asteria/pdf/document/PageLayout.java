/*
 * Two orientation values keyed by XML tags: vertical for PORTRAIT and horizontal for LANDSCAPE.
 * Each constructor registers its instance in a map, and fromTag returns null for any other tag.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class PageLayout {
	public static final PageLayout PORTRAIT = new PageLayout("vertical");
	
	public static final PageLayout LANDSCAPE = new PageLayout("horizontal");
	
	private final String tag;
	private static Map map;

	private PageLayout(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}

	private static void register(PageLayout pl) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(pl.tag, pl);
	}
	
	public static PageLayout fromTag(String tag) {
		return (PageLayout) map.get(tag);
	}

}
