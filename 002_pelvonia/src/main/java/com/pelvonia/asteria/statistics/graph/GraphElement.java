/*
 * Root of the element hierarchy, holding only a name that subclasses and callers can set.
 */
package com.pelvonia.asteria.statistics.graph;

public class GraphElement {
    protected String _name;

    GraphElement() {
    }

    public void setName(String s) {
        _name = s;
    }

    public String getName() {
        return _name;
    }
}
