/*
 * Function object around Algorithms.copyIf for iterators: it drains the given iterator and returns
 * a new list of the accepted elements. The no-argument constructor uses UnaryPredicate.True as the
 * predicate.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

import java.util.Iterator;
import java.util.List;

public class CopyIteratorIf<T> extends UnaryFunction<Iterator<T>, List<T>> {

    private final UnaryPredicate<? super T> predicate;

    public CopyIteratorIf(UnaryPredicate<? super T> predicate) {
        this.predicate = predicate;
    }

    public CopyIteratorIf() {
        this(new UnaryPredicate.True());
    }

    @Override
    public List<T> evaluate(Iterator<T> value) {
        return Algorithms.copyIf(value, predicate);
    }
}
