/*
 * Table for RSComponentTableModel that draws Item cells with ItemRenderer and shows the hovered
 * row's value column as a multi-line tooltip. A double-click in column 1 opens that value in a
 * text dialog.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.dialog.TextViewDialog;
import com.pelvonia.gui.description.MultilineToolTip;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.table.DefaultTableCellRenderer;

class RSComponentTable extends JTable {

    /** 
     * コンストラクタ
     */
    public RSComponentTable(RSComponentTableModel model) {
        super(model);
        setDefaultRenderer(RSComponentTableModel.Item.class, new ItemRenderer());
        getTableHeader().setReorderingAllowed(false);
        setGridColor(UIProfile.TABLE_LINE_COLOR);
        // Any non-null tooltip text registers the table with the tooltip manager, so Swing
        // consults the getToolTipText(MouseEvent) override below; this text is never shown.
        setToolTipText("Dummy");
        addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				doMouseClicked(e);
			}
        	
        });
    }
    
	/**
	 * マウス・イベント処理
	 * 
	 * @param e
	 */
	private void doMouseClicked(MouseEvent e) {
		// Only double-clicks on a row in column 1 proceed. Column 0 must hold an Item whose name
		// is the title and whose value is the message, and an empty value or empty clicked cell
		// cancels the dialog.
		if (e.getSource() != this) {
			return;
		}
		if (e.getClickCount() != 2) {
			return;
		}
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		int col = columnAtPoint(p);
		if (col != 1 || row == -1) {
			return;
		}

		RSComponentTableModel.Item item = (RSComponentTableModel.Item) getValueAt(row, 0);
		String title = (String) item.getName();
		String message = (String) item.getValue();
		if (message == null || message.length() == 0) {
			return;
		}
		Object obj = getValueAt(row, col);
		if (obj == null || obj.toString().length() == 0) {
			return;
		}

		TextViewDialog dlg = new TextViewDialog(Application.getInstance().getMainFrame(), title, message);
		dlg.setVisible(true);
		dlg.dispose();
	}
    
    public JToolTip createToolTip() {
        JToolTip tip = new MultilineToolTip();
        tip.setComponent(this);
        return tip;
    }
    
    public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        if (row == -1) {
            return null;
        }
        // Shows column 1 of the hovered row whichever column the pointer is over, and no tooltip
        // when that cell is null.
        Object o = getValueAt(row, 1);
        return o == null ? null : o.toString();
    }
    
    /**
     * セルに値を設定するレンダラ
     */
    private static class ItemRenderer extends DefaultTableCellRenderer {
        private Font _normalFont = getFont();
        private Font _boldFont = getFont().deriveFont(Font.BOLD);
        
        public ItemRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // One renderer paints every Item cell, so font and background are reset per call, or a
            // bold grey type 1 row would leak into later cells. Setting the background before the
            // superclass call makes it the unselected colour, so selected rows keep the table's
            // selection colours.
            Font font  = _normalFont;
            Color bg = table.getBackground();
            if (value instanceof RSComponentTableModel.Item) {
                RSComponentTableModel.Item item = (RSComponentTableModel.Item)value;
                if (item.getType() == 1) {
                    font = _boldFont;
                    bg = Color.lightGray;
                }
            }
            setFont(font);
            setBackground(bg);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
