package com.pelvonia.tool.report.stationery.markup;

/**
 * Element name Title; kept at index 0 by its containers.
 */
public class Title extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Title() {
		this(null);
	}
	
	/**
	 * Constructor
	 * @param txt
	 */
	public Title(String txt) {
		super("Title",txt);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.TITLE;
	}
}
