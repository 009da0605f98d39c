/*
 * Event whose source is a Selection; it only signals that the selection changed, and listeners
 * read the current state from the selection.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.core.Selection;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
	/**
	 * Same object as getSource, kept with its own type so no cast is needed.
	 */
	private Selection _selection;

	public SelectionEvent(Selection sel) {
		super(sel);

		_selection = sel;
	}

	/**
	 * ソース取得
	 */
	public Selection getSelection() {
		return _selection;
	}
}
