/*
 * Groups named child commands under one command word and dispatches to them. The first argument
 * picks the child and the remaining arguments are passed on to it, while calling with no arguments
 * yields a sorted listing of the children with their help text. Children are kept in a map keyed
 * by name, lowercased when the group ignores case. Both addCommand and setOwner hand the group's
 * owner to the children, so they share it whichever is called first.
 */
package com.pelvonia.asteria.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubCommand extends Command {
    private Map<String, Command>  _map = new HashMap<>();
    private boolean _bCaseSensitive = true;
    
    public SubCommand(String name) {
        super(name);
    }
    
    public SubCommand(String name, boolean bCaseSensitive) {
        super(name);
        _bCaseSensitive = bCaseSensitive;
    }

    public boolean isCaseSensitive() {
        return _bCaseSensitive;
    }
    
    public void addCommand(Command command) {
        String name = command.getName();
        // This lowercasing must match the one in getCommand, so that "Show" and "show" name the
        // same child when case is ignored.
        if (!_bCaseSensitive) {
            name = name.toLowerCase();
        }
        if (_map.put(name, command) != null) {
            throw new IllegalStateException(command.getName());
        }
        command.setOwner(getOwner());
    }
    
    void setOwner(CommandTool owner) {
        super.setOwner(owner);
        // Pushes the new owner down to every child that was added before the owner was set.
        for (Iterator<Command> it = _map.values().iterator(); it.hasNext(); ) {
            Command cmd = it.next();
            cmd.setOwner(owner);
        }
    }
    
    protected Command getCommand(String name) {
        if (!_bCaseSensitive) {
            name = name.toLowerCase();
        }
        return _map.get(name);
    }

    public CommandResponse run(String cmd, String[] args)
                                throws CommandException {
        switch (args.length) {
        case 0:             // <command>
            return new ListCommandResponse(listSubCommand());
        default:            // <command> <command> ...
            String name = args[0];
            Command command = getCommand(name);
            if (command == null) {
                return unknownParameter(args);
            }
            else {
                // Example: args {"show", "a", "b"} runs the "show" child with name "show" and
                // arguments {"a", "b"}. The name passed on is the one as typed, not lowercased.
                String[] sub = new String[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    sub[i - 1] = args[i];
                }
                return command.run(name, sub);
            }
        }
    }
    
    public ListItem.Item[] listSubCommand() throws CommandException {
        // Keys are sorted in natural String order, so when case is ignored the listing shows the
        // lowercased names.
        ArrayList<String> list = new ArrayList<>(_map.keySet());
        Collections.sort(list);
        ListItem.Item[] ret = new ListItem.Item[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            Command sub = _map.get(name);
            ret[i] = new ListItem.Item(name);
            ret[i].add(sub.getHelp());
        }
        return ret;
    }
}
