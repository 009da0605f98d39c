/*
 * Same fields and behaviour as GraphGPrintElement, with only a constructor of its own.
 */
package com.pelvonia.asteria.statistics.graph;

public class GraphPrintElement extends GraphGPrintElement {
    GraphPrintElement(GraphValueElement velement, int cf, String format) {
        super(velement, cf, format);
    }
}
