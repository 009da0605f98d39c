/*
 * Copies the name, address, service name, parent, repository, resource bundle, level and
 * additivity of an existing ALogger, then adds one extra appender.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.log.Appender;

public class InheritFlowLogger extends ALogger {

    public InheritFlowLogger(ALogger origin, Appender appender) {
        super(origin.getName(), origin.getAddress(), origin.getServiceName());
        parent = origin.getParent();
        repository = origin.getLoggerRepository();
        resourceBundle = origin.getResourceBundle();
        level = origin.getLevel();
        additive = origin.getAdditivity();
        addAppender(appender);
    }
}
