/*
 * Models one page, read from a component element. It holds the paper size, orientation, content
 * area, margins, header and footer margins, a default font, time and page counters, and at most
 * one each of the images, information and body children. The constructor reads the attributes
 * first, then sets the default font, then scans the direct children. A second images, information
 * or body child stops parsing with a ParsingException.
 */
package com.pelvonia.asteria.pdf.document;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Page extends ElementWithFont {
	
	private String caption;

	private String name;
	
	private PageSize pageSize;
	
	private PageLayout pageLayout;
	
	/**
	 * Read from the xscale and yscale attributes rather than from attributes named after width and
	 * height.
	 */
	private float contentAreaWidth;
	private float contentAreaHeight;
	
	private float topMargin;
	private float bottomMargin;
	private float leftMargin;
	private float rightMargin;
	
	/**
	 * Comes from the information attribute. It is read separately from the information child
	 * element, so its value does not show whether headersAndFooters is set.
	 */
	private boolean hasHeadersAndFooters;
	private float headerMargin;
	private float footerMargin;

	/**
	 * These default to 0 when absent. PDFRenderer passes its own position count and page-list size
	 * to header and footer rendering, not these values.
	 */
	private long time;
	private int  page;
	private int  totalPages;
	
	/**
	 * Null when the page has no information child; PDFRenderer then skips header and footer
	 * rendering for this page.
	 */
	private HeadersAndFooters headersAndFooters;
	
	/**
	 * Null when the page has no images child; PDFRenderer then skips image rendering.
	 */
	private Images images;
	
	private Body body;
	
	static final String TAG = "component";

	/**
	 * Caption is read from the area attribute, not from one named caption.
	 */
	private static final String CAPTION_ATTR = "area";
	private static final String NAME_ATTR = "name";	
	private static final String SIZE_ATTR = "size";
	private static final String LAYOUT_ATTR = "layout";
	private static final String WIDTH_ATTR = "xscale";
	private static final String HEIGHT_ATTR = "yscale";
	
	private static final String TOP_MARGIN_ATTR = "upperspace";
	private static final String BOTTOM_MARGIN_ATTR = "underspace";
	private static final String LEFT_MARGIN_ATTR = "leftspace";
	private static final String RIGHT_MARGIN_ATTR = "rightspace";
	
	private static final String HEADER_FOOTER_EXISTS_ATTR = "information";
	private static final String HEADER_MARGIN_ATTR = "hmargin";
	private static final String FOOTER_MARGIN_ATTR = "fmargin";

	private static final String DEFAULT_TYPEFACE_ATTR = "font";
	private static final String DEFAULT_FONT_SIZE = "fontsize";
	
	private static final String TIME_ATTR = "time";
	private static final String PAGE_ATTR = "page";
	private static final String TOTAL_PAGES_ATTR = "totalPages";

	
	Page(Element elem) throws ParsingException {
		
		caption = ParseHelper.getString(elem, CAPTION_ATTR);
		name = ParseHelper.getString(elem, NAME_ATTR);
		// A size or layout value that matches no registered tag gives null here instead of a
		// parsing error.
		pageSize = PageSize.fromTag(ParseHelper.getString(elem, SIZE_ATTR));
		pageLayout = PageLayout.fromTag(ParseHelper.getString(elem, LAYOUT_ATTR));
		contentAreaWidth = ParseHelper.getNumber(elem, WIDTH_ATTR);
		contentAreaHeight = ParseHelper.getNumber(elem, HEIGHT_ATTR);

		topMargin = ParseHelper.getNumber(elem, TOP_MARGIN_ATTR);
		bottomMargin = ParseHelper.getNumber(elem, BOTTOM_MARGIN_ATTR);
		leftMargin = ParseHelper.getNumber(elem, LEFT_MARGIN_ATTR);
		rightMargin = ParseHelper.getNumber(elem, RIGHT_MARGIN_ATTR);

		hasHeadersAndFooters = ParseHelper.getBoolean(elem, HEADER_FOOTER_EXISTS_ATTR);
		headerMargin = ParseHelper.getNumber(elem, HEADER_MARGIN_ATTR);
		footerMargin = ParseHelper.getNumber(elem, FOOTER_MARGIN_ATTR);
		
		String typeface = ParseHelper.getString(elem, DEFAULT_TYPEFACE_ATTR);
		float pointSize = ParseHelper.getNumber(elem, DEFAULT_FONT_SIZE);
		// Because page is null, nothing can fill gaps: the page font is set only when the font
		// attribute is non-empty and fontsize is positive, and otherwise getFont returns null.
		setupFont(null, typeface, pointSize, false, false, UnderlineStyle.NONE);

		time = ParseHelper.getLong(elem, TIME_ATTR, 0L);
		page = ParseHelper.getInt(elem, PAGE_ATTR, 0);
		totalPages = ParseHelper.getInt(elem, TOTAL_PAGES_ATTR, 0);

		// Only direct element children are examined, so text nodes, comments and unrecognized tags
		// are skipped.
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				if (child.getLocalName().equals("images")) {
					// These null checks make each child unique per page; a duplicate throws
					// instead of replacing the first one.
					if (images == null) {
						images = new Images(child);
					} else {
						throw new ParsingException("Only one images tag allowed per page");
					}
				} else if (child.getLocalName().equals("information")) {
					if (headersAndFooters == null) {
						headersAndFooters = new HeadersAndFooters(child);
					} else {
						throw new ParsingException("Only one information tag allowed per page");
					}
				} else if (child.getLocalName().equals(Body.TAG)) {
					if (body == null) {
						// The page is handed to Body while its own constructor is still running.
						// Its font is already set at this point, so body parsing can read it.
						body = new Body(this, child);
					} else {
						throw new ParsingException("Only one body tag allowed per page");
					}
				}
			}
		}
	}

	/**
	 * @return Returns the body.
	 */
	public Body getBody() {
		return body;
	}

	/**
	 * @return Returns the bottomMargin.
	 */
	public float getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * @return Returns the caption.
	 */
	public String getCaption() {
		return caption;
	}

	public boolean isHasHeadersAndFooters() {
		return hasHeadersAndFooters;
	}

	public HeadersAndFooters getHeadersAndFooters() {
		return headersAndFooters;
	}

	/**
	 * @return Returns the height.
	 */
	public float getContentAreaHeight() {
		return contentAreaHeight;
	}

	/**
	 * @return Returns the images.
	 */
	public Images getImages() {
		return images;
	}

	/**
	 * @return Returns the leftMargin.
	 */
	public float getLeftMargin() {
		return leftMargin;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the layout.
	 */
	public PageLayout getPageLayout() {
		return pageLayout;
	}

	/**
	 * @return Returns the pageSize.
	 */
	public PageSize getPageSize() {
		return pageSize;
	}

	/**
	 * @return Returns the rightMargin.
	 */
	public float getRightMargin() {
		return rightMargin;
	}

	/**
	 * @return Returns the topMargin.
	 */
	public float getTopMargin() {
		return topMargin;
	}
	/**
	 * @return Returns the width.
	 */
	public float getContentAreaWidth() {
		return contentAreaWidth;
	}

	/**
	 * @return Returns the footerMargin.
	 */
	public float getFooterMargin() {
		return footerMargin;
	}

	/**
	 * @return Returns the headerMargin.
	 */
	public float getHeaderMargin() {
		return headerMargin;
	}

	public int getPage() {
		return page;
	}

	public long getTime() {
		return time;
	}

	public int getTotalPages() {
		return totalPages;
	}
	
}
