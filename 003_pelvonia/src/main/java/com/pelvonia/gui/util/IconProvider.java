/*
 * Supplies an icon for an object that can be displayed.
 */
package com.pelvonia.gui.util;

import javax.swing.Icon;

public interface IconProvider {
    public Icon getIcon();
}
