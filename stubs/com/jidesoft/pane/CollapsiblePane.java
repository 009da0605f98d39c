/*
 * Stand-in for com.jidesoft.pane.CollapsiblePane of the commercial JIDE Components (no registry
 * serves it). A title bar (icon and title) over a content pane; clicking the title bar collapses or
 * expands the content.
 */
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CollapsiblePane extends JPanel {
    private JButton _titleBar;
    private Container _contentPane = new JPanel();
    private boolean _collapsed;

    public CollapsiblePane(String title, Icon icon) {
        super(new BorderLayout());
        _titleBar = new JButton(title, icon);
        _titleBar.setHorizontalAlignment(SwingConstants.LEFT);
        _titleBar.setFocusable(false);
        _titleBar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                collapse(!_collapsed);
            }
        });
        add(_titleBar, BorderLayout.NORTH);
        add(_contentPane, BorderLayout.CENTER);
    }

    public CollapsiblePane(String title) {
        this(title, null);
    }

    public Container getContentPane() {
        return _contentPane;
    }

    public void setContentPane(Container c) {
        remove(_contentPane);
        _contentPane = c;
        add(c, BorderLayout.CENTER);
        c.setVisible(!_collapsed);
        revalidate();
    }

    /** Collapses (true) or expands (false) at once. */
    public void collapse(boolean b) {
        _collapsed = b;
        _contentPane.setVisible(!b);
        revalidate();
        repaint();
    }

    public boolean isCollapsed() {
        return _collapsed;
    }

    public boolean isExpanded() {
        return !_collapsed;
    }

    public Dimension getMaximumSize() {
        Dimension d = getPreferredSize();
        return new Dimension(Short.MAX_VALUE, _collapsed ? d.height : Short.MAX_VALUE);
    }
}
