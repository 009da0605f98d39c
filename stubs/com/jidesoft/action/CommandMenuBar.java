/*
 * Stand-in for com.jidesoft.action.CommandMenuBar of the commercial JIDE Action Framework (no
 * registry serves it). The CommandBar that is the window's menu bar.
 */
package com.jidesoft.action;

public class CommandMenuBar extends CommandBar {
    public CommandMenuBar() {
        this("");
    }

    public CommandMenuBar(String key) {
        super(key);
        setMenuBar(true);
    }
}
