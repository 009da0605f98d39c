/*
 * Receives TriggerEvent notifications, one method for adding a trigger and one for removing it.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface TriggerListener extends EventListener {
	/**
	 * トリガ追加
	 */
	void triggerAdded(TriggerEvent e);

	/**
	 * トリガ削除
	 */
	void triggerRemoved(TriggerEvent e);
}
