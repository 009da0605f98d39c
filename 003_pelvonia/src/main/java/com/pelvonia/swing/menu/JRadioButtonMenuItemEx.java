/*
 * Radio menu item bound to its action in both directions. If the action is an ItemListener, such
 * as ButtonSelectedAction, it hears each selection change. The item's selection follows the
 * action's PROP_SELECTED value when the action is attached and on later changes. Tooltip and
 * action command changes are applied here, and all other changes go to Swing's standard listener.
 */
package com.pelvonia.swing.menu;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * 特定のイベントを処理するJRadioButtonMenuItem機能拡張。<br/>
 * ShortDescriptionの値をツールチップに設定する。<br/>
 * ActionCommandKey値が設定されたらアクションコマンドを設定する。<br/>
 * Selected値を選択状態に反映する。
 */
public class JRadioButtonMenuItemEx extends JRadioButtonMenuItem {
	public JRadioButtonMenuItemEx(Action a) {
		super(a);
		// The listener sits on the model, so it also hears changes made by applySelected.
		// ButtonSelectedAction then stores the same value, and its equality check stops the loop.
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
		// A missing or non-Boolean value deselects.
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
					// Repaints so that a selection pushed from the action shows at once.
					repaint();
				} else if (propertyName.equals(Action.ACTION_COMMAND_KEY)) {
					setActionCommand((String)e.getNewValue());
				} else {
					listener.propertyChange(e);
				}
			}
		};
	}
}
