/*
 * ArrayList that also carries the paging marker returned with a page of contents;
 * ContentsListAction passes the marker on to the contents table model.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.util.ArrayList;
import java.util.Collection;

public class ContentsList<E> extends ArrayList<E> {

    private String _nextMarker = null;
    
    public ContentsList() {
        super();
    }

    public ContentsList(int capacity) {
        super(capacity);
    }

    public ContentsList(Collection<? extends E> c) {
        super(c);
    } 

    public ContentsList(String nextMarker) {
        super();
        _nextMarker = nextMarker;
    }

    public ContentsList(String nextMarker, int capacity) {
        super(capacity);
        _nextMarker = nextMarker;
    }

    public ContentsList(String nextMarker, Collection<? extends E> c) {
        super(c);
        _nextMarker = nextMarker;
    }

    /**
     * A null marker marks the last page, so setNextMarker(null) ends paging.
     */
    public boolean hasNext() {
        return _nextMarker != null;
    }

    public void setNextMarker(String marker) {
        _nextMarker = marker;
    }

    public String getNextMarker() {
        return _nextMarker;
    }
}
