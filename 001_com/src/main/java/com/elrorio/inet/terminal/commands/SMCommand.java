package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * The <code>SMCommand</code> class is used to execute a command which
 * sets the specified modes.
 */
public class SMCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033[h"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static SMCommand getInstance() {
        // Every caller gets this one shared object. The class keeps no state between calls.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final SMCommand INSTANCE = new SMCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>SMCommand</code> instance.
     */
    private SMCommand() {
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
        // Null or empty params set nothing. Codes are applied in array order, and a code that
        // setMode does not know has no effect.
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) setMode(params[i], terminal);
        }
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
        // With no params, this sends the fixed form, which carries no mode number.
        if (params == null || params.length == 0) {
            terminal.send(CANONICAL_FORM);
            
        } else {
            // generate output string
            final StringBuffer b = new StringBuffer("\033[?"); // $NON-NLS-1$
            // Codes are joined with ';' after the "?" prefix. For example, {6, 20} gives ESC
            // "[?6;20h".
            for (int i = 0; i < params.length; i++) {
                b.append(params[i]);
                if (i < params.length - 1) b.append(';');
            }
            b.append('h');
            terminal.send(b.toString());
        }

    }

    /**
     * Sets the specified mode.
     *
     * @param   code        the command code.
     * @param   terminal    the Terminal to alter the mode on.
     */
    private void setMode(final int code, final Terminal terminal) {
        // Only codes 6, 7 and 20 act, and all others, including 2, are ignored. Code 20 turns on
        // the LNM mode that LFCommand reads on each line feed.
        switch (code) {
        case 6:     // set origin mode
            terminal.getScreen().setOriginMode(true);
            break;
        case 7:     // set wrap mode
            terminal.setAutoWrapMode(true);
            break;
        case 20:    // set line feed mode
            terminal.setLNMMode(true);
            break;
        }
    }

}
