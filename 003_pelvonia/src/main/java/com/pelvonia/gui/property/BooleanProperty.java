/*
 * Boolean property that acts as its own choice list and label provider, offering TRUE and FALSE.
 * The labels can be configured and default to "true" and "false". setup reads the labels from an
 * element, getDisplayName maps values to labels and getRealObject maps labels back to values.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.BooleanPropertyEditor;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.MetaData;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class BooleanProperty extends AbstractProperty implements ChoiceItemProvider, MetaData, DisplayNameProvider {
	
	public static final String PROPERTY_TYPE = "boolean";
	
	public String getType() {
		return PROPERTY_TYPE;
	}
	
	public BooleanProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	private String _trueValue = Boolean.TRUE.toString();
	private String _falseValue = Boolean.FALSE.toString();

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, BooleanPropertyEditor.class);
	}

	public BooleanProperty(String name) {
		super(name);
	}

	public void setup(Element element) {
		// Each attribute is checked by its node because getAttribute returns an empty string for a
		// missing attribute, which would otherwise replace the default label.
		if (element.getAttributeNode("true") != null) {
			_trueValue = element.getAttribute("true");
		}
		if (element.getAttributeNode("false") != null) {
			_falseValue = element.getAttribute("false");
		}
	}

	public Object getAdapter(Class clazz) {
		if (clazz == ChoiceItemProvider.class) {
			return this;
		}
		return super.getAdapter(clazz);
	}

	public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException {
		try {
			// A null value passes the cast and clears the property; any other non-Boolean becomes
			// a PropertyException.
			return doSetValue((Boolean)value, canUndo);
		} catch (ClassCastException e) {
			throw new PropertyException(e);
		}
	}
	
	public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException {
		try {
			// Boolean.valueOf yields TRUE only for "true" in any letter case; every other string,
			// and null, gives FALSE.
			return setValue(Boolean.valueOf(value), canUndo);
		} catch (NumberFormatException e) {
			throw new PropertyException(e);
		}
	}

	public Object[] getChoiceItems() {
		Object[] ret = { Boolean.TRUE, Boolean.FALSE };
		return ret;
	}

	public DisplayNameProvider getChoiceItemDisplayNameProvider() {
		return this;
	}

	public String getDisplayName(Object obj) {
		if (obj == null || _trueValue == null || _falseValue == null) {
			return null;
		}

		// Non-Boolean objects are parsed from their string form; with labels Yes and No, both TRUE
		// and the text "TRUE" show as Yes.
		Boolean flag = Boolean.FALSE;
		if (obj instanceof Boolean) {
			flag = (Boolean)obj;
		} else if (obj != null) {
			flag = Boolean.valueOf(obj.toString()); 
		}

		return flag.booleanValue() ? _trueValue : _falseValue;
	}

	public Object getRealObject(String displayName) {
		// Any label other than the true label, including null or unknown text, maps to FALSE.
		if (_trueValue != null && _trueValue.equals(displayName)) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public boolean isChoiceOnly() {
		return true;
	}

	public boolean booleanValue() {
		Boolean flag = (Boolean)getValue();
		// An unset value reads as false.
		return flag == null ? false : flag.booleanValue();
	}

	public UndoableEdit setValue(boolean value) throws PropertyException {
		// With a primitive argument, this call resolves to the boolean overload below, which boxes
		// the value and calls the Object version.
		return setValue(value, true);
	}
		
	public UndoableEdit setValue(boolean value, boolean canUndo) throws PropertyException {
		return setValue(new Boolean(value), canUndo);
	}
		
	public String getTrueValue() {
		return _trueValue;
	}

	public void setTrueValue(String trueValue) {
		_trueValue = trueValue;
	}

	public String getFalseValue() {
		return _falseValue;
	}

	public void setFalseValue(String falseValue) {
		_falseValue = falseValue;
	}
	
}
