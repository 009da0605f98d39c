package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>TBCCommand</code> class is used to execute a command which
 * clears the tabstop at the cursor position or all tab stops.
 */
public class TBCCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033[g"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static TBCCommand getInstance() {
        // Every caller gets this one shared object. The class keeps no state between calls.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final TBCCommand INSTANCE = new TBCCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>TBCCommand</code> instance.
     */
    private TBCCommand() {
    }

/* =============================================================================
 * API Methods
 * =============================================================================
 */

    /**
     * Execute this control command.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to execute the command on.
     */
    public void execute(final int[] params, final Terminal terminal) {
        // Codes are applied in array order. A code that clearTab does not know has no effect.
        if (params != null && params.length != 0) {
            for (int i = 0; i < params.length; i++) clearTab(params[i], terminal);
        } else {
            // Null or empty params are handled as code 0, which clears only the tab stop under the
            // cursor.
            clearTab(0, terminal);
        }
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
        // With no params, the fixed form is sent, which the receiving side handles as code 0.
        if (params == null || params.length == 0) {
            terminal.send(CANONICAL_FORM);
            
        } else {
            // Codes are joined with ';'. For example, {3} gives ESC "[3g", and {0, 3} gives ESC
            // "[0;3g".
            final StringBuffer b = new StringBuffer("\033["); // $NON-NLS-1$
            for (int i = 0; i < params.length; i++) {
                b.append(params[i]);
                if (i < params.length - 1) b.append(';');
            }
            b.append('g');
            terminal.send(b.toString());
        }
    }

    /**
     * Clears the Tab at the cursor position or all Tab stops, depending
     * on the command code.
     *
     * @param   code        the command code.
     * @param   terminal    the Terminal to clear the tabs on.
     */
    private void clearTab(final int code, final Terminal terminal) {
        // Only codes 0 and 3 act, and all others are ignored. Code 0 clears the same cell flag
        // that HTSCommand sets.
        switch (code) {
        case 0:     // clear at cursor position
            terminal.getScreen().getCursor().getCell().setTabstop(false);
            break;
        case 3:     // clear all
            terminal.getScreen().clearTabs();
            break;
        }
    }

}
