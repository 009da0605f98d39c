/*
 * Function object that applies its stored procedure to a collection's elements through
 * Algorithms.forEach and returns that procedure. The nullary predicate can stop the pass early.
 * The same procedure instance is used on every evaluate call, so any state it gathers carries over
 * between calls.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.Predicate;
import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryProcedure;

import java.util.Collection;

public class ForEachCollection<T, U extends UnaryProcedure<? super T>> extends UnaryFunction<Collection<T>, U> {

    private final U procedure;
    private final Predicate predicate;

    public ForEachCollection(U procedure, Predicate predicate) {
        this.procedure = procedure;
        this.predicate = predicate;
    }

    public ForEachCollection(U procedure) {
        this(procedure, Predicate.TRUE);
    }

    @Override
    public U evaluate(Collection<T> value) {
        return Algorithms.forEach(value, procedure, predicate);
    }
}
