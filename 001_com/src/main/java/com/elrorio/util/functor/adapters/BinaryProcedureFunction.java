/*
 * Lets a BinaryProcedure serve as a two-argument function of any result type R by running it and
 * yielding no value.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryFunction;
import com.elrorio.util.functor.BinaryProcedure;

public class BinaryProcedureFunction<F, S, R> extends BinaryFunction<F, S, R> {

    private BinaryProcedure<? super F, ? super S> base;

    public static <F, S, R> BinaryFunction<F, S, R> adapt(BinaryProcedure<? super F, ? super S> base) {
        return new BinaryProcedureFunction<F, S, R>(base);
    }

    public BinaryProcedureFunction(BinaryProcedure<? super F, ? super S> base) {
        this.base = base;
    }

    @Override
    public R evaluate(F first, S second) {
        this.base.evaluate(first, second);
        // This is always null whatever R is, so callers must not unbox or dereference the result.
        return null;
    }
}
