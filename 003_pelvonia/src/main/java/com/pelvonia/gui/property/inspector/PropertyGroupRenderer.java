package com.pelvonia.gui.property.inspector;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Name column renderer for rows inside a property group tree. The tree lines and the expand box
 * are drawn by a GroupExpandIcon sized to the row height.
 */
public class PropertyGroupRenderer extends PropertyNameRenderer {

    private GroupExpandIcon _icon = new GroupExpandIcon();

    public PropertyGroupRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof PropertyGroupInfo) {
            _icon.setPropertyGroupInfo((PropertyGroupInfo)value);
            _icon.setIconHeight(table.getRowHeight(row));
            _icon.setColor(getForeground());
            setIcon(_icon);
        } else {
            setIcon(null);
        }
        return ret;
    }
}
