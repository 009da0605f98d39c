package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.DatetimeProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTable;

/**
 * Shows a Date (or Calendar) in the date format of its DatetimeProperty. Without such a property
 * the text of the superclass stays.
 */
public class DatetimePropertyRenderer extends DefaultPropertyRenderer {
    public DatetimePropertyRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected,
                                            hasFocus, row, column);
        Property prop = PropertyUtil.getNakedProperty(getProperty());
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (value instanceof Date && prop instanceof DatetimeProperty) {
            setText(((DatetimeProperty) prop).getDateFormat().format((Date) value));
        }
        return this;
    }
}
