/*
 * Wraps a text field, combo box or check box as a table cell editor that remembers the Property it
 * edits and exposes the component's font. Each constructor makes editing start on a single click,
 * and the text-based ones remove margins so the text sits flush in the cell.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.FontSupport;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class DefaultPropertyEditor extends DefaultCellEditor implements PropertyEditor, FontSupport {
    
    /**
     * Set by setProperty before editing; subclasses here call getAdapter on it without a null
     * check.
     */
    private Property _prop;
    
    public DefaultPropertyEditor() {
        this(new JTextField());
    }
    
    public DefaultPropertyEditor(JTextField text) {
        super(text);
        text.setMargin(new Insets(0, 0, 0, 0));
        setClickCountToStart(1);
    }
    
    public DefaultPropertyEditor(JComboBox combo) {
        super(combo);
        // The margin of an editable combo belongs to its editor component, which is trimmed only
        // when it is a text field.
        Component editor = combo.getEditor().getEditorComponent();
        if (editor instanceof JTextField) {
            ((JTextField) editor).setMargin(new Insets(0, 0, 0, 0));
        }
        setClickCountToStart(1);
    }
    
    public DefaultPropertyEditor(JCheckBox check) {
        super(check);
        setClickCountToStart(1);
    }
    
    @Override
    public Font getFont() {
        return getComponent().getFont();
    }
    
    @Override
    public void setFont(Font f) {
        getComponent().setFont(f);
    }
    
    @Override
    public void setProperty(Property prop) {
        _prop = prop;
    }
    
    public Property getProperty() {
        return _prop;
    }
    
}
