/*
 * Sends command-line parsing to a parser chosen by each option's exact class. The service wraps
 * the raw strings into fresh Argument objects, then hands the same iterator to each option's
 * parser in the order the options were passed. Parsers mark the tokens they claim, so an earlier
 * option wins any token a later one would also match. Tokens that no option claims are left as
 * they are and raise no error.
 */
package com.elrorio.util.cli.ext;

import com.elrorio.util.ListIterator;
import com.elrorio.util.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandLineService {

    /**
     * These parser instances are shared by every service built from defaultService; the parser
     * classes shown keep no fields of their own.
     */
    private static final Entry[] DEFAULT_ENTRIES = new Entry[] {
            new Entry(SingleOption.class, new SingleOption.Parser()),
            new Entry(MutuallyExclusiveOption.class, new MutuallyExclusiveOption.Parser()),
            new Entry(PairOption.class, new PairOption.Parser()),
            new Entry(ArbitraryPairOption.class, new ArbitraryPairOption.Parser()),
    };

    /**
     * Keyed by concrete class, so lookup matches getClass() exactly: an instance of a subclass of
     * a registered option class is not found.
     */
    private final Map<Class, Entry> entries = new HashMap<Class, Entry>();

    public static CommandLineService defaultService() {
        return new CommandLineService(DEFAULT_ENTRIES);
    }

    public CommandLineService(Entry... entries) {
        initEntries(entries);
    }

    public boolean supports(Option option) {
        return supports(option.getClass());
    }

    @SuppressWarnings({"unchecked"})
    public boolean supports(Class optionClass) {
        return entries.containsKey(optionClass);
    }

    /**
     * Option order matters. With a PairOption named "-o" before a SingleOption named "x", the
     * arguments ["-o", "x"] give "x" to the pair as its value, and the single option then finds
     * nothing. Options are never reset here, so values from an earlier call stay unless the caller
     * resets them.
     */
    public void parse(String[] arguments, Option... options) throws InvalidArgumentsException {
        ListIterator<Argument> argumentIterator = iteratorFor(arguments);
        parse(options, argumentIterator);
    }

    @Override
    public String toString() {
        return "CommandLineFactory {" +
               "entries=" + entries +
               '}';
    }

    // ************************************************************************
    // Misc.
    // ************************************************************************

    @SuppressWarnings({"unchecked"})
    private void initEntries(Entry[] entries) {
        for (Entry entry : entries) {
            // A repeated option class replaces the earlier entry, so the last one given wins.
            this.entries.put(entry.optionClass, entry);
        }
    }

    private ListIterator<Argument> iteratorFor(String[] arguments) {
        List<Argument> data = new ArrayList<Argument>();
        for (String argument : arguments) {
            // New Argument objects are made on each call, so parsed flags never carry over between
            // parse calls. A null string fails the Argument constructor's assertion.
            data.add(new Argument(argument));
        }
        return new ListIterator<Argument>(data);
    }

    @SuppressWarnings({"unchecked"})
    private void parse(Option[] options, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
        // Options are processed one by one, so an exception leaves the earlier options already
        // filled in.
        for (Option option : options) {
            parse(option, argumentIterator);
        }
    }

    private void parse(Option option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
        Entry entry = entryFor(option);
        entry.parser.parse(option, argumentIterator);
    }

    @SuppressWarnings({"unchecked"})
    private Entry entryFor(Option option) {
        Entry entry = entries.get(option.getClass());
        if (entry == null) {
            // An unregistered option class raises an unchecked IllegalArgumentException rather
            // than InvalidArgumentsException, so callers that catch only the latter will not see
            // it.
            throw new IllegalArgumentException("Unsupported option: " + option);
        }
        return entry;
    }

    // ************************************************************************
    // Entry
    // ************************************************************************

    @SuppressWarnings({"unchecked"})
    public static class Entry {

        public final Class optionClass;
        public final OptionParser parser;

        @SuppressWarnings({"unchecked"})
        public Entry(Class optionClass, OptionParser parser) {
            Parameters.assertNotNull(optionClass);
            this.optionClass = optionClass;
            Parameters.assertNotNull(parser);
            this.parser = parser;
        }

        @Override
        public String toString() {
            return "Entry {" +
                   "optionClass=" + optionClass +
                   ", parser=" + parser +
                   '}';
        }

    }

}
