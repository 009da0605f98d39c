package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

/**
 * The <code>SCSG0BCommand</code> class is used to execute a command
 * which sets the G0 character set to be the US Ascii character set.
 */
public class SCSG0BCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033(B"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static SCSG0BCommand getInstance() {
        // Every caller gets this one shared object. The class has no fields.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final SCSG0BCommand INSTANCE = new SCSG0BCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>SCSG0BCommand</code> instance.
     */
    private SCSG0BCommand() {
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
        // Only the G0 slot is replaced here, and params are ignored. SICommand is what copies the
        // G0 slot into the active character set.
        terminal.setG0(USAscii.getInstance());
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
