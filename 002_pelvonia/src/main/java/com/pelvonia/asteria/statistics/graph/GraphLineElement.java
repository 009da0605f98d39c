/*
 * Graph element drawn with a stroke; the constructor turns an integer width into a BasicStroke.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class GraphLineElement extends GraphGraphElement {
    private Stroke _stroke;

    GraphLineElement(int width, GraphValueElement velement, Color color) {
        this(width, velement, color, null);
    }

    GraphLineElement(int width, GraphValueElement velement, Color color, String legend) {
        super(velement, color, legend);
        setWidth(width);
    }

    /**
     * Replaces any stroke set earlier, including a custom one from setStroke; a width of 2 gives a
     * 2.0 BasicStroke.
     */
    public void setWidth(int width) {
        _stroke = new BasicStroke(width);
    }

    public void setStroke(Stroke stroke) {
        _stroke = stroke;
    }

    public Stroke getStroke() {
        return _stroke;
    }
}
