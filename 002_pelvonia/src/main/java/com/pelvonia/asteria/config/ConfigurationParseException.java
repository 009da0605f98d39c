/*
 * Checked exception with a plain message, thrown by Configuration.parse implementations.
 */
package com.pelvonia.asteria.config;

public class ConfigurationParseException extends Exception {
    private static final long serialVersionUID = -7877706091974117871L;

    public ConfigurationParseException(String s) {
        super(s);
    }
}
