/*
 * Stand-in for com.jidesoft.status.StatusBar of the commercial JIDE Components (no registry serves
 * it). Cells added with "fix" keep their preferred width; cells added with "vary" share the rest.
 */
package com.jidesoft.status;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class StatusBar extends JPanel {
    public StatusBar() {
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }

    /** constraint is "fix", "vary" or "fill". */
    public void add(Component c, Object constraint) {
        if ("fix".equals(constraint) && c instanceof javax.swing.JComponent) {
            Dimension d = c.getPreferredSize();
            ((javax.swing.JComponent)c).setMaximumSize(new Dimension(d.width, Integer.MAX_VALUE));
        } else if (c instanceof javax.swing.JComponent) {
            ((javax.swing.JComponent)c).setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        }
        super.add(c);
    }
}
