/*
 * Renders table cells that hold ExpandItem values by showing one shared ExpandIcon beside the
 * item's text, and computes where the expansion icon sits in a row. The single _icon is
 * reconfigured for each cell just before it paints, so its row height and item are those of the
 * cell rendered last. Any other value falls back to the default label with its icon cleared.
 */
package com.pelvonia.swing.table;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * {@link ExpandItem}形式のデータを１階層で表示するリスト用レンダラ
 */
public class ExpandItemRenderer extends DefaultTableCellRenderer {
    // Fields -----------------------------------------------------------------
    protected ExpandIcon _icon;

    // Constructors -----------------------------------------------------------
    public ExpandItemRenderer(boolean bAlwaysShowExpandIcon) {
        _icon = new ExpandIcon(bAlwaysShowExpandIcon);
    }

    // Methods ----------------------------------------------------------------
    public boolean isAlwaysShowExpandIcon() {
        return _icon.isAlwaysShowExpandIcon();
    }
    public void setAlwaysShowExpandIcon(boolean bAlwaysShowExpandIcon) {
        _icon.setAlwaysShowExpandIcon(bAlwaysShowExpandIcon);
    }

    // from DefaultTableCellRenderer --
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component ret = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        if (value instanceof ExpandItem) {
            ExpandItem item = (ExpandItem)value;
            // Row height is set before the item so the icon is sized for this row, since table
            // rows may differ in height.
            _icon.setRowHeight(table.getRowHeight(row));
            _icon.setExpandItem(item);
            setIcon(_icon);
            setText(item.toString());
        } else {
            // The renderer component is reused for every cell, so the icon must be cleared here or
            // a plain cell would keep the previous cell's icon.
            setIcon(null);
        }
        return ret;
    }

    // 渡されたexpandRowの展開アイコン描画領域
    public static Rectangle getExpansionRect(int depth, int rowHeight) {
        // Each depth level shifts the icon by rowHeight-2, less 2 pixels; e.g. depth 2 and
        // rowHeight 18 give w=16, x=30, and an 18x18 square.
        int w = rowHeight-2;
        Rectangle r = new Rectangle();
        r.x = depth*w - 2;
        r.y = 0;
        r.height = rowHeight;
        r.width = rowHeight;
        return r;
    }
}
