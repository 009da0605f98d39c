/*
 * Stand-in for com.jidesoft.combobox.ListComboBox of the commercial JIDE Components (no registry
 * serves it). A combo box choosing one of the given items from a list.
 */
package com.jidesoft.combobox;

import javax.swing.JComboBox;

public class ListComboBox extends JComboBox<Object> {
    public ListComboBox(Object[] items) {
        super(items);
    }
}
