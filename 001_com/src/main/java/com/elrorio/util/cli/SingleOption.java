package com.elrorio.util.cli;

/**
 * A command line option without a parameter; its value is the option token itself.
 */
public class SingleOption extends AbstractOption {

    public SingleOption(String name, boolean required, int position) {
        super(name, required, position);
    }

    public SingleOption(String name, boolean required) {
        this(name, required, Integer.MAX_VALUE);
    }
}
