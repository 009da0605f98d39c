/*
 * Table cell editor that can be told which property it edits.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.Property;

import javax.swing.table.TableCellEditor;

public interface PropertyEditor extends TableCellEditor {
    void setProperty(Property prop);
}
