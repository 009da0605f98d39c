/*
 * Singleton message source for flow metrics log text. The int codes serve as bundle keys in
 * decimal string form. getBundle locates FlowMetricsInfoResourceBundle and its locale variants by
 * appending ResourceBundle to this class name.
 */
package com.pelvonia.asteria.flowmetrics.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

public class FlowMetricsInfo extends MessageFormatByResource {
    public static final int METRICS_PROCESS_END = 2;
    public static final int METRICS_MAINTENANCE_PROCESS_START = 3;
    public static final int METRICS_MAINTENANCE_PROCESS_END = 4;

    public static final int METRICS_FAILED_TO_SAVE = 2001;
    public static final int UNEXPECTED_THROWABLE = 2002;
    /**
     * Created eagerly during class initialization, so a missing bundle causes a failure on first
     * use of FlowMetricsInfo.
     */
    private static FlowMetricsInfo _instance = new FlowMetricsInfo();

    public static FlowMetricsInfo getInstance() {
        return _instance;
    }

    protected FlowMetricsInfo() {
        super("MTRCS", ResourceBundle.getBundle(FlowMetricsInfo.class.getName() + "ResourceBundle"));
    }
}
