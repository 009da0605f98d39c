/*
 * Represents a bare flag whose presence is all that matters. The nested Parser looks for the first
 * unclaimed token equal to the flag name, records presence and marks that token parsed. If none is
 * found and the flag is required, it fails with InvalidArgumentsException.
 */
package com.elrorio.util.cli.ext;

import com.elrorio.util.ListIterator;
import com.elrorio.util.Parameters;

public class SingleOption implements Option {

    private final String name;
    private final boolean required;
    /**
     * Unlike the other options, presence is kept in its own field. reset clears it, and parsing
     * never sets it back to false.
     */
    private boolean present;

    public SingleOption(String name, boolean required) {
        Parameters.assertNotNull(name);
        this.name = name;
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
        return present;
    }

    @Override
    public void reset() {
        present = false;
    }

    public void setPresent() {
        this.present = true;
    }

    @Override
    public String toString() {
        return "SingleOption {" +
               "name='" + name + '\'' +
               ", required=" + required +
               ", present=" + present +
               '}';
    }

    // ************************************************************************
    // Parser
    // ************************************************************************

    public static class Parser implements OptionParser {

        public void parse(Option option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException {
            SingleOption targetOption = (SingleOption) option;
            String optionName = targetOption.name();

            argumentIterator.reset();
            while (argumentIterator.hasNext()) {
                Argument argument = argumentIterator.next();
                // Only the first matching token is claimed. A repeated flag such as ["-v", "-v"]
                // leaves the second copy unparsed and raises no error.
                if (!argument.parsed() && optionName.equals(argument.value())) {
                    targetOption.setPresent();
                    argument.setParsed();
                    return;
                }
            }
            // Reached only when no unclaimed token matched, including when an earlier option
            // already took the flag's token as its value.
            assertRequiredOptionFound(targetOption);
        }

        private void assertRequiredOptionFound(SingleOption option) throws InvalidArgumentsException {
            if (option.required()) {
                throw new InvalidArgumentsException(String.format("Required option [%s] not found.", option.name()));
            }
        }

    }

}
