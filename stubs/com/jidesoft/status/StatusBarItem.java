/*
 * Stand-in for com.jidesoft.status.StatusBarItem of the commercial JIDE Components (no registry
 * serves it). One named cell of a StatusBar.
 */
package com.jidesoft.status;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

public class StatusBarItem extends JPanel {
    private int _preferredWidth = -1;

    public StatusBarItem(String name) {
        super(new BorderLayout());
        setName(name);
    }

    public void setPreferredWidth(int width) {
        _preferredWidth = width;
        revalidate();
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (_preferredWidth >= 0) d.width = _preferredWidth;
        return d;
    }
}
