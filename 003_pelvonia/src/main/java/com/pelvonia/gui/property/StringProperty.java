/*
 * String-typed property; at class initialization its type key is registered once with the default
 * editor.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.DefaultPropertyEditor;
import com.pelvonia.gui.property.editor.EditorCache;

import javax.swing.undo.UndoableEdit;

public class StringProperty extends AbstractProperty {
	public static final String PROPERTY_TYPE = "string";

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
				DefaultPropertyEditor.class);
	}

	public String getType() {
		return PROPERTY_TYPE;
	}

	public StringProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public StringProperty(String name) {
		super(name);
	}

	public UndoableEdit setValue(Object value, boolean canUndo)
			throws PropertyException {
		// Any non-null value is stored as its toString, so an Integer 42 becomes "42"; null stays
		// null.
		return doSetValue(value == null ? null : value.toString(), canUndo);
	}

	public UndoableEdit setValueAsString(String value, boolean canUndo)
			throws PropertyException {
		// Strings take the same path as setValue.
		return setValue(value, canUndo);
	}
}
