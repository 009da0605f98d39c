/*
 * Builds one body text from a text element. ParseHelper reads the box, alignments and colours, the
 * underline name is checked, the font is set up through the inherited setupFont with the page, and
 * the element's text content is read last. Unknown alignment names give null alignments. An
 * unknown underline name, or a malformed number or colour, is a ParsingException.
 */
package com.pelvonia.asteria.pdf.document;

import com.pelvonia.asteria.usutils.xml.XmlUtility;

import org.w3c.dom.Element;

/**
 * One text of a page body: its content, box, alignment, colours and font.
 */
public class Text extends ElementWithFont {

	private String text;
	private Container container;
	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment;
	private Color foreground;
	private Color background;

	private static final String HALIGN_ATTR = "position";
	private static final String VALIGN_ATTR = "valign";
	private static final String FONT_ATTR = "font";
	private static final String SIZE_ATTR = "size";
	private static final String BOLD_ATTR = "bold";
	private static final String ITALIC_ATTR = "italic";
	private static final String UNDERLINE_ATTR = "under";
	private static final String COLOR_ATTR = "color";
	private static final String BACKGROUND_ATTR = "bgcolor";

	static final String TAG = "text";

	/**
	 * Alignment defaults to left and bottom, colours to black on white and the underline to none.
	 * A missing font name or size comes from the page font.
	 */
	Text(Page page, Element elem) throws ParsingException {
		container = ParseHelper.getContainer(elem);
		horizontalAlignment = HorizontalAlignment.fromTag(ParseHelper.getString(elem, HALIGN_ATTR, HorizontalAlignment.LEFT.toString()));
		verticalAlignment = VerticalAlignment.fromTag(ParseHelper.getString(elem, VALIGN_ATTR, VerticalAlignment.BOTTOM.toString()));
		// Colours are parsed to packed RGB and wrapped. For example, color="#FF0000" gives
		// 0xFF0000, and an absent attribute takes black's spec.
		foreground = new Color(ParseHelper.getColor(elem, COLOR_ATTR, Color.black.getSpec()));
		background = new Color(ParseHelper.getColor(elem, BACKGROUND_ATTR, Color.white.getSpec()));
		UnderlineStyle under = UnderlineStyle.fromTag(ParseHelper.getString(elem, UNDERLINE_ATTR, UnderlineStyle.NONE.toString()));
		// The default name always resolves to NONE, so null here means the attribute held an
		// unknown name.
		if (under == null) {
			throw new ParsingException("Unknown underline style " + ParseHelper.getString(elem, UNDERLINE_ATTR));
		}
		// A missing size reaches setupFont as 0 from getNumber, and a missing bold or italic as
		// false.
		setupFont(page, ParseHelper.getString(elem, FONT_ATTR), ParseHelper.getNumber(elem, SIZE_ATTR),
				ParseHelper.getBoolean(elem, BOLD_ATTR), ParseHelper.getBoolean(elem, ITALIC_ATTR), under);
		text = XmlUtility.getNodeText(elem);
	}

	public String getText() {
		return text;
	}

	public Container getContainer() {
		return container;
	}

	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public Color getForeground() {
		return foreground;
	}

	public Color getBackground() {
		return background;
	}
}
