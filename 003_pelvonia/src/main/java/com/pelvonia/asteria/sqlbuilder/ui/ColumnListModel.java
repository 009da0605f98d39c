/*
 * Adapts a ColumnList to a JTable in one of three modes chosen by the type code: plain select
 * columns, ORDER BY columns with a sort direction, or GROUP BY columns with an aggregate. The
 * table shows one extra empty row after the last entry, and choosing a column there appends a new
 * entry of the mode's class to the list. The model registers itself as a listener on the list and
 * refreshes on additions and removals; release detaches that listener.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.event.ColumnListEvent;
import com.pelvonia.asteria.sqlbuilder.event.ColumnListListener;
import com.pelvonia.asteria.sqlbuilder.model.Aggregate;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.GroupByColumn;
import com.pelvonia.asteria.sqlbuilder.model.OrderByColumn;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.gui.undo.UndoManager;

import javax.swing.table.AbstractTableModel;

class ColumnListModel extends AbstractTableModel implements ColumnListListener
{
	public static final String SORT_ASC = Resource.getString("Table.SORT_ASC");
	public static final String SORT_DESC = Resource.getString("Table.SORT_DESC");
	private static final String[] COLUMN_NAMES =
	{
		Resource.getString("Table.FIELD_NAME"),
		Resource.getString("Table.JAVA_TYPE"),
		Resource.getString("Table.SORT"),
		Resource.getString("Table.AGGREGATE"),
	};
	
	private ColumnList _list;
	// 2: ORDER BY columns, 3: GROUP BY columns, otherwise plain select columns
	private int _type;
	private UndoManager _undoManager;
	
	public ColumnListModel(UndoManager um, ColumnList list, int type)
	{
		_undoManager = um;
		_list = list;
		_type = type;
		_list.addColumnListListener(this);
	}
	
	public void release()
	{
		_list.removeColumnListListener(this);
	}
	
	public ColumnList getColumnList()
	{
		return _list;
	}
	
	public UndoManager getUndoManager()
	{
		return _undoManager;
	}

	public int getRowCount()
	{
		return _list.size() + 1;
	}

	public int getColumnCount()
	{
		return (_type == 2 || _type == 3) ?
				3 : 2;
	}
	
	public String getColumnName(int col)
	{
		// Index 2 is the sort label used by ORDER BY mode, while GROUP BY mode shows the aggregate
		// label from index 3 in its third column.
		if(_type == 3 && col == 2)
			col = 3;
		return COLUMN_NAMES[col];
	}

	public Object getValueAt(int row, int col)
	{
		if(row < _list.size())
		{
			SelectColumn c = (SelectColumn)_list.getColumn(row);
			// An entry with no Column shows blank in every cell.
			if(c.getColumn() == null)
				return null;
			switch(col)
			{
			case 0:
				return c;
			case 1:
				return ColumnInfo.sqlTypeToString(c.getColumn().getType());
			case 2:
				if(_type == 2)
					return ((OrderByColumn)c).isAsc() ? SORT_ASC : SORT_DESC;
				else if(_type == 3)
					return ((GroupByColumn)c).getAggregate();
			}
			throw new IllegalStateException();
		}
		else
		{
			return null;
		}
	}

	public boolean isCellEditable(int row, int col)
	{
		if(row < _list.size())
		{
			SelectColumn c = (SelectColumn)_list.getColumn(row);
			// The asterisk pseudo-column is read-only; other entries allow editing the column and
			// option cells, and the insertion row only accepts a column choice.
			if(c.getColumn() == Aggregate.COLUMN_ASTERISK)
				return false;
			return (col == 0 || col == 2);
		}
		else
		{
			return col == 0;
		}
	}

	public void setValueAt(Object aValue, int row, int col)
	{
		// A null value changes nothing, so the insertion row only grows when a real column is
		// chosen.
		if(aValue == null)
			return;
		if(row < _list.size())
		{
			SelectColumn c = (SelectColumn)_list.getColumn(row);
			switch(col)
			{
			case 0:
				Column c2 = (Column)aValue;
				// Picking the same column again returns before any table change is fired.
				if(c.getColumn() == c2)
					return;
				c.setColumn(c2);
				break;
			case 2:
				if(_type == 2)
				{
					// Any value other than the ascending label sets descending order.
					boolean b = SORT_ASC.equals(aValue);
					((OrderByColumn)c).setAsc(b);
				}
				else if(_type == 3)
				{
					((GroupByColumn)c).setAggregate((Aggregate)aValue);
				}
				break;
			}
		}
		else
		{
			Column c2 = (Column)aValue;
			SelectColumn c = null;
			// New GROUP BY entries start with COUNT as their aggregate.
			if(_type == 2)
				c = new OrderByColumn(c2);
			else if(_type == 3)
				c = new GroupByColumn(c2, Aggregate.COUNT);
			else
				c = new SelectColumn(c2);
			_list.addColumn(c);
		}
		
		fireTableDataChanged();
	}

	public void columnAdded(ColumnListEvent e)
	{
		fireTableDataChanged();
	}

	public void columnRemoved(ColumnListEvent e)
	{
		fireTableDataChanged();
	}

}
