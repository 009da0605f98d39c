package com.elrorio.inet.scp.protocol.marshaling;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line.<br/><br/>
 *
 * This data object is used as a representation of the SCP command line which elements are extracted from. For more
 * information on structure and possible parameters refer to the SCP protocol specification document.
 */
public class CommandLine {

    /**
     * Path. This can be a filename, directory, or wildcard expression.
     */
    public final String path;

    /**
     * Options.
     */
    public final List<CommandOption> options;

    /**
     * Drops null elements so callers can pass "flag ? OPTION : null"; the order of the rest is
     * kept. A null array throws NullPointerException.
     */
    public static List<CommandOption> asList(CommandOption... options) {
        List<CommandOption> ret = new ArrayList<CommandOption>(options.length);
        for (CommandOption option: options)
            if (option != null)
                ret.add(option);
        return ret;
    }

    /**
     * Constructor.
     *
     * @param path Path. Cannot be {@code null}.
     * @param options Options. Cannot be {@code null}.
     */
    public CommandLine(String path, List<CommandOption> options) {
        // The list is stored as given, not copied, so later changes by the caller show up in
        // contains.
        this.path = path;
        this.options = options;
    }

    /**
     * Constructor.
     *
     * @param path Path. Cannot be {@code null}.
     * @param options Options. Cannot be {@code null}; {@code null} elements are skipped.
     */
    public CommandLine(String path, CommandOption... options) {
        this(path, asList(options));
    }

    /**
     * Duplicate entries make no difference to the answer.
     */
    public boolean contains(CommandOption option) {
        return options.contains(option);
    }

    @Override
    public String toString() {
        return "CommandLine {" +
                "path='" + path + '\'' +
                ", options=" + options +
                '}';
    }

}
