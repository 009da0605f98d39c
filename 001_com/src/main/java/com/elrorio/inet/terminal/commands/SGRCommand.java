package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.CellAttributes;
import com.elrorio.inet.terminal.Terminal;

import java.awt.Color;

/**
 * The <code>SGRCommand</code> class is used to execute a command which
 * sets selected graphics rendition flags for the specified modes.
 */
public class SGRCommand implements ControlCommand {

    /** The canoncial form, or sample send value */
    public static final String CANONICAL_FORM = "\033[m"; // $NON-NLS-1$

/* =============================================================================
 * Public Static Methods
 * =============================================================================
 */

    /**
     * Gets the singleton instance.
     *
     * @return  the singleton instance.
     */
    public static SGRCommand getInstance() {
        // Every caller gets this one shared object. The class keeps no state between calls.
        return INSTANCE;
    }

/* =============================================================================
 * Private Members
 * =============================================================================
 */

    /** The singleton instance */
    private static final SGRCommand INSTANCE = new SGRCommand();

/* =============================================================================
 * Constructors
 * =============================================================================
 */

    /**
     * Creates a new <code>SGRCommand</code> instance.
     */
    private SGRCommand() {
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
        // Codes are applied left to right. Each call reads the attributes the previous call stored
        // on the terminal, so the order of codes in one sequence decides the result.
        if (params != null && params.length != 0) {
            for (int i = 0; i < params.length; i++) applyAttributes(params[i], terminal);
        } else {
            // Null or empty params are handled as a single code 0.
            applyAttributes(0, terminal);
        }
    }

    /**
     * Sends this control command to the Terminal.
     *
     * @param   params      the command parameters, or <code>null</code> if none.
     * @param   terminal    the Terminal to send the command to.
     */
    public void send(final int[] params, final Terminal terminal) {
        // With no params, the fixed form is sent, which the receiving side handles as code 0.
        if (params == null || params.length == 0) {
            terminal.send(CANONICAL_FORM);
            
        } else {
            // Codes are joined with ';'. For example, {1, 31} gives ESC "[1;31m".
            final StringBuffer b = new StringBuffer("\033["); // $NON-NLS-1$
            for (int i = 0; i < params.length; i++) {
                b.append(params[i]);
                if (i < params.length - 1) b.append(';');
            }
            b.append('m');
            terminal.send(b.toString());
        }
    }

    /**
     * Applies the selected graphics rendition attributes specified by
     * the code.
     *
     * @param   code        the command code.
     * @param   terminal    the Terminal to set the attributes on.
     */
    private void applyAttributes(final int code, final Terminal terminal) {
        // Starting from the terminal's current attributes means each code changes only its own
        // field and keeps the rest.
        final CellAttributes currAttr = terminal.getCellAttributes();
        boolean bold = currAttr.isBold();
        boolean underscored = currAttr.isUnderscored();
        boolean blinked = currAttr.isBlinked();
        boolean reversed = currAttr.isReversed();
        Color fg = currAttr.getFgColor();
        Color bk = currAttr.getBkColor();

        // update current state, value of bold affects color values
        switch (code) {
        // Code 0 clears the four flags and sets the default foreground and background colours.
        case 0: // reset to default
            bold = false;
            underscored = false;
            blinked = false;
            reversed = false;
            fg = CellAttributes.DEFAULT.getFgColor();
            bk = CellAttributes.DEFAULT.getBkColor();
            break;
        case 1:
            bold = true;
            break;
        case 4:
            underscored = true;
            break;
        case 5:
            blinked = true;
            break;
        case 7:
            reversed = true;
            break;

        // The foreground shade depends on bold as it stands when this code runs. "1;31" gives
        // (255,175,175), but "31;1" keeps (255,0,0) because bold is set after the colour is
        // picked.
        case 30:
            fg = bold ? new Color(64,64,64) : new Color(0,0,0);
            break;
        case 31:
            fg = bold ? new Color(255,175,175) : new Color(255,0,0);
            break;
        case 32:
            fg = bold ? new Color(0,255,190) : new Color(0,255,0);
            break;
        case 33:
            fg = bold ? new Color(255,255,0) : new Color(200,120,10);
            break;
        case 34:
            fg = bold ? new Color(0,190,255) : new Color(0,0,255);
            break;
        case 35:
            fg = bold ? new Color(255,190,255) : new Color(255,0,255);
            break;
        case 36:
            fg = bold ? new Color(200,255,255) : new Color(0,255,255);
            break;
        case 37:
            fg = bold ? new Color(255,255,255) : new Color(192,192,192);
            break;
            
        // The background shade depends on the reversed flag, not bold, and uses the same pair of
        // palettes as the foreground. "7;41" gives (255,175,175), while "41;7" keeps (255,0,0).
        case 40:
            bk = reversed ? new Color(64,64,64) : new Color(0,0,0);
            break;
        case 41:
            bk = reversed ? new Color(255,175,175) : new Color(255,0,0);
            break;
        case 42:
            bk = reversed ? new Color(0,255,190) : new Color(0,255,0);
            break;
        case 43:
            bk = reversed ? new Color(255,255,0) : new Color(200,120,10);
            break;
        case 44:
            bk = reversed ? new Color(0,190,255) : new Color(0,0,255);
            break;
        case 45:
            bk = reversed ? new Color(255,190,255) : new Color(255,0,255);
            break;
        case 46:
            bk = reversed ? new Color(200,255,255) : new Color(0,255,255);
            break;
        case 47:
            bk = reversed ? new Color(255,255,255) : new Color(192,192,192);
            break;
        }

        // set in terminal
        final CellAttributes newAttr = CellAttributes.getInstance(bold, underscored, blinked,
        reversed, fg, bk);
        // Codes not listed above reach this point with every field unchanged, and the attributes
        // are still built and stored.
        terminal.setCellAttributes(newAttr);
    }

}
