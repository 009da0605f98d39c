/*
 * Lets the superclass prepare the cell, then replaces its text with one asterisk per character of
 * value.toString(), so the length shows but not the characters. A null value gives an empty text.
 */
package com.pelvonia.gui.property.editor;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Shows one '*' for each character of the value, matching the masking of PasswordPropertyEditor.
 */
public class PasswordPropertyRenderer extends DefaultPropertyRenderer {
    public PasswordPropertyRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        int len = value == null ? 0 : value.toString().length();
        StringBuilder buf = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            buf.append('*');
        }
        setText(buf.toString());
        return this;
    }
}
