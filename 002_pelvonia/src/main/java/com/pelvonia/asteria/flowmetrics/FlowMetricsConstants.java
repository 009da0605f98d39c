package com.pelvonia.asteria.flowmetrics;

/**
 * Shared constants for flow metrics; never instantiated, as the constructor is private.
 */
public final class FlowMetricsConstants {

    /** 플로우 메트릭 적재에 사용할 기본 커넥션 명 */
    public static final String DEFAULT_FLOWMETRICS_CONNECTION_NAME = "warp_metrics";

    private FlowMetricsConstants() {
        // No-op
    }

}
