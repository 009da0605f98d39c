/*
 * Toggles breakpoints on the components selected in the current flow and forwards each change to
 * the debugger. switchContext moves the selection listener to the new flow context's selection.
 * Selection changes, context switches and setDebugger all recompute enablement, which needs a
 * debugger, a flow context and at least one selected object. stateChanged ignores its events.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class BreakPointAction extends AbstractDebuggerAction
    implements ApplicationListener, SelectionListener {
    /**
     * The tracked flow context and its selection; both are null when the current context is not a
     * flow.
     */
    private FlowContext _currentContext = null;
    private Selection _selection = null;
    
    public BreakPointAction() {
        // 이름 / 아이콘 / 단축키.
        int n = KeyEvent.VK_B;
        putValue(NAME, UI.DEBUGGER_BREAKPOINT + "(" + ((char )n) + ")");
        putValue(SHORT_DESCRIPTION, UI.DEBUGGER_BREAKPOINT);
        putValue(MNEMONIC_KEY, new Integer(n));
        putValue(SMALL_ICON, IconConstants.getImageIcon("setbreakpoint.png"));
        setEnabled(false);
    }
    
    public void actionPerformed(ActionEvent e) {
        Debugger d = getDebugger();
        if (d == null) {
            return;
        }
        if (_currentContext == null || _selection == null) {
            return;
        }
        // 브레이크포인트 변경.
        for (int i=0; i<_selection.getObjectCount(); i++) {
            // Each selected object is cast to Component and its own flag is flipped, so in a mixed
            // selection every component toggles independently. The debugger is told only when the
            // flow's root context is a HomeNode; otherwise only the component flag changes.
            Component c = (Component )_selection.getObject(i);
            c.setBreakPoint(!c.isBreakPoint());
            if (_currentContext.getRootContext() instanceof HomeNode) {
            	d.setBreakPoint(_currentContext.getFlow(), c, c.isBreakPoint());
            }
        }
    }
    
    public void stateChanged(ApplicationEvent e) {
    }
    
    /**
     * Detaches from the old selection first so events from the previous flow stop arriving. It
     * then attaches to the new flow's selection, but only if the new value is a FlowContext.
     */
    public void switchContext(ApplicationEvent e) {
        if (_selection != null) {
            _selection.removeSelectionListener(this);
        }
        _selection = null;
        _currentContext = null;
        if (e.getNewValue() instanceof FlowContext) {
            _currentContext = (FlowContext )e.getNewValue();
            _selection = _currentContext.getFrameContent().getSelection();
            _selection.addSelectionListener(this);
        }
        calcEnabled();
    }
    
    public void selectionChanged(SelectionEvent e) {
        calcEnabled();
    }
    
    public void calcEnabled() {
        boolean b = false;
        if (getDebugger() != null) {
            if (_selection != null && _currentContext != null) {
                b = _selection.getObjectCount() > 0;            		
            }
        }
        setEnabled(b);
    }
}
