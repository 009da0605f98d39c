package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.property.Property;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Name column renderer of the inspector. The value is a Property or a PropertyGroupInfo; the
 * display name is shown and the property's tooltip is used as the cell tooltip.
 */
public class PropertyNameRenderer extends DefaultTableCellRenderer {

    public PropertyNameRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Property prop = null;
        if (value instanceof PropertyGroupInfo) {
            prop = ((PropertyGroupInfo)value).getProperty();
        } else if (value instanceof Property) {
            prop = (Property)value;
        }
        Object text = prop == null ? value : prop.getDisplayName();
        Component ret = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        setToolTipText(prop == null ? null : prop.getTooltip());
        return ret;
    }
}
