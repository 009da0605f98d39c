/*
 * Turns a two-argument predicate into a one-argument predicate by fixing its second argument when
 * built. The tested value goes first and the stored value second.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryPredicate;
import com.elrorio.util.functor.UnaryPredicate;

public class BoundSecondUnaryPredicate<F, S> extends UnaryPredicate<F> {

    private BinaryPredicate<? super F, ? super S> base;
    private S second;

    public BoundSecondUnaryPredicate(BinaryPredicate<? super F, ? super S> base, S second) {
        this.base = base;
        this.second = second;
    }

    @Override
    public boolean evaluate(F value) {
        return this.base.evaluate(value, this.second);
    }
}
