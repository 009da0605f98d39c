/*
 * Legend element whose constructors set a color and an optional legend that defaults to null.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphRulerElement extends GraphLegendElement {
    GraphRulerElement(Color color) {
        this(color, null);
    }

    GraphRulerElement(Color color, String legend) {
        super(legend);
        setColor(color);
    }
}
