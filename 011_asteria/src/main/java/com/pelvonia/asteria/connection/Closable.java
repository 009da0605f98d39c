package com.pelvonia.asteria.connection;

/**
 * Closable.
 */
public interface Closable {
    
    /**
     * 닫기.
     */
    void close();
    
}
