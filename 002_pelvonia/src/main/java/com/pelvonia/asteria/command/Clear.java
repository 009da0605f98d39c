/*
 * Implements the clear command, which removes one named entry from the owning CommandTool's
 * parameter map that Set fills.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.util.Map;

/**
 * "clear" CLI command.
 */
public class Clear extends Command implements CommandInfo {
    /**
     * Constructor.
     */
    public Clear() {
        this("clear");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public Clear(String name) {
        super(name);
        setHelp(getResource(110));
        setUsage(name + " PARAMETER-NAME");
    }

    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        Map<String, Object> map = getOwner().getParamMap();
        switch (args.length) {
        case 1:
            // Removing a name that is not set still gives an empty successful response; any other
            // argument count shows the usage.
            map.remove(args[0]);
            return new CommandResponse();

        default:
            throw new ArgumentCountException();
        }
    }
}
