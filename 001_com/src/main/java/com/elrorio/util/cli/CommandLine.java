package com.elrorio.util.cli;

import com.elrorio.util.ListIterator;
import com.elrorio.util.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command line parser.
 */
public class CommandLine {

    /**
     * Maps each option to its parsed value, where null means not set. Options that are equal share
     * one entry.
     */
    private final Map<Option, String> options = new HashMap<Option, String>();

    /**
     * Creates instance of command line parser, which will be associated with certain options.
     *
     * @param options command line options.
     */
    public CommandLine(Option... options) {
        for (Option option : options) {
            // Every option starts out unset until setArguments runs.
            this.options.put(option, null);
        }
    }

    /**
     * Creates instance of command line parser, which will be associated with certain options.
     *
     * @param options command line options.
     */
    public CommandLine(Collection<Option> options) {
        this(options.toArray(new Option[options.size()]));
    }

    /**
     * Sets and parses command line arguments.
     *
     * @param arguments command line arguments (not <code>null</code>).
     */
    public void setArguments(String[] arguments) {
        Parameters.assertNotNull(arguments);

        parseArguments(arguments);
    }

    /**
     * @return all command line options.
     */
    public Option[] getOptions() {
        Collection<Option> keys = options.keySet();

        return keys.toArray(new Option[keys.size()]);
    }

    /**
     * @param option option for which value should be returned (not <code>null</code>).
     * @return option value, or <code>null</code> if option is not set.
     */
    public String getOptionValue(Option option) {
        return options.get(option);
    }

    /**
     * @param option option to check.
     * @return <code>true</code> if option is set, <code>false</code> otherwise.
     */
    public boolean isSet(Option option) {
        return getOptionValue(option) != null;
    }

    /**
     * Produces a string with a concatenation of all options (sorted by option position).
     *
     * @return options string.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        Option[] options = getOptions();

        // Sorted by position, so the output order does not depend on the map's iteration order.
        Arrays.sort(options);

        for (int i = 0; i < options.length; i++) {
            if (i > 0) {
                buffer.append(" ");
            }

            buffer.append(options[i]);
        }

        return buffer.toString();
    }

    private void parseArguments(String[] arguments) {
        ListIterator<Argument> argumentsIterator = iteratorFor(arguments);

        // Options are parsed in HashMap key order, not in position order. Each one sees the
        // arguments already claimed by the options before it.
        Set<Option> options = this.options.keySet();

        for (Option option : options) {
            String value = option.parse(argumentsIterator);

            // If an option throws on a missing required argument, the options not yet reached keep
            // their previous values.
            this.options.put(option, value);
        }
    }

    private ListIterator<Argument> iteratorFor(String[] arguments) {
        List<Argument> data = new ArrayList<Argument>();

        // New Argument objects are made on every call, so the parsed flags from an earlier call
        // never carry over.
        for (String argument : arguments) {
            data.add(new Argument(argument));
        }

        return new ListIterator<Argument>(data);
    }

    /**
     * Signals unsupported command line arguments.
     */
    public static class UnsupportedArgumentsException extends RuntimeException {

        /**
         * Creates instance of exception.
         */
        public UnsupportedArgumentsException() {
        }

        /**
         * Creates instance of exception.
         *
         * @param message message of exception.
         */
        public UnsupportedArgumentsException(String message) {
            super(message);
        }

        /**
         * Creates instance of exception.
         *
         * @param message message of exception.
         * @param cause   cause of exception.
         */
        public UnsupportedArgumentsException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Creates instance of exception.
         *
         * @param cause cause of exception.
         */
        public UnsupportedArgumentsException(Throwable cause) {
            // Falls back to the cause's toString when it has no message, so the message is never
            // null because of it.
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }

    }

}
