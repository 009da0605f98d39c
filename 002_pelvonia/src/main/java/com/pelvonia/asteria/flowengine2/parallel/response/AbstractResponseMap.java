/*
 * Keeps a running count of error results that subclasses raise through incrementErrorCount and
 * callers read through getErrorCount.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

public abstract class AbstractResponseMap implements ResponseMap {

    private int _errorCount = 0;
    
    protected final void incrementErrorCount() {
        ++_errorCount;
    }
    
    @Override
    public final int getErrorCount() {
        return _errorCount;
    }
}
