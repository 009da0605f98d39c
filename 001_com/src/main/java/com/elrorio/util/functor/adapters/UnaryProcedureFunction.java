/*
 * Lets a UnaryProcedure serve as a one-argument function of any result type R by running it only
 * for its effects.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryProcedure;

public class UnaryProcedureFunction<V, R> extends UnaryFunction<V, R> {

    private UnaryProcedure<? super V> base;

    public static <V, R> UnaryFunction<V, R> adapt(UnaryProcedure<? super V> base) {
        return new UnaryProcedureFunction<V, R>(base);
    }

    public UnaryProcedureFunction(UnaryProcedure<? super V> base) {
        this.base = base;
    }

    @Override
    public R evaluate(V value) {
        this.base.evaluate(value);
        // This is always null, whatever R the caller chooses.
        return null;
    }
}
