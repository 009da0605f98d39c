/*
 * Selects every row of a log table and is bound to Ctrl+A. The constructor that takes a table
 * binds it permanently and enables the action. The no-argument constructor resolves the table from
 * the current log pane each time the action runs.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class SelectAllAction extends AbstractLogPaneAction
{
    private LogTable    _table = null;
    public SelectAllAction()
    {
        char n = 'A';
        
        putValue(Action.NAME, Resource.getString("Menu.SelectAll"));
        putValue(Action.MNEMONIC_KEY, new Integer(n));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control A"));
    }

    public SelectAllAction(LogTable table)
    {
        this();
        _table = table;
        setEnabled(true);
    }

    /**
     * A bound table wins; otherwise the current pane's table is used, and null is returned when
     * there is no pane.
     */
    private LogTable getLogTable()
    {
        if (_table != null)
            return _table;
        LogPane log = getLogPane();
        return log != null ? log.getTable() : null;
    }

    public void actionPerformed(ActionEvent e)
    {
        LogTable table = getLogTable();
        if (table == null)
            return;
        // An empty table is left alone, since the interval 0 to -1 would be invalid. With 5 rows,
        // rows 0 to 4 are selected.
        if (table.getRowCount() > 0)
            table.setRowSelectionInterval(0, table.getRowCount()-1);
    }
}
