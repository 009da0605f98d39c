/*
 * Represents one ORDER BY entry. It is a select column with an ascending flag. The flag appends "
 * DESC" to the generated SQL text and is written to the XML element only when the column is
 * descending.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import org.w3c.dom.Element;

public class OrderByColumn extends SelectColumn {

	/**
	 * Defaults to ascending, so a column loaded from an element without the asc attribute stays
	 * ascending.
	 */
	private boolean _bAsc = true;

	public OrderByColumn(Column column) {
		super(column);
	}

	public boolean isAsc() {
		return _bAsc;
	}

	public void setAsc(boolean asc) {
		if(_bAsc != asc) {
			Object oldValue = _bAsc;
			Object newValue = asc;
			_bAsc = asc;
			firePropertyChange("Asc", oldValue, newValue);
		}
	}

	public String getString(SQLContext context) {
		String ret = super.getString(context);
		// A null from the superclass is passed through without the DESC suffix.
		if(ret == null) return null;
		if(!_bAsc) ret += " DESC";
		return ret;
	}

	public void assignTo(Element el) {
		super.assignTo(el);
		// Only a descending column gets the attribute, written as "false". On load, assign leaves
		// the flag unchanged when the attribute is absent.
		if(!_bAsc) {
			el.setAttribute(SQLBuilderConstants.A_ASC, Boolean.valueOf(_bAsc).toString());
		}
	}

	public void assign(SQLBuilder builder, Element el) {
		super.assign(builder, el);
		if(el.getAttributeNode(SQLBuilderConstants.A_ASC) != null) {
			_bAsc = Boolean.valueOf(el.getAttribute(SQLBuilderConstants.A_ASC));
		}
	}

}
