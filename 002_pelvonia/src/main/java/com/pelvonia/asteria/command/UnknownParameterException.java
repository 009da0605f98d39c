/*
 * Builds its message from the localized text under key "1" followed by the offending parameter or
 * parameters.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

public class UnknownParameterException extends CommandException {
    private static final long serialVersionUID = 6563999766860057968L;

    public UnknownParameterException(String param) {
        super(CommandInfo.resource.getString(Integer.toString(1)) + param);
    }
    
    /**
     * This is static because it runs inside the super(...) argument, before the instance exists.
     * Each argument is preceded by one space, so {"a", "b"} gives the text followed by " a b".
     */
    private static final String init(String[] args) {
        StringBuilder buf = new StringBuilder(64);
        buf.append(CommandInfo.resource.getString(Integer.toString(1)));
        for (int i = 0; i < args.length; i++) {
            buf.append(' ').append(args[i]);
        }
        return buf.toString();
    }

    public UnknownParameterException(String[] args) {
        super(init(args));
    }
}
