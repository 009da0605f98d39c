package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>RICommand</code> class is used to execute the reverse index command
 * which moves the cursor up one line.  If the cursor is in the scroll
 * region then scrolling will take place.
 */
public class RICommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033M"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static RICommand getInstance() {
        // Every caller gets this one shared object. The class has no fields, so one instance
        // serves all terminals.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final RICommand INSTANCE = new RICommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>RICommand</code> instance.
     */
    private RICommand() {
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
        // Reverse index mirrors INDCommand: it uses scrollDown where INDCommand uses scrollUp.
        // Params are ignored.
        terminal.getScreen().getCursor().scrollDown();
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
