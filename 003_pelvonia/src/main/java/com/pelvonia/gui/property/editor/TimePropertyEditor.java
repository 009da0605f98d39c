/*
 * Edits date or time cells with one DateSpinner, built from the format string given to the
 * constructor and reused for every cell. The property passed in is only stored and returned.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.Property;
import com.jidesoft.spinner.DateSpinner;

import java.awt.Component;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;

public class TimePropertyEditor extends AbstractCellEditor
implements PropertyEditor {
    private Property _prop;
    private DateSpinner _spinner;
    
    public TimePropertyEditor(String format) {
        _spinner = new DateSpinner(format);
    }
    
    public void setProperty(Property prop) {
        _prop = prop;
    }
    
    public Property getProperty() {
        return _prop;
    }
    
    public Object getCellEditorValue() {
        return _spinner.getValue();
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column) {
        // A value that is not a Date leaves the spinner on its previous value, so the cell opens
        // on whatever was last edited.
        if (value instanceof Date) {
            _spinner.setValue(value);
        }
        return _spinner;
    }
}
