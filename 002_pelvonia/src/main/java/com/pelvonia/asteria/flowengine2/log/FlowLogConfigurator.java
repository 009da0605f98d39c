package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.logsetting.DefinitionListenerForLog;
import com.pelvonia.log.spi.LoggerRepository;

import java.io.InputStream;

public class FlowLogConfigurator extends AConfigurator {

    /**
     * Log connection settings are reapplied after base configuration, and the cached projects
     * dropped, as their categories lost the appenders. When no connection manager exists yet, that
     * step is skipped.
     */
    public void doConfigure(InputStream is, LoggerRepository hierarchy) {
        super.doConfigure(is, hierarchy);
        if (FlowEngine.isInitialized() && FlowEngine.getConnectionManager() != null) {
            DefinitionListenerForLog.configure(FlowEngine.getConnectionManager().getLogConnectionManager());
            // projects compiled anew give their categories the log settings' appenders again
            FlowEngine.getProjectCache().clear();
        }
    }
}
