/*
 * Factory methods that build toolbar-style buttons from actions, with the text centred below the
 * icon. The caption comes from the action's short-name value rather than its name.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.swing.menu.JToggleButtonEx;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class Util {

	
	public static JButton createButton(Action a) {
		JButton button = new JButton(a);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		// This replaces the name that the constructor took from the action. If the action has no
		// short name, the text becomes null.
		button.setText((String)a.getValue(UI.ACTION_SHORTNAME));
		return button;
	}
	
	public static JToggleButton createToggleButton(Action a) {
		// This works like createButton but uses the library's JToggleButtonEx to build a toggle
		// button.
		JToggleButton button = new JToggleButtonEx(a);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setText((String)a.getValue(UI.ACTION_SHORTNAME));
		return button;
	}
}
