/*
 * Adds a select-all/clear checkbox to a table header. apply installs a click listener on the
 * header and puts a CheckBoxRenderer on the first view column. A click over the column whose model
 * index is targetCol flips the renderer's checked state and writes that Boolean into each editable
 * row of that model column. Because the handler casts that column's header renderer to
 * CheckBoxRenderer, targetCol is expected to be the column shown first.
 */
package com.pelvonia.swing.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * テーブルにチェックボックス・カラムに全選択／解除を追加するためのクラス
 */
public class SelectAllTableHeader {
    // Constants --------------------------------------------------------------
    private static final int CHECKBOX_WIDTH = 42;

    // Functions --------------------------------------------------------------
    /**
     * テーブルのヘッダーに全選択／解除用のチェックボックスを設定する。
     * チェックボックスはテーブルの先頭カラムのヘッダーに設定する。
     *
     * @param table 変更するテーブル
     * @param targetCol 全選択／解除の対象となる列位置
     */
    public static void apply(JTable table, final int targetCol) {
        final JTableHeader header = table.getTableHeader();
        // クリック・イベントの処理
        header.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent evt) {
                // The clicked view column is mapped to a model index so the comparison with
                // targetCol still holds after the user reorders columns.
                int viewCol = header.columnAtPoint(evt.getPoint());
                int col = table.convertColumnIndexToModel(viewCol);
                if (col == targetCol) {
                    CheckBoxRenderer renderer = (CheckBoxRenderer)header.
                            getColumnModel().getColumn(viewCol).getHeaderRenderer();
                    // The new value is the opposite of the header's state, not of the row values;
                    // e.g. an unchecked header sets every editable row to TRUE and becomes
                    // checked.
                    Boolean b = !renderer.isSelected();
                    TableModel model = table.getModel();
                    for (int i = 0; i < model.getRowCount(); i++) {
                        // Rows whose cell is not editable keep their current value.
                        if (model.isCellEditable(i, col)) {
                            model.setValueAt(b, i, col);
                        }
                    }
                    renderer.setSelected(b);
                    // The header is repainted so the checkbox shows its new state, and the table
                    // is repainted so the new row values show.
                    header.repaint();
                    table.repaint();
                }
            }
        });
        // The column is fixed at 42 pixels by setting equal minimum and maximum widths and
        // disabling resizing.
        TableColumn col = table.getColumnModel().getColumn(0);   // 第一カラムのみ
        col.setMinWidth(CHECKBOX_WIDTH);
        col.setMaxWidth(CHECKBOX_WIDTH);
        col.setHeaderRenderer(new CheckBoxRenderer());
        col.setResizable(false);
    }

    /**
     * The header check box. It keeps its own checked state, which apply's click handler flips; the
     * column value is not used.
     */
    static class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
        CheckBoxRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            // Borrowing the look-and-feel header cell border makes the checkbox look like the
            // other header cells.
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setBorderPainted(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Colors and font are copied from the header on each call, and a null table leaves the
            // current ones unchanged.
            JTableHeader header = table != null ? table.getTableHeader() : null;
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
            return this;
        }
    }
}
