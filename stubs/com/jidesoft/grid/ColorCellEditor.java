/*
 * Stand-in for com.jidesoft.grid.ColorCellEditor of the commercial JIDE Grids (no registry serves
 * it). Edits a Color cell with the ColorComboBox made by createColorComboBox; picking a colour ends
 * the edit.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.jidesoft.combobox.ColorComboBox;

public class ColorCellEditor extends AbstractCellEditor implements TableCellEditor {
    private ColorComboBox _comboBox;
    private boolean _loading;

    public ColorCellEditor() {
    }

    protected ColorComboBox createColorComboBox() {
        return new ColorComboBox();
    }

    private ColorComboBox getComboBox() {
        if (_comboBox == null) {
            _comboBox = createColorComboBox();
            _comboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (!_loading && e.getStateChange() == ItemEvent.SELECTED) {
                        stopCellEditing();
                    }
                }
            });
        }
        return _comboBox;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        ColorComboBox cb = getComboBox();
        _loading = true;
        try {
            cb.setSelectedColor(value instanceof Color ? (Color) value : null);
        } finally {
            _loading = false;
        }
        return cb;
    }

    public Object getCellEditorValue() {
        return getComboBox().getSelectedColor();
    }
}
