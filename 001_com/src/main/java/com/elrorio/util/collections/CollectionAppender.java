/*
 * Procedure that adds each value it receives to a held collection. It pairs with the forEach
 * algorithms, which return the procedure so getCollection can read the result. listAppender keeps
 * every value in order; setAppender drops repeats and keeps first-insertion order.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryProcedure;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class CollectionAppender<T> extends UnaryProcedure<T> {

    public static <T> CollectionAppender<T> listAppender() {
        return new CollectionAppender<T>(new LinkedList<T>());
    }

    public static <T> CollectionAppender<T> setAppender() {
        return new CollectionAppender<T>(new LinkedHashSet<T>());
    }

    private final Collection<T> collection;

    public CollectionAppender(Collection<T> collection) {
        this.collection = collection;
    }

    @Override
    public void evaluate(T value) {
        collection.add(value);
    }

    public Collection<T> getCollection() {
        return collection;
    }
}
