/*
 * Callback for a change in a Selection, delivered as a SelectionEvent.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
	/**
	 * アイテム選択変更
	 */
	void selectionChanged(SelectionEvent e);
}
