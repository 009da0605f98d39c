/*
 * Moves the selection from a selected end-of-request log entry to its matching start entry, which
 * must carry the same request id and thread name. actionPerformed first scans the current page
 * from the selected row toward earlier entries. If nothing matches, doSearch scans each earlier
 * page and calls itself with the next lower page number until it finds a match or reaches page 1.
 * Which way the scan runs depends on whether the pane sorts ascending. Searching other pages is
 * refused while a filter is active.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class GoToStartLogAction extends GoToLogActionBase
{
    private Runnable    _search = null;

    public GoToStartLogAction(LogPane log)
    {
        super(log);
        
        char n = 'C';
        
        putValue(Action.NAME, Resource.getString("Menu.GoToStartLog"));
        putValue(Action.MNEMONIC_KEY, new Integer(n));
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        LogTable table = getLogTable();
        int[] rows = table.getSelectedRows();
        // Only a single selected row names the end entry; with no rows or several rows selected,
        // the action does nothing.
        if (rows.length != 1)
            return;
        LogPage page = _log.getLogPage();
        LogItem endItem = page.getFilteredItem(rows[0]);
        if (endItem == null)
            return;
        String msg = endItem.getMessage();
        if (!isEndMessage(msg))
            return;
        String requestId = getRequestId(msg);
        String thread = endItem.getThreadName();
        int row;
        // In ascending order earlier entries sit above, so the scan walks up from the selected row
        // to row 0. In descending order they sit below, so it walks down to the last filtered row.
        if (_log.isAscending()) {
            for (int i = rows[0], m = 0; i >= m; i--) {
                if (matchStartLog(page.getFilteredItem(i), requestId, thread)) {
                    doTableSelected(i);
                    return;
                }
            }
            // This is the starting row handed to doSearch for the previous page; in ascending mode
            // doSearch replaces it with that page's last index.
            row = _log.getPageSize() - 1;
        }
        else {
            for (int i = rows[0], m = page.getFilteredCount(); i < m; i++) {
                if (matchStartLog(page.getFilteredItem(i), requestId, thread)) {
                    doTableSelected(i);
                    return;
                }
            }
            row = 0;
        }

        // doSearch reads pages through getItem, not getFilteredItem, so while a filter is on the
        // search stops here with an error.
        if (isFiltered()) {
            MessageDialog.showError(Resource.getString("Goto.FilterError"));
            return;
        }
    
        // Pages are numbered from 1. For example, a search that starts on page 3 goes on to page 2
        // and then to page 1.
        if (_log.getCurrentPage() > 1) {
            doSearch(_log.getCurrentPage() - 1, row, _log.isAscending(), requestId, thread);
            return;
        }
        MessageDialog.showError(Resource.getString("GoToStartLog.Error"));
        return;
    }
    
    private void doSearch(int pageNum, int row, boolean isAscending, String reqId, String thread)
    {
        LogPage page = _log.getLogPage(pageNum);
        if (isAscending) {
            // Ascending: the whole page is scanned from its last item upward, and row is
            // overwritten with that last index.
            for (int i = row = page.size() - 1, m = 0; i >= m; i--) {
                if (matchStartLog(page.getItem(i), reqId, thread)) {
                    doTableSelected(pageNum, i, _log.isAscending());
                    return;
                }
            }
        }
        else {
            // Descending: the scan starts at row, which is 0 when called from actionPerformed, and
            // runs to the end of the page.
            for (int i = row, m = page.size(); i < m; i++) {
                if (matchStartLog(page.getItem(i), reqId, thread)) {
                    doTableSelected(pageNum, i, _log.isAscending());
                    return;
                }
            }
        }
    
        if (isFiltered()) {
            MessageDialog.showError(Resource.getString("Goto.FilterError"));
            return;
        }
    
        // Steps back one page per call, so the recursion can be as deep as the starting page
        // number; after page 1 the not-found message is shown.
        if (pageNum > 1) {
            doSearch(pageNum - 1, row, _log.isAscending(), reqId, thread);
            return;
        }
    
        MessageDialog.showError(Resource.getString("GoToStartLog.Error"));
        return;
    }
}
