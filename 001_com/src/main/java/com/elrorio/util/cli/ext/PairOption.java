/*
 * Reads a named option whose value is the token right after the name. The value is converted to
 * Integer, Long or Boolean, or kept as a String, according to the Type chosen by the factory
 * methods. The nested Parser finds the first unclaimed token equal to the name, takes the next
 * token as the value, converts it through Type.cast and marks both tokens parsed. A missing
 * required option, or a value that fails conversion, ends parsing with InvalidArgumentsException.
 */
package com.elrorio.util.cli.ext;

import com.elrorio.util.ListIterator;
import com.elrorio.util.Parameters;

public class PairOption<T> implements Option {

    private final String name;
    private final Type type;
    private final boolean required;
    /**
     * Holds the converted value. Null means the option was not found, which is what present()
     * tests.
     */
    private T value;

    public static PairOption<String> stringOption(String name, boolean required) {
        return new PairOption<String>(name, Type.STRING, required);
    }

    public static PairOption<Integer> integerOption(String name, boolean required) {
        return new PairOption<Integer>(name, Type.INTEGER, required);
    }

    public static PairOption<Long> longOption(String name, boolean required) {
        return new PairOption<Long>(name, Type.LONG, required);
    }

    public static PairOption<Boolean> booleanOption(String name, boolean required) {
        return new PairOption<Boolean>(name, Type.BOOLEAN, required);
    }

    protected PairOption(String name, Type type, boolean required) {
        Parameters.assertNotNull(name);
        this.name = name;
        Parameters.assertNotNull(type);
        this.type = type;
        this.required = required;
    }

    public String name() {
        return name;
    }

    /**
     * This field is only hit only for the mandatory not provided case.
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

    public T value() {
        return value;
    }

    public T value(T defaultValue) {
        return present() ? value() : defaultValue;
    }

    public void setValue(String value) {
        // May throw when the text does not parse. For example, "abc" for an INTEGER option makes
        // Integer.valueOf throw NumberFormatException, which the Parser wraps in
        // InvalidArgumentsException.
        this.value = type.cast(value);
    }

    @Override
    public String toString() {
        return "PairOption {" +
               "name='" + name + '\'' +
               ", type=" + type +
               ", required=" + required +
               ", value=" + value +
               '}';
    }

    // ************************************************************************
    // Parser
    // ************************************************************************

    public static class Parser implements OptionParser {

        public void parse(Option option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
            PairOption targetOption = (PairOption) option;
            String optionName = targetOption.name();

            argumentIterator.reset();
            while (argumentIterator.hasNext()) {
                Argument argument = argumentIterator.next();
                // Matching is exact on the whole token. If the name is the last argument there is
                // no value to take, so the option counts as absent; with ["-n"], a required "-n"
                // then fails as not found.
                if (!argument.parsed() && optionName.equals(argument.value()) && argumentIterator.hasNext()) {
                    Argument valueArgument = argumentIterator.next();
                    // A value token already claimed by an earlier option counts as a missing value
                    // and is not reused.
                    assertNotParsed(targetOption, valueArgument);
                    // Conversion runs before the tokens are marked, so a failed conversion throws
                    // before either token is marked parsed.
                    setOptionValue(targetOption, valueArgument.value());
                    argument.setParsed();
                    valueArgument.setParsed();
                    return;
                }
            }
            assertRequiredOptionFound(targetOption);
        }

        private void assertNotParsed(PairOption option, Argument argument) throws InvalidArgumentsException {
            if (argument.parsed()) {
                throw new InvalidArgumentsException(String.format("Option [%s] does not have required argument.", option.name()));
            }
        }

        private void setOptionValue(PairOption option, String value) throws InvalidArgumentsException {
            try {
                option.setValue(value);
            } catch (Exception e) {
                throw new InvalidArgumentsException(String.format("Invalid option [%s] argument type.", option.name()));
            }
        }

        private void assertRequiredOptionFound(PairOption option) throws InvalidArgumentsException {
            if (option.required()) {
                throw new InvalidArgumentsException(String.format("Required option [%s] not found.", option.name()));
            }
        }

    }

    // ************************************************************************
    // Type
    // ************************************************************************

    public static enum Type {

        /**
         * Each constant converts the raw text. The cast to T is unchecked, so the factory method's
         * type argument and its Type must agree.
         */
        STRING {
            public <T> T cast(String value) {
                return (T) value;
            }
        },

        /**
         * Integer.valueOf rejects text outside the int range, such as "3000000000", which then
         * surfaces as an invalid argument type.
         */
        INTEGER {
            public <T> T cast(String value) {
                return (T) Integer.valueOf(value);
            }
        },

        LONG {
            public <T> T cast(String value) {
                return (T) Long.valueOf(value);
            }
        },

        BOOLEAN {
            public <T> T cast(String value) {
                // Boolean.valueOf never throws. Only "true" in any letter case gives true, so
                // "yes" or "1" become false without an error.
                return (T) Boolean.valueOf(value);
            }
        };

        public abstract <T> T cast(String value);

    }

}
