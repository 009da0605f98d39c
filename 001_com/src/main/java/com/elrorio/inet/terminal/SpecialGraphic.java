package com.elrorio.inet.terminal;

/**
 * The DEC special graphics character set: the characters 0x5F to 0x7E show as line drawing and
 * other symbols; all others as received.
 */
public class SpecialGraphic extends CharSet {

    private static final SpecialGraphic INSTANCE = new SpecialGraphic();

    /**
     * The symbols for 0x5F ('_') to 0x7E ('~').
     */
    private static final String GRAPHICS =
        " \u25C6\u2592\u2409\u240C\u240D\u240A\u00B0\u00B1\u2424\u240B\u2518\u2510\u250C\u2514\u253C" +
        "\u23BA\u23BB\u2500\u23BC\u23BD\u251C\u2524\u2534\u252C\u2502\u2264\u2265\u03C0\u2260\u00A3\u00B7";

    public static SpecialGraphic getInstance() {
        return INSTANCE;
    }

    private SpecialGraphic() {
    }

    public char translate(char c) {
        return c >= 0x5F && c <= 0x7E ? GRAPHICS.charAt(c - 0x5F) : c;
    }
}
