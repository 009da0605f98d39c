/*
 * Menu action with the R mnemonic that resumes the debugger. Like the get-all-stream action, it is
 * enabled, and acts, only while a debugger is set and its status is 2.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class DebuggerResumeAction extends AbstractDebuggerAction {

    public DebuggerResumeAction() {
        // 이름 / 아이콘 / 단축키.
        int n = KeyEvent.VK_R;
        putValue(NAME, UI.DEBUGGER_RESUME + "(" + ((char )n) + ")");
        putValue(SHORT_DESCRIPTION, UI.DEBUGGER_RESUME);
        putValue(MNEMONIC_KEY, new Integer(n));
        putValue(SMALL_ICON, IconConstants.getImageIcon("debugresume.png"));
        setEnabled(false);
    }
    
    public void actionPerformed(ActionEvent e) {
        Debugger d = getDebugger();
        if (d == null) {
            return;
        }
        // 일시 정지 상태에서만 재개.
        if (d.getStatus() == 2) {
            d.resume();
        }
    }
    
    /**
     * Runs whenever setDebugger installs a different debugger. Later status changes affect
     * enablement only if calcEnabled is called again.
     */
    public void calcEnabled() {
        Debugger d = getDebugger();
        setEnabled(d != null && d.getStatus() == 2);
    }
}
