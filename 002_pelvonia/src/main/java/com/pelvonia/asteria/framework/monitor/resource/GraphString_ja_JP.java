/*
 * Japanese labels for the same five monitor graph keys, chosen by ResourceBundle when the
 * requested locale is ja_JP.
 */
package com.pelvonia.asteria.framework.monitor.resource;

import java.util.ListResourceBundle;

public class GraphString_ja_JP extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each key here shadows the identical key in the base table.
     */
    private static final Object contents[][] = {
            {"memorysize", "Memoryサイズ"},
            {"queuesize", "Queueサイズ"},
            {"processingnum", "処理数"},
            {"workerprocessingtime", "Worker処理時間(ms)"},
            {"workerthreadnum", "Workerスレッド数"}
    };
}
