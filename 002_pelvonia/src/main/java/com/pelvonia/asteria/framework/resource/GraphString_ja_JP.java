/*
 * Japanese table for the ja_JP locale: titles and statistic words are translated, while legend
 * labels such as Total, Accepter and Run stay in English with their padding.
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class GraphString_ja_JP extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        // Every key in the base table appears here, so ja_JP lookups never reach the base.
        return contents;
    }

    /**
     * QUEUE_GPRINT_AVE uses the pattern 0.0 here, whereas the base and en_US tables use 0; the
     * queue MAX and MIN keep 0 in all three, and the worker average uses 0.0 in every table.
     */
    private static final Object contents[][] = {
            {"MEMORY_TITLE", "メモリ使用量"},
            {"MEMORY_LEGEND_TOTAL", "Total"},
            {"MEMORY_LEGEND_USE", "Use  "},
            {"MEMORY_GPRINT_MAX", "\'(最大\' 0.0 \\S\'B\'"},
            {"MEMORY_GPRINT_MIN", "\'最小\' 0.0 \\S\'B\'"},
            {"MEMORY_GPRINT_AVE", "\'平均\' 0.0 \\S\'B)\'\\l"},

            {"QUEUE_TITLE", "キューサイズ"},
            {"QUEUE_GPRINT_MAX", "\'最大\' 0"},
            {"QUEUE_GPRINT_MIN", "\'最小\' 0"},
            {"QUEUE_GPRINT_AVE", "\'平均\' 0.0\\l"},

            {"COUNT_TITLE", "処理数"},
            {"COUNT_LEGEND_ACCEPTER", "Accepter "},
            {"COUNT_LEGEND_WORKERIN", "WorkerIn "},
            {"COUNT_LEGEND_WORKEROUT", "WorkerOut"},
            {"COUNT_GPRINT_MAX", "\'(最大\' 0.0"},
            {"COUNT_GPRINT_MIN", "\'最小\' 0.0"},
            {"COUNT_GPRINT_AVE", "\'平均\' 0.0\')\'\\l"},

            {"PTIME_TITLE", "処理時間(ミリ秒)"},
            {"PTIME_GPRINT_MAX", "\'最大\' 0.0\\S"},
            {"PTIME_GPRINT_MIN", "\'最小\' 0.0\\S"},
            {"PTIME_GPRINT_AVE", "\'平均\' 0.0\\S\\l"},

            {"WORKER_TITLE", "Workerスレッド数"},
            {"WORKER_LEGEND_RUN", "Run "},
            {"WORKER_LEGEND_POOL", "Pool"},
            {"WORKER_LEGEND_DEAD", "Dead"},
            {"WORKER_GPRINT_MAX", "\'(最大\' 0"},
            {"WORKER_GPRINT_MIN", "\'最小\' 0"},
            {"WORKER_GPRINT_AVE", "\'平均\' 0.0\')\'\\l"}

    };
}
