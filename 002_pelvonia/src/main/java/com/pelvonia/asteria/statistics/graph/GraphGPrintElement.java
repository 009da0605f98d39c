/*
 * Legend element that refers to a value element, an integer cf and a format string, all
 * replaceable through setters; GraphPrintElement extends it without adding fields.
 */
package com.pelvonia.asteria.statistics.graph;

public class GraphGPrintElement extends GraphLegendElement {
    private GraphValueElement _velement;
    private int _cf;
    private String _format;

    /**
     * The implicit super call leaves the legend null.
     */
    GraphGPrintElement(GraphValueElement velement, int cf, String format) {
        _velement = velement;
        _cf = cf;
        _format = format;
    }

    public void setValueElement(GraphValueElement velement) {
        _velement = velement;
    }

    public GraphValueElement getValueElement() {
        return _velement;
    }

    public void setCF(int cf) {
        _cf = cf;
    }

    public int getCF() {
        return _cf;
    }

    public void setFormat(String s) {
        _format = s;
    }

    public String getFormat() {
        return _format;
    }
}
