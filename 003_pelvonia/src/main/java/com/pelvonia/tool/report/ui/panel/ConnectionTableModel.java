/*
 * Table model for the list of tables on one connection, kept as parallel arrays of names,
 * selection flags and detail flags indexed by row. getValueAt builds a new TableItem snapshot each
 * time, and changes reach the arrays only through setValueAt(int, TableItem). Column visibility
 * and widths are static, so every instance shares them, and they are saved to and loaded from a
 * UserProfile. Column metadata is cached per table name. changeRowHeight turns a table's cached
 * column count into a pixel height and passes it to the registered height listeners as an
 * ActionEvent.
 */
package com.pelvonia.tool.report.ui.panel;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ConnectionTableModel extends DefaultTableModel {
	private static final String KEY_COLUMN_VISIBLES = "Table.colVisibles";
	private static final String KEY_COLUMN_WIDTHS = "Table.colWidths";

	public static final int COL_CHECK_BOX = 0;
	public static final int COL_TABLE_INFO = 1;

	private String[] _tables;
	private Boolean[] _selecteds;
	private Boolean[] _showDetail;
	
	private Map<String, TableInfo> _tableColumnInfoList = new HashMap();
	private List<ActionListener> _tableHeightListenerList = new ArrayList();

	private static final String[] COLUMN_NAMES = {
		"Table.CHECKBOX",
		"Table.INFO",
	};

	/**
	 * Indexed by model column; getModelIndex and getColumnCount both derive the view layout from
	 * these flags.
	 */
	private static boolean[] COLUMN_VISIBLES = {
		true,
		true,
	};
	private static int[] COLUMN_WIDTHS = { 23, 600 };

	public static String getModelColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	public static boolean isColumnVisible(int col) {
		return COLUMN_VISIBLES[col];
	}

	public static void setColumnVisible(int col, boolean b) {
		COLUMN_VISIBLES[col] = b;
	}

	public static int getColumnWidth(int col) {
		return COLUMN_WIDTHS[col];
	}

	public static void setColumnWidth(int col, int w) {
		COLUMN_WIDTHS[col] = w;
	}

	/**
	 * Counts only visible columns until the count equals the view index, then returns that model
	 * index. With flags {false, true}, view column 0 returns 1. A view index beyond the visible
	 * count returns -1.
	 */
	public static int getModelIndex(int col) {
		int ret = 0;
		for (int i = 0; i < COLUMN_VISIBLES.length; i++) {
			if (COLUMN_VISIBLES[i]) {
				if (ret == col) {
					ret = i;
					return ret;
				}
				ret++;
			}
		}
		return -1;
	}

	/**
	 * Widths are stored as they are, and visibility is stored as 1 or 0 per column.
	 */
	public static void collectProfile(UserProfile profile) {
		profile.set(KEY_COLUMN_WIDTHS,
				ParserUtil.intArrayToStr(COLUMN_WIDTHS));
		int[] temp = new int[COLUMN_VISIBLES.length];
		for (int i = 0; i < COLUMN_VISIBLES.length; i++) {
			temp[i] = COLUMN_VISIBLES[i] ? 1 : 0;
		}
		profile.set(KEY_COLUMN_VISIBLES,
				ParserUtil.intArrayToStr(temp));
	}

	/**
	 * A stored value is applied only if it parses to an array of exactly the current length;
	 * otherwise the defaults stay. Widths replace the array, while visibility is copied in element
	 * by element.
	 */
	public static void setupProfile(UserProfile profile) {
		int[] temp = ParserUtil.strToIntArray(profile
				.getString(KEY_COLUMN_WIDTHS), null);
		if (temp != null && temp.length == COLUMN_WIDTHS.length) {
			COLUMN_WIDTHS = temp;
		}
		temp = ParserUtil.strToIntArray(profile.getString(KEY_COLUMN_VISIBLES),
				null);
		if (temp != null && temp.length == COLUMN_VISIBLES.length) {
			for (int i = 0; i < temp.length; i++) {
				COLUMN_VISIBLES[i] = temp[i] != 0;
			}
		}
	}

	/**
	 * Both arrays must be non-null. Selection is matched by equals against the selected names, and
	 * every detail flag starts out false.
	 */
	public void setConnectionTables(String[] tables, String[] selectedTables) {
		ArrayList<String> selectedTableList = new ArrayList();
		for(String table : selectedTables) {
			selectedTableList.add(table);
		}
		_tables = tables;
		_selecteds = new Boolean[_tables.length];
		for(int i = 0; i < tables.length; i++) {
			if(selectedTableList.contains(_tables[i])) {
				_selecteds[i] = true;
			} else {
				_selecteds[i] = false;
			}
		}
		
		_showDetail = new Boolean[_tables.length];
		for(int i = 0; i < tables.length; i++) {
			_showDetail[i] = false;
		}
		
	}

	public int getRowCount() {
		return (_tables == null ? 0 : _tables.length);
	}

	public String getColumnName(int column) {
		int n = getModelIndex(column);
		return (n == -1 ? null : COLUMN_NAMES[n]);
	}

	public int getColumnCount() {
		int ret = 0;
		for (int i = 0; i < COLUMN_VISIBLES.length; i++) {
			if (COLUMN_VISIBLES[i]) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Every column reports TableItem, so the renderer always receives the whole row item rather
	 * than a single field.
	 */
	public Class<?> getColumnClass(int col) {
		return TableItem.class;
	}

	public boolean isCellEditable(int row, int col) {
		return col == 0;
	}

	public Object getValueAt(int row, int column) {
		return getTableItem(row);
	}
	
	/**
	 * The returned item is a copy; calling setSelected or showDetail on it changes nothing until
	 * it is passed back to setValueAt(int, TableItem).
	 */
	public TableItem getTableItem(int row) {
		if(_tables == null) return null;
		return new TableItem(_tables[row], _selecteds[row], _showDetail[row]);
	}
	
	public void setValueAt(int row, TableItem item) {
		_tables[row] = item.getName();
		_selecteds[row] = item.isSelected();
		_showDetail[row] = item.isShowDetail();
	}
	
	/**
	 * A non-static inner class, so getColumInfo can read the enclosing model's metadata cache.
	 */
	class TableItem implements Serializable {

		private String _name;
		private boolean _selected;
		private boolean _showDetail;
		
		public TableItem(String name, boolean selected, boolean showDetail) {
			_name = name;
			_selected = selected;
			_showDetail = showDetail;
		}
		
		public String getName() {
			return _name;
		}
		
		/**
		 * Drops everything up to the last dot, so "sales.orders" gives "orders".
		 */
		public String getTableName() {
			if(_name.indexOf('.') >= 0) {
				return _name.substring(_name.lastIndexOf('.') + 1);
			}
			return _name;
		}
		
		public boolean isSelected() {
			return _selected;
		}
		
		public void setSelected(boolean b) {
			_selected = b;
		}
		
		public void showDetail(boolean b) {
			_showDetail = b;
		}
		
		public boolean isShowDetail() {
			return _showDetail;
		}
		
		/**
		 * Looks up the unqualified name, so setColumnInfo must be called with that same form of
		 * the key to be found here.
		 */
		public TableInfo getColumInfo() {
			if(_tableColumnInfoList.containsKey(getTableName())) {
				return _tableColumnInfoList.get(getTableName());
			}
			return null;
		}
	}
	
	public void setColumnInfo(String tableName, TableInfo data) {
		_tableColumnInfoList.put(tableName, data);
	}

	/**
	 * Column info for tableName must already be cached, since its column count is read directly.
	 * Height is count*16 + 13 + 25, so 3 columns give 48 + 38 = 86.
	 */
	public void changeRowHeight(String tableName, int targetRow) {
		TableInfo data = _tableColumnInfoList.get(tableName);
		
		HeightTableModelEvent event = new HeightTableModelEvent();
		event.setTargetRow(targetRow);
		event.setHeight((data._columns.size() * 0x10) + 0x0D + 0x19);
		fireTableHeightChanged(event);
		
	}

	public boolean hasColumnInfo(String tableName) {
		return _tableColumnInfoList.containsKey(tableName);
	}
	
	/**
	 * Listeners are called on the calling thread, in the order they were added.
	 */
	private void fireTableHeightChanged(ActionEvent event) {
		for(ActionListener l: _tableHeightListenerList) {
			l.actionPerformed(event);
		}
	}
	
	public void addTableHeightListener(ActionListener listener) {
		_tableHeightListenerList.add(listener);
	}
	
	/**
	 * Carries a target row and height; its source is this model, with id 0 and command
	 * "ChangeHeight".
	 */
	class HeightTableModelEvent extends ActionEvent {
		private int _height;
		private int _row;
		
		public HeightTableModelEvent() {
			super(getTableModel(), 0, "ChangeHeight");
		}
		
		public void setHeight(int height) {
			_height = height;
		}
		
		public void setTargetRow(int row) {
			_row = row;
		}
		
		public int getHeight() {
			return _height;
		}
		
		public int getRow() {
			return _row;
		}
	}
	
	public TableModel getTableModel() {
		return this;
	}
}
