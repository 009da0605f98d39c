package com.elrorio.inet.terminal;

/**
 * A character set of the terminal (G0/G1): maps received characters to the characters shown.
 */
public abstract class CharSet {

    public abstract char translate(char c);
}
