/*
 * Menu action with mnemonic E that ends the application by calling LogApp.exit. Unlike the pane
 * actions, it stays enabled whichever pane is active.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.resource.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CloseAction extends AbstractAction
{
    private LogApp _app;
    
    public CloseAction( LogApp app )
    {
        super();
        _app = app;

        int key = KeyEvent.VK_E;

        putValue( Action.NAME, Resource.getString("Menu.Exit") );
        putValue( Action.MNEMONIC_KEY, new Integer(key) );
    }
    
    public void actionPerformed( ActionEvent e )
    {
        _app.exit();
    }	
}
