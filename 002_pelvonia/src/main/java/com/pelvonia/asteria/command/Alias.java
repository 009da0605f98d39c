/*
 * Implements the alias command, which reads and edits the owning CommandTool's alias map.
 * CommandTool.execute replaces each token that is a key in that map with its value before
 * dispatching, so entries set here change later command lines. The argument count picks the
 * action: list all, show one, or define one.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * "alias" CLI command.
 */
public class Alias extends Command implements CommandInfo {
    /**
     * Constructor.
     */
    public Alias() {
        this("alias");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public Alias(String name) {
        super(name);
        setHelp(getResource(108));
        setUsage(name + " [ALIAS] [WORD]");
    }

    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        Map<String, String> map = getOwner().getAliasMap();
        String value;
        switch (args.length) {
        case 0:
            // Names are sorted so the listing is stable, giving one name-tab-value line each; an
            // empty map yields an empty message, which execute does not print.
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
            value = map.get(args[0]);
            if (value == null) {
                return new CommandResponse(getResource(109) + args[0], false);
            }
            return new CommandResponse(args[0] + "\t" + value);

        case 2:
            // An existing alias is overwritten; substitution works on whole tokens, e.g. with exit
            // mapped to quit, typing exit runs quit.
            map.put(args[0], args[1]);
            return new CommandResponse();

        default:
            throw new ArgumentCountException();
        }
    }
}
