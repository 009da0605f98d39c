/*
 * Nine paper-size values keyed by tag strings such as xlPaperA4. Each constructor registers its
 * instance in a shared map, and fromTag looks tags up there, returning null for a tag that matches
 * none.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.HashMap;
import java.util.Map;

public class PageSize {
	public static final PageSize A4 = new PageSize("xlPaperA4");
	public static final PageSize A3 = new PageSize("xlPaperA3");
	public static final PageSize A5 = new PageSize("xlPaperA5");
	public static final PageSize B4 = new PageSize("xlPaperB4");
	public static final PageSize B5 = new PageSize("xlPaperB5");
	public static final PageSize B6 = new PageSize("xlPaperB6");
	public static final PageSize LETTER = new PageSize("xlPaperLetter");
	public static final PageSize LEGAL = new PageSize("xlPaperLegal");
	public static final PageSize NOTE = new PageSize("xlPaperNote");
	
	/**
	 * Has no initializer, so it keeps what the constants' constructors put into it. register
	 * creates it on the first call, which comes from A4's constructor.
	 */
	private static Map map;

	private final String tag;

	private PageSize(String tag) {
		this.tag = tag;
		register(this);
	}
	
	public String toString() {
		return tag;
	}
	
	private static void register(PageSize ps) {
		if (map == null) {
			map = new HashMap();
		}
		map.put(ps.tag, ps);		
	}
	
	public static PageSize fromTag(String tag) {
		return (PageSize) map.get(tag);
	}

}
