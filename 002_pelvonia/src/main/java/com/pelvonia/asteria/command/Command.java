package com.pelvonia.asteria.command;

import java.util.ResourceBundle;

/**
 * Abstract class of CLI command.
 */
public abstract class Command {
    private String _name = null;
    private CommandTool _owner = null;
    private boolean _bFold = true;
    private String _help = null;
    private String _usage = null;
    /**
     * Each command loads the bundle itself. getResource raises MissingResourceException for an
     * unknown key.
     */
    private ResourceBundle _resource = ResourceBundle.getBundle("com.pelvonia.asteria.command.resource.CommandInfoResourceBundle");
    /**
     * Constructor.
     * @param name command name.
     */
    protected Command(String name) {
        _name = name;
        // Until setUsage is called the usage is just the name, shown as "usage: NAME".
        _usage = name;
    }
    /**
     * Retrieves command name.
     * @return command name.
     */
    public String getName() {
        return _name;
    }
    /**
     * Retrieves command help.
     * @return command help.
     */
    public String getHelp() {
        // Help that was never set reads as an empty string rather than null.
        return _help == null ? "" : _help;
    }
    /**
     * Sets command help.
     * @param value command help.
     */
    public void setHelp(String value) {
        _help = value;
    }
    /**
     * Retrieves command usage.
     * @return command usage.
     */
    public String getUsage() {
        return "usage: " + _usage;
    }
    /**
     * Sets command usage.
     * @param value command usage.
     */
    public void setUsage(String value) {
        _usage = value;
    }
    /**
     * Hidden command or not.
     * @return <code>true</code> if command is hidden, otherwise <code>false</code>.
     */
    public boolean isHidden() {
        return false;
    }
    /**
     * Runs the command.
     * @param cmd command name.
     * @param args command arguments.
     * @return command response.
     * @throws CommandException throws when command must be failed.
     */
    public abstract CommandResponse run(String cmd, String[] args) throws CommandException;
    /**
     * Invoked for this command or not.
     * @param command command name.
     * @return <code>true</code> if command is this command, otherwise <code>false</code>.
     */
    boolean isThisCommand(String command) {
        // Only the argument is lowercased, so a name with upper-case letters never matches here.
        return _name.equals(command.toLowerCase());
    }
    /**
     * Sets owner tool.
     * @param owner owner tool.
     */
    void setOwner(CommandTool owner) {
        // Called by CommandTool.addCommand and setUnknownCommand. Before that, getOwner returns
        // null.
        _owner = owner;
    }
    /**
     * Retrieves owner tool.
     * @return owner tool.
     */
    protected CommandTool getOwner() {
        return _owner;
    }
    /**
     * Display fold or not.
     * @return <code>true</code> if fold, otherwise <code>false</code> .
     */
    public boolean isFold() {
        return _bFold;
    }
    /**
     * Sets fold or not.
     * @param value fold or not.
     */
    public void setFold(boolean value) {
        _bFold = value;
    }
    /**
     * Returns error response.
     * @param args command arguments.
     * @return error response.
     * @throws CommandException command exception.
     */
    public CommandResponse unknownParameter(String[] args) throws CommandException {
        // The message is resource 1 followed by each argument after a space, and the response is
        // marked as failed. For example, {"a","b"} gives resource 1 plus " a b".
        StringBuilder buf = new StringBuilder(64);
        buf.append(getResource(1));
        for (int i = 0; i < args.length; i++) {
            buf.append(' ').append(args[i]);
        }
        return new CommandResponse(buf.toString(), false);
    }
    /**
     * Retrieves the resource string.
     * @param code resource code string.
     * @return resource string.
     */
    public String getResource(int code) {
        return _resource.getString(Integer.toString(code));
    }
}
