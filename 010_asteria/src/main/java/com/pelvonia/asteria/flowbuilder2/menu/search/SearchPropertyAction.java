/*
 * Drives the property search menu item. It keeps its enabled state in step with the designer and,
 * when triggered, asks for search terms in a dialog and posts the results. Context switches, tree
 * selection changes and home node connect and disconnect events each recompute enablement through
 * calcEnabled for the context they carry. actionPerformed checks calcEnabled again for the current
 * context, shows the SearchDialog, and only on OK runs the search with the dialog's string, range
 * and options. The results go to the search result pane with a SearchAgain for re-running and a
 * ReplaceInfo carrying the same string and options.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.ReplaceInfo;
import com.pelvonia.asteria.flowbuilder2.search.SearchAgain;
import com.pelvonia.asteria.flowbuilder2.search.SearchDialog;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchPanel;
import com.pelvonia.asteria.flowbuilder2.search.SearchResultPane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * プロパティ検索アクション
 */
public class SearchPropertyAction extends AbstractAction implements ApplicationListener, TreeSelectionListener, HomeNodeListener
{
    /**
     * SearchPropertyAction コンストラクタです。
     */
    public SearchPropertyAction()
    {
        char mne = 'F';
        this.putValue(Action.NAME, UI.POPUPMENU_SEARCH_PROPERTY + "(" + mne +")");
        this.putValue(Action.MNEMONIC_KEY, new Integer(mne));
        this.putValue(Action.SMALL_ICON, IconConstants.getImageIcon("find.png"));

        // The action starts disabled until a listener callback reports a context that allows
        // searching.
        this.setEnabled(false);
    }

    /**
     * Checks in order, stopping at the first success: a project context, a function library
     * context, then a root context that has a project manager or a function library manager.
     */
    private boolean calcEnabled(Context c)
    {
        boolean b = ContextUtil.getProjectContext(c) != null;
        if(!b)
            b = ContextUtil.getFunctionLibContext(c) != null;
        if(!b)
        {
            RootContext rc = c.getRootContext();
            b = rc.getProjectManager() != null || rc.getFunctionLibManager() != null;  //グローバルコンテキストも許可
        }
        return(b);
    }

    public void stateChanged(ApplicationEvent e) { }

    /**
     * The event's new value is taken as the context that has just become active.
     */
    public void switchContext(ApplicationEvent e)
    {
        this.setEnabled(calcEnabled((Context)e.getNewValue()));
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        // An event with no path leaves the enabled state unchanged.
        if(e.getPath() == null) return;
        Object o = e.getPath().getLastPathComponent();
        // A selection whose last node gives no root context also leaves the state unchanged.
        RootContext rc = TreeUtil.getRootContext(o);
        if(rc != null)
            this.setEnabled(calcEnabled(rc));
    }

    public void connected(HomeNodeEvent e)
    {
        // The home node is checked as the context itself.
        this.setEnabled(calcEnabled(e.getHomeNode()));
    }

    public void disconnected(HomeNodeEvent e)
    {
        this.setEnabled(calcEnabled(e.getHomeNode()));
    }

    public void refreshed(HomeNodeEvent e) { }

    /**
     * アクションイベントの処理を行います。
     *
     * @param e アクションイベント
     */
    public void actionPerformed(ActionEvent e)
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        Context c = app.getCurrentContext();
        // The enabled state may have been set from a tree selection or another event, so the
        // current context is checked again before searching.
        if(!calcEnabled(c))
            return;

        // The dialog comes from SearchDialog.getInstance and is set up for this context each time
        // before it is shown.
        SearchDialog dlg = SearchDialog.getInstance();
        dlg.init(c);
        dlg.setVisible(true);
        // Cancelling the dialog ends the action without a search.
        if(!dlg.isOK())
            return;

        SearchPanel panel = dlg.getSearchPanel();
        SearchEngine engine = new SearchEngine(c);
        try
        {
            // Captured as finals so the SearchAgain below can repeat the search with the same
            // string, range and option.
            final String searchString = panel.getSearchString();
            final int range = panel.getSearchRange();
            final SearchOptionEx option = panel.getSearchOption();
            List ret = engine.searchProperty(searchString, range, option);
            SearchResultPane pane = app.getSearchResultPane();
            String title = this.getTitle(panel.getSearchString(), ret);
            SearchAgain sa = new SearchAgain(engine)
            {
                public List getResult() throws IOException
                {
                    return(getEngine().searchProperty(searchString, range, option));
                }
            };
            // A ReplaceInfo built from the same string and options is attached to these results.
            pane.addSearchResult(c.getRootContext(), title, ret, false, sa, new ReplaceInfo(searchString, option));
        }
        catch(IOException ex)
        {
            MessageDialog.showError(ex);
        }
    }

    /**
     * The title shows only the search string, e.g. "abc" gives "<label>: abc"; the list is not
     * used.
     */
    private String getTitle(String prop, List list)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(UI.SEARCH_STRING).append(": ").append(prop);
        return(buf.toString());
    }
}
