/*
 * Legend-only element whose text is the comment given at construction.
 */
package com.pelvonia.asteria.statistics.graph;

public class GraphCommentElement extends GraphLegendElement {
    GraphCommentElement(String comment) {
        super(comment);
    }
}
