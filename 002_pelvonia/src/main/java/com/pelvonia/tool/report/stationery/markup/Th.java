package com.pelvonia.tool.report.stationery.markup;

/**
 * Element name Th; used for cells of header rows.
 */
public class Th extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Th() {
		this(null);
	}
	
	/**
	 * Constructor
	 * @param txt
	 */
	public Th(String txt) {
		super("Th",txt);
	}
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.TH;
	}
}
