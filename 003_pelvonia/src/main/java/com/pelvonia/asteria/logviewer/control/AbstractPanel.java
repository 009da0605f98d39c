/*
 * White base panel that holds the current log pane. Replacing the pane calls fireLogPaneChanged,
 * and setCurrentLogPage forwards a page change to the subclass only while a pane is set.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.logviewer.LogPane;

import java.awt.Color;

import javax.swing.JPanel;

public abstract class AbstractPanel extends JPanel {

    private LogPane _currentLog = null;

    public AbstractPanel() {
        setBackground(Color.white);
    }

    public LogPane getCurrentLog() {
        return _currentLog;
    }

    public void setCurrentLog(LogPane log) {
        // Identity check, so assigning the same pane again does not notify subclasses.
        if (_currentLog != log) {
            _currentLog = log;
            fireLogPaneChanged();
        }
    }

    protected abstract void fireLogPaneChanged();

    public void setCurrentLogPage() {
        if (_currentLog != null) {
            fireLogPageChanged();
        }
    }

    protected abstract void fireLogPageChanged();
}
