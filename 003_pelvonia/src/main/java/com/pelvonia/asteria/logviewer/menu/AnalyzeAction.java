/*
 * Menu action with mnemonic C that opens an AnalyzeDialog for the application; it is enabled only
 * when the active pane holds a flow service log.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.control.AnalyzeDialog;
import com.pelvonia.asteria.logviewer.resource.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

public class AnalyzeAction extends AbstractLogPaneAction
{
    private LogApp _app;
    
    public AnalyzeAction( LogApp app )
    {
        super();
        _app = app;

        int key = KeyEvent.VK_C;

        putValue( Action.NAME, Resource.getString("Menu.AnalyzeFlow") );
        putValue( Action.MNEMONIC_KEY, new Integer(key) );
    }
    
    protected boolean calcEnabled()
    {
        // When the base constructor calls this method, _app has not been assigned yet, so the
        // action starts disabled until the next active-pane change recomputes its state.
        if( _app == null )
            return false;
        
        LogPane log = _app.getActiveLogPane();
        if( log != null && log.isFlowServiceLog() )
            return true;
        
        return false;
    }

    public void actionPerformed( ActionEvent e )
    {
        doAnalyze( e );		
    }
    
    private void doAnalyze( ActionEvent e )
    {
        new AnalyzeDialog(_app);
    }	
}
