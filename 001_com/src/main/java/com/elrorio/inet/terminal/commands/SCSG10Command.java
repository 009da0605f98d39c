package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>SCSG10Command</code> class is used to execute a command
 * which sets the G1 character set to be the special graphics set.
 */
public class SCSG10Command implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033)0"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static SCSG10Command getInstance() {
        // Every caller gets this one shared object. The class has no fields.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final SCSG10Command INSTANCE = new SCSG10Command();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>SCSG10Command</code> instance.
     */
    private SCSG10Command() {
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
        // Only the G1 slot is replaced here, and params are ignored. SOCommand is what copies the
        // G1 slot into the active character set.
        terminal.setG1(SpecialGraphic.getInstance());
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
