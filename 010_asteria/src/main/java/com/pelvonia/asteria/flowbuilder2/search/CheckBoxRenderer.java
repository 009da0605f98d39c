/*
 * Renders a table cell as a centered check box with no text. It takes the table's background color
 * and the header's foreground color, and draws a light-gray matte border that is 2 pixels at the
 * bottom and 1 pixel at the right.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

    Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    Border cellBorder = new MatteBorder(0, 0, 2, 1, Color.lightGray);

    public CheckBoxRenderer() {
        super((String)null, null, false);
        setHorizontalAlignment(JLabel.CENTER);
        setBorderPainted(true);
        setBorderPaintedFlat(false);
    }

    /**
     * The same component instance is returned for every cell, so each call restyles that one
     * shared check box.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // Without a table there are no colors to copy, so the component is returned unstyled.
        if(table == null) {
            return this;
        }
        JTableHeader header = table.getTableHeader();
        // Colors are updated only when the table has a header; otherwise the colors from the
        // previous call remain.
        if(header != null) {
            setBackground(table.getBackground());
            setForeground(header.getForeground());
        }
        Border border = null;
        setBorder(cellBorder);
        return this;
    }

}
