/*
 * Toggle button that shares its selected state with its action. The button's item events reach the
 * action when the action is an ItemListener, and PROP_SELECTED changes on the action flow back
 * into the button. SHORT_DESCRIPTION and ACTION_COMMAND_KEY changes are applied directly; every
 * other property goes to the default listener.
 */
package com.pelvonia.swing.menu;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * アクションのSelected値を選択状態に反映するJToggleButton。
 */
public class JToggleButtonEx extends JToggleButton {
	public JToggleButtonEx(Action a) {
		super(a);
		// With ButtonSelectedAction, a click stores the new state in the action. The event that
		// store fires reapplies the same state, and setSelected on ButtonSelectedAction ignores
		// equal values, so the cycle stops there.
		if (a instanceof ItemListener) getModel().addItemListener((ItemListener)a);
	}

	/** Set properties */
	protected void configurePropertiesFromAction(Action a) {
		super.configurePropertiesFromAction(a);
		applySelected(a);
	}

	/** Apply selected */
	private void applySelected(Action a) {
		Object o = a.getValue(ActionConstants.PROP_SELECTED);
		// Anything other than Boolean.TRUE leaves the button unselected.
		setSelected(o instanceof Boolean && ((Boolean)o).booleanValue());
	}

	/** Event listener creator */
	protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
		final PropertyChangeListener listener = super.createActionPropertyChangeListener(a);
		return new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				Action action = (Action)e.getSource();
				String propertyName = e.getPropertyName();

				if (propertyName.equals(Action.SHORT_DESCRIPTION)) {
					String text = (String)e.getNewValue();
					setToolTipText(text);
				} else if (propertyName.equals(ActionConstants.PROP_SELECTED)) {
					applySelected(action);
					repaint();
				} else if (propertyName.equals(Action.ACTION_COMMAND_KEY)) {
					setActionCommand((String)e.getNewValue());
				} else {
					// Text, icon and enabled changes still use Swing's standard handling.
					listener.propertyChange(e);
				}
			}
		};
	}

	
}
