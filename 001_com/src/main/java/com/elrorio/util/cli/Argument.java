/*
 * Wraps one command-line argument string with a parsed flag, which option parsing sets when it
 * consumes the argument, so that a later option skips it or rejects it as its value.
 */
package com.elrorio.util.cli;

import com.elrorio.util.Parameters;

public class Argument {

    public final String value;
    public boolean parsed;

    public Argument(String value) {
        Parameters.assertNotNull(value);

        this.value = value;
        this.parsed = false;
    }

    public String toString() {
        return new StringBuilder()
                .append("Argument {")
                .append("value='")
                .append(value)
                .append('\'')
                .append(", parsed=")
                .append(parsed)
                .append('}')
                .toString();
    }

}
