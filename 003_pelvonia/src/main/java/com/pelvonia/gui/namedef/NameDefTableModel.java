/*
 * Flattens the category list into table rows. Each category takes one header row, followed by its
 * entries only while it is expanded. Categories are copied at construction, while entries are read
 * live from the list on each call.
 */
package com.pelvonia.gui.namedef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class NameDefTableModel extends AbstractTableModel {
	private NameDefList _ndList;
	private List _catList = new ArrayList();
	
	public NameDefTableModel(NameDefList list) {
		_ndList = list;
		
		Iterator it = list.getCategories();
		while(it.hasNext()) {
			String cat = (String)it.next();
			_catList.add(new CategoryInfo(cat));
		}
	}

	public String getColumnName(int col) {
		return "";
	}
	
	public int getColumnCount() {
		return 1;
	}
	
	public int getRowCount() {
		// Starts with one header row per category. For example, A with 3 entries expanded and B
		// with 2 collapsed gives 2 + 3 = 5 rows.
		int ret = _catList.size();
		
		for (int i = 0; i < _catList.size(); i++) {
			CategoryInfo info = (CategoryInfo)_catList.get(i);
			if (info.isExpand()) {
				ret += _ndList.size(info.getCategory());
			}
		}
		return ret;
	}

	/**
	 * The column is ignored, since there is only one. In the example above, row 4 first skips A's
	 * header and 3 entries (idx 4 becomes 0), then returns B's header.
	 */
	public Object getValueAt(int row, int col) {
		int idx = row;
		
		for (int i = 0; i < _catList.size(); i++) {
			CategoryInfo info = (CategoryInfo)_catList.get(i);
			if (idx == 0) return info;
			
			if (info.isExpand()) {
				int n = _ndList.size(info.getCategory());
				if (idx <= n) return _ndList.getNameDef(info.getCategory(), idx - 1);
				idx -= n + 1;
			} else {
				idx--;
			}
		}
		
		// Reached only for rows at or past getRowCount().
		return null;  // Error
	}
}
