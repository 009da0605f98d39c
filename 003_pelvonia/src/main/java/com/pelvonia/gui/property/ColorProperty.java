/*
 * Color property whose string form is the hexadecimal ARGB value. When the class loads it
 * registers a color combo-box editor that allows extra colors and no default color, plus the grid
 * library's Color renderer.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.EditorCache;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.ColorCellEditor;

import java.awt.Color;

import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

public class ColorProperty extends AbstractProperty {

	public static final String PROPERTY_TYPE = "color"; //$NON-NLS-1$
	
	public String getType() {
		return PROPERTY_TYPE;
	}

	static {
		ColorCellEditor editor = new ColorCellEditor() {
			protected ColorComboBox createColorComboBox() {
				ColorComboBox ret = new ColorComboBox();
				ret.setColorMode(1);
				ret.setAllowMoreColors(true);
				ret.setAllowDefaultColor(false);
				return ret;
			}
		};
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, editor);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, CellRendererManager.getRenderer(Color.class));
	}

	public ColorProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public ColorProperty(String name) {
		super(name);
	}

	public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException {
		try {
			// A null value passes the cast and clears the property; a non-Color becomes a
			// PropertyException.
			return doSetValue((Color)value, canUndo);
		} catch (ClassCastException e) {
			throw new PropertyException(e);
		}
	}
	
	public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException {
		try {
			// Parsing as a long and then narrowing keeps the low 32 bits, so eight-digit values
			// above the int range still parse: "ffff0000" gives -65536, which Color reads, alpha
			// included, as opaque red.
			return setValue(new Color((int)Long.parseLong(value, 16), true), canUndo);
		} catch (NumberFormatException e) {
			throw new PropertyException(e);
		}
	}

	public String getValueAsString() {
		Color color = (Color) getValue();
		// toHexString drops leading zeros, so fully transparent black is written as "0".
		return color == null ? null : Integer.toHexString(color.getRGB());
	}

}
