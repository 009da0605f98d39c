/*
 * Extends the log-definition listener so that each load or save of a definition file applies the
 * log configuration and then clears the flow engine's project cache.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.logsetting.DefinitionListenerForLog;

public class DefinitionListenerForLogEx extends DefinitionListenerForLog {

    public void onLoad(DefinitionFile df) {
        super.onLoad(df);
        FlowEngine.getProjectCache().clear();
    }

    public void onSave(DefinitionFile df) {
        configure(df);
        FlowEngine.getProjectCache().clear();
    }
}
