/*
 * Exposes a BinaryPredicate as a two-argument function with a Boolean result, with adapt as a
 * factory typed to BinaryFunction.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryFunction;
import com.elrorio.util.functor.BinaryPredicate;

public class BinaryPredicateFunction<F, S> extends BinaryFunction<F, S, Boolean> {

    private BinaryPredicate<? super F, ? super S> base;

    public static <F, S> BinaryFunction<F, S, Boolean> adapt(BinaryPredicate<? super F, ? super S> base) {
        return new BinaryPredicateFunction<F, S>(base);
    }

    public BinaryPredicateFunction(BinaryPredicate<? super F, ? super S> base) {
        this.base = base;
    }

    @Override
    public Boolean evaluate(F first, S second) {
        // The primitive result is autoboxed, so the returned Boolean is never null.
        return this.base.evaluate(first, second);
    }
}
