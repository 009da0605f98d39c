/*
 * Function object that runs Algorithms.find over a collection with a fixed predicate and default
 * value, returning the first accepted element or the default; the one-argument constructor makes
 * the default null.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

import java.util.Collection;

public class FindCollection<T> extends UnaryFunction<Collection<T>, T> {

    private final UnaryPredicate<? super T> predicate;
    private final T defaultValue;

    public FindCollection(UnaryPredicate<? super T> predicate, T defaultValue) {
        this.predicate = predicate;
        this.defaultValue = defaultValue;
    }

    public FindCollection(UnaryPredicate<? super T> predicate) {
        this(predicate, null);
    }

    @Override
    public T evaluate(Collection<T> value) {
        return Algorithms.find(value, predicate, defaultValue);
    }
}
