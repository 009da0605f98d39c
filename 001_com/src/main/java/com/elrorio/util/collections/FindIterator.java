/*
 * Function object that runs Algorithms.find over an iterator with a fixed predicate and default
 * value. It consumes the iterator up to and including the first match, or all of it on a miss; the
 * one-argument constructor makes the default null.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

import java.util.Iterator;

public class FindIterator<T> extends UnaryFunction<Iterator<T>, T> {

    private final UnaryPredicate<? super T> predicate;
    private final T defaultValue;

    public FindIterator(UnaryPredicate<? super T> predicate, T defaultValue) {
        this.predicate = predicate;
        this.defaultValue = defaultValue;
    }

    public FindIterator(UnaryPredicate<? super T> predicate) {
        this(predicate, null);
    }

    @Override
    public T evaluate(Iterator<T> value) {
        return Algorithms.find(value, predicate, defaultValue);
    }
}
