/*
 * Base for actions tied to one debugger. setDebugger stores a different debugger and immediately
 * calls the subclass's calcEnabled, so enablement follows the debugger that was handed in.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;

import javax.swing.AbstractAction;

public abstract class AbstractDebuggerAction extends AbstractAction {
    private Debugger _debugger;

    /**
     * @return Returns the _debugger.
     */
    public Debugger getDebugger() {
        return _debugger;
    }

    /**
     * Only a changed reference triggers calcEnabled; passing the same debugger again, or null
     * twice, does nothing.
     */
    public void setDebugger(Debugger d) {
        if (_debugger != d) {
            _debugger = d;
            calcEnabled();
        }
    }

    public abstract void calcEnabled();
}
