/*
 * Cursor-back command: executing moves the cursor left, and sending writes the bracketed sequence
 * with an optional count.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUBCommand implements ControlCommand {

    public static final String CANONICAL_FORM = "\u001B[D";
    private static final CUBCommand INSTANCE = new CUBCommand();

    public static final CUBCommand getInstance() {
        return INSTANCE;
    }

    private CUBCommand() {
    }

    public void execute(int[] params, Terminal terminal) {
        // A missing parameter and a count of 0 both become 1, so a count of 0 moves one column,
        // the same as giving no count at all.
        int dst = (params != null && params.length > 0) ? params[0] : 1;
        dst = dst == 0 ? 1 : dst;
        terminal.getScreen().getCursor().moveLeft(dst);
    }

    public void send(int[] params, Terminal terminal) {
        if (params == null || params.length == 0)
            terminal.send(CANONICAL_FORM);
        else {
            // Index 2 sits just before 'D', so params {5} gives escape, '[5D'. Any further
            // parameters are dropped.
            StringBuffer b = new StringBuffer(CANONICAL_FORM).insert(2, params[0]);
            terminal.send(b.toString());
        }
    }
}
