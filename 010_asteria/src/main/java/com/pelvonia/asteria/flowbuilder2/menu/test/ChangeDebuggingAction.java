/*
 * Menu action that flips the application's debugging flag on each click and relabels itself
 * "Debug" or "Normal" to match; the constructor reads the flag once for the starting label.
 */
package com.pelvonia.asteria.flowbuilder2.menu.test;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ChangeDebuggingAction extends AbstractAction {
	public ChangeDebuggingAction() {
		putValue(NAME, Application.getInstance().isDebugging() ? "Debug" : "Normal");
	}
	
	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		boolean b = !app.isDebugging();
		app.setDebugging(b);
		putValue(NAME, b ? "Debug" : "Normal");
	}
}
