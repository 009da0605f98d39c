/*
 * Turns a two-argument predicate into a one-argument predicate by fixing its first argument when
 * built. Each test passes the stored value first and the tested value second.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryPredicate;
import com.elrorio.util.functor.UnaryPredicate;

public class BoundFirstUnaryPredicate<F, S> extends UnaryPredicate<S> {

    private BinaryPredicate<? super F, ? super S> base;
    private F first;

    public BoundFirstUnaryPredicate(BinaryPredicate<? super F, ? super S> base, F first) {
        this.base = base;
        this.first = first;
    }

    @Override
    public boolean evaluate(S value) {
        return this.base.evaluate(this.first, value);
    }
}
