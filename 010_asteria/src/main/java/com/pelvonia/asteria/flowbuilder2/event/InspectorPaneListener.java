/*
 * Pair of callbacks on either side of a change to the inspector's edited object:
 * propertyEditableChanging comes before the change and propertyEditableChanged after it.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface InspectorPaneListener extends EventListener {
	/**
	 * 選択アイテム変更(変更前)
	 */
	void propertyEditableChanging(InspectorPaneEvent e);
	
	/**
	 * 選択アイテム変更(変更後)
	 */
	void propertyEditableChanged(InspectorPaneEvent e);
}
