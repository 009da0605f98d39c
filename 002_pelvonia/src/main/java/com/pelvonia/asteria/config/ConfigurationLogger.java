/*
 * Shared logger for the configuration package, created once in a static initializer. If the
 * constructor throws LogException, the trace is printed and instance stays null.
 */
package com.pelvonia.asteria.config;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

public class ConfigurationLogger extends Logger {
    public static ConfigurationLogger instance;
    
    static {
        try {
            instance = new ConfigurationLogger();
        } catch (LogException e) {
            e.printStackTrace();
        }
    }

    public ConfigurationLogger() throws LogException {
        super("com.pelvonia.asteria.config", "asconfig");
    }
}
