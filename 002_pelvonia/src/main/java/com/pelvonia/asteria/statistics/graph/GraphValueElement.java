/*
 * Value source backed by a FetchData, to which every accessor delegates.
 */
package com.pelvonia.asteria.statistics.graph;

import com.pelvonia.asteria.statistics.FetchData;

public class GraphValueElement extends GraphElement {
    /**
     * Null until setFetchData runs, so getValue, getStart, getEnd, getStep and size throw
     * NullPointerException before then, and getFetchData returns null.
     */
    protected FetchData _fetchdata;

    GraphValueElement() {
    }

    public double getValue(int index) {
        return _fetchdata.getValue(index);
    }

    void setFetchData(FetchData fetchdata) {
        _fetchdata = fetchdata;
    }

    public FetchData getFetchData() {
        return _fetchdata;
    }

    public long getStart() {
        return _fetchdata.getStart();
    }

    public long getEnd() {
        return _fetchdata.getEnd();
    }

    public long getStep() {
        return _fetchdata.getStep();
    }

    public int size() {
        return _fetchdata.size();
    }
}
