/*
 * Implements a list command that dispatches to registered ListItem subcommands by its first
 * argument, and with no argument lists those subcommands as name and help rows. Each added item is
 * linked back so that its getOwner resolves through this command's owner.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * "list" CLI command.
 */
public class ListCommand extends ListItem implements CommandInfo {
    private Map<String, ListItem> _map = new HashMap<String, ListItem>();
    /**
     * Constructor.
     */
    public ListCommand() {
        this("list");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public ListCommand(String name) {
        super(name);
        setHelp(getResource(111));
        setUsage(getName() + " [OPTIONS]");
    }

    /**
     * Adds list command item.
     * @param list list command item.
     */
    public void addCommand(ListItem list) {
        // A name already registered makes this throw IllegalArgumentException, and setListCommand
        // is not called for the new item.
        if (_map.put(list.getName(), list) != null) {
            throw new IllegalArgumentException();
        }
        list.setListCommand(this);
    }

    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        switch (args.length) {
        case 0:
            return super.run(cmd, args);

        default:
            ListItem list = _map.get(args[0]);
            if (list == null) {
                return unknownParameter(args);
            }
            // Strips the subcommand name so the item gets only its own arguments, e.g. "list users
            // -a" runs the users item with cmd "users" and args {"-a"}.
            String args2[] = new String[args.length - 1];
            System.arraycopy(args, 1, args2, 0, args2.length);
            return list.run(args[0], args2);
        }
    }

    @Override
    public Item[] list(String[] args) throws CommandException {
        // Sorted keys give rows in name order, and each Item holds the name then the help text:
        // two columns for ListCommandResponse.
        ArrayList<String> keys = new ArrayList<String>(_map.keySet());
        Collections.sort(keys);
        Item[] ret = new Item[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            ListItem list = _map.get(keys.get(i));
            ret[i] = new Item(list.getName());
            ret[i].add(list.getHelp());
        }
        return ret;
    }
}
