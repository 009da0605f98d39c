package com.pelvonia.tool.report.stationery.markup;

/**
 * Element name Td; the no-argument form leaves text null.
 */
public class Td extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Td() {
		this(null);
	}
	
	/**
	 * Constructor
	 * @param txt
	 */
	public Td(String txt) {
		super("Td",txt);
	}
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.TD;
	}
}
