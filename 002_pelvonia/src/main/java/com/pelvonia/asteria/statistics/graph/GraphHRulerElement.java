/*
 * Ruler element at a fixed double value, with color and optional legend handled by
 * GraphRulerElement.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphHRulerElement extends GraphRulerElement {
    private double _value;

    GraphHRulerElement(double value, Color color) {
        // The two-argument form leaves the legend null.
        this(value, color, null);
    }

    GraphHRulerElement(double value, Color color, String legend) {
        super(color, legend);
        _value = value;
    }

    public void setValue(double v) {
        _value = v;
    }

    public double getValue() {
        return _value;
    }
}
