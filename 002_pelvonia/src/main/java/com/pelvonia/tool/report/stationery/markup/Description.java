/*
 * Text node named Description with type DESCRIPTION; Section always adds one as its second child,
 * empty when none is given.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Description  extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Description() {
		this(null);
	}

	/**
	 * Constructor
	 */
	public Description(String txt) {
		super("Description",txt);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.DESCRIPTION;
	}

}
