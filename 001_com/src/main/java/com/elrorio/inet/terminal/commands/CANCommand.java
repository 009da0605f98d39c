/*
 * Cancel command: executing asks the terminal to break off the sequence it is collecting, and
 * sending writes the single character U+0018. Parameters are ignored in both directions.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CANCommand implements ControlCommand {
    public static final String CANONICAL_FORM = "\u0018";
    private static final CANCommand INSTANCE = new CANCommand();

    public static CANCommand getInstance() {
        return INSTANCE;
    }

    private CANCommand() {
    }

    public void execute(int[] params, Terminal terminal) {
        terminal.breakSequence();
    }

    public void send(int[] params, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }


}
