/*
 * Renders category rows of the property table in bold, with one background for the name column and
 * another for every other column, both light gray by default.
 */
package com.pelvonia.gui.property.inspector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 속성 이름 열 테이블 셀 랜더러.
 */
public class CategoryNameRenderer extends DefaultTableCellRenderer {
    private Color _nameBackground = Color.lightGray;
    private Color _valueBackground = Color.lightGray;
    
    /**
     * Creates category name table cell renderer.
     */
    public CategoryNameRenderer() {
    }
    
    public void setFont(Font font) {
        // Any font that is not already bold is replaced by its bold form before it is stored.
        if (!font.isBold()) {
            font = font.deriveFont(Font.BOLD);
        }
        super.setFont(font);
    }
    
    public void setNameBackground(Color c) {
        _nameBackground = c;
    }
    
    public void setValueBackground(Color c) {
        _valueBackground = c;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // On a DefaultTableCellRenderer, setBackground also records the unselected background, so
        // the superclass call keeps this color for unselected cells and uses the table's selection
        // color for selected ones.
        Color c = column == 0 ? _nameBackground : _valueBackground;
        setBackground(c);
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
