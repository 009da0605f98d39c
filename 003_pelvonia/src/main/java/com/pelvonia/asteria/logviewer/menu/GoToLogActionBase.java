/*
 * Shared helpers for actions that jump between matching start and end log entries of one pane.
 * Messages are parsed as text: the code before the first colon decides whether an entry is a start
 * or an end, and the second space-separated token is the request id. An entry matches when the
 * request id, the message kind and the thread name all agree. The doTableSelected helpers load a
 * page when needed, then select and scroll to the found row, and isFiltered reports whether the
 * pane is currently filtered.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.control.SearchInfo;
import com.pelvonia.asteria.logviewer.table.LogTable;

import java.awt.Rectangle;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * GoToStartLogAction、GoToEndLogAction共通部のbase
 *
 */
public abstract class GoToLogActionBase extends AbstractAction
{
    protected LogPane _log = null;

    /**
     * Message codes compared with the result of getMessageCode to tell start entries from end
     * entries.
     */
    protected final static String LOG_START_ID = "FLEX_I_0001";
    protected final static String LOG_END_ID   = "FLEX_I_0002";

    public GoToLogActionBase( LogPane log )
    {
        super();
        _log = log;
    }

    protected LogTable getLogTable()
    {
        LogTable table = _log.getTable();
        if( table != null )
            return table;

        return (_log != null) ? _log.getTable() : null;
    }

    /**
     * Returns the token between the first and second spaces; for example, "A: b c" gives "b". An
     * empty string comes back when there is no space, when the first space is the last character,
     * or when no second space follows, so "A: b" also gives "".
     */
    protected static String getRequestId( String st )
    {
        int i = st.indexOf( " " );
        if( i < 0 || i >= st.length() -1 )  // 不正なログの場合
            return "";

        String  lst = st.substring( i + 1 );
        i = lst.indexOf( " " );
        if( i < 0 || i >= lst.length() -1 ) // 不正なログの場合
            return "";

        return lst.substring( 0, i );
    }

    /**
     * Returns the text before the first colon, so "X:Y" gives "X"; no colon, or a colon as the
     * last character, gives "".
     */
    protected static String getMessageCode( String st )
    {
        int i = st.indexOf( ":" );
        if( i < 0 || i >= st.length() -1 )  // 不正なログの場合
            return "";

        return st.substring( 0, i );
    }

    public static boolean isStartMessage( String msg )
    {
        if( getMessageCode( msg ).equals( LOG_START_ID) )
            return true;

        return false;
    }

    public static boolean isEndMessage( String msg )
    {
        if( getMessageCode(msg).equals( LOG_END_ID) )
            return true;

        return false;
    }

    protected boolean matchEndLog( LogItem item, String FlowID, String thread )
    {
        String  msg = item.getMessage();
        // The thread name must match as well as the request id, so an end entry with the same id
        // on another thread is skipped.
        if( getRequestId( msg ).equals( FlowID ) && isEndMessage( msg ) && item.getThreadName().equals(thread) )
        {
            return true;
        }
        return false;
    }

    protected boolean matchStartLog( LogItem item, String FlowID, String thread )
    {
        String  msg = item.getMessage();
        if( getRequestId( msg ).equals( FlowID ) && isStartMessage( msg ) && item.getThreadName().equals(thread) )
        {
            return true;
        }
        return false;
    }

    // テーブル選択
    protected void doTableSelected( final int pageNum, final int row, final boolean isAscending )	
    {
        LogPage page = _log.getLogPage( pageNum );
        _log.setLogPage( page );

        LogTable table = _log.getTable();
        // In descending order the page index is mirrored: on a page of 10 items, index 2 becomes
        // table row 7.
        final int sRow = isAscending ? row : page.size() - row -1;
        table.setRowSelectionInterval( sRow, sRow );

        // Scrolling is queued with invokeLater so that it runs after the events already pending on
        // the event thread, rather than during the page switch.
        SwingUtilities.invokeLater( new Runnable(){
            public void run()
            {
                Rectangle   cellRect = table.getCellRect( sRow, 0, false );
                table.scrollRectToVisible( cellRect );
            }
        } );
    }

    // テーブル選択
    protected void doTableSelected( int row )	
    {
        // Used for a row on the page already shown, so no page load or index conversion takes
        // place.
        LogTable    table = _log.getTable();
        Rectangle   cellRect = table.getCellRect( row, 0, false );
        table.scrollRectToVisible( cellRect );
        table.setRowSelectionInterval( row, row );
    }

    protected boolean isFiltered()
    {
        // Missing filter info means there is no filter; otherwise any filter mode other than 0
        // counts as filtered.
        SearchInfo  info = _log.getFilterInfo();
        if( info == null )
            return false;

        // フィルターモード 0 はフィルターなし
        return ( _log.getFilterMode() != 0 );
    }
}
