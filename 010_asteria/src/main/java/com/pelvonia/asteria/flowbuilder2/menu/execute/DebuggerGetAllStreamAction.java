/*
 * Menu action that asks the debugger for all streams. It is enabled only when a debugger is set
 * and its status is 2, the status debuggerStateChanged titles as suspended.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;

public class DebuggerGetAllStreamAction extends AbstractDebuggerAction {

    public DebuggerGetAllStreamAction() {
        // 이름.
        putValue(NAME, UI.DEBUGGER_GET_ALL_STREAM);
        setEnabled(false);
    }
    
    public void actionPerformed(ActionEvent e) {
        Debugger d = getDebugger();
        if (d == null) {
            return;
        }
        // 일시 정지 상태에서만 실행.
        if (d.getStatus() == 2) {
            // The status is checked again here because it can change after enablement was
            // computed.
            d.getAllStream();
        }
    }
    
    public void calcEnabled() {
        Debugger d = getDebugger();
        setEnabled(d != null && d.getStatus() == 2);
    }
}
