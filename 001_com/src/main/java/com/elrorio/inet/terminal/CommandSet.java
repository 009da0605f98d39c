package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.ControlCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * The control functions a terminal understands, by their canonical sequence: the sequence with
 * its numeric parameters left out, such as ESC "[H" for cursor position.
 */
public class CommandSet {

    private final String name;
    private final Map<String, ControlCommand> commands = new HashMap<String, ControlCommand>();

    protected CommandSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A later command for the same sequence replaces the earlier one.
     */
    protected void addCommand(String sequence, ControlCommand command) {
        commands.put(sequence, command);
    }

    /**
     * Null when the sequence is not part of this set.
     */
    public ControlCommand getCommand(String sequence) {
        return commands.get(sequence);
    }

    public String toString() {
        return name;
    }
}
