/*
 * Opens a search window holding a SearchPanel that is tied to the active log pane. Each call
 * builds a fresh window.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.control.SearchPanel;
import com.pelvonia.asteria.logviewer.resource.Resource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;

public class OpenSearchDiaLogAction extends AbstractAction
{
    private static String menu_Search = "Menu.OpenSearchDiaLog";
    private LogApp _app;
    public OpenSearchDiaLogAction(LogApp app)
    {
        _app = app;
        putValue(Action.NAME, Resource.getString(menu_Search));

    }

    public void actionPerformed(ActionEvent e)
    {
        // The dialog has no owner and is not modal, so several can be open at once; it is 200 by
        // 450 pixels and centred on the screen.
        JDialog dialog = new JDialog();
        
        SearchPanel pnlSearch = new SearchPanel();             
        // The panel searches the log that is active when the dialog opens.
        pnlSearch.setCurrentLog(_app.getActiveLogPane());
        dialog.add(pnlSearch);
        dialog.setSize(200, 450);
        dialog.setLocationRelativeTo(null);
        dialog.setTitle(Resource.getString(menu_Search));
        dialog.setVisible(true);
    }
}
