/*
 * Menu action that stops the debugger. Unlike the step actions, it is enabled in every status
 * except 0, so both a running (1) and a suspended (2) session can be stopped.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class DebuggerStopAction extends AbstractDebuggerAction {
	
	public DebuggerStopAction() {
		int mnemonic = KeyEvent.VK_S;
		putValue(NAME, UI.DEBUGGER_STOP + "(" + (char)mnemonic + ")");
		putValue(SHORT_DESCRIPTION, UI.DEBUGGER_STOP);
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("debugstop.png"));
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		Debugger d = getDebugger();
		// 0 = stopped
		if (d == null || d.getStatus() == 0) return;
		d.stop();
	}

	public void calcEnabled() {
		Debugger d = getDebugger();
		// A null debugger counts as disabled, the same as status 0.
		setEnabled(d != null ? d.getStatus() != 0 : false);
	}

}
