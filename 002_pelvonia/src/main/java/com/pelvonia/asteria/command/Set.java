/*
 * Implements the set command, which lists, reads or assigns entries in the owning CommandTool's
 * parameter map. Values are stored as the string token given, and Clear removes them.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * "set" CLI command.
 */
public class Set extends Command implements CommandInfo {
    /**
     * Constructor.
     */
    public Set() {
        this("set");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public Set(String name) {
        super(name);
        setHelp(getResource(104));
        setUsage(name + " PARAMETER-NAME VALUE");
    }
    /**
     * Checks name or not.
     * @param name name to check.
     * @return <code>true</code> if can be used name, otherwise <code>false</code>.
     */
    protected boolean checkName(String name) {
        // Accepts every name. A subclass may override this to reject names, in which case run
        // answers with resource message 105 and stores nothing.
        return true;
    }


    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        Map<String, Object> map = getOwner().getParamMap();
        switch (args.length) {
        case 0:
            // With no arguments, lists all parameters sorted by name, one name-tab-value line
            // each.
            ArrayList<String> list = new ArrayList<String>(map.keySet());
            Collections.sort(list);
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i);
                buf.append(name).append('\t');
                buf.append(map.get(name)).append('\n');
            }
            return new CommandResponse(buf.toString());

        case 1:
            Object value = map.get(args[0]);
            if (value == null) {
                // An unset name gets the generic unknown-parameter failure message followed by the
                // arguments.
                return unknownParameter(args);
            }
            return new CommandResponse(args[0] + "\t" + value);

        case 2:
            if (!checkName(args[0])) {
                return new CommandResponse(getResource(105) + args[0], false);
            }
            map.put(args[0], args[1]);
            return new CommandResponse();

        default:
            // More than two arguments shows the usage. A value containing spaces must be quoted to
            // stay one token, e.g. set title "a b".
            throw new ArgumentCountException(args);
        }
    }
}
