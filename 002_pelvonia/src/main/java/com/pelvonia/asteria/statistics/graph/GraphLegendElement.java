/*
 * Base for elements that have a legend text and a color, plus a second working legend and an x,y
 * position that only package code can read or set.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphLegendElement extends GraphElement {
    protected String _legend;
    protected Color _color;
    protected int _x;
    protected int _y;
    /**
     * Kept apart from _legend, so setting the working legend leaves the configured legend
     * unchanged.
     */
    protected String _tmplegend;

    /**
     * The no-argument form leaves the legend null.
     */
    GraphLegendElement() {
        this(null);
    }

    GraphLegendElement(String legend) {
        _legend = legend;
    }

    public void setLegend(String s) {
        _legend = s;
    }

    public String getLegend() {
        return _legend;
    }

    public void setColor(Color c) {
        _color = c;
    }

    public Color getColor() {
        return _color;
    }

    void setWorkLegend(String s) {
        _tmplegend = s;
    }

    String getWorkLegend() {
        return _tmplegend;
    }

    void setX(int x) {
        _x = x;
    }

    int getX() {
        return _x;
    }

    void setY(int y) {
        _y = y;
    }

    int getY() {
        return _y;
    }

    void setXY(int x, int y) {
        _x = x;
        _y = y;
    }
}
