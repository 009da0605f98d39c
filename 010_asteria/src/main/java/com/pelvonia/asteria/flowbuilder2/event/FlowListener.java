/*
 * Receives FlowEvent notifications for external variables being added or removed and for system
 * variables changing.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface FlowListener extends EventListener {
	/**
	 * 外部変数追加
	 */
	void externalVariablesAdded(FlowEvent e);

	/**
	 * 外部変数削除
	 */
	void externalVariablesRemoved(FlowEvent e);

	/**
	 * システム変数変更
	 */
	void systemVariablesChanged(FlowEvent e);
}
