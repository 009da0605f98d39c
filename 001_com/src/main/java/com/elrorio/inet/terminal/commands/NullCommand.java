package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>NullCommand</code> class is used when a command is not
 * supported or should be ignored.
 */
public class NullCommand implements ControlCommand {

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static NullCommand getInstance() {
        // Every caller gets this one shared object. Both execute and send are empty, so a sequence
        // mapped to this command changes nothing on the screen and sends nothing back.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final NullCommand INSTANCE = new NullCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>NullCommand</code> instance.
     */
    private NullCommand() {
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
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
    }

}
