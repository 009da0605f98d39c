package com.elrorio.util.cli;

import com.elrorio.util.Assert;
import com.elrorio.util.ListIterator;

public abstract class AbstractOption implements Option {

    protected static final String OPEN_BRACE = "[";
    protected static final String CLOSE_BRACE = "]";

    protected static final String OPEN_PARAMETER_BRACE = "<";
    protected static final String CLOSE_PARAMETER_BRACE = ">";

    protected String name;
    protected boolean required;
    protected int position;

    protected AbstractOption(String name, boolean required, int position) {
        Assert.isValidString(name);
        // Positions from 0 up to Integer.MAX_VALUE are accepted. Integer.MAX_VALUE itself marks an
        // option that is not tied to one index (see parse).
        Assert.inRangeInclusive(position, 0L, Integer.MAX_VALUE, "bad position");

        this.name = name;
        this.required = required;
        this.position = position;
    }

    /**
     * @return Option name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return <code>true</code> if option is required to be present in command line, <code>false</code> - otherwise.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * @return option position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Parses and returns option value.
     *
     * @param i command line arguments iterator.
     * @return option value.
     * @throws IllegalArgumentException in case of parsing (unknown option, missing required option/parameter).
     */
    public String parse(ListIterator i) {
        Assert.notNull(i);

        // An option at Integer.MAX_VALUE may appear anywhere in the arguments. Any other position
        // is looked up only at that exact index.
        return position != Integer.MAX_VALUE ? parsePositionedOption(i) : parseFreeOption(i);
    }

    /**
     * Compares this option with another one, ordering by options position.
     *
     * @param that another command line option.
     * @return a negative integer, zero, or a positive integer as this option is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Option that) {
        // Orders by position alone, so two options that are not equal can still compare as 0.
        return Integer.valueOf(getPosition()).compareTo(that.getPosition());
    }

    public int compareTo(Object o) {
        return compareTo((Option) o);
    }

    @SuppressWarnings({"RedundantIfStatement"})
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractOption that = (AbstractOption) o;

        if (position != that.position) return false;
        if (required != that.required) return false;
        if (!name.equals(that.name)) return false;

        return true;
    }

    public int hashCode() {
        int result;

        result = name.hashCode();
        // Combines the same fields that equals compares.
        result = 29 * result + (required ? 1 : 0);
        result = 29 * result + position;

        return result;
    }

    public String toString() {
        return required ? getOptionString() : OPEN_BRACE + getOptionString() + CLOSE_BRACE;
    }

    protected String parseFreeOption(ListIterator i) {
        // Starts from the first argument, wherever earlier options left the shared iterator.
        i.reset();

        while (i.hasNext()) {
            Argument argument = (Argument) i.next();

            // Arguments already claimed by another option are skipped, so one token is never taken
            // twice.
            if (found(argument.value) && !argument.parsed) {
                return optionFound(argument, i);
            }
        }

        return optionMissed();
    }

    protected String parsePositionedOption(ListIterator i) {
        try {
            i.index(position);

            Argument argument = (Argument) i.value();

            if (found(argument.value) && !argument.parsed) {
                return optionFound(argument, i);
            } else {
                return optionMissed();
            }
        } catch (Exception e) {
            // Any failure to reach the position, such as an index past the end, is treated as a
            // missing option. A required option then throws.
            return optionMissed();
        }
    }

    protected boolean found(String option) {
        return name.equals(option);
    }

    protected String optionFound(Argument argument, ListIterator i) {
        argument.parsed = true;

        return argument.value;
    }

    /**
     * An optional option gives null, which CommandLine reads as "not set".
     */
    protected String optionMissed() {
        if (required) {
            throw new IllegalArgumentException("Missing required option(s).");
        }

        return null;
    }

    protected String getOptionString() {
        return getName();
    }

}
