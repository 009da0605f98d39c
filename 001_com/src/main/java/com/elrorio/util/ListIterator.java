/*
 * Iterates a list by position, starting before the first element at index -1. next advances and
 * returns that element, value rereads the current one, and index(int) or reset move the cursor;
 * removal is refused.
 */
package com.elrorio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ListIterator<T> implements Iterator<T> {

    private static final int START_POS = -1;

    private List<T> objects;
    private int index;

    public ListIterator(Collection<T> collection) {
        // An ArrayList argument is used directly, so later changes to it show through; any other
        // collection is copied once.
        objects = collection instanceof ArrayList ? (ArrayList) collection : new ArrayList<T>(collection);
        index = START_POS;
    }

    public int index() {
        return index;
    }

    public void index(int index) {
        Parameters.assertInRangeInclusive(index, -1, objects.size(), "Bad index value.");
        this.index = index;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        // Example: with three elements, next is allowed at index -1, 0 and 1 and refused at 2, or
        // at 3 if set by index(int).
        return index == START_POS && objects.size() > 0  || index < objects.size() - 1;
    }

    public T next() {
        assertHasNext();
        ++index;
        return value();
    }

    /**
     * Before the first next the index is -1, so this call reaches List.get with -1 and throws.
     */
    public T value() {
        return objects.get(index);
    }

    public void reset() {
        index(START_POS);
    }

    public String toString() {
        return "ListIterator {" +
            "objects=" + objects +
            ", index=" + index +
            '}';
    }

    // ---------------------------------------------------------------------------------------------

    private void assertHasNext() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

    }

    // ---------------------------------------------------------------------------------------------
}
