/*
 * Stand-in for com.jidesoft.combobox.PopupPanel of the commercial JIDE Components (no registry
 * serves it). The panel an AbstractComboBox shows in its popup; picking a value in it sets the
 * selected object and tells the item listeners.
 */
package com.jidesoft.combobox;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class PopupPanel extends JPanel implements ItemSelectable {
    private Object _selectedObject;

    public Object getSelectedObject() {
        return _selectedObject;
    }

    /** Sets the value without telling the listeners (used when the popup opens). */
    public void setSelectedObject(Object o) {
        _selectedObject = o;
    }

    /** Sets the value picked by the user and fires ItemEvent.SELECTED. */
    protected void select(Object o) {
        _selectedObject = o;
        ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, o, ItemEvent.SELECTED);
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            l.itemStateChanged(e);
        }
    }

    public Object[] getSelectedObjects() {
        return _selectedObject == null ? null : new Object[] { _selectedObject };
    }

    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }
}
