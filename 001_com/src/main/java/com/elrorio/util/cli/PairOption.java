package com.elrorio.util.cli;

import com.elrorio.util.Assert;
import com.elrorio.util.ListIterator;

/**
 * Command line option with a parameter (i.e. option and parameter are two separate command line arguments).
 */
public class PairOption extends AbstractOption {

    private String parameter;

    /**
     * Creates instance of option. Option parameter name is set to "".
     *
     * @param name     command line option argument name.
     * @param required is option required.
     * @param position option position.
     */
    public PairOption(String name, boolean required, int position) {
        // With the empty parameter name, the usage text shows as "name <>".
        this(name, "", required, position);
    }

    /**
     * Creates instance of option.
     *
     * @param name      command line option name.
     * @param parameter option parameter name.
     * @param required  is option required.
     * @param position  option position.
     */
    public PairOption(String name, String parameter, boolean required, int position) {
        super(name, required, position);

        Assert.notNull(parameter);

        this.parameter = parameter;
    }

    /**
     * @return option parameter name.
     */
    public String getParameter() {
        return parameter;
    }

    protected String getOptionString() {
        return name + " " + OPEN_PARAMETER_BRACE + parameter + CLOSE_PARAMETER_BRACE;
    }

    protected String optionFound(Argument option, ListIterator i) {
        // Marks the option token itself as claimed before its value is read.
        super.optionFound(option, i);

        // The argument right after the option name is taken as its value.
        Argument value = (Argument) i.next();

        // An argument already claimed by another option cannot serve as this option's value.
        Assert.isFalse(value.parsed, "Missing option value.");

        value.parsed = true;

        return value.value;
    }

}
