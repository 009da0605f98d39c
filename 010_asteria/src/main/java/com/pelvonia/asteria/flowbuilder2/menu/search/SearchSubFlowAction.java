/*
 * Searches for flows that use the flow of the given flow context as a subflow, and posts the hits
 * to the search result pane. The owning project name and the flow name are read when the action
 * runs. A SearchAgain repeats the search with those same two captured names.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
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
 * サブフローの検索アクション
 */
public class SearchSubFlowAction extends AbstractAction
{
    // 検索対象のフローコンテキスト
    private FlowContext _context;

    /**
     * SearchSubFlowAction コンストラクタです。
     * @param   context    検索対象のフローコンテキスト
     */
    public SearchSubFlowAction(FlowContext context)
    {
        _context = context;

        char mne = 'F'; //findのF
        this.putValue(Action.NAME, UI.POPUPMENU_SEARCH_SUBFLOW + "(" + mne + ")");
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
        // The context's flow must have an owner project; the project and flow names together
        // identify the flow searched for.
        final String project = _context.getFlow().getOwnerProject().getName();
        final String flow = _context.getFlow().getName();
        // The engine is built on the stored flow context, not on the application's current
        // context.
        SearchEngine engine = new SearchEngine(_context);
        try
        {
            List ret = engine.searchSubFlow(project, flow);
            SearchResultPane pane = app.getSearchResultPane();
            String title = this.getTitle(project, flow, ret);
            SearchAgain sa = new SearchAgain(engine)
            {
                public List getResult() throws IOException
                {
                    return(getEngine().searchSubFlow(project, flow));
                }
            };
            // Results are filed under the flow context's own root context.
            pane.addSearchResult(_context.getRootContext(), title, ret, true, sa);
        }
        catch(IOException ex)
        {
            MessageDialog.showError(ex);
        }
    }

    /**
     * The title joins the names, e.g. project "P1" and flow "Main" give "<label>: P1.Main"; the
     * list is not used.
     */
    private String getTitle(String project, String flow, List list)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(UI.POPUPMENU_SEARCH_SUBFLOW).append(": ")
            .append(project)
            .append(".")
            .append(flow);
        return(buf.toString());
    }
}
