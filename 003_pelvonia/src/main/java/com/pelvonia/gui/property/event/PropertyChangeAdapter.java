package com.pelvonia.gui.property.event;

/**
 * Subclass this when only one callback is needed. The default propertyChanging never vetoes.
 */
public class PropertyChangeAdapter implements PropertyChangeListener {
    public PropertyChangeAdapter() {
    }

    /**
     * 아무 일도 하지 않는다.
     */
    public void propertyChanged(PropertyChangeEvent e) {
    }

    /**
     * 아무 일도 하지 않는다.
     */
    public void propertyChanging(PropertyChangeEvent e)
    throws PropertyChangeVetoException {
    }
}
