package com.elrorio.util.cli.ext;

import com.elrorio.util.ListIterator;

/**
 * Finds one kind of option among the command line arguments and fills the option in.
 */
public interface OptionParser {

    void parse(Option option, ListIterator<Argument> argumentIterator) throws InvalidArgumentsException;
}
