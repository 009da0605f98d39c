/*
 * Receives MappingHolderEvent notifications, one method for each of the two ids.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface MappingHolderListener extends EventListener {
	/**
	 * 項目名変更
	 */
	void itemNameChanged(MappingHolderEvent e);

	/**
	 * 構造変更
	 */
	void structureChanged(MappingHolderEvent e);
}
