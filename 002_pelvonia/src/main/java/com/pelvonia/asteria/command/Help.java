package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * "help" CLI command.
 */
public class Help extends Command implements CommandInfo {
    /** 改行前のコマンド数の基本数. */
    private static final int COMMAND_COUNT = 8;

    /**
     * Constructor.
     */
    public Help() {
        this("help");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public Help(String name) {
        super(name);
        setHelp(getResource(112));
        setUsage(name + " [COMMAND]");
    }

    /**
     * With no arguments this lists every visible command. Otherwise it shows help for the first
     * argument only and ignores the rest.
     */
    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        if (args.length == 0) {
            return getHelpResponse();
        } else {
            return getCommandHelp(args[0]);
        }
    }

    /**
     * Retrieves command list.
     * @return command list.
     */
    protected List<String> getCommandList() {
        // Built from the owner's command map, so the unknown-command handler and hidden commands
        // are not listed.
        Iterator<Command> it = getOwner().getCommandMap().values().iterator();
        ArrayList<String> list = new ArrayList<String>();
        while (it.hasNext()) {
            Command command = it.next();
            if (!command.isHidden()) {
                list.add(command.getName());
            }
        }
        return list;
    }

    /**
     * Retrieves the help response.
     * @return help response.
     * @throws CommandException command exception.
     */
    protected HelpResponse getHelpResponse() throws CommandException {
        return new HelpResponse(getCommandList());
    }
    /**
     * Retrieves help message for specific command.
     * @param name command name.
     * @return help message.
     * @throws CommandException command exception.
     */
    protected CommandResponse getCommandHelp(String name) throws CommandException {
        // The lookup follows the tool's case rule, so "HELP" finds help unless the tool is case
        // sensitive.
        Command command = getOwner().getCommand(name);
        if (command == null) {
            return new CommandResponse(getResource(113) + name, false);
        }
        // The output is the name, the help text and the "usage: ..." line, each on its own line.
        return new CommandResponse(command.getName() + "\n" + command.getHelp() + "\n" + command.getUsage());
    }
    /**
     * Help response command class.
     */
    public static class HelpResponse extends CommandResponse {
        /** Serial version UID. */
        private static final long serialVersionUID = 1254302621996130004L;
        private List<String> _list;
        /**
         * Constructor.
         * @param list list of command name.
         */
        public HelpResponse(List<String> list) {
            // The list is copied before sorting, so the caller's list is not reordered.
            _list = new ArrayList<String>(list);
            Collections.sort(_list);
        }
        /**
         * Constructor.
         * @param list1 list1
         * @param list2 list2
         */
        public HelpResponse(List<String> list1, List<String> list2) {
            // Adds only names from the second list that are not already present, then sorts.
            // Repeats within list1 are kept.
            _list = new ArrayList<String>(list1.size() + list2.size());
            _list.addAll(list1);
            for (int i = 0; i < list2.size(); i++) {
                String o = list2.get(i);
                if (!_list.contains(o)) {
                    _list.add(o);
                }
            }
            Collections.sort(_list);
        }
        /**
         * Retrieves the command name list.
         * @return command name list.
         */
        public List<String> getCommandList() {
            return _list;
        }
        /**
         * Retrieves the message with command names.
         */
        @Override
        public String getMessage() {
            // A newline follows the names at index 8, 16, 24 and so on, and a tab follows every
            // other name. For example, ten names give nine on the first row and one on the next.
            StringBuilder  buf = new StringBuilder(); 
            
            for (int i = 0; i < _list.size(); i++) {
                buf.append(_list.get(i));
                if (i != 0 && (i % COMMAND_COUNT) == 0) {
                    buf.append('\n');
                } else {
                    buf.append('\t');
                }
            }
            return buf.toString();
        }
    }
}
