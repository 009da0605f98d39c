package com.elrorio.inet.terminal;

/**
 * The US ASCII character set: characters are shown as received.
 */
public class USAscii extends CharSet {

    private static final USAscii INSTANCE = new USAscii();

    public static USAscii getInstance() {
        return INSTANCE;
    }

    private USAscii() {
    }

    public char translate(char c) {
        return c;
    }
}
