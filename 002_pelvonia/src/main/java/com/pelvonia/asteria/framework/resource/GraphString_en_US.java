/*
 * US English table of graph titles, legends and statistic formats, selected by ResourceBundle for
 * en_US; every entry matches the base GraphString table, so en_US and the fallback render alike.
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class GraphString_en_US extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        // Returns the shared static array; ResourceBundle builds its lookup map from it on first
        // use.
        return contents;
    }

    /**
     * Legend labels are padded to equal length within each graph, e.g. "Use  " is 5 characters
     * like "Total", "Run " is 4 like "Pool" and "Dead", and "Accepter " and "WorkerIn " are 9 like
     * "WorkerOut"; keep that padding when editing.
     */
    private static final Object contents[][] = {
            {"MEMORY_TITLE", "Memory"},
            {"MEMORY_LEGEND_TOTAL", "Total"},
            {"MEMORY_LEGEND_USE", "Use  "},
            {"MEMORY_GPRINT_MAX", "\'(Max\' 0.0 \\S\'B\'"},
            {"MEMORY_GPRINT_MIN", "\'Min\' 0.0 \\S\'B\'"},
            {"MEMORY_GPRINT_AVE", "\'Avg\' 0.0 \\S\'B)\'\\l"},

            {"QUEUE_TITLE", "Queue"},
            {"QUEUE_GPRINT_MAX", "\'Max\' 0"},
            {"QUEUE_GPRINT_MIN", "\'Min\' 0"},
            {"QUEUE_GPRINT_AVE", "\'Avg\' 0\\l"},

            {"COUNT_TITLE", "Count"},
            {"COUNT_LEGEND_ACCEPTER", "Accepter "},
            {"COUNT_LEGEND_WORKERIN", "WorkerIn "},
            {"COUNT_LEGEND_WORKEROUT", "WorkerOut"},
            {"COUNT_GPRINT_MAX", "\'(Max\' 0.0"},
            {"COUNT_GPRINT_MIN", "\'Min\' 0.0"},
            {"COUNT_GPRINT_AVE", "\'Avg\' 0.0\')\'\\l"},

            {"PTIME_TITLE", "Processing Time (ms)"},
            {"PTIME_GPRINT_MAX", "\'Max\' 0.0\\S"},
            {"PTIME_GPRINT_MIN", "\'Min\' 0.0\\S"},
            {"PTIME_GPRINT_AVE", "\'Avg\' 0.0\\S\\l"},

            {"WORKER_TITLE", "Worker Threads"},
            {"WORKER_LEGEND_RUN", "Run "},
            {"WORKER_LEGEND_POOL", "Pool"},
            {"WORKER_LEGEND_DEAD", "Dead"},
            {"WORKER_GPRINT_MAX", "\'(Max\' 0"},
            {"WORKER_GPRINT_MIN", "\'Min\' 0"},
            {"WORKER_GPRINT_AVE", "\'Avg\' 0.0\')\'\\l"}

    };
}
