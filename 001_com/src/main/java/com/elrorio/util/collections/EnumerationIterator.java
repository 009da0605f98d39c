/*
 * Adapts an Enumeration to the Iterator interface by forwarding hasNext and next; remove always
 * throws UnsupportedOperationException. iterable exposes an Enumeration as an Iterable, but every
 * iterator() call wraps that same Enumeration, so a second pass continues from where the first one
 * stopped instead of restarting.
 */
package com.elrorio.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationIterator<T> implements Iterator<T> {

    public static <T> Iterator<T> iterator(Enumeration<T> data) {
        return new EnumerationIterator<T>(data);
    }

    public static <T> Iterable<T> iterable(final Enumeration data) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return EnumerationIterator.iterator(data);
            }
        };
    }

    private final Enumeration<T> base;

    public EnumerationIterator(Enumeration<T> base) {
        this.base = base;
    }

    @Override
    public boolean hasNext() {
        return base.hasMoreElements();
    }

    @Override
    public T next() {
        return base.nextElement();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove operation not supported.");
    }
}
