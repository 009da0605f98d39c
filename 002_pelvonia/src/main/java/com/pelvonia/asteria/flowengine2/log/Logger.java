/*
 * Logger subclass that passes a category and a MessageFormat straight to LoggerWithResource and
 * adds no behaviour of its own.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.log.LoggerWithResource;
import com.pelvonia.asteria.util.resource.MessageFormat;

public class Logger extends LoggerWithResource {

    public Logger(String category, MessageFormat mf) {
        super(category, mf);
    }
}
