/*
 * Stand-in for com.jidesoft.action.DefaultDockableBarDockableHolder of the commercial JIDE Action
 * and Docking Frameworks (no registry serves them). A JFrame whose content pane holds the tool bar
 * row at the top and the docking area (dockable frames around a workspace) in the centre.
 */
package com.jidesoft.action;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.LayoutPersistence;

public class DefaultDockableBarDockableHolder extends JFrame {
    private DockingManager _dockingManager;
    private DockableBarManager _dockableBarManager;

    public DefaultDockableBarDockableHolder() {
        this("");
    }

    public DefaultDockableBarDockableHolder(String title) {
        super(title);
        JPanel toolBars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JPanel dockArea = new JPanel();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBars, BorderLayout.NORTH);
        getContentPane().add(dockArea, BorderLayout.CENTER);
        _dockingManager = new DockingManager(dockArea);
        _dockableBarManager = new DockableBarManager(this, toolBars);
    }

    public DockingManager getDockingManager() {
        return _dockingManager;
    }

    public DockableBarManager getDockableBarManager() {
        return _dockableBarManager;
    }

    public LayoutPersistence getLayoutPersistence() {
        return _dockingManager;
    }
}
