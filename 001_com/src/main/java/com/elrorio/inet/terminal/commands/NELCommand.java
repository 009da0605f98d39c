package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>NELCommand</code> class is used to execute the NEL
 * command which is the same as a closed up CR-LF combination.
 */
public class NELCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033E"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static NELCommand getInstance() {
        // Every caller gets this one shared object. The class has no fields, so one instance
        // serves all terminals.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final NELCommand INSTANCE = new NELCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>NELCommand</code> instance.
     */
    private NELCommand() {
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
        // The cursor is fetched once, so both steps act on the same object.
        final Screen.Cursor c = terminal.getScreen().getCursor();
        // Unlike LFCommand, the move home does not depend on LNM mode. It always follows the line
        // move, so NEL behaves like LF with LNM mode on.
        c.scrollUp();
        c.moveHome();
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
        // The fixed sequence is always sent, and any params are dropped.
        terminal.send(CANONICAL_FORM);
    }

}
