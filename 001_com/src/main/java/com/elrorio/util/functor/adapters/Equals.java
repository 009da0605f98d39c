/*
 * Binds the given value as the first argument of a new Equal predicate.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.Equal;

public class Equals<F, S> extends BoundFirstUnaryPredicate<F, S> {

    public Equals(F first) {
        super(new Equal<>(), first);
    }
}
