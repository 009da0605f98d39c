package com.elrorio.inet.util;

/**
 * A name=value pair, such as a parameter of a yEnc header line.
 */
public class NVPair {

    private final String name;
    private final String value;

    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
