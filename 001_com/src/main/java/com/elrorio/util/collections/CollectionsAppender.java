/*
 * Procedure that merges each whole collection it receives into one held collection with addAll,
 * flattening a sequence of collections. The list factory keeps all elements, repeats included, in
 * arrival order. The set factory uses a LinkedHashSet, which drops repeats and keeps first-seen
 * order. getCollection returns the held target itself.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryProcedure;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class CollectionsAppender<T> extends UnaryProcedure<Collection<T>> {

    public static <T> CollectionsAppender<T> listAppender() {
        return new CollectionsAppender<T>(new LinkedList<T>());
    }

    public static <T> CollectionsAppender<T> setAppender() {
        return new CollectionsAppender<T>(new LinkedHashSet<T>());
    }

    private final Collection<T> collection;

    public CollectionsAppender(Collection<T> collection) {
        this.collection = collection;
    }

    @Override
    public void evaluate(Collection<T> value) {
        collection.addAll(value);
    }

    public Collection<T> getCollection() {
        return collection;
    }
}
