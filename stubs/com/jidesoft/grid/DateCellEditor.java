/*
 * Stand-in for com.jidesoft.grid.DateCellEditor of the commercial JIDE Grids (no registry serves
 * it). Edits a Date (or Calendar) cell with a DateComboBox; picking a date ends the edit, and the
 * value is a Date.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.jidesoft.combobox.DateComboBox;

public class DateCellEditor extends AbstractCellEditor implements TableCellEditor {
    private DateComboBox _comboBox = new DateComboBox();
    private boolean _loading;

    public DateCellEditor() {
        _comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!_loading && e.getStateChange() == ItemEvent.SELECTED) {
                    stopCellEditing();
                }
            }
        });
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        _loading = true;
        try {
            if (value instanceof Calendar) {
                _comboBox.setDate(((Calendar) value).getTime());
            } else {
                _comboBox.setDate(value instanceof Date ? (Date) value : null);
            }
        } finally {
            _loading = false;
        }
        return _comboBox;
    }

    public Object getCellEditorValue() {
        return _comboBox.getDate();
    }
}
