/*
 * Table cell renderer that can be told which property it renders.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.Property;

import javax.swing.table.TableCellRenderer;

public interface PropertyRenderer extends TableCellRenderer {
    void setProperty(Property prop);
}
