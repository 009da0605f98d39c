/*
 * Base for command bars that follow the current log pane. They recompute their enabled state when
 * that pane is replaced or a log finishes loading, and subclasses decide the state in calcEnabled.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.event.LogPaneEvent;
import com.pelvonia.asteria.logviewer.event.LogPaneListener;
import com.jidesoft.action.CommandBar;

public abstract class AbstractCommandBar extends CommandBar implements
        LogPaneListener {

    public LogPane _currentLog = null;

    public LogPane getCurrentLog() {
        return _currentLog;
    }

    public void setCurrentLog(LogPane log) {
        // This is a reference comparison, so setting the same pane again skips the recompute; null
        // is accepted.
        if (_currentLog != log) {
            _currentLog = log;
            fireLogPaneChanged();
        }
    }

    private void fireLogPaneChanged() {
        calcEnabled();
    }

    /**
     * The start of loading is ignored; the state is refreshed only once logLoaded arrives.
     */
    public void logLoading(LogPaneEvent e) {}

    public void logLoaded(LogPaneEvent e) {
        calcEnabled();
    }

    protected abstract void calcEnabled();

    public AbstractCommandBar(String title) {
        super(title);
    }

}
