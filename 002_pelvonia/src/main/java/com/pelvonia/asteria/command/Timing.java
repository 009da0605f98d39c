/*
 * Turns the owner's display of execution time on or off from the first argument. Only "on", in any
 * case, enables it, any other word disables it, and extra arguments are ignored.
 */
package com.pelvonia.asteria.command;

public class Timing extends Command {
    public Timing() {
        this("timing");
    }
    
    public Timing(String name) {
        super(name);
        setHelp(getResource(101));
        setUsage(name + " on|off");
    }

    public CommandResponse run(String cmd, String[] args)
                                    throws CommandException {
        if (args.length == 0) {
            throw new ArgumentCountException();
        }
        boolean b = args[0].equalsIgnoreCase("on");
        getOwner().setShowExecutionTime(b);
        return new CommandResponse();
    }
}
