/*
 * An ArrayList that can also be passed where a Set is expected; each constructor only forwards to
 * the matching ArrayList constructor, so every operation behaves as ArrayList's does.
 */
package com.pelvonia.asteria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class ArrayListEx<T> extends ArrayList<T> implements Set<T> {
    private static final long serialVersionUID = 5312161847994269325L;

    public ArrayListEx() {
        super();
    }

    public ArrayListEx(Collection<T> c) {
        super(c);
    }

    public ArrayListEx(int size) {
        super(size);
    }

}
