/*
 * Captures one free-form name/value pair whose name token starts with a fixed prefix and whose
 * value is the next token. The nested Parser finds the first unclaimed token with the prefix and
 * takes the token after it as the value. It strips the prefix to get the name and marks both
 * tokens parsed, so later options skip them.
 */
package com.elrorio.util.cli.ext;

import com.elrorio.util.ListIterator;
import com.elrorio.util.Parameters;

public class ArbitraryPairOption implements Option {

    private String namePrefix;
    private String name;
    private String value;

    public ArbitraryPairOption(String namePrefix) {
        Parameters.assertNotNull(namePrefix);
        this.namePrefix = namePrefix;
    }

    public String namePrefix() {
        return namePrefix;
    }

    @Override
    public boolean present() {
        // Presence depends on value alone. init sets name and value together, so after parsing
        // both are null or both are set.
        return value != null;
    }

    @Override
    public void reset() {
        name = null;
        value = null;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    public void init(String name, String value) {
        Parameters.assertNotNull(name);
        this.name = name;
        Parameters.assertNotNull(value);
        this.value = value;
    }

    @Override
    public String toString() {
        return "ArbitraryPairOption {" +
               "prefix='" + namePrefix + '\'' +
               ", name='" + name + '\'' +
               ", value='" + value + '\'' +
               '}';
    }

    // ************************************************************************
    // Parser
    // ************************************************************************

    public static class Parser implements OptionParser {

        public void parse(Option option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
            ArbitraryPairOption targetOption = (ArbitraryPairOption) option;
            String optionNamePrefix = targetOption.namePrefix();

            argumentIterator.reset();
            while (argumentIterator.hasNext()) {
                Argument argument = argumentIterator.next();
                // Only the first match is taken. A prefixed token that is the last argument has no
                // value after it, so it is passed over and the option stays absent. Unlike the
                // other options, no required check follows the loop.
                if (!argument.parsed() && argument.value().startsWith(optionNamePrefix) && argumentIterator.hasNext()) {
                    Argument valueArgument = argumentIterator.next();
                    // The value token must still be free; if an earlier option already claimed it,
                    // the pair is rejected.
                    assertNotParsed(targetOption, valueArgument);
                    initOption(targetOption, argument, valueArgument);
                    argument.setParsed();
                    valueArgument.setParsed();
                    return;
                }
            }

        }

        private void assertNotParsed(ArbitraryPairOption option, Argument argument) throws InvalidArgumentsException {
            if (argument.parsed()) {
                throw new InvalidArgumentsException(String.format("Option [%s] does not have required argument.", option.name()));
            }
        }

        private void initOption(ArbitraryPairOption option, Argument nameArgument, Argument valueArgument) throws InvalidArgumentsException {
            // With prefix "-D", the token "-Dmode" yields name "mode". A token equal to the prefix
            // yields an empty name, which is rejected below.
            String name = nameArgument.value().substring(option.namePrefix().length());
            assertNameValid(name, nameArgument.value());
            option.init(name, valueArgument.value());
        }

        private void assertNameValid(String name, String fullName) throws InvalidArgumentsException {
            if (name.length() == 0) {
                throw new InvalidArgumentsException("Invalid arbitrary option name: " + fullName);
            }
        }

    }

}
