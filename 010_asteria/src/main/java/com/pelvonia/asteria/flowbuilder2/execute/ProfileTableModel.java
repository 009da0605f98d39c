/*
 * Table model over a list of ProfileItem rows with 28 fixed columns, each cell read as text
 * through ProfileItem.getItem. The first four columns stay strings and the rest are parsed to
 * Long.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.ProfileItem;
import com.jidesoft.grid.AbstractMultiTableModel;

import java.util.List;

public class ProfileTableModel extends AbstractMultiTableModel {
	
    private static final String[] COLUMN_NAMES = {
    	UI.PROFILE_PROJECT_NAME, 
    	UI.PROFILE_FLOW_NAME,
    	UI.PROFILE_COMPONENT_NAME,
    	UI.PROFILE_TIMESTAMP,
    	UI.PROFILE_TIME,
    	UI.PROFILE_COUNT, UI.PROFILE_MIN, UI.PROFILE_MAX, UI.PROFILE_SUM, 
    	UI.PROFILE_COUNT, UI.PROFILE_LOOP_NOTHING, 
        UI.PROFILE_MIN, UI.PROFILE_MAX, UI.PROFILE_SUM, 
        UI.PROFILE_COUNT, UI.PROFILE_MIN, UI.PROFILE_MAX, UI.PROFILE_SUM,
        UI.PROFILE_COUNT, UI.PROFILE_MIN, UI.PROFILE_MAX, UI.PROFILE_SUM,
        UI.PROFILE_COUNT, UI.PROFILE_MIN, UI.PROFILE_MAX, UI.PROFILE_SUM,
        UI.PROFILE_TERM_TIME, UI.PROFILE_TOTAL_TIME

    };

    private List _list;
    

    public ProfileTableModel(List list) {
        _list = list;
    }

    public Class getColumnClass(int col) {
        if (col < 4) {
            return String.class;
        }
        return Long.class;
    }
    
    public int getColumnCount() {
        // Must match the 28 labels in COLUMN_NAMES.
        return 28;
    }

    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    public int getRowCount() {
        return _list.size();
    }

    /**
     * Long.valueOf throws NumberFormatException when a numeric column holds null or text that is
     * not a whole number.
     */
    public Object getValueAt(int row, int col) {
        ProfileItem item = (ProfileItem)_list.get(row);
        String s = item.getItem(col);
        if (col < 4) {
            return s;
        } else {
            return Long.valueOf(s);
        }
    }

    /**
     * Type 1 puts columns 0 to 2 in the header table and type 2 the last column in the footer
     * table; all others are regular main-table columns.
     */
    public int getColumnType(int col) {
        if (col < 3) {
            return 1;
        }
        if (col == COLUMN_NAMES.length - 1) {
            return 2;
        }
        return 0;
    }
    
    public int getTableIndex(int col) {
        return 0;
    }
}
