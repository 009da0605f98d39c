/*
 * Exposes a two-argument function returning Boolean as a BinaryPredicate, with adapt as a factory
 * returning the base type.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryFunction;
import com.elrorio.util.functor.BinaryPredicate;

public class BinaryFunctionPredicate<F, S> extends BinaryPredicate<F, S> {

    private BinaryFunction<? super F, ? super S, Boolean> base;

    public static <F, S> BinaryPredicate<F, S> adapt(BinaryFunction<? super F, ? super S, Boolean> base) {
        return new BinaryFunctionPredicate<F, S>(base);
    }

    public BinaryFunctionPredicate(BinaryFunction<? super F, ? super S, Boolean> base) {
        this.base = base;
    }

    @Override
    public boolean evaluate(F first, S second) {
        // The Boolean result is unboxed here, so a null from the wrapped function throws
        // NullPointerException.
        return this.base.evaluate(first, second);
    }
}
