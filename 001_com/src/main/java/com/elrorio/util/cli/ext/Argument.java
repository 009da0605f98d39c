/*
 * Wraps one command-line token with a parsed flag that option parsers set when they claim the
 * token. The flag only goes from false to true, which keeps two options from consuming the same
 * token.
 */
package com.elrorio.util.cli.ext;

import com.elrorio.util.Parameters;

public class Argument {

    private final String value;
    private boolean parsed;

    public Argument(String value) {
        Parameters.assertNotNull(value);
        this.value = value;
        this.parsed = false;
    }

    public String value() {
        return value;
    }

    public boolean parsed() {
        return parsed;
    }

    public void setParsed() {
        this.parsed = true;
    }

    @Override
    public String toString() {
        return "Argument {" +
               "value='" + value + '\'' +
               ", parsed=" + parsed +
               '}';
    }

}
