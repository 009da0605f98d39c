/*
 * Text node named Author with type AUTHOR; Document keeps one as its third child, holding the
 * author name.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Author extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Author() {
		this(null);
	}
	/**
	 * Constructor
	 */
	public Author(String txt) {
		super("Author",txt);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.AUTHOR;
	}
}
