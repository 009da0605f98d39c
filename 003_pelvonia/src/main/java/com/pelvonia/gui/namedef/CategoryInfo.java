/*
 * Pairs a category name with an expanded flag, initially true, which the table toggles on click
 * and the model and renderer read.
 */
package com.pelvonia.gui.namedef;

class CategoryInfo {
	private String _cat;
	private boolean _bExpand = true;
	
	public CategoryInfo(String cat) {
		_cat = cat;
	}
	
	public String getCategory() {
		return _cat;
	}

	public boolean isExpand() {
		return _bExpand;
	}
	
	public void setExpand(boolean b) {
		_bExpand = b;
	}
}
