/*
 * Check-box menu action that toggles the visibility of one table column, identified by its model
 * column index. Visibility is held in static LogTableModel state shared by every pane. After
 * flipping it, the action fires a structure change on each open pane's model so that every table
 * rebuilds its columns.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.table.LogTableModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * カラムの表示切替用 AbstractAction
 */
public class ColumnVisibleAction extends AbstractAction
{
    private LogApp  _app;
    private int     _col;
    
    public ColumnVisibleAction( LogApp app, int col )
    {
        super();
        _app = app;
        _col = col;

        putValue( Action.NAME, LogTableModel.getModelColumnName(col) );
        // Selected starts from the current shared visibility, so the menu check mark matches the
        // tables.
        putValue( "Selected", LogTableModel.isColumnVisible(col) ? Boolean.TRUE : Boolean.FALSE );
    }
    
    public void actionPerformed( ActionEvent e )
    {
        boolean b = !LogTableModel.isColumnVisible( _col );
        LogTableModel.setColumnVisible( _col, b );
        putValue( "Selected", b ? Boolean.TRUE : Boolean.FALSE );

        //---------------------------------------
        // 全ログペインのテーブル構造を更新
        //---------------------------------------
        String[] names = _app.getLogPaneNames();
        for( int i=0; i < names.length; i++ )
        {
            LogPane lp = _app.getLogPane( names[i] );
            lp.getTableModel().fireTableStructureChanged();
        }
    }	
}
