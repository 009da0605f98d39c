package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * A terminal control function: execute applies a received sequence to the terminal, send writes
 * the sequence to the host.
 */
public interface ControlCommand {

    /**
     * @param params the numeric parameters of the sequence, or null if none.
     */
    void execute(int[] params, Terminal terminal);

    void send(int[] params, Terminal terminal);
}
