package com.elrorio.util.collections;

/**
 * Iterates over long values without boxing; reset starts again from the beginning.
 */
public interface LongIterator {

    boolean hasNext();

    long next();

    void reset();
}
