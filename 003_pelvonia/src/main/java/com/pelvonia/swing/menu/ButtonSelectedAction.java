/*
 * Abstract action that stores a selected flag in its own property table under
 * ActionConstants.PROP_SELECTED. As an ItemListener, it copies a button's selection changes into
 * that flag. putValue fires property change events, so components listening to the action can
 * mirror the flag back onto themselves.
 */
package com.pelvonia.swing.menu;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * ButtonSelectedAction
 */
public abstract class ButtonSelectedAction extends AbstractAction implements ItemListener {

	public ButtonSelectedAction() {
		super();
	}

	public ButtonSelectedAction(String name) {
		this(name, false);
	}

	public ButtonSelectedAction(String name, Icon icon) {
		this(name, icon, false);
	}

	public ButtonSelectedAction(String name, boolean selected) {
		super(name);
		setSelected(selected);
	}

	public ButtonSelectedAction(String name, Icon icon, boolean selected) {
		super(name, icon);
		setSelected(selected);
	}

	public boolean isSelected() {
		Object o = getValue(ActionConstants.PROP_SELECTED);
		if (o == null) return false;

		// A missing or non-Boolean value reads as false.
		return (o instanceof Boolean && ((Boolean)o).booleanValue());
	}

	public void setSelected(boolean newValue) {
		boolean oldValue = isSelected();
		// Equal values are skipped, so no redundant event fires; this is what ends the loop when a
		// listening button echoes the change back. An initial setSelected(false) stores nothing.
		if (oldValue != newValue) {
			putValue(ActionConstants.PROP_SELECTED, newValue);
		}
	}

	/**
	 * ItemListener.itemStateChanged()
	 */
	public void itemStateChanged(ItemEvent e) {
		// Any change other than SELECTED, that is DESELECTED, clears the flag.
		boolean b = (e.getStateChange() == ItemEvent.SELECTED);
		setSelected(b);
	}
}
