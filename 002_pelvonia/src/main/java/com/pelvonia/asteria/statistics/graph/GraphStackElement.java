/*
 * Graph element with no behaviour of its own; its constructors pass the value source, color and
 * optional legend to GraphGraphElement.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphStackElement extends GraphGraphElement {
    GraphStackElement(GraphValueElement velement, Color color) {
        this(velement, color, null);
    }

    GraphStackElement(GraphValueElement velement, Color color, String legend) {
        super(velement, color, legend);
    }
}
