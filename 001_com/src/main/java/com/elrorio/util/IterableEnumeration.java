/*
 * Adapts an Enumeration so it can be used in a for-each loop. Each iterator passes hasNext and
 * next straight to the one wrapped enumeration and refuses removal.
 */
package com.elrorio.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IterableEnumeration<T>
    implements Iterable<T> {
    private final Enumeration<T> base;

    // ---------------------------------------------------------------------------------------------

    public static <T> Iterable<T> iterable(Enumeration base) {
        // The raw Enumeration is wrapped unchecked, so T is whatever the caller's context infers
        // and is never compared with the actual elements.
        return new IterableEnumeration(base);
    }

    // ---------------------------------------------------------------------------------------------

    public IterableEnumeration(Enumeration<T> base) {
        Assert.notNull(base);
        this.base = base;
    }

    // ---------------------------------------------------------------------------------------------

    public String toString() {
        return "IterableEnumeration {" +
            "base=" + base +
            '}';
    }

    // ---------------------------------------------------------------------------------------------

    public Iterator<T> iterator() {
        // Every iterator returned shares the same enumeration, so the elements can be walked only
        // once; a second loop sees only what the first left unread.
        return new Iterator<T>() {
            public boolean hasNext() {
                return base.hasMoreElements();
            }

            public T next() {
                return base.nextElement();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
}
