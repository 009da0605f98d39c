/*
 * Check box menu item whose checked state follows the action's PROP_SELECTED value, both when the
 * action is attached and whenever that property changes. Unlike the radio and toggle variants, it
 * does not register the action as an ItemListener.
 */
package com.pelvonia.swing.menu;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

public class JCheckBoxMenuItemEx extends JCheckBoxMenuItem {
    public JCheckBoxMenuItemEx(Action action) {
        super(action);
    }

    protected void configurePropertiesFromAction(Action a) {
        super.configurePropertiesFromAction(a);
        applySelected(a);
    }

    /**
     * Wraps Swing's listener rather than replacing it, so text, icon and enabled updates still
     * apply.
     */
    protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
        final PropertyChangeListener listener = super.createActionPropertyChangeListener(a);

        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                Action action = (Action) event.getSource();
                String name = event.getPropertyName();
                if (name.equals(ActionConstants.PROP_SELECTED)) {
                    applySelected(action);
                } else {
                    listener.propertyChange(event);
                }
            }
        };
    }

    private void applySelected(Action action) {
        Boolean selected = (Boolean) action.getValue(ActionConstants.PROP_SELECTED);
        // A missing value means unchecked.
        this.setSelected(selected != null && selected.booleanValue());
    }
}
