/*
 * Base class for menu actions that follow the active LogPane. activeLogPaneChanged stores the
 * newly active pane and recomputes the enabled state through calcEnabled, which subclasses may
 * override. By default an action is enabled only while some pane is active.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.event.LogAppEvent;
import com.pelvonia.asteria.logviewer.event.LogAppListener;

import javax.swing.AbstractAction;

/**
 * LogPaneのAction基底クラス
 */
public abstract class AbstractLogPaneAction extends AbstractAction implements LogAppListener
{
    private LogPane _log = null;

    protected AbstractLogPaneAction()
    {
        // calcEnabled is overridable and runs here before subclass fields are assigned, so an
        // override sees those fields still unset.
        setEnabled( calcEnabled() );
    }

    public void activeLogPaneChanged( LogAppEvent e )
    {
        _log = e.getLogApp().getActiveLogPane();
        setEnabled( this.calcEnabled() );		
    }

    protected final LogPane getLogPane()
    {
        return _log;
    }
    
    protected boolean calcEnabled()
    {
        return _log != null;
    }
}
