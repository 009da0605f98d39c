/*
 * Function object around Algorithms.copyIf: applied to a collection, it returns a new list of the
 * elements its stored predicate accepts, in iteration order. The no-argument constructor uses
 * UnaryPredicate.True as that predicate.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

import java.util.Collection;
import java.util.List;

public class CopyCollectionIf<T> extends UnaryFunction<Collection<T>, List<T>> {

    private final UnaryPredicate<? super T> predicate;

    public CopyCollectionIf(UnaryPredicate<? super T> predicate) {
        this.predicate = predicate;
    }

    public CopyCollectionIf() {
        this(new UnaryPredicate.True());
    }

    @Override
    public List<T> evaluate(Collection<T> value) {
        return Algorithms.copyIf(value, predicate);
    }
}
