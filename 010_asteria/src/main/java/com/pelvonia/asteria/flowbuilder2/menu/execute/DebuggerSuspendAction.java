/*
 * Menu action that suspends a running debugger. It is enabled only while a debugger exists and
 * reports status 1, which is the complement of the step actions that need status 2.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class DebuggerSuspendAction extends AbstractDebuggerAction {
	
	public DebuggerSuspendAction() {
		int mnemonic = KeyEvent.VK_P;
		putValue(NAME, UI.DEBUGGER_SUSPEND + "(" + (char)mnemonic + ")");
		putValue(SHORT_DESCRIPTION, UI.DEBUGGER_SUSPEND);
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("debugsuspend.png"));
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		Debugger d = getDebugger();
		// 1 = running
		if (d == null || d.getStatus() != 1) return;
		d.suspend();
	}

	public void calcEnabled() {
		Debugger d = getDebugger();
		setEnabled(d != null ? d.getStatus() == 1 : false);
	}

}
