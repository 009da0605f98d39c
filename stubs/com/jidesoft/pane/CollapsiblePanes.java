/*
 * Stand-in for com.jidesoft.pane.CollapsiblePanes of the commercial JIDE Components (no registry
 * serves it). Stacks CollapsiblePanes top to bottom; addExpansion adds a filler below them that
 * takes the space collapsed panes leave.
 */
package com.jidesoft.pane;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CollapsiblePanes extends JPanel {
    public CollapsiblePanes() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void addExpansion() {
        add(Box.createVerticalGlue());
    }
}
