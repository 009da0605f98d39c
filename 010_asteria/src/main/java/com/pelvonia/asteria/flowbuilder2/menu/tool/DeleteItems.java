/*
 * Marks each selected external library entry with state 2, skipping entries already in that state;
 * when none qualify, error 4001 is shown.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import java.util.Map;

class DeleteItems extends DeleteHandleAction {
	public DeleteItems(ExtLibDialog dlg) {
		super(dlg, 4001);
	}

	protected boolean isItem(Map.Entry<String, Integer> data) {
		return data.getValue() != 2;
	}

	protected void setItemState(Map<String, Integer> info, Map.Entry<String, Integer> data) {
		info.put(data.getKey(), 2);
	}
}
