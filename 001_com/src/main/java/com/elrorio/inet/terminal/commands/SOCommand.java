package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>SOCommand</code> class is used to execute the command
 * which sets G1 to be the active character set.
 */
public class SOCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\u000e"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static SOCommand getInstance() {
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final SOCommand INSTANCE = new SOCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>SOCommand</code> instance.
     */
    private SOCommand() {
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
        terminal.setCharSet(terminal.getG1());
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
