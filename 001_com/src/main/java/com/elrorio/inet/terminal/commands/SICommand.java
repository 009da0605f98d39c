package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>SICommand</code> class is used to execute the command
 * which sets G0 to be the active character set.
 */
public class SICommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\u000f"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static SICommand getInstance() {
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final SICommand INSTANCE = new SICommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>SICommand</code> instance.
     */
    private SICommand() {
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
        terminal.setCharSet(terminal.getG0());
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }

}
