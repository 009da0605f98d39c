/*
 * Escape command: executing tells the terminal to start collecting a new sequence, and sending
 * writes the bare escape character. Parameters are ignored, and one shared instance is used.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class ESCCommand implements ControlCommand {

    public static final String CANONICAL_FORM = "\u001B";
    private static final ESCCommand INSTANCE = new ESCCommand();

    public static ESCCommand getInstance() {
        return INSTANCE;
    }

    private ESCCommand() {
    }

    public void execute(int[] params, Terminal terminal) {
        terminal.newSequence();
    }

    public void send(int[] params, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }

}
