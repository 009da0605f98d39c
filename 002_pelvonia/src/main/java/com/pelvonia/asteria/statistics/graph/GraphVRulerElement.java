/*
 * Ruler element at a fixed long time, with color and optional legend handled by GraphRulerElement.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphVRulerElement extends GraphRulerElement {
    private long _time;

    GraphVRulerElement(long time, Color color) {
        // The two-argument form leaves the legend null.
        this(time, color, null);
    }

    GraphVRulerElement(long time, Color color, String legend) {
        super(color, legend);
        _time = time;
    }

    public void setTime(long v) {
        _time = v;
    }

    public long getTime() {
        return _time;
    }
}
