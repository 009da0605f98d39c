/*
 * Carries the old and new PropertyEditable when an InspectorPane switches the object it is
 * editing. The event holds no id, so whether it reports the switch before or after it happens is
 * known only from the InspectorPaneListener method that receives it.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.EventObject;

public class InspectorPaneEvent extends EventObject {
	/** プロパティ編集オブジェクト変更中 */
	public static final int PROPERTY_EDITABLE_CHANGING = 1;
	/** プロパティ編集オブジェクト変更済 */
	public static final int PROPERTY_EDITABLE_CHANGED  = 2;

	private PropertyEditable _oldValue;
	private PropertyEditable _newValue;

	/**
	 * Either value may be null, for example when nothing was being edited before or nothing is
	 * edited after.
	 */
	public InspectorPaneEvent(InspectorPane source, PropertyEditable oldValue, PropertyEditable newValue) {
		super(source);
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * ソース取得
	 */
	public InspectorPane getInspectorPane() {
		return (InspectorPane)getSource();
	}

	/**
	 * 変更前のPropertyEditable取得
	 * @return 変更前のPropertyEditable。無指定時はnull。
	 * @see com.pelvonia.gui.property.inspector.PropertyEditable
	 */
	public PropertyEditable getOldValue() {
		return _oldValue;
	}

	/**
	 * 変更後のPropertyEditable取得
	 * @return 変更後のPropertyEditable。無指定時はnull。
	 * @see com.pelvonia.gui.property.inspector.PropertyEditable
	 */
	public PropertyEditable getNewValue() {
		return _newValue;
	}
}
