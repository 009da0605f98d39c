/*
 * Default table of titles, legend labels and statistic formats for five graphs: memory, queue,
 * count, processing time and worker threads. It serves locales with no closer bundle, and any key
 * that a locale bundle lacks.
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class GraphString extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        // ListResourceBundle reads this array once, on the first lookup, and caches it as a
        // key-to-value map.
        return contents;
    }

    /**
     * In the format values, a backslash before a single quote yields just the quote, and each
     * doubled backslash leaves one backslash before S or l in the runtime string.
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
