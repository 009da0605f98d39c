/*
 * Device attributes command: executing answers with a fixed reply string, and sending writes a
 * request built from the parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DACommand implements ControlCommand {

    public static final String CANONICAL_FORM = "\u001B[c";
    private static final DACommand INSTANCE = new DACommand();

    public static DACommand getInstance() {
        return INSTANCE;
    }

    private DACommand() {
    }

    public void execute(int[] params, Terminal terminal) {
        // The reply is the same whatever parameters arrive, and none of them are read.
        terminal.send("\u001B[?1;7c"); // device attributes reply
    }

    public void send(int[] params, Terminal terminal) {
        if (params == null || params.length == 0)
            terminal.send(CANONICAL_FORM);
        else {
            // Parameters are joined with ';' between them, so {0} gives escape, '[0c' and {1, 2}
            // gives escape, '[1;2c'.
            StringBuffer b = new StringBuffer("\u001B[");
            for (int i = 0; i < params.length; i++) {
                b.append(params[i]);
                if (i < params.length - 1) {
                    b.append(';');
                }
            }
            b.append('c');
            terminal.send(b.toString());
        }
    }

}
