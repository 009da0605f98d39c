/*
 * A selection flag that can be read and set.
 */
package com.pelvonia.gui.util;

public interface Selectable {
    boolean isSelected();
    
    void setSelected(boolean b);
}
