package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.vc.LogEntry;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the action column of the log table: the LogEntry's change marks as a LogEntryIcon,
 * without text.
 */
class LogEntryRenderer extends DefaultTableCellRenderer {
    /** One icon is reused for every cell; its entry is set again on each call. */
    private LogEntryIcon _icon = new LogEntryIcon();

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        Component ret = super.getTableCellRendererComponent(table, null,
                isSelected, hasFocus, row, column);
        _icon.setLogEntry((LogEntry)value);
        setIcon(_icon);
        return ret;
    }
}
