package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders the menu column: each data row shows an arrow icon that tells a click opens a popup
 * menu. The no-data and next rows stay blank.
 */
public class PopupIconTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final ArrowIcon _icon = new ArrowIcon();

    public PopupIconTableCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * @return the width of the icon with the cell insets, which fits the menu column exactly
     */
    public int getIconWidth() {
        return _icon.getIconWidth() + 4;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        TableModel model = table.getModel();
        boolean dataRow = !(model instanceof IncreaseTableModel) || row < ((IncreaseTableModel<?>) model).size();
        label.setIcon(dataRow ? _icon : null);
        return label;
    }
}
