/*
 * Text node named Caption with type CAPTION; Table always places one at child index 0.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Caption  extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Caption() {
		this(null);
	}

	/**
	 * Constructor
	 */
	public Caption(String c) {
		super("Caption",c);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.CAPTION;
	}

}
