/*
 * Check-box menu action that toggles LogItemRenderer's shared show-date setting, then repaints
 * every pane's table so the new format appears at once.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogItemRenderer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DateColumnFormatAction extends AbstractAction
{
    private LogApp _app;
    
    public DateColumnFormatAction( LogApp app )
    {
        super();
        _app = app;

        putValue( Action.NAME, Resource.getString("Menu.DateColumnFormat") );
        // The check mark is the inverse of isShowDate: it is checked while the date is hidden.
        putValue( "Selected", LogItemRenderer.isShowDate() ? Boolean.FALSE : Boolean.TRUE );
    }
    
    public void actionPerformed( ActionEvent e )
    {
        boolean b = LogItemRenderer.isShowDate();
        LogItemRenderer.setShowDate( !b );
        // b is the old value, so after the flip Selected again equals the inverse of the new
        // setting; for example, showDate true becomes false and Selected becomes true.
        putValue( "Selected", b ? Boolean.TRUE : Boolean.FALSE );
        
        //---------------------------------------
        // 全ログペインのテーブルを再描画
        //---------------------------------------
        String[] names = _app.getLogPaneNames();
        for( int i=0; i < names.length; i++ )
        {
            LogPane lp = _app.getLogPane( names[i] );
            lp.getTable().repaint();
        }
    }	
}
