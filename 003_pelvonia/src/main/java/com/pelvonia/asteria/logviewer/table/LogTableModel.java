/*
 * A table model in which every cell of a row is the same LogItem, taken from the filtered view of
 * the current LogPage; the renderer picks the field for each column. Column names, visibility and
 * widths are static arrays indexed by the COL_* model constants and shared by all models. View
 * indices count only visible columns, and getModelIndex maps them back. The profile methods
 * persist widths and visibility. The setters for page, order and filter fire a data-changed event
 * only when the value actually changes.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.logviewer.resource.Resource;

import javax.swing.table.AbstractTableModel;

public class LogTableModel extends AbstractTableModel {
	private static final String KEY_COLUMN_VISIBLES = "Table.colVisibles", KEY_COLUMN_WIDTHS = "Table.colWidths"; 
	
	public static final int COL_PAGE_NO = 0;
	public static final int COL_TIME = 1;
	public static final int COL_LOGLEVEL = 2;
	public static final int COL_CATEGORY = 3;
	public static final int COL_THREAD = 4;
	public static final int COL_MESSAGE = 5;
	
	private static final String[] COLUMN_NAMES = { 
            Resource.getString("Table.No"), //$NON-NLS-1$
            Resource.getString("Table.Time"), //$NON-NLS-1$
            Resource.getString("Table.LogLevel"), //$NON-NLS-1$
            Resource.getString("Table.Category"), //$NON-NLS-1$
            Resource.getString("Table.Thread"), //$NON-NLS-1$
            Resource.getString("Table.Message") //$NON-NLS-1$
	};
	
	/**
	 * Indexed by COL_*; its length must stay equal to COLUMN_NAMES and COLUMN_WIDTHS for
	 * getModelIndex and setupProfile.
	 */
	private static boolean[] COLUMN_VISIBLES = { true, true, true, true, true, true };
	private static int[] COLUMN_WIDTHS = { 40, 80, 65, 120, 210, 340 };
	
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
	
	public static void setColumnWidth(int col, int n) {
		COLUMN_WIDTHS[col] = n;
	}
	
	/**
	 * Returns the model index of the col-th visible column, e.g. with TIME hidden, view 1 skips
	 * i=1 and returns 2 (LOGLEVEL); returns -1 when col is not below the visible count.
	 */
	public static int getModelIndex(int col) {
		int vCol = 0;
        for (int i = 0; i < COLUMN_VISIBLES.length; i++) {
            if (COLUMN_VISIBLES[i]) {
            	if (vCol == col) return i;
                vCol++;
            }
        }
        return -1;
	}

    public static void collectProfile(UserProfile profile) {
        profile.set(KEY_COLUMN_WIDTHS, ParserUtil.intArrayToStr(COLUMN_WIDTHS));
        int[] temp = new int[COLUMN_VISIBLES.length];
        for (int i = 0; i < COLUMN_VISIBLES.length; i++) {
            // Visibility is stored as 1 or 0 because the profile format holds int arrays.
            temp[i] = COLUMN_VISIBLES[i] ? 1 : 0; 
        }
        profile.set(KEY_COLUMN_VISIBLES, ParserUtil.intArrayToStr(temp));
    }

    public static void setupProfile(UserProfile profile) {
        // An array whose length differs from the column count is ignored, so the current values
        // stay; widths replace the whole array, while visibility is copied element by element.
        int[] temp = ParserUtil.strToIntArray(profile.getString(KEY_COLUMN_WIDTHS), null);
        if (temp != null && temp.length == COLUMN_WIDTHS.length) {
            COLUMN_WIDTHS = temp;
        }

        temp = ParserUtil.strToIntArray(profile.getString(KEY_COLUMN_VISIBLES), null);
        if (temp != null && temp.length == COLUMN_VISIBLES.length) {
            for (int i = 0; i < temp.length; i++) {
                COLUMN_VISIBLES[i] = temp[i] != 0; 
            }
        }
    }
	
	private LogPage _page = null;
	
	public LogTableModel() {
	}
	
	public LogPage getLogPage() {
		return _page;
	}
	
	public void setLogPage(LogPage page) {
		if (_page != page) {
			_page = page;
			fireTableDataChanged();
		}
	}
	
	public int getRowCount() {
		// Rows follow the page's filtered count, so changing the filter changes which items
		// appear.
		return _page == null ? 0 : _page.getFilteredCount();
	}

	public String getColumnName(int column) {
		int n = getModelIndex(column);
		// A view index beyond the visible columns gives a null name.
		return n == -1 ? null : COLUMN_NAMES[n];
	};

	public int getColumnCount() {
        int ret = 0;
        for (int i = 0; i < COLUMN_VISIBLES.length; i++) {
            if (COLUMN_VISIBLES[i]) {
                ret++;
            }
        }
        return ret;
	}
	
    public Class getColumnClass(int column) {
        return LogItem.class;
    }

	public Object getValueAt(int row, int column) {
		// The column is ignored; the renderer chooses which field of the item to show.
		return getLogItem(row);
	}
	
	public LogItem getLogItem(int row) {
		if (_page == null) {
			return null;
		}
		return _page.getFilteredItem(row);
	}
	
	public boolean isAscending() {
		// Without a page, ascending order is reported.
		return _page == null ? true : _page.isAscending();
	}

	public void setAscending(boolean b) {
		// Without a page the request is silently dropped, so the order must be set again after
		// setLogPage.
		if (_page == null) {
			return;
		}
		
		if (_page.isAscending() != b) {
			_page.setAscending(b);
			fireTableDataChanged();
		}
	}

	public LogFilter getLogFilter() {
		return _page == null ? null : _page.getLogFilter();
	}

	public void setLogFilter(LogFilter filter) {
		if (_page == null) {
			return;
		}
		
		if (_page.getLogFilter() != filter) {
			_page.setLogFilter(filter);
			fireTableDataChanged();
		}
	}

}
