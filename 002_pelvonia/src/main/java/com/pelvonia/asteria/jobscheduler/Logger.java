/*
 * Holds one shared scheduler logger, built once at class load; instance stays null if building it
 * throws.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.log.LogException;

public class Logger extends com.pelvonia.asteria.log.Logger {

    public static Logger instance;
    
    static {
		try {
			instance = new Logger();
		} catch (LogException e) {
			e.printStackTrace();
		}
    }

    private Logger() throws LogException {
        super("com.pelvonia.asteria.Scheduler", "scheduler");
    }    
}
