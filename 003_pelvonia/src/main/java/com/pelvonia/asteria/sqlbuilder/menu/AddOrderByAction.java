/*
 * Menu action that sets the sort direction of the given order-by columns in a ColumnList, or
 * removes them. ASC and DESC add unlisted columns with that direction and change the direction of
 * listed ones. NONE removes the listed ones. Enablement is computed from the current list, and
 * actionPerformed checks it again before changing anything.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.OrderByColumn;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class AddOrderByAction extends UndoableAction {
	public final static int ASC = 1;
	public final static int DESC = 2;
	public final static int NONE = 3;

	private OrderByColumn[] _columns;
	private ColumnList _list;
	private int _act;
	
	public AddOrderByAction(UndoManager um, OrderByColumn[] cols, ColumnList list, int act) {
		super(um);
		
		_columns = cols;
		_list = list;
		_act = act;

		setEnabled(calcEnabled());
	}

	private List getExistColumnList() {
		List<OrderByColumn> exList = new ArrayList<OrderByColumn>();
		for (int i = 0; i < _columns.length; i++) {
			OrderByColumn existCol = getExistColumn(_columns[i]);
			if (existCol != null)
				exList.add(existCol);
		}

		return exList;
	}
	
	/**
	 * Matches by equals on the wrapped column and returns the entry already in the list. Direction
	 * changes therefore apply to that existing object, not to the new one passed in.
	 */
	private OrderByColumn getExistColumn(OrderByColumn col) {
		for (int i = 0; i < _list.size(); i++) {
			OrderByColumn col2 = (OrderByColumn)_list.getColumn(i);
			if (col.getColumn().equals(col2.getColumn())) 
				return col2;
		}

		return null;
	}
	
	/**
	 * With nothing listed, only ASC or DESC is enabled. With some listed, NONE needs all of them
	 * to be listed, and ASC or DESC is disabled if any listed column already has that direction.
	 * For example, with two columns and one listed ascending, ASC is disabled, DESC is enabled and
	 * NONE is disabled.
	 */
	private boolean calcEnabled() {
		if (_columns == null || _columns.length == 0)
			return false;
		
		List<OrderByColumn> exList = getExistColumnList();
		
		if (exList.size() == 0) {
			return _act != NONE;
		} else {
			if (_act == NONE) {
				return exList.size() == _columns.length;
			} else {
				boolean bAsc = _act == ASC;
				for (int i = 0; i < exList.size(); i++) {
					OrderByColumn col = exList.get(i);
					if (col.isAsc() == bAsc)
						return false;
				}
			}
			
			return true;
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if (!calcEnabled())
			return;
		
		for (int i = 0; i < _columns.length; i++) {
			OrderByColumn col = _columns[i];
			OrderByColumn col2 = getExistColumn(col);
			
			switch (_act) {
				case ASC :
					if (col2 == null) {
						col.setAsc(true);
						_list.addColumn(col);
					} else {
						col2.setAsc(true);
					}
					break;
					
				case DESC :
					if (col2 == null) {
						col.setAsc(false);
						_list.addColumn(col);
					} else {
						col2.setAsc(false);
					}
					break;
					
				case NONE :
					if (col2 != null)
						_list.removeColumn(col2);
					break;
					
				default:
			}
		}
	}
}
