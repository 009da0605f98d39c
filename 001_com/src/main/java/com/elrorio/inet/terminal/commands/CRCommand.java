/*
 * Carriage return command: executing calls moveHome on the cursor, and sending writes the single
 * carriage-return character. Parameters are ignored both ways, and one shared instance is used for
 * all calls.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CRCommand implements ControlCommand {

    public static final String CANONICAL_FORM = "\r";
    private static final CRCommand INSTANCE = new CRCommand();

    public static CRCommand getInstance() {
        return INSTANCE;
    }

    private CRCommand() {
    }

    public void execute(int[] params, Terminal terminal) {
        terminal.getScreen().getCursor().moveHome();
    }

    public void send(int[] params, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }
}
