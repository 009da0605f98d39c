/*
 * Stand-in for com.jidesoft.status.LabelStatusBarItem of the commercial JIDE Components (no
 * registry serves it). A status bar cell showing a text and an icon.
 */
package com.jidesoft.status;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LabelStatusBarItem extends StatusBarItem {
    private JLabel _label = new JLabel();

    public LabelStatusBarItem() {
        this("");
    }

    public LabelStatusBarItem(String name) {
        super(name);
        add(_label, BorderLayout.CENTER);
    }

    public String getText() { return _label.getText(); }
    public void setText(String text) { _label.setText(text); }
    public Icon getIcon() { return _label.getIcon(); }
    public void setIcon(Icon icon) { _label.setIcon(icon); }
    public void setToolTip(String text) { _label.setToolTipText(text); }
}
