/*
 * Drawn element tied to a value element, with its color and legend stored through the inherited
 * setters. It also holds a per-point double buffer that alloc must create before setValue or
 * getValue is used, and that free drops.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphGraphElement extends GraphLegendElement {
    private GraphValueElement _velement;
    private double[] _values = null;

    GraphGraphElement(GraphValueElement velement, Color color) {
        this(velement, color, null);
    }

    GraphGraphElement(GraphValueElement velement, Color color, String legend) {
        _velement = velement;
        setColor(color);
        setLegend(legend);
    }

    public void setValueElement(GraphValueElement velement) {
        _velement = velement;
    }

    public GraphValueElement getValueElement() {
        return _velement;
    }

    void alloc(int size) {
        _values = new double[size];
    }

    void free() {
        _values = null;
    }

    void setValue(int index, double value) {
        _values[index] = value;
    }

    /**
     * Index runs from 0 to the size of the last alloc minus 1.
     */
    double getValue(int index) {
        return _values[index];
    }
}
