/*
 * Iterator over an array from index 0 upward that does not support removal; its static iterator
 * method is the factory the array overloads in this package use.
 */
package com.elrorio.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<T> implements Iterator<T> {

    public static <T> Iterator<T> iterator(T[] data) {
        return new ArrayIterator<T>(data);
    }

    private final T[] data;
    private int index;

    public ArrayIterator(T[] data) {
        this.data = data;
        // Starts one before the first slot because next pre-increments; an empty array makes
        // hasNext false at once.
        index = -1;
    }

    @Override
    public boolean hasNext() {
        return index < data.length - 1;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return data[++index];
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove operation not supported.");
    }
}
