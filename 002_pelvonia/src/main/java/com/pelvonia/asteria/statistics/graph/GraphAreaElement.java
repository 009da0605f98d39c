/*
 * Graph element with no behaviour of its own; both constructors pass the value source, color and
 * optional legend to GraphGraphElement.
 */
package com.pelvonia.asteria.statistics.graph;

import java.awt.Color;

public class GraphAreaElement extends GraphGraphElement {
    GraphAreaElement(GraphValueElement velement, Color color) {
        this(velement, color, null);
    }

    GraphAreaElement(GraphValueElement velement, Color color, String legend) {
        super(velement, color, legend);
    }
}
