/*
 * Models a choice among a fixed set of literal values, of which at most one may appear in the
 * command line. The Parser picks the first unclaimed token that is in the set and checks that no
 * later unclaimed token is also in the set. It then stores the value and marks the token parsed.
 * If nothing matches and the option is required, parsing fails.
 */
package com.elrorio.util.cli.ext;

import com.elrorio.util.ListIterator;
import com.elrorio.util.Parameters;

import java.util.Arrays;
import java.util.List;

public class MutuallyExclusiveOption implements Option {

    private final List<String> values;
    private final boolean required;
    private String value;

    public static MutuallyExclusiveOption forValues(boolean required, String... values) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        return new MutuallyExclusiveOption(Arrays.asList(values), required);
    }

    public MutuallyExclusiveOption(List<String> values, boolean required) {
        Parameters.assertNotNull(values);
        this.values = values;
        this.required = required;
    }

    public List<String> values() {
        return values;
    }

    /**
     * This field is only hit only for the mandatory not provided case. In case an optional flag
     * is repeated the exception is thrown.
     * @return whether the option should be present in a command line or not.
     */
    public boolean required() {
        return required;
    }

    @Override
    public boolean present() {
        return value != null;
    }

    @Override
    public void reset() {
        value = null;
    }

    public String value() {
        return value;
    }

    public String value(String defaultValue) {
        // Returns the default only when parsing found no match.
        return present() ? value() : defaultValue;
    }

    public void setValue(String value) {
        // Rejects any value outside the set, so a stored value is always one of values.
        Parameters.assertTrue(accepts(value), "Invalid option value.");
        this.value = value;
    }

    public boolean accepts(String value) {
        // Matching uses List.contains, so it is exact and case-sensitive.
        return values.contains(value);
    }

    @Override
    public String toString() {
        return "MutuallyExclusiveOption {" +
               "values=" + values +
               ", required=" + required +
               ", value='" + value + '\'' +
               '}';
    }

    // ************************************************************************
    // Parser
    // ************************************************************************

    public static class Parser implements OptionParser {

        public void parse(Option option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
            MutuallyExclusiveOption targetOption = (MutuallyExclusiveOption) option;

            argumentIterator.reset();
            while (argumentIterator.hasNext()) {
                Argument argument = argumentIterator.next();
                if (!argument.parsed() && targetOption.accepts(argument.value())) {
                    // Only tokens after the match need checking, because earlier ones were either
                    // claimed already or not in the set. With values [start, stop], both ["start",
                    // "stop"] and ["start", "start"] throw. This scan moves the shared iterator to
                    // the end, which does not affect other options because each parser resets it
                    // first.
                    assertOptionNotRepeated(targetOption, argumentIterator);
                    targetOption.setValue(argument.value());
                    argument.setParsed();
                    return;
                }
            }
            // Reached only when no unclaimed token matched; an optional option is simply left
            // absent.
            assertRequiredOptionFound(targetOption);
        }

        private void assertOptionNotRepeated(MutuallyExclusiveOption option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
            while (argumentIterator.hasNext()) {
                Argument argument = argumentIterator.next();
                if (!argument.parsed() && option.accepts(argument.value())) {
                    throw new InvalidArgumentsException(String.format("Ambiguous arguments found for mutually exclusive option [%s].", option.values()));
                }
            }
        }

        private void assertRequiredOptionFound(MutuallyExclusiveOption option) throws InvalidArgumentsException {
            if (option.required()) {
                throw new InvalidArgumentsException(String.format("Required option [%s] not found.", option.values()));
            }
        }

    }

}
