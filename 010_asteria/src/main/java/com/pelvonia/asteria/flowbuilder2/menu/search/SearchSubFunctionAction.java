/*
 * Searches for functions that call the function of the given function context as a subfunction,
 * and posts the hits to the search result pane. The library's file path and the function name are
 * read when the action runs, and a SearchAgain repeats the search with those captured values. The
 * library's name is read only for the title.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchAgain;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResultPane;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * サブファンクションの検索アクション
 */
public class SearchSubFunctionAction extends AbstractAction
{
    // 検索対象のファンクションコンテキスト
    private FunctionContext _context;

    /**
     * SearchSubFunctionAction コンストラクタです。
     * @param   context    検索対象のファンクションコンテキスト
     */
    public SearchSubFunctionAction(FunctionContext context)
    {
        _context = context;

        char mne = 'F'; //findのF
        this.putValue(Action.NAME, UI.POPUPMENU_SEARCH_SUBFUNCTION + "(" + mne + ")");
        this.putValue(Action.MNEMONIC_KEY, new Integer(mne));
    }

    /**
     * アクションイベントの処理を行います。
     *
     * @param event アクションイベント
     */
    public void actionPerformed(ActionEvent event)
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        // The search finds the library by its file path, while the title shows the library's name.
        final String libFileName = _context.getFunction().getOwnerLib().getFilePath();
        final String libName     = _context.getFunction().getOwnerLib().getName();
        final String funcName    = _context.getFunction().getName();
        // The engine is built on the stored function context, not on the application's current
        // context.
        SearchEngine engine = new SearchEngine(_context);
        try
        {
            List ret = engine.searchSubFunction(libFileName, funcName);
            SearchResultPane pane = app.getSearchResultPane();
            String title = this.getTitle(libName, funcName, ret);
            SearchAgain sa = new SearchAgain(engine)
            {
                public List getResult() throws IOException
                {
                    return(getEngine().searchSubFunction(libFileName, funcName));
                }
            };
            // Results are filed under the function context's own root context.
            pane.addSearchResult(_context.getRootContext(), title, ret, true, sa);
        }
        catch(IOException ex)
        {
            MessageDialog.showError(ex);
        }
    }

    /**
     * The title joins the names, e.g. library "Lib" and function "f1" give "<label>: Lib.f1"; the
     * list is not used.
     */
    private String getTitle(String libName, String funcName, List list)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(UI.POPUPMENU_SEARCH_SUBFUNCTION).append(": ")
            .append(libName)
            .append(".")
            .append(funcName);
        return(buf.toString());
    }
}
