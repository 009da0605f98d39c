/*
 * Stand-in for com.jidesoft.docking.Workspace of the commercial JIDE Docking Framework (no registry
 * serves it). The central area of a docking window; what is added fills it.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class Workspace extends JPanel {
    public Workspace() {
        super(new BorderLayout());
    }
}
