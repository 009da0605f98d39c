/*
 * Renders each cell of the connection table from the model's TableItem values. The checkbox column
 * gets a fresh JCheckBox, and the info column shows the table name as plain text. When a row's
 * detail flag is set, the info column instead gets a tinted panel with the name on top and a
 * nested JTable of the cached column metadata below it. Column indexes from the view are mapped to
 * model indexes first, so hidden columns do not shift which branch runs.
 */
package com.pelvonia.tool.report.ui.panel;

import com.pelvonia.tool.report.resource.UiResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ConnectionTableItemRenderer extends DefaultTableCellRenderer {
	private static boolean B_SHOW_DATE = false;
	public static boolean isShowDate() {
		return B_SHOW_DATE;
	}
	public static void setShowDate(boolean b) {
		B_SHOW_DATE = b;
	}
	/**
	 * Captured once in the constructor and reapplied after each super call, so the reused label
	 * always goes back to its starting font.
	 */
	private Font _normalFont;
	
	public ConnectionTableItemRenderer() {
		_normalFont = getFont();
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Font font = _normalFont;
		Icon icon = null;
		if(value instanceof ConnectionTableModel.TableItem) {
			ConnectionTableModel.TableItem item = (ConnectionTableModel.TableItem)value;
			// The view index is turned into a model index through the visible-column flags; with
			// the checkbox column hidden, view column 0 becomes COL_TABLE_INFO.
			column = ConnectionTableModel.getModelIndex(column);
			switch(column) {
				case ConnectionTableModel.COL_CHECK_BOX: {
					// A new checkbox is built on every call, so it only mirrors the item's
					// selection and holds no state of its own.
					JCheckBox cb = new JCheckBox();
					cb.setSelected(item.isSelected());
					return cb;
				}
				case ConnectionTableModel.COL_TABLE_INFO: {
					String s = item.getName();
					if(item.isShowDetail()) {
						TableInfo tableInfo = item.getColumInfo();
						JPanel p = new JPanel();
						p.setLayout(new BorderLayout());
						p.setBackground(new Color(240, 255, 240));
						JLabel tableName = new JLabel(s);
						tableName.setAlignmentX(Component.LEFT_ALIGNMENT);
						p.add(tableName, BorderLayout.NORTH);
						
						JPanel tablePanel = new JPanel();
						tablePanel.setLayout(new BorderLayout());
						if(tableInfo == null) {
							// No metadata is cached for this table yet, so an empty label fills
							// the BorderLayout center (its default slot) under the name.
							p.add(new JLabel());
						} else {
							String[] columnNames = new String[] {
									UiResources.get("COLUMN_NAME"),
									UiResources.get("COLUMN_TYPE"),
									UiResources.get("COLUMN_LENGTH"),
									UiResources.get("COLUMN_NOTNULL"),
									UiResources.get("COLUMN_PK"),
									UiResources.get("COLUMN_DESCRIPTION"),
							};
							// One row per column map, with six fields in the same order as the
							// header names above.
							Object[][] data = new Object[tableInfo._columns.size()][6];
							int rowCount = tableInfo._columns.size() + 1;
							for(int i = 0; i < rowCount - 1; i++) {
								Map<TableInfo.DATA_NAME, String> map = tableInfo._columns.get(i);
								data[i][0] = map.get(TableInfo.DATA_NAME.ColumnName);
								data[i][1] = map.get(TableInfo.DATA_NAME.Type);
								data[i][2] = map.get(TableInfo.DATA_NAME.Length);
								data[i][3] = map.get(TableInfo.DATA_NAME.NotNull);
								data[i][4] = map.get(TableInfo.DATA_NAME.PrimaryKey);
								data[i][5] = map.get(TableInfo.DATA_NAME.Description);
							}

							JTable columnTable = new JTable(new ColumnTableModel(columnNames, data));
							columnTable.setFillsViewportHeight(true);
							TableColumnModel cm = columnTable.getColumnModel();
							// Type, length, not-null and PK get fixed widths, and the name column
							// only a minimum, so the description column takes the remaining width.
							TableColumn col = cm.getColumn(0);
							col.setMinWidth(100);
							col = cm.getColumn(1);
							col.setMinWidth(100);
							col.setMaxWidth(100);
							col = cm.getColumn(2);
							col.setMinWidth(50);
							col.setMaxWidth(50);
							col = cm.getColumn(3);
							col.setMinWidth(70);
							col.setMaxWidth(70);
							col = cm.getColumn(4);
							col.setMinWidth(50);
							col.setMaxWidth(50);
							// The header is added by hand because the nested table is not inside a
							// scroll pane, which would otherwise supply it.
							tablePanel.add(columnTable.getTableHeader(), BorderLayout.NORTH);
							tablePanel.add(columnTable, BorderLayout.CENTER);
							
							tableName.setAlignmentX(Component.LEFT_ALIGNMENT);
							p.add(tablePanel, BorderLayout.CENTER);
						}
						return p;
					}
					// Without detail the item is swapped for its name, so the default label
					// renderer draws text instead of the item's toString.
					value = s;
					break;
				}
			}
		}
		// Reached for values that are not TableItems and for the name-only case; the font and icon
		// are reset after the super call so earlier cells leave nothing behind.
		Component ret = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
		setFont(font);
		setIcon(icon);
		return ret;
	}
}
