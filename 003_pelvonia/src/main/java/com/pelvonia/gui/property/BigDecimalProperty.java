/*
 * Decimal-number property that stores BigDecimal values and registers the number editor and
 * renderer for its type when the class loads.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.NumberPropertyEditor;
import com.pelvonia.gui.property.editor.NumberPropertyRenderer;

import java.math.BigDecimal;

import javax.swing.undo.UndoableEdit;

public class BigDecimalProperty extends NumberProperty {

	public static final String PROPERTY_TYPE = "decimal"; //$NON-NLS-1$
	
	public String getType() {
		return PROPERTY_TYPE;
	}

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, NumberPropertyEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, NumberPropertyRenderer.class);
	}
	
	public BigDecimalProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public BigDecimalProperty(String name) {
		super(name);
	}

	public UndoableEdit setValue(Object value, boolean canUndo)
			throws PropertyException {
		// Input that is not a BigDecimal is converted through its toString, so Integer 5 becomes 5
		// and Double 0.1 becomes exactly 0.1; unparsable text becomes a PropertyException.
		BigDecimal d = null;

		if (value == null) {
			d = null;
		} else if (value instanceof BigDecimal) {
			d = (BigDecimal) value;
		} else {
			try {
				d = new BigDecimal(value.toString());
			} catch (NumberFormatException e) {
				throw new PropertyException(e);
			}
		}

		return doSetValue(d, canUndo);
	}

	public UndoableEdit setValueAsString(String value, boolean canUndo)
			throws PropertyException {
		try {
			return setValue(value == null ? null : new BigDecimal(value), canUndo);
		} catch (NumberFormatException e) {
			throw new PropertyException(e);
		}
	}

	public boolean isInteger() {
		return false;
	}

	public boolean isBigDecimal() {
		return true;
	}

	public BigDecimal decimalValue() {
		return (BigDecimal) getValue();
	}

	public String getValueAsString() {
		Object value = getValue();
		// toPlainString avoids exponent notation, so a value built from "1E+3" is written as 1000,
		// which the BigDecimal constructor parses back during cloning and XML reading.
		return value == null ? null : ((BigDecimal)value).toPlainString();
	}

}
