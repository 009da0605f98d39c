package com.pelvonia.asteria.command;

/**
 * "quit" CLI command.
 */
public class Quit extends Command {
    /**
     * Constructor.
     */
    public Quit() {
        this("quit");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public Quit(String name) {
        super(name);
        // No usage is set, so the usage line is just the name.
        setHelp(getResource(107));
    }

    @Override
    public CommandResponse run(String cmd, String[] args) {
        // Only clears the tool's continue flag, so the loop stops after this command returns.
        getOwner().quit();
        return termProc(args);
    }

    /**
     * Returns the last response.
     * @param args command arguments.
     * @return last response.
     */
    protected CommandResponse termProc(String[] args) {
        // Hook for subclasses. A null message prints nothing.
        return new CommandResponse();
    }
}
