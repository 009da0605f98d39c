/*
 * Stores Result objects keyed by each one's getName value, so adding a second result with the same
 * name replaces the first, and size counts distinct names.
 */
package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Result를 이름과 함께 저장하는 클래스.
 */
public class AnalyzeResult implements Serializable {

    private Map _map = new HashMap();

    static final long serialVersionUID = 4311786774239064259L;

    public AnalyzeResult() {
    }

    public void addResult( Result result ) {
        _map.put( result.getName(), result );
    }

    public Result getResult( String name ) {
        return (Result) _map.get( name );
    }

    public int size() {
        return _map.size();
    }

}
