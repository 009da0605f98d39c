/*
 * Menu action that asks the debugger to step in. It is available only while a debugger exists and
 * reports status 2 (suspended); calcEnabled derives the enabled flag from that test.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class DebuggerStepInAction extends AbstractDebuggerAction {
	
	public DebuggerStepInAction() {
		int mnemonic = KeyEvent.VK_I;
		putValue(NAME, UI.DEBUGGER_STEP_IN + "(" + (char)mnemonic + ")");
		putValue(SHORT_DESCRIPTION, UI.DEBUGGER_STEP_IN);
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("debugstepin.png"));
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		Debugger d = getDebugger();
		// Same test as calcEnabled, repeated so that a stale enabled state cannot issue a step.
		if (d == null || d.getStatus() != 2) return;
		d.step();
	}

	public void calcEnabled() {
		Debugger d = getDebugger();
		setEnabled(d != null ? d.getStatus() == 2 : false);
	}

}
