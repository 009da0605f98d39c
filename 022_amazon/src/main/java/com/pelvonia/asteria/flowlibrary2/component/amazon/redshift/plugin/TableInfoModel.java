/*
 * Swing table model with one row per column of the current Table, showing name, DBMS type and Java
 * type. When built with bSelect it adds a leading checkbox column backed by _selList, with one
 * Boolean per table column. setTable resets every entry to TRUE. The checkbox editor,
 * setColumnSelected and selectAll change entries. getSelectedSubset reads them to build a Table
 * that keeps only the ticked columns.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class TableInfoModel extends AbstractTableModel
	{
		/**
		 * Index 0 is the checkbox header; without select mode getColumnName and getValueAt add one
		 * to the view index to skip it.
		 */
		private static final String[] COLUMN_NAMES =
		{
			" ",
			Resource.getString("Table.FIELD_NAME"),
			Resource.getString("Table.DBMS_TYPE"),
			Resource.getString("Table.JAVA_TYPE")
		};

		private boolean _bSelect;
		private Table _table = null;
		
		/**
		 *	選択されたカラムかを記録するListです。
		 *	選択されたカラムの場合はBooleanでTRUEを、
		 *	そうでない場合はFALSEを記録します。
		 */
		private List _selList = null;

		public TableInfoModel(boolean bSelect)
		{
			_bSelect = bSelect;
			if (_bSelect)
			{
				// Only created in select mode; each method that touches _selList first checks
				// _bSelect.
				_selList = new ArrayList();
			}
		}

		public Table getTable()
		{ return _table; }

		public void setTable(Table t)
		{
			_table = t;

			if (_bSelect)
			{
				_selList.clear();
				for (int i = 0; i < t.getColumnCount(); i ++)
				{
					_selList.add(Boolean.TRUE); // ALL Selected
				}
			}

			fireTableDataChanged();
		}

		public Table getSelectedSubset()
		{
			// When nothing is filtered out, the original Table object is returned, not a copy.
			// Example: columns A, B, C with only B unticked give a new Table with the same schema
			// and name holding A and C.
			if ( !_bSelect || _table == null || isSelectAll())
				return _table;

			Table ret = new Table(_table.getSchema(), _table.getName());

			ColumnInfo[] cols = _table.getColumns();
			List list = new ArrayList(cols.length);
			for (int i = 0; i < cols.length; i ++)
			{
				// Relies on setTable having filled _selList with one entry per column, in the same
				// order as getColumns.
				if (Boolean.TRUE.equals(_selList.get(i)))
					list.add(cols[i]);
			}
			cols = new ColumnInfo[list.size()];
			list.toArray(cols);
			ret.setColumns(cols);

			return ret;
		}

		public int getRowCount()
		{ return _table == null? 0: _table.getColumnCount(); }

		public int getColumnCount()
		{ return _bSelect? 4: 3; }

		private boolean isSelectAll()
		{
			// A null table counts as not all selected, though getSelectedSubset has already
			// returned on that case.
			if (_table == null)
				return false;
				
			if (!_bSelect)
				return true;
				
			for (int i = 0; i < _selList.size(); i ++)
			{
				if (!Boolean.TRUE.equals(_selList.get(i)))
					return false;
			}
			return true;
		}

		/**
		 *	指定したカラムの状態を指定した状態に変更します。
		 *	テーブルが選択が無効の場合は
		 *	何もせず
		 */
		public void setColumnSelected(String name, boolean b)
		{
			if (!_bSelect || _table == null) return;

			int idx = _table.indexOfName(name);
			// Names not found in the table are ignored.
			if (idx == -1 || idx >= _selList.size()) return;

			Boolean bo = b ? Boolean.TRUE : Boolean.FALSE;
			_selList.set(idx, bo);

			// Only the checkbox cell of that row is repainted.
			fireTableCellUpdated(idx, 0);
		}

		public void selectAll(boolean b)
		{
			if (!_bSelect)
				return;

			Boolean bo = b? Boolean.TRUE: Boolean.FALSE;
			for (int i = 0; i < _selList.size(); i ++)
				_selList.set(i, bo);
			fireTableDataChanged();
		}

		public String getColumnName(int col)
		{
			if ( !_bSelect)
				col ++;
			return COLUMN_NAMES[col];
		}

		public Object getValueAt(int row, int col)
		{
			if ( _table == null)
				return null;
			if ( !_bSelect)
				col ++;

			// Example: without select mode, view column 0 becomes 1 and yields the column name.
			Column c = _table.getColumn(row);
			switch (col)
			{
				case 0:
					return _selList.get(row);
				case 1:
					return c.getName();
				case 2:
					return c.getTypeName();
				case 3:
					return ColumnInfo.sqlTypeToString(c.getType());
			}

			// Reached only for a column index past the last model column.
			throw new IllegalStateException();
		}

		public Class getColumnClass(int col)
		{
			if (_bSelect && col == 0)
				return Boolean.class;
			return String.class;
		}

		public boolean isCellEditable(int row, int col)
		{
			return _bSelect && col == 0;
		}

		public void setValueAt(Object o, int row, int col)
		{
			if (_bSelect && col == 0)
			{
				// Stores the editor's value as is, without firing an event; getSelectedSubset
				// counts a row as selected only if the value equals Boolean.TRUE.
				_selList.set(row, o);
			}
		}
	}
