/*
 * Simplified Chinese table for the zh_CN locale; unlike the Japanese one it also translates the
 * memory legend labels, while Accepter, Run and similar labels stay in English.
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class GraphString_zh_CN extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        // All base keys are present, so zh_CN lookups are answered entirely from this array.
        return contents;
    }

    /**
     * The memory legends here are two characters each with no padding; QUEUE_GPRINT_AVE uses 0.0
     * as in the Japanese table, and the worker average uses 0.0 while its max and min use 0, as in
     * every table.
     */
    private static final Object contents[][] = {
            {"MEMORY_TITLE", "内存使用量"},
            {"MEMORY_LEGEND_TOTAL", "合计"},
            {"MEMORY_LEGEND_USE", "使用"},
            {"MEMORY_GPRINT_MAX", "\'(最大\' 0.0 \\S\'B\'"},
            {"MEMORY_GPRINT_MIN", "\'最小\' 0.0 \\S\'B\'"},
            {"MEMORY_GPRINT_AVE", "\'平均\' 0.0 \\S\'B)\'\\l"},

            {"QUEUE_TITLE", "等待队列大小"},
            {"QUEUE_GPRINT_MAX", "\'最大\' 0"},
            {"QUEUE_GPRINT_MIN", "\'最小\' 0"},
            {"QUEUE_GPRINT_AVE", "\'平均\' 0.0\\l"},

            {"COUNT_TITLE", "处理数"},
            {"COUNT_LEGEND_ACCEPTER", "Accepter "},
            {"COUNT_LEGEND_WORKERIN", "WorkerIn "},
            {"COUNT_LEGEND_WORKEROUT", "WorkerOut"},
            {"COUNT_GPRINT_MAX", "\'(最大\' 0.0"},
            {"COUNT_GPRINT_MIN", "\'最小\' 0.0"},
            {"COUNT_GPRINT_AVE", "\'平均\' 0.0\')\'\\l"},

            {"PTIME_TITLE", "处理时间(毫秒)"},
            {"PTIME_GPRINT_MAX", "\'最大\' 0.0\\S"},
            {"PTIME_GPRINT_MIN", "\'最小\' 0.0\\S"},
            {"PTIME_GPRINT_AVE", "\'平均\' 0.0\\S\\l"},

            {"WORKER_TITLE", "Worker线程数"},
            {"WORKER_LEGEND_RUN", "Run "},
            {"WORKER_LEGEND_POOL", "Pool"},
            {"WORKER_LEGEND_DEAD", "Dead"},
            {"WORKER_GPRINT_MAX", "\'(最大\' 0"},
            {"WORKER_GPRINT_MIN", "\'最小\' 0"},
            {"WORKER_GPRINT_AVE", "\'平均\' 0.0\')\'\\l"}

    };
}
