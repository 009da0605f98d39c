/*
 * Copies the selected log rows to the system clipboard as text, one row per line. The action
 * either works on a fixed LogTable given at construction, in which case it stays enabled, or
 * follows whichever pane the base class reports as active.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogTable;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CopyLogPageAction extends AbstractLogPaneAction
{
    private LogTable _table = null;
    
    public CopyLogPageAction()
    {
        super();

        int key = KeyEvent.VK_C;

        putValue( Action.NAME, Resource.getString("Menu.CopyLogPage") );
        putValue( Action.MNEMONIC_KEY, new Integer(key) );
        putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C") );
    }

    public CopyLogPageAction( LogTable table )
    {
        this();

        _table = table;
        
        // A fixed table makes the action usable without any active pane, so this call overrides
        // the disabled state that the base constructor set.
        setEnabled( true );
    }

    private LogTable getLogTable()
    {
        if( _table != null )
            return _table;
        
        LogPane log = getLogPane();
        return (log != null) ? log.getTable() : null;
    }
    
    public void actionPerformed( ActionEvent e )
    {
        LogTable table = getLogTable();
        if( table == null )
            return;
        
        int[] rows = table.getSelectedRows();
        if( rows == null || rows.length == 0 )
            return;
        
        StringBuffer buf = new StringBuffer();
        for( int i=0; i < rows.length; i++ )
        {
            // Column 0 holds the LogItem itself. Its string form becomes the copied line, and CRLF
            // is appended after every row, including the last.
            LogItem item = (LogItem)table.getValueAt( rows[i], 0 );
            buf.append( item ).append( "\r\n" );
        }
        
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // No clipboard owner is passed, so nothing is notified when other content later replaces
        // this text.
        cb.setContents( new StringSelection( buf.toString() ), null );
    }
}
