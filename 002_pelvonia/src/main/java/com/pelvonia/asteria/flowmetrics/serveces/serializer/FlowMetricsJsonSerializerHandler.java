/*
 * Registers JSON converters for the three flow-metrics request types with the shared
 * JsonSerializerHandler base. The map is built once in a static initializer, made unmodifiable and
 * handed to every new instance through the constructor, so all instances share the same
 * registrations.
 */
package com.pelvonia.asteria.flowmetrics.serveces.serializer;

import com.google.gson.JsonDeserializer;
import com.pelvonia.asteria.communication.serializer.JsonSerializerHandler;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsMaintenanceRequest;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsPurgeRequest;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsSummarizeRequest;
import com.pelvonia.asteria.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Json シリアライザハンドラーです.
 */
public class FlowMetricsJsonSerializerHandler extends JsonSerializerHandler {

    /**
     * Each key is a request class; its value pairs that class's serializer instance with a flag,
     * which is true for all three entries.
     */
    private static final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> _serializer;

    static {
        final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> mapDeser = new HashMap<>();
        mapDeser.put(FlowMetricsMaintenanceRequest.class,
                new Pair<>(new FlowMetricsMaintenanceRequestSerializer(), Boolean.valueOf(true)));
        mapDeser.put(FlowMetricsPurgeRequest.class,
                new Pair<>(new FlowMetricsPurgeRequestSerializer(), Boolean.valueOf(true)));
        mapDeser.put(FlowMetricsSummarizeRequest.class,
                new Pair<>(new FlowMetricsSummarizeRequestSerializer(), Boolean.valueOf(true)));
        // Wrapping the map makes it read-only after class initialization, so the registrations
        // cannot change later.
        _serializer = Collections.unmodifiableMap(mapDeser);
    }

    /**
     * コンストラクター.
     */
    public FlowMetricsJsonSerializerHandler() {
        super(_serializer);
    }
}
