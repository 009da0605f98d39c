/*
 * Holds the table picked on a table wizard page and the name of the connection it came from. Both
 * start null, and clear() resets them so a page can begin with no selection.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table;

import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;

public class TablePageInfo
{
    private TableInfo _tableInfo = null;
    private String _connectionName = null;

    public TablePageInfo()
    {
    }

    public TableInfo getTableInfo()
    {
        return _tableInfo;
    }

    public void setTableInfo(TableInfo tableInfo)
    {
        _tableInfo = tableInfo;
    }

    public String getConnectionName()
    {
        return _connectionName;
    }

    public void setConnectionName(String connectionName)
    {
        _connectionName = connectionName;
    }

    public void clear()
    {
        _tableInfo = null;
        _connectionName = null;
    }
}
