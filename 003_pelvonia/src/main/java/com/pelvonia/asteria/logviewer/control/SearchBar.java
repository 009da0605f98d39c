/*
 * Runs an incremental find over the current log table, driven by a text field and two actions
 * bound to F3 and Shift+F3. Each search compiles the text as a case-insensitive regex for the row
 * renderer. It also keeps a MessageFilter in _pattern that tests rows while scanning forward or
 * backward from the selected row. When the shown page has no match, it stores a Runnable in
 * _searchAction and asks the pane to load the adjacent page. logLoaded then runs that Runnable
 * once, so the scan continues on the new page. Which page counts as adjacent depends on whether
 * the pane shows pages in ascending or descending order.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.log.filter.MessageFilter;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogPage;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.event.LogPaneEvent;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogItemRenderer;
import com.pelvonia.asteria.logviewer.table.LogTable;
import com.pelvonia.asteria.logviewer.table.LogTableModel;
import com.pelvonia.gui.util.TextHandler;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

// 検索ツールバー
public class SearchBar extends AbstractCommandBar
{

     // 検索文字列
     private JTextField _txtStr=new JTextField(20);

     // 次検索ボタンアクション
     private Action _btnSearchNext=new AbstractAction()
     {
          {
               // Menu items built from this Action read ACCELERATOR_KEY. getNextAction hands out
               // this same instance, so every component using it shares the enabled state set in
               // calcEnabled.
               putValue(Action.NAME, Resource.getString("SearchBar.next"));
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F3"));
          }
          @Override
          public void actionPerformed(ActionEvent e)
          {
               // F3 starts the scan just after the selected row. Enter in the text field goes
               // through doSearch instead, and both paths end in doSearchNext(int).
               doSearchNext();
          }
     };

     // 前検索ボタンアクション
     private Action _btnSearchPrev=new AbstractAction()
     {
          {
               putValue(Action.NAME, Resource.getString("SearchBar.prev"));
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("shift F3"));
          }
          @Override
          public void actionPerformed(ActionEvent e)
          {
               // Shift+F3 starts the scan just above the selected row and walks toward row 0.
               doSearchPrev();
          }
     };

     // 現在の検索文字列に対応した検索パターン
     private MessageFilter _pattern=null;

     // ページ読み込み時のアクション
     private Runnable _searchAction=null;

     //-----------------------------------------------------------------------
     
     /**
      * コンストラクタ
      */
     public SearchBar()
     {
          super(Resource.getString("SearchBar.title"));
          getCurrentLog();
          add(new JLabel(Resource.getString("SearchBar.title") + " "));
          JPanel pnlSearch=new JPanel();
          _txtStr.addActionListener(new ActionListener()
          {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                    // Enter in the field runs a forward search that also repaints the table and
                    // refreshes the enabled state.
                    doSearch();
               }
          });
          pnlSearch.add(_txtStr);
          pnlSearch.setOpaque(false);
          add(pnlSearch);
          _txtStr.getDocument().addDocumentListener(new TextHandler()
          {
               @Override
               public void textChanged(String text)
               {
                    // Dropping the cached filter makes the next search rebuild it from the new
                    // text. The renderer keeps its old highlight pattern until a search runs.
                    _pattern=null;
                    // Disables both actions as soon as the field becomes empty.
                    calcEnabled();
               }
          });
          add(_btnSearchNext);
          add(_btnSearchPrev);
          // The field starts empty, so both actions begin disabled.
          calcEnabled();
     }

     //-----------------------------------------------------------------------

     /**
      * 次検索アクション
      * 
      * @return 次検索アクション
      */
     public Action getNextAction()
     {
          // Returns the same Action used by the bar's button, so enabling and disabling apply to
          // both.
          return _btnSearchNext;
     }

     /**
      * 前検索アクション
      * 
      * @return 前検索アクション
      */
     public Action getPrevAction()
     {
          return _btnSearchPrev;
     }

     /**
      * 検索
      */
     private void doSearch()
     {
          // Without a current log, nothing happens, and the renderer pattern and selection stay as
          // they were.
          LogPane log=getCurrentLog();
          if(log==null)return;
          
          @SuppressWarnings("unused")
          LogPage page=log.getLogPage();
          String searchStr=_txtStr.getText();
          // Empty text leaves the previous highlighting and selection untouched.
          if(searchStr==null || searchStr.length()==0)
          {
               return;
          }
          
          // With no selection, -1 + 1 gives 0 and the scan starts at the top. With row 4 selected,
          // it starts at row 5.
          int row=log.getTable().getSelectedRow()+1;
          if(row<0)row=0;
          
          // The filter is created lazily and then reused until the text changes. It matches as a
          // regex, ignores case, and looks only at the message field.
          if(_pattern==null)
          {
               _pattern=new MessageFilter(searchStr);
               _pattern.setRegexp(true);
               _pattern.setCaseSensitive(false);
               _pattern.setAllField(false);
          }
          
          Pattern ptn;
          try{
               // Compiling the text here both checks the regex syntax and produces the pattern the
               // renderer uses for highlighting. The MessageFilter above is not involved in this
               // step.
               ptn=Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE);
          }
          catch(PatternSyntaxException e)
          {
               // On a syntax error, the user sees a message, highlighting is cleared, and the
               // selection does not move.
               MessageDialog.showError(Resource.getString("SearchBar.Error"));
               LogItemRenderer.setSearchPattern(null);
               log.getTable().repaint();
               return;
          }
          
          LogItemRenderer.setSearchString(searchStr);
          LogItemRenderer.setSearchPattern(ptn);

          // If no match exists on the last page, the selection stays where it was and the table
          // only scrolls.
          doSearchNext(row);
          
          // Repainting here redraws highlights on rows that did not change selection.
          log.getTable().repaint();
          
          calcEnabled();
     }
     
     /**
      * 次検索
      */
     private void doSearchNext()
     {
          // Follows the same steps as doSearch but skips its final repaint and calcEnabled.
          // setSearch repaints when a match is found.
          LogPane log=getCurrentLog();
          String searchStr=_txtStr.getText();
          if(log==null || searchStr==null || searchStr.length()==0)
          {
               return;
          }
          
          if(_pattern==null)
          {
               _pattern=new MessageFilter(searchStr);
               _pattern.setRegexp(true);
               _pattern.setCaseSensitive(false);
               _pattern.setAllField(false);
          }

          // Same start rule as doSearch: the row after the selection, or 0 when nothing is
          // selected.
          int row=log.getTable().getSelectedRow()+1;
          if(row==-1)row=0;
          
          Pattern ptn;
          try{
               ptn=Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE);
          }
          catch(PatternSyntaxException e)
          {
               MessageDialog.showError(Resource.getString("SearchBar.Error"));
               LogItemRenderer.setSearchPattern(null);
               log.getTable().repaint();
               return;
          }
          
          LogItemRenderer.setSearchString(searchStr);
          LogItemRenderer.setSearchPattern(ptn);

          doSearchNext(row);
     }
     
     /**
      * 次検索
      * 
      * @param row 行番号
      */
     private void doSearchNext(int row)
     {
          // Also called from _searchAction after a page load. There, row is 0 or the offset from
          // getSearchNextRowForNewestPage, and _pattern still holds the filter built before the
          // load.
          LogPane log=getCurrentLog();
          if(log==null || _pattern==null)
          {
               return;
          }
          
          LogTableModel model=log.getTableModel();

          // Matching stops at the first hit at or after row. setSearch selects it, and that
          // selection becomes the start point of the next F3.
          for(int i=row; i<model.getRowCount(); i++)
          {
               if(match(model.getLogItem(i)))
               {
                    setSearch(i);
                    return;
               }
          }
          // マッチする行が無ければ、次ページを調べる
          if(log.isAscending())
          {
               // 昇順ページを表示している場合
               if(log.getCurrentPage()<log.getPageCount())
               {
                    // 次のページを読み込んでから先頭行より検索する
                    _searchAction=new Runnable()
                    {
                         @Override
                         public void run()
                         {
                              // Restarts at row 0 of the newly loaded page. If that page also has
                              // no match, another load is queued, so one F3 can walk forward
                              // through every remaining page.
                              doSearchNext(0);
                         }
                    };
                    log.loadNextPage();
               }
               else
               {
                    // 次のページが無ければ最後の行までスクロールする
                    setNotSearch(model.getRowCount()-1);
               }
          }
          else
          {
               // 降順のページを表示している場合
               if(log.getCurrentPage()<2)
               {
                    // 次のページが無ければ最後の行までスクロールする
                    setNotSearch(model.getRowCount()-1);
                    return;
               }
               else if(log.getCurrentPage()>0)
               {
                    // 最初のページを表示している場合、その際は、末尾に
                    // ログが追加される場合があるので、その際は、追加分を考慮
                    // して次の行へ移動する。
                    final int searchRow=getSearchNextRowForNewestPage();
                    _searchAction=new Runnable()
                    {
                         @Override
                         public void run()
                         {
                              doSearchNext(searchRow);
                         }
                    };
                    // In descending order, the rows that follow come from the page with the lower
                    // number, so loadPrevPage is used.
                    log.loadPrevPage();
               }
          }
     }
     
     /**
      * 降順検索で、最初のページを表示している場合の検索開始行を算出する。
      * 初期ページを降順で検索している場合、未来に向けて増加し続けるログも
      * 対象となってしまうため、そのような増加分が無いか検出し、その分を
      * オフセットする目的で調べる。
      * 尚、減少した場合に関しては、この部分では調べない。
      * 
      * @return 検索開始行 
      */
     private int getSearchNextRowForNewestPage()
     {
          // Returns the row to resume at on the page about to be loaded. When the current page is
          // the newest one, lines may have been appended after the table was filled. In that case,
          // the page pageNum-1 is scanned for the first filtered item whose line number is at or
          // past the last shown line. The result is the filtered count minus that index. Example:
          // with 100 filtered items and the first such item at index 97, it returns 3.
          LogPane log=getCurrentLog();
          // Only the newest page can grow, so any other page is searched from row 0.
          if(!log.isNewestPage())
          {
               return 0;
          }
          LogTableModel model=log.getTableModel();
          // 末端のログのログ番号を取得している
          long lineNum=model.getLogItem(model.getRowCount()-1).getLineNumber();
          int pageNum=log.getCurrentPage();
          if(pageNum>1)
          {
               // ページ数は2ページ以上の場合のみ調べる
               final LogPage page=log.getLogPage(pageNum-1);
               // 比較はテーブルと同じフィルタを適用した状態で行う
               page.setLogFilter(model.getLogFilter());
               final int count=page.getFilteredCount();
               for(int i=0; i<count; i++)
               {
                    long prevLineNum=page.getFilteredItem(i).getLineNumber();
                    if(prevLineNum>=lineNum)
                    {
                         // 検出した場合の位置オフセットを算出する。
                         return page.getFilteredCount()-i;
                    }
               }
          }
          // Returns 0 when there is a single page or when no item reaches the last shown line.
          return 0;
     }
     
     /**
      * 前検索
      */
     private void doSearchPrev()
     {
          // Builds the filter, checks the regex and sets the renderer exactly as doSearchNext
          // does, then scans backward.
          LogPane log=getCurrentLog();
          String searchStr=_txtStr.getText();
          if(log==null || searchStr==null || searchStr.length()==0)
          {
               return;
          }
          
          if(_pattern==null)
          {
               _pattern=new MessageFilter(searchStr);
               _pattern.setRegexp(true);
               _pattern.setCaseSensitive(false);
               _pattern.setAllField(false);
          }

          // With no selection, -1 - 1 gives -2, so the search starts at the last row of this page.
          int row=log.getTable().getSelectedRow()-1;
          // With row 0 selected, row becomes -1, and doSearchPrev(int) moves on to the preceding
          // page straight away.
          if(row==-2)row=log.getTableModel().getRowCount()-1;
          Pattern ptn;
          try{
               ptn=Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE);
          }
          catch(PatternSyntaxException e)
          {
               MessageDialog.showError(Resource.getString("SearchBar.Error"));
               LogItemRenderer.setSearchPattern(null);
               log.getTable().repaint();
               return;
          }
          
          LogItemRenderer.setSearchString(searchStr);
          LogItemRenderer.setSearchPattern(ptn);

          doSearchPrev(row);
     }
     
     /**
      * 前検索
      * 
      * @param row 行番号
      */
     private void doSearchPrev(int row)
     {
          // Also called from _searchAction after a page load, with a start row computed before or
          // after the load, depending on the order.
          LogPane log=getCurrentLog();
          if(log==null || _pattern==null)
          {
               return;
          }
          
          // A negative row means no rows above the start remain on this page. If no earlier page
          // exists, nothing scrolls or changes.
          if(row<0)
          {
               if(log.isAscending())
               {
                    // 昇順のページを表示している
                    // ページが２ページ以上あるなら、前ページを読み込んで検索する
                    if(log.getCurrentPage()>1)
                    {
                         // The start row is computed before the load because it reads the current
                         // table's first row.
                         final int searchRow=getSearchPrevRowForNewestPage();
                         _searchAction=new Runnable()
                         {
                              @Override
                              public void run()
                              {
                                   doSearchPrev(searchRow);
                              }
                         };
                         log.loadPrevPage();
                    }
               }
               else
               {
                    // 降順のページを表示している
                    // 次ページを読み込んで最後の行から検索する
                    if(log.getCurrentPage()<log.getPageCount())
                    {
                         _searchAction=new Runnable()
                         {
                              @Override
                              public void run()
                              {
                                   // log.getLogPage() is evaluated when the Runnable runs, after
                                   // the load. The scan therefore starts at the last item of the
                                   // newly loaded page.
                                   doSearchPrev(log.getLogPage().size()-1);
                              }
                         };
                         log.loadNextPage();
                    }
               }
          }
          else
          {
               LogTableModel model=log.getTableModel();
               // A start row from a page size can exceed the table's filtered row count, so it is
               // clamped to the last row.
               if(row>=model.getRowCount())
               {
                    row=model.getRowCount()-1;
               }
               // The scan runs from row down to 0 and selects the first match, which becomes the
               // start point for the next Shift+F3.
               for(int i=row; i>=0; i--)
               {
                    if(match(model.getLogItem(i)))
                    {
                         setSearch(i);
                         return;
                    }
               }

               // マッチする行が無ければ、前ページを調べる
               if(log.isAscending())
               {
                    // 昇順のページを表示している
                    if(log.getCurrentPage()<2)
                    {
                         // 前ページが無ければ最初の行までスクロールする
                         setNotSearch(0);
                         return;
                    }
                    else if(log.getCurrentPage() > 0)
                    {
                         // NEWESTが読み込んだ場合、そのページに新しいログが追加される場合があるので
                         // その際は追加分を考慮して次行まで移動
                         final int searchRow=getSearchPrevRowForNewestPage();
                         _searchAction=new Runnable()
                         {
                              @Override
                              public void run()
                              {
                                   doSearchPrev(searchRow);
                              }
                         };
                         // The Runnable stored above runs from logLoaded once the previous page is
                         // shown.
                         log.loadPrevPage();
                    }
               }
               else
               {
                    // 降順のページを表示している
                    if(log.getCurrentPage()<log.getPageCount())
                    {
                         _searchAction=new Runnable()
                         {
                              @Override
                              public void run()
                              {
                                   doSearchPrev(log.getLogPage().size()-1);
                              }
                         };
                         log.loadNextPage();

                    }
                    else
                    {
                         // 前ページが無ければ最初の行までスクロールする
                         setNotSearch(0);
                         return;
                    }
               }
          }
     }

     /**
      * 昇順検索で、最初のページを表示している場合の検索開始行を算出する。
      * 最新のページには増加し続けるログも対象となってしまうため、
      * そのような増加分が無いか検出し、その分をオフセットする目的で調べる。
      * 尚、減少した場合に関しては、この部分では調べない。
      * 
      * @return 検索開始行 
      */
     private int getSearchPrevRowForNewestPage()
     {
          // Returns the backward start row for the page about to be loaded. If the current page is
          // not the newest one, it returns the current page's size minus 1. That value is measured
          // before the load, and doSearchPrev(int) clamps it to the new table's rows.
          LogPane log=getCurrentLog();
          if(!log.isNewestPage())
          {
               return log.getLogPage().size()-1;
          }
          LogTableModel model=log.getTableModel();
          // 先頭のログのログ番号を取得している
          long lineNum=model.getLogItem(0).getLineNumber();
          int pageNum=log.getCurrentPage();
          if(pageNum>1)
          {
               // ページ数は2ページ以上の場合のみ調べる
               final LogPage page=log.getLogPage(pageNum-1);
               // 比較はテーブルと同じフィルタを適用した状態で行う
               page.setLogFilter(model.getLogFilter());
               // The previous page is scanned from its end for an item at or below the first shown
               // line. Example: with 100 filtered items and a hit equal to that line at index 98,
               // the search starts at row 97; a strictly older hit starts at its own row. With no
               // hit the size-based default below is used.
               for(int i=page.getFilteredCount()-1; i>=0; i--)
               {
                    long prevLineNum=page.getFilteredItem(i).getLineNumber();
                    if(prevLineNum<=lineNum)
                    {
                         // 検出した場合の位置オフセットを算出する。
                         return prevLineNum<lineNum ? i : i-1;
                    }
               }
          }
          // Reached when there is only one page or when no item is at or below the first shown
          // line.
          return log.getLogPage().size()-1;
     }
     
     /**
      * 有効・無効の割り付け
      */
     @Override
     protected void calcEnabled()
     {
          // Called from the constructor and the text listener. The text field is enabled only
          // while a log is open, and both actions additionally need non-empty text.
          LogPane log=getCurrentLog();
          
          if(log==null)
          {
               _txtStr.setEnabled(false);
          }
          else
          {
               _txtStr.setEnabled(true);
          }
          
          String searchStr=_txtStr.getText();
          _btnSearchNext.setEnabled(log!=null && searchStr!=null && searchStr.length()!=0);
          _btnSearchPrev.setEnabled(log!=null && searchStr!=null && searchStr.length()!=0);
     }

     /**
      * 指定したログアイテムが検索文字列に一致するか調べる。
      * 
      * @param item ログアイテム
      * @return 一致する場合は true
      */
     private boolean match(LogItem item)
     {
          // Callers reach this only after checking that _pattern is not null.
          return _pattern.match(item);
     }

     /**
      * 指定したページの指定した行を検索状態にする
      * 
      * @param lineNum 行番号
      * @param pageNum ページ
      */
     private void setSearch(int lineNum, int pageNum)
     {
          LogPane log=getCurrentLog();
          LogTable table=log.getTable();
          
          if(pageNum<=log.getPageSize())
          {
               LogPage page=log.getLogPage(pageNum);
               log.setLogPage(page);
          }
          
          Rectangle cellRect = table.getCellRect(lineNum, 0, false);
          table.scrollRectToVisible(cellRect);
          table.setRowSelectionInterval(lineNum, lineNum);
          table.repaint();
     }
     
     /**
      * 指定した行を検索状態にする
      * 
      * @param lineNum 行番号
      */
     private void setSearch(int lineNum)
     {
          // Column 0's cell rectangle is scrolled into view before selecting, so the matched row
          // is visible. Selecting exactly one row sets the start of the next search.
          LogPane log=getCurrentLog();
          LogTable table=log.getTable();
          
          Rectangle cellRect = table.getCellRect(lineNum, 0, false);
          table.scrollRectToVisible(cellRect);
          table.setRowSelectionInterval(lineNum, lineNum);
          table.repaint();
     }
     
     /**
      * 指定した行までスクロールする（検索結果なし）
      * 
      * @param lineNum 行番号
      */
     private void setNotSearch(int lineNum)
     {
          // Scrolls without touching the selection, so the next search still starts from the last
          // match.
          LogPane log=getCurrentLog();
          LogTable table=log.getTable();
          
          Rectangle cellRect = table.getCellRect(lineNum, 0, false);
          table.scrollRectToVisible(cellRect);
          table.repaint();
     }

     /**
      * ログが開かれた際のアクション
      * （ページ読み込み後に指定のアクションを実行する目的で使用）
      */
     @Override
     public void logLoaded(LogPaneEvent e)
     {
          // The action is cleared before it runs. A search that queues another page load from
          // inside run() therefore keeps its new _searchAction, and a page loaded for any other
          // reason finds nothing to run.
          super.logLoaded(e);
          Runnable action=_searchAction;
          _searchAction=null;
          if(action!=null)
          {
               action.run();
          }
     }

}
