package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT52Set;

/**
 * The <code>RMCommand</code> class is used to execute a command which
 * resets the specified modes.
 */
public class RMCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033[l"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static RMCommand getInstance() {
        // Every caller gets this one shared object. The class keeps no state between calls.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final RMCommand INSTANCE = new RMCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>RMCommand</code> instance.
     */
    private RMCommand() {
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
        // Null or empty params reset nothing. Codes are applied in array order, and a code that
        // resetMode does not know has no effect.
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) resetMode(params[i], terminal);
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
            // Codes are joined with ';' after the "?" prefix. For example, {6, 7} gives ESC
            // "[?6;7l".
            for (int i = 0; i < params.length; i++) {
                b.append(params[i]);
                if (i < params.length - 1) b.append(';');
            }
            b.append('l');
            terminal.send(b.toString());
        }

    }

    /**
     * Resets the specified mode.
     *
     * @param   code        the command code.
     * @param   terminal    the Terminal to alter the mode on.
     */
    private void resetMode(final int code, final Terminal terminal) {
        // Only codes 2, 6, 7 and 20 act, and all others are ignored. Code 2 replaces the
        // terminal's command set, and SMCommand has no case for 2. Code 20 turns off the LNM mode
        // that LFCommand reads.
        switch (code) {
        case 2:     // set VT52 mode
            terminal.setCommandSet(VT52Set.getInstance());
            break;
        case 6:     // reset origin mode
            terminal.getScreen().setOriginMode(false);
            break;
        case 7:     // reset wrap mode
            terminal.setAutoWrapMode(false);
            break;
        case 20:    // reset line feed mode
            terminal.setLNMMode(false);
            break;
        }
    }

}
