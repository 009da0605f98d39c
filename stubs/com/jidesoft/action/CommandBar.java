/*
 * Stand-in for com.jidesoft.action.CommandBar of the commercial JIDE Action Framework (no registry
 * serves it). A bar of menus or buttons, known by its key, that a DockableBarManager places on the
 * window: the menu bar as the frame's menu bar, other bars in the tool bar row.
 */
package com.jidesoft.action;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public class CommandBar extends JMenuBar {
    private String _key;
    private String _title;
    private boolean _menuBar;
    private boolean _stretch;
    private boolean _hidable = true;
    private boolean _floatable = true;
    private boolean _rearrangable = true;
    private int _initIndex;
    private int _initSubindex;

    public CommandBar() {
        this("");
    }

    public CommandBar(String key) {
        _key = key;
        _title = key;
        setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
    }

    public String getKey() { return _key; }
    public String getTitle() { return _title; }
    public void setTitle(String title) { _title = title; }
    public boolean isMenuBar() { return _menuBar; }
    public void setMenuBar(boolean b) {
        _menuBar = b;
        if (b) setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.LINE_AXIS));
    }
    public boolean isStretch() { return _stretch; }
    public void setStretch(boolean b) { _stretch = b; }
    public boolean isHidable() { return _hidable; }
    public void setHidable(boolean b) { _hidable = b; }
    public boolean isFloatable() { return _floatable; }
    public void setFloatable(boolean b) { _floatable = b; }
    public boolean isRearrangable() { return _rearrangable; }
    public void setRearrangable(boolean b) { _rearrangable = b; }
    public int getInitIndex() { return _initIndex; }
    public void setInitIndex(int i) { _initIndex = i; }
    public int getInitSubindex() { return _initSubindex; }
    public void setInitSubindex(int i) { _initSubindex = i; }

    /** Adds a button for the action, as a tool bar does: the icon alone when the action has one. */
    public javax.swing.JButton add(javax.swing.Action a) {
        javax.swing.JButton b = new javax.swing.JButton(a);
        b.setFocusable(false);
        if (a.getValue(javax.swing.Action.SMALL_ICON) != null) {
            b.setHideActionText(true);
        }
        add(b);
        return b;
    }

    public void addSeparator() {
        add(new JToolBar.Separator());
    }

    public void addSeparator(Dimension size) {
        add(new JToolBar.Separator(size));
    }
}
