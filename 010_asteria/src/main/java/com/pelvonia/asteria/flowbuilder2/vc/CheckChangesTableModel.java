/*
 * Table model for a list of FileInfo entries that shows one file per row in eight columns. The
 * columns are the FileInfo itself for the path column, then local and remote version status, lock
 * owner and comment, author, last committed revision and date, all read from the entry's string
 * properties. Setting a new list replaces the backing list and fires a full data-change event so
 * an attached table redraws. Column 0 reports FileInfo as its class so a table can bind a FileInfo
 * renderer to it, while every other column reports String.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;

import java.util.List;

import javax.swing.table.AbstractTableModel;

class CheckChangesTableModel extends AbstractTableModel {
    /**
     * Header text for each column; the order here must match the case numbers in getValueAt.
     */
    private static final String[] COLUMN_NAMES = {UI.LABEL_PATH,
                                          UI.LABEL_VERSION_STATUS,
                                          UI.LABEL_REMOTE_STATUS,
                                          UI.LABEL_LOCK,
                                          UI.LABEL_LOCK_COMMENT,
                                          UI.LABEL_AUTHOR,
                                          UI.LABEL_REVISION,
                                          UI.LABEL_DATE
                                         };
    private List<FileInfo> _list;

    public CheckChangesTableModel(List<FileInfo> list) {
        _list = list;
    }
    public List getList() {
        return _list;
    }
    public void setList(List list) {
        _list = list;
        fireTableDataChanged();
    }

    public int getColumnCount() {
        // Fixed at eight, the length of COLUMN_NAMES; adding a column means changing both.
        return 8;
    }
    public Class getColumnClass(int col) {
        return col == 0 ? FileInfo.class : String.class;
    }
    public int getRowCount() {
        return _list.size();
    }
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }
    public Object getValueAt(int row, int column) {
        // Rows past the end of the current list yield an empty cell instead of an index exception.
        if (row >= _list.size())
            return null;
        FileInfo info = _list.get(row);
        String ret = null;
        switch (column) {
        case 0:
            return info;
        case 1:
            VersionStatus vs = info.getVersionStatus();
            ret = VersionControlUtil.getStatusStr(vs);
            if (vs == VersionStatus.MODIFIED
                && Boolean.valueOf(info.getProperty("modifiedPropertiesOnly"))) {
                ret += "(" + UI.LABEL_ATTRIBUTE + ")";
            }
            break;
        case 2:
            vs = VersionStatus.getInstance(
                    info.getProperty("remoteStatus"));
            ret = VersionControlUtil.getStatusStr(vs);
            if (vs == VersionStatus.MODIFIED
                && Boolean.valueOf(info.getProperty("updatedPropertiesOnly"))) {
                ret += "(" + UI.LABEL_ATTRIBUTE + ")";
            }
            break;
        case 3:
            ret = info.getProperty("lockOwner");
            break;
        case 4:
            ret = info.getProperty("lockComment");
            break;
        case 5:
            ret = info.getProperty("author");
            break;
        case 6:
            String strRevision = info.getProperty("committedRevision");
            // Only a positive committed revision is shown: "42" fills the cell, while "0" or "-1"
            // leaves it null.
            if (strRevision != null && Long.valueOf(strRevision) > 0) {
                ret = strRevision;
            }
            break;
        case 7:
            ret = info.getProperty("date");
            break;
        }

        return ret;
    }
}
