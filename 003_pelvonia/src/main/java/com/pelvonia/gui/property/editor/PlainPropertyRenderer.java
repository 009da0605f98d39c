package com.pelvonia.gui.property.editor;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Shows the value as plain text: a value that starts with "&lt;html&gt;" is not interpreted as HTML.
 */
public class PlainPropertyRenderer extends DefaultPropertyRenderer {
    public PlainPropertyRenderer() {
        putClientProperty("html.disable", Boolean.TRUE);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText(value == null ? "" : value.toString());
        return this;
    }
}
