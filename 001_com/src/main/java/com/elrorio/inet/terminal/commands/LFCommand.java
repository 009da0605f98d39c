package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>LFCommand</code> class is used to execute the Line Feed
 * command, equivalent to CR-LF or scrolling up. The actual behavior will
 * depend on the state of the LNM mode.  In standard mode it simply
 * results in a scrollUp, in LNMmode it results in a scrollUp and
 * a moveHome.
 */
public class LFCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\n"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static LFCommand getInstance() {
        // Every caller gets this one shared object. The class has no fields, so one instance
        // serves all terminals.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final LFCommand INSTANCE = new LFCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>LFCommand</code> instance.
     */
    private LFCommand() {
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
        // The cursor is fetched once, so both steps below act on the same object.
        final Screen.Cursor c = terminal.getScreen().getCursor();
        // The one-line move always happens. With LNM mode off this behaves exactly like
        // INDCommand.
        c.scrollUp();
        // LNM mode is read on every execution, so a change made by SMCommand or RMCommand code 20
        // applies to the next line feed. Its only effect is to add the move home after the line
        // move.
        if (terminal.isLNMMode()) {
            c.moveHome();
        }
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
        // A bare newline is sent whatever the LNM mode is, and params are dropped.
        terminal.send(CANONICAL_FORM);
    }

}
