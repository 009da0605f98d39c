package com.elrorio.util.collections;

/**
 * Iterates over int values without boxing; reset starts again from the beginning.
 */
public interface IntIterator {

    boolean hasNext();

    int next();

    void reset();
}
