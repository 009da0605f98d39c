/*
 * Supplies default English labels for five lowercase monitor graph keys through the standard
 * ResourceBundle lookup.
 */
package com.pelvonia.asteria.framework.monitor.resource;

import java.util.ListResourceBundle;

public class GraphString extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * A key missing from a locale bundle is served from this base table instead.
     */
    private static final Object contents[][] = {
            {"memorysize", "Memory Size"},
            {"queuesize", "Queue Size"},
            {"processingnum", "Processing Counts"},
            {"workerprocessingtime", "Worker Processing Time (ms)"},
            {"workerthreadnum", "Worker Thread Counts"}
    };
}
