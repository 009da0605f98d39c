/*
 * Supplies menu items and Actions by string id to the parsers.
 */
package com.pelvonia.swing.menu;

import javax.swing.Action;
import javax.swing.JMenuItem;

public interface NamedMenuProvider {
    public JMenuItem getMenuItem(String id);
    public Action getAction(String id);
}
