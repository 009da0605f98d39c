package com.elrorio.util.cli.ext;

/**
 * A command line option whose parser records what it found; reset clears that before a new
 * parse.
 */
public interface Option {

    boolean present();

    void reset();
}
