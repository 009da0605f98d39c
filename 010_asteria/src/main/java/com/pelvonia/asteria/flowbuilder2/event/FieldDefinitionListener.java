/*
 * Callback for changes described by FieldDefinitionEvent; the kind of change is read from the
 * event id, not from the method.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface FieldDefinitionListener extends EventListener {
	/**
	 * フィールドの情報変更
	 */
	void fieldChanged(FieldDefinitionEvent e);
}
