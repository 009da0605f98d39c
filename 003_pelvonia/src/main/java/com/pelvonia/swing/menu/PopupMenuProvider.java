/*
 * Returns a popup menu for an id at a given point.
 */
package com.pelvonia.swing.menu;

import java.awt.Point;

import javax.swing.JPopupMenu;

public interface PopupMenuProvider {
    public JPopupMenu getPopupMenu(Object id, Point point);
}
