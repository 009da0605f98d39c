/*
 * Given exactly one selected start-log row, finds the end-log entry with the same request id and
 * thread and selects it. The current page's filtered rows are scanned from the selected row in
 * display order. If nothing matches and no filter is active, doSearch walks the following pages
 * recursively, one call per page, until a match is selected or the last page has been checked,
 * which shows an error. With a filter active, the search stops after the current page and reports
 * a filter error instead.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogTable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

/**
 * 選択された開始ログに対応する処理終了ログを検索する
 *
 */
public class GoToEndLogAction extends GoToLogActionBase
{
    public GoToEndLogAction( LogPane log )
    {
        super( log );  

        // ニーモニックの文字指定
        int key = KeyEvent.VK_C;

        putValue( Action.NAME, Resource.getString("Menu.GoToEndLog") );
        putValue( Action.MNEMONIC_KEY, new Integer(key) );

        setEnabled( true );
    }

    public void actionPerformed( ActionEvent e )
    {
        LogTable table = getLogTable();

        int[] rows = table.getSelectedRows();
        // A selection of zero rows also returns here, not only a multiple selection.
        if( rows.length != 1 ){     // 複数選択されていた場合は何もしない
            return;
        }

        LogPage page = _log.getLogPage(); 

        LogItem startItem = page.getFilteredItem( rows[0] );
        if( startItem == null )
            return;

        String  msg = startItem.getMessage();

        if( !isStartMessage( msg ) )    // スタートログ以外は何もしない
            return;

        // The request id and thread name of the start entry form the key that matchEndLog compares
        // against later entries.
        String  requestId = getRequestId( msg );
        String  thread = startItem.getThreadName();

        int row;
        if( _log.isAscending() ){   // 昇順表示時
            // Scanning starts at the selected row itself; that entry is a start message, so it can
            // never match as an end.
            for( int i = rows[0], m = page.getFilteredCount(); i < m; i++ ){
                LogItem item = page.getFilteredItem( i );
                if( matchEndLog( item, requestId, thread ) ){
                    doTableSelected( i );
                    return;
                }
            }
            // doSearch uses this start index only in ascending order; for descending order it
            // recomputes its start from the size of the page it loads.
            row = 0;

        }else{      // 降順表示時
            for( int i = rows[0], m = 0; i >= m ; i-- ){
                LogItem item = page.getFilteredItem( i );
                if( matchEndLog( item, requestId, thread ) ){
                    doTableSelected( i );
                    return;
                }
            }
            row = _log.getPageSize() -1;
        }

        if( isFiltered() ){
            // このメッセージが出る時は現在のページがフィルターされている時
            MessageDialog.showError( Resource.getString("Goto.FilterError") );
            return;
        }

        // 次のページへ移動
        if( _log.getCurrentPage() < _log.getPageCount() ){
            // Example: ascending order on page 2 of 4 with no match after the selection. Page 3 is
            // searched from index 0, then page 4, and if that also fails the error dialog appears,
            // because 4 is not below the page count.
            doSearch( _log.getCurrentPage() + 1, row, _log.isAscending(), requestId, thread );
        }else{
            MessageDialog.showError( Resource.getString("GoToEndLog.Error") );
        }
    }
    
    private void doSearch( int pageNum, int row, boolean isAscending, String reqId, String thread )
    {
        LogPage page = _log.getLogPage( pageNum );

        if( isAscending ){
            // Unfiltered page items are read with getItem, since the filtered case has already
            // stopped the search before any call to this method.
            for( int i = row, m = page.size(); i < m; i++ ){
                LogItem item = page.getItem( i );
                if( matchEndLog( item, reqId, thread ) ){
                    doTableSelected( pageNum, i, isAscending );
                    return;
                }
            }	
            row = 0;

        }else{
            // In descending order the whole page is scanned from its last index down, and
            // doTableSelected converts the found index back into a table row.
            row = page.size() - 1;
            for( int i = row, m = 0; i >= m; i-- ){
                LogItem item = page.getItem( i );
                if( matchEndLog( item, reqId, thread ) ){
                    doTableSelected( pageNum, i, isAscending );
                    return;
                }
            }
            row = _log.getPageSize() -1;
        }

        if( isFiltered() ){
            MessageDialog.showError( Resource.getString("Goto.FilterError") );
            return;
        }

        // 次のページへ移動
        if( pageNum < _log.getPageCount() ){
            // Each page without a match adds one level of recursion, so the call depth grows with
            // the number of pages searched.
            doSearch( pageNum + 1, row, isAscending, reqId, thread );
        }else{
            MessageDialog.showError( Resource.getString("GoToEndLog.Error") );
        }
    }	
}
