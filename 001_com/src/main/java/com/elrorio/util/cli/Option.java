package com.elrorio.util.cli;

import com.elrorio.util.ListIterator;

/**
 * A command line option. Options are ordered by their position.
 */
public interface Option extends Comparable {

    String getName();

    boolean isRequired();

    /**
     * The argument index of the option, or Integer.MAX_VALUE for an option that may appear
     * anywhere.
     */
    int getPosition();

    /**
     * Finds the option among the arguments, marks the arguments it takes as parsed and returns
     * its value; null when an optional option is absent.
     */
    String parse(ListIterator i);

    int compareTo(Option that);
}
