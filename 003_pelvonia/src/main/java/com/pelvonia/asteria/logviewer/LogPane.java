/*
 * Shows one log source as a paged table inside a document tab, reading pages from a
 * LogItemProvider on a background thread and installing them in the table model on the Swing event
 * thread. Each navigation method builds a SearchRequest from the current search settings and the
 * page start line numbers held in _pageInfo, then passes it to doSearch, which fires loading (1)
 * and loaded (2) events to the registered LogPaneListeners. Provider searches are serialized on
 * _lock. Selecting a row pushes that item's message to the application's text area. Closing the
 * tab saves the column widths and then closes the provider.
 */
package com.pelvonia.asteria.logviewer;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.log.parser.PageInfo;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.logviewer.control.SearchInfo;
import com.pelvonia.asteria.logviewer.event.LogPaneEvent;
import com.pelvonia.asteria.logviewer.event.LogPaneListener;
import com.pelvonia.asteria.logviewer.menu.CopyLogPageAction;
import com.pelvonia.asteria.logviewer.menu.GoToEndLogAction;
import com.pelvonia.asteria.logviewer.menu.GoToLogActionBase;
import com.pelvonia.asteria.logviewer.menu.GoToStartLogAction;
import com.pelvonia.asteria.logviewer.menu.SelectAllAction;
import com.pelvonia.asteria.logviewer.table.LogItemRenderer;
import com.pelvonia.asteria.logviewer.table.LogTable;
import com.pelvonia.asteria.logviewer.table.LogTableModel;
import com.pelvonia.asteria.logviewer.tree.LogNode;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class LogPane extends DocumentComponent {

	/**
	 * Filter modes for setFilterInfo. FILTER_NONE clears the filter in both the model and the
	 * renderer, FILTER_DISPLAY gives the filter to the model only, and FILTER_EMPHASIS gives it to
	 * the renderer only, leaving the model unfiltered.
	 */
	public static final int FILTER_NONE = 0;
	public static final int FILTER_DISPLAY = 1;
	public static final int FILTER_EMPHASIS = 2;

    public LogPane(LogItemProvider provider,
                   SearchResult result,
                   String fileName,
                   String homeName,
                   String fullName,
                   LogApp app,
                    LogNode node) {
        // The table is built in a static helper because it must exist before the super call.
        // getTable later relies on the component being this scroll pane with the LogTable as its
        // viewport view.
        super(new JScrollPane(createTable(result)), fullName);
        _app = app;
        _node = node;
        _provider = provider;
        _pageSize = result.getPageSize();
        _pageInfo = result.getPageInfo();
        _dateOfInitialLine = _pageInfo.getDateOfInitialLine();
        _homeName = homeName;
        // When the page info has no date for the first line, the current time is used, so
        // getDateOfInitialLine never returns null.
        if (_dateOfInitialLine == null) {
            _dateOfInitialLine = new Date();
        }

        this.setTooltip(fullName);
        this.setTitle(fileName);
        // Column widths are loaded when the tab opens and saved while it is closing. Once it has
        // closed, the provider is closed and any IOException from that is dropped.
        this.addDocumentComponentListener(new DocumentComponentAdapter() {
            public void documentComponentOpened(DocumentComponentEvent e) {
                getTable().loadWidths();
            }

            public void documentComponentClosing(DocumentComponentEvent e) {
                getTable().saveWidths();
            }

            public void documentComponentClosed(DocumentComponentEvent e) {
                try {
                    _provider.close();
                } catch (IOException e1) {
                }
            }
        });

        final LogTable table = getTable();
        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events reports it.
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }
        });

        ListSelectionModel selectionModel=table.getSelectionModel();
        selectionModel.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
             	ListSelectionModel selectionModel=(ListSelectionModel) e.getSource();
    		    // The lead selection index is -1 when nothing is selected, and setTextArea then
    		    // clears the text.
    		    _setTextRow = selectionModel.getLeadSelectionIndex();
    		    setTextArea();
	        }

        });
    }

    public int getSetTextRow() {
    	return _setTextRow;
    }

    public LogNode getLogNode() {
    	return _node;
    }

	/**
	 * Set the message of the selected item to the application's text area
	 */
	public void setTextArea() {

		LogTableModel model = getTableModel();
		LogItem item;
		int rows = model.getRowCount();
		// Any row outside the model, including -1, clears the text area. Otherwise the value in
		// column 0 is read as a LogItem, and a null item also clears the text.
		if ((_setTextRow < 0) || (_setTextRow >= rows)) {
			_app.setTextArea("");
		} else {
			LogTable table = getTable();
			item = (LogItem) table.getValueAt(_setTextRow, 0);
			if (item == null) {
				_app.setTextArea("");
			} else {
				_app.setTextArea(item.getMessage());
			}
		}
	}


    private static LogTable createTable(SearchResult result) {
        LogTableModel model = new LogTableModel();
        LogPage page = result.getLogPage();
        // The first page is always shown in descending order. Pages loaded later through doSearch
        // or setLogPage copy whatever order the model has at that time.
        page.setAscending(false);
        model.setLogPage(page);
        LogTable table = new LogTable(model);
        return table;
    }

    private static JTextArea createTextArea() {
        JTextArea text = new JTextArea();
        text.setWrapStyleWord(true);
        text.setEditable(false);
        return text;
    }


    public boolean isLocalFile() {
        return (_provider instanceof LogEngine) ;
    }

    public boolean isFlowServiceLog() {
        String file = _provider.getFileName();
        // Returns true when the provider's file name contains "FlowService.log" anywhere in it.
        int n = file.indexOf("FlowService.log");
        return (n >= 0) && (n < file.length());
    }

    public String getFileName() {
        return _provider.getFileName();
    }

    public int getPageSize() {
        return _pageSize;
    }

    public void setPageSize(int n) {
        _pageSize = n;
    }


    public SearchInfo getSearchInfo() {
        return _searchInfo;
    }

    public void setSearchInfo(SearchInfo info) {
        // Changing the search settings immediately starts a counting search, and its page info
        // replaces _pageInfo.
        _searchInfo = info;
        doSearch();
    }

    public SearchInfo getFilterInfo() {
        return _filterInfo;
    }

    public void setFilterInfo(SearchInfo info, int mode) {
        _filterInfo = info;
        _filterMode = mode;
        // A filter change is applied to the rows already loaded, without running a new search.
        doFilter();
    }

    public int getFilterMode() {
        return _filterMode;
    }


    public Date getDateOfInitialLine() {
        return _dateOfInitialLine;
    }

    public String getHomeName() {
        return _homeName;
    }


    public boolean isAscending() {
        return getTableModel().isAscending();
    }

    public void setAscending(boolean b) {
        getTableModel().setAscending(b);
    }


    public TableColumnModel getColumnModel() {
        return getTable().getColumnModel();
    }


    public LogTableModel getTableModel() {
        LogTable table = getTable();
        return (LogTableModel) table.getModel();
    }

    public LogTable getTable() {
        JScrollPane sc = (JScrollPane) getComponent();
        return (LogTable) sc.getViewport().getView();
    }


    public LogPage getLogPage() {
        return getTableModel().getLogPage();
    }

    public int getPageCount() {
        return _pageInfo.getPageCount();
    }

    public LogItemProvider getLogItemProvider() {
        return _provider;
    }


    public int getCurrentPage() {
        LogPage page = getTableModel().getLogPage();
        // With no page, an empty page, or at most one page, the answer is page 1.
        if ((page == null) || (page.size() == 0) || (_pageInfo.getPageCount() <= 1)) {
            return 1;
        }

        // Picks the last page whose start line is at or before the first shown item's line. With
        // starts 1, 1001 and 2001 and item 0 at line 1001 or 1500, this gives page 2. If the line is past
        // every start, it gives the last page.
        long cur = page.getItem(0).getLineNumber();
        for (int i = 0; i < _pageInfo.getPageCount(); i++) {
            long pn = _pageInfo.getPageLineNumber(i);
            if (pn == cur) {
                return i + 1;
            }
            if (pn > cur) {
                return (i == 0) ? 1 : i;
            }
        }

        return _pageInfo.getPageCount();
    }

    /**
     * This is only true on the last page. It reads that page again and compares first line
     * numbers, and it is true when the shown page starts somewhere other than where a fresh read
     * of the last page starts.
     */
    public boolean isNewestPage() {
        int pageNum = this.getCurrentPage();
        if (pageNum != this.getPageCount()) {
            return false;
        }
        long lineNum1 = this.getLogPage().getItem(0).getLineNumber();
        // getLogPage(int) searches the provider synchronously on the calling thread and holds
        // _lock while it does.
        long lineNum2 = this.getLogPage(this.getCurrentPage()).getItem(0).getLineNumber();
        return (lineNum1 != lineNum2)? (true) : (false);

    }

    /**
     * Runs on the background search thread after the search and before the page is installed. That
     * is where _pageInfo is replaced or merged, off the event thread.
     */
    private static interface PostAction {
        public void run(SearchRequest request, SearchResult result);
    }


    /**
     * The start date is copied only when bSetStartDate is true. The end date and the filter are
     * copied whenever search info is set. Without search info, the request carries only the page
     * size.
     */
    private SearchRequest createRequest(boolean bSetStartDate) {
        SearchRequest request = new SearchRequest(_pageSize);
        if (_searchInfo != null) {
            if (bSetStartDate) {
                request.setStartDateStr(_searchInfo.getStartDateStr());
            }
            request.setEndDateStr(_searchInfo.getEndDateStr());
            request.setLogFilter(_searchInfo.getLogFilter());
        }
        return request;
    }

    private void doSearch() {
        SearchRequest request = this.createRequest(true);
        request.setCountPage(true);
        request.setReturnNew(true);

        this.doSearch(request, new PostAction() {
            public void run(SearchRequest request, SearchResult result) {
                _pageInfo = result.getPageInfo();
            }
        });
    }

    /**
     * The loading event fires on the caller's thread before the worker starts. The worker searches
     * under _lock and stamps the model's order and filter on the page. It then runs postAction and
     * queues the model update and the loaded event on the event thread. A null result or an
     * IOException ends the worker without any loaded event; an IOException is shown in an error
     * dialog.
     */
    private void doSearch(final SearchRequest request, final PostAction postAction) {

        final LogPaneEvent e = new LogPaneEvent(this);
        fireLogPaneEvent(e, 1);

        Thread t = new Thread() {
            public void run() {

				try {
					SearchResult result = null;
					synchronized (_lock) {
						// do search
						result = _provider.search(request);
					}

					if (result == null)
						return;

					final LogPage page = result.getLogPage();
					// These model reads happen on the worker thread, not on the event thread.
					page.setAscending(getTableModel().isAscending());
					page.setLogFilter(getTableModel().getLogFilter());
					if (postAction != null) {
						postAction.run(request, result);
					}

					// run on event thread
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							getTableModel().setLogPage(page);
							fireLogPaneEvent(e, 2);
						}
					});
				}
				catch (final IOException ex) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							MessageDialog.showError(ex);
						}
					});
				}
			}
        };

        t.start();

    }


    private void doFilter() {
        // Nothing is applied while no filter info is set, even if the mode is FILTER_NONE.
        if (_filterInfo == null) {
            return;
        }
        LogTableModel m = this.getTableModel();
        LogItemRenderer r = this.getTable().getRenderer();
        switch (_filterMode) {
            case FILTER_NONE:
                m.setLogFilter(null);
                r.setLogFilter(null);
                break;

            case FILTER_DISPLAY:
                r.setLogFilter(null);
                m.setLogFilter(_filterInfo.getLogFilter());
                break;

            case FILTER_EMPHASIS:
                r.setLogFilter(_filterInfo.getLogFilter());
                m.setLogFilter(null);
                break;
        }
        // The table is refreshed for every mode, including a mode that matches no case and so
        // leaves both filters unchanged.
        m.fireTableDataChanged();
    }


    // ログを読み込む
    public void loadNewestPage(boolean bAll) {
        SearchRequest request = this.createRequest(bAll);
        request.setCountPage(true);
        request.setReturnNew(true);

        if (!bAll) {
            int cnt = _pageInfo.getPageCount();
            long n = (cnt >= 2) ?
                     _pageInfo.getPageLineNumber(cnt - 2) :
                     _pageInfo.getLastPageLineNumber();
            request.setStartLineNumber(n);
        }

        this.doSearch(request, new PostAction() {
            public void run(SearchRequest request, SearchResult result) {
                _pageInfo.mergeNewest(result.getPageInfo());
            }
        });
    }

    // 先頭ページ
    public void loadFirstPage() {
        // When no pages are known yet, the request uses the start date from the search info
        // instead of a start line.
        boolean bsd = (_pageInfo.getPageCount() == 0);
        SearchRequest request = this.createRequest(bsd);
        if (!bsd) {
            request.setStartLineNumber(_pageInfo.getPageLineNumber(0));
        }

        request.setCountPage(false);
        request.setReturnNew(false);
        doSearch(request, null);
    }

    // 前ページ
    public void loadPrevPage() {
        // Pages are numbered from 1 and start lines are indexed from 0. The previous page of page
        // n starts at index n-2; for page 3 that is index 1, the start of page 2.
        int n = this.getCurrentPage();
        if (n < 2) {
            return;
        }

        SearchRequest request = this.createRequest(false);
        request.setStartLineNumber(_pageInfo.getPageLineNumber(n - 2));
        request.setCountPage(false);
        request.setReturnNew(false);
        doSearch(request, null);
    }

    // 次ページ
    public void loadNextPage() {
        // Index n is the start line of page n+1. On the last page nothing is loaded.
        int n = this.getCurrentPage();
        if (n == this.getPageCount()) {
            return;
        }

        SearchRequest request = this.createRequest(false);
        request.setStartLineNumber(_pageInfo.getPageLineNumber(n));
        request.setCountPage(false);
        request.setReturnNew(false);
        doSearch(request, null);
    }

    // 末尾ページ
    public void loadLastPage() {
        boolean bsd = (_pageInfo.getPageCount() == 0);
        SearchRequest request = this.createRequest(bsd);
        if (!bsd) {
            // Starts at the last known page start. This request neither counts pages nor asks for
            // new data, so _pageInfo stays as it is.
            request.setStartLineNumber(_pageInfo.getLastPageLineNumber());
        }

        request.setCountPage(false);
        request.setReturnNew(false);
        doSearch(request, null);
    }

    // 指定日付まで移動
    public void loadByDate(String dateStr) {
        SearchRequest request = this.createRequest(false);
        request.setCountPage(false);
        request.setReturnNew(false);

        // A result of -1 means no page matches dateStr. The search then runs with no start line
        // and adds no listener to select a row.
        long n = _pageInfo.getPageLineNumber(dateStr);
        if (n != -1) {
            request.setStartLineNumber(n);
            // This one-shot listener selects the matching row once the page has loaded.
            this.addLogPaneListener(new SelectDate(dateStr));
        }
        doSearch(request, null);
    }

    // ページ番号でページを選択
    public void loadByPageNumber(int n) {
        // The requested page is not loaded when it is already shown or when it is past the page
        // count. Page n starts at index n-1.
        if (n == this.getCurrentPage()) {
            return;
        }
        if (n > this.getPageCount()) {
            return;
        }

        SearchRequest request = this.createRequest(false);
        request.setStartLineNumber(_pageInfo.getPageLineNumber(n - 1));
        request.setCountPage(false);
        request.setReturnNew(false);
        doSearch(request, null);
    }


    public void addLogPaneListener(LogPaneListener l) {
        // Both listener kinds share one EventListenerList, keyed by listener class.
        _listenerList.add(LogPaneListener.class, l);
    }

    public void removeLogPaneListener(LogPaneListener l) {
        _listenerList.remove(LogPaneListener.class, l);
    }

    public void addListSelectionListener(ListSelectionListener l) {
        _listenerList.add(ListSelectionListener.class, l);
    }

    public void removeListSelectionListener(ListSelectionListener l) {
        _listenerList.remove(ListSelectionListener.class, l);
    }
    public LogPaneListener[] getLogPaneListeners() {
        return this._listenerList.getListeners(LogPaneListener.class);
    }
    public ListSelectionListener[] getListSelectionListener() {
        return this._listenerList.getListeners(ListSelectionListener.class);
    }

	/**
	 * Fetches page PageNum synchronously on the caller's thread without touching the table. It
	 * returns null when PageNum is outside 1 to getPageCount. On an IOException it also returns
	 * null and queues an error dialog.
	 */
	public LogPage getLogPage(int PageNum) {
		if ((PageNum > 0) && (PageNum <= (this.getPageCount()))) {
			SearchRequest request = this.createRequest(false);
			request.setStartLineNumber(_pageInfo.getPageLineNumber(PageNum - 1));
			request.setCountPage(false);
			request.setReturnNew(false);
			try {
			SearchResult result = null;
				synchronized (_lock) {
					// do search
					result = _provider.search(request);
				}
				LogPage page = result.getLogPage();
		 		return page;
			}
			catch (final IOException ex) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						MessageDialog.showError(ex);
					}
				});
				return null;
			}
		}
		else
			return null;
	}

    /**
     * Installs the page directly on the calling thread, copying the model's order and filter, and
     * fires only the loaded event with no loading event before it.
     */
    public void setLogPage(LogPage page) {
		page.setAscending(getTableModel().isAscending());
		page.setLogFilter(getTableModel().getLogFilter());
		getTableModel().setLogPage(page);
		this.fireLogPaneEvent(new LogPaneEvent(this), 2);
    }

    // id: 1 = loading, 2 = loaded
    private void fireLogPaneEvent(LogPaneEvent e, int id) {
        // The listeners are copied into an array before the loop, so SelectDate can remove itself
        // inside logLoaded. Ids other than 1 and 2 notify no one.
        LogPaneListener[] ls = this.getLogPaneListeners();
        if ((ls == null) || (ls.length == 0)) {
            return;
        }

        for (int i = 0; i < ls.length; i++) {
            switch (id) {
                case 1:
                    ls[i].logLoading(e);
                    break;

                case 2:
                    ls[i].logLoaded(e);
                    break;
            }
        }
    }


    /**
     * One-shot listener added by loadByDate. It compares plain strings, picking the first row
     * whose date string sorts after _dateStr. With _dateStr "B" and rows "A", "C", the "C" row is
     * selected.
     */
    private class SelectDate implements LogPaneListener {
        private String _dateStr;
        public SelectDate(String dateStr) {
            _dateStr = dateStr;
        }

        public void logLoading(LogPaneEvent e) {
        }

        public void logLoaded(LogPaneEvent e) {
            LogTableModel model = getTableModel();

            if (getTableModel().isAscending()) {
                // Ascending tables are scanned from the top; otherwise the scan runs from the
                // bottom row upward.
                for (int i = 0; i < model.getRowCount() ; i++) {
                    LogItem item = model.getLogItem(i);
                    if (_dateStr.compareTo(item.getDateStr()) < 0) {
                        LogTable table = getTable();
                        table.getSelectionModel().setSelectionInterval(i, i);
                        table.scrollRectToVisible(table.getCellRect(i, 0, false));
                        break;
                    }
                }
            }
            else {
                for (int i = model.getRowCount() - 1; i >= 0 ; i--) {
                    LogItem item = model.getLogItem(i);
                    if (_dateStr.compareTo(item.getDateStr()) < 0) {
                        LogTable table = getTable();
                        table.getSelectionModel().setSelectionInterval(i, i);
                        table.scrollRectToVisible(table.getCellRect(i, 0, false));
                        break;
                    }
                }
            }

            // The listener removes itself after the first loaded event, whether or not a row
            // matched.
            removeLogPaneListener(this);
        }
    }

    /**
     * Holds the start line of each page. doSearch() replaces it and loadNewestPage merges into it,
     * both from the background thread.
     */
    private PageInfo _pageInfo = null;
    private int _currentPage = 0;
    private int _pageSize = 1000;

    private LogItemProvider _provider;
    private SearchInfo _searchInfo = null;
    private SearchInfo _filterInfo = null;
    private int _filterMode = FILTER_DISPLAY;
    private EventListenerList _listenerList = new EventListenerList();
    private Date _dateOfInitialLine = null;
    /**
     * Serializes provider searches between background workers and synchronous getLogPage calls.
     */
    private Object _lock = new Object();
    private String _homeName;
    private LogApp _app;
    private LogNode _node;
    /**
     * Row whose message is shown in the application's text area; -1 means none.
     */
    private int _setTextRow = -1;
    



    // 右クリック メニュー
    private void showPopup(MouseEvent e) {

        // A new menu is built for each popup. Copy needs a selection and select-all needs rows.
        // Go-to-end needs exactly one selected row holding a start message, and go-to-start needs
        // exactly one selected row holding an end message.
        JPopupMenu menu = new JPopupMenu();
        LogTable table = getTable();

        CopyLogPageAction ca = new CopyLogPageAction(table);
        final SelectAllAction sa = new SelectAllAction(table);
        final GoToEndLogAction gea = new GoToEndLogAction(this);
        final GoToStartLogAction gsa = new GoToStartLogAction(this);

        ca.setEnabled(table.getSelectedRowCount() > 0);
        sa.setEnabled(table.getRowCount() > 0);

        String msg = table.getLogMessage();
        gea.setEnabled(table.getSelectedRowCount() == 1 && GoToLogActionBase.isStartMessage(msg));
        gsa.setEnabled(table.getSelectedRowCount() == 1 && GoToLogActionBase.isEndMessage(msg));

        menu.add(ca);
        menu.add(sa);
        menu.add(gea);
        menu.add(gsa);

        menu.show(table, e.getX(), e.getY());
    }

}
