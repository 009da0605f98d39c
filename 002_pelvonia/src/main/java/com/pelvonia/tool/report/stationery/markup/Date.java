/*
 * Text node named Date with type DATE; Document keeps one as its second child, holding the date
 * text.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Date extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Date() {
		
		this(null);
	}
	/**
	 * Constructor
	 */
	public Date(String txt) {
		super("Date",txt);
	}
	
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.DATE;
	}
}
