/*
 * Checked exception with a plain message, thrown by Configuration.build implementations.
 */
package com.pelvonia.asteria.config;

public class ConfigurationBuildException extends Exception {
    private static final long serialVersionUID = 734516611597018877L;

    public ConfigurationBuildException(String s) {
        super(s);
    }
}
