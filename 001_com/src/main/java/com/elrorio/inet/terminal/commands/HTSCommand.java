package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>HTSCommand</code> class is used to execute
 * a command which sets a tab stop at the cursor position.
 */
public class HTSCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033H"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static HTSCommand getInstance() {
        // Every caller gets this one shared object. The class has no fields, so a single instance
        // can serve any number of terminals.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final HTSCommand INSTANCE = new HTSCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>HTSCommand</code> instance.
     */
    private HTSCommand() {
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
        // The tab stop is kept as a flag on the cell under the cursor, and params are ignored.
        // TBCCommand with code 0 clears this same flag.
        terminal.getScreen().getCursor().getCell().setTabstop(true);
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
