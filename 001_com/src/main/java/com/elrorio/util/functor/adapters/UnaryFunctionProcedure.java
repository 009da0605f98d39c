/*
 * Lets a one-argument function returning Boolean serve as a UnaryProcedure, which can then be
 * chained with then.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryProcedure;

public class UnaryFunctionProcedure<V> extends UnaryProcedure<V> {

    private UnaryFunction<? super V, Boolean> base;

    public static <V> UnaryProcedure<V> adapt(UnaryFunction<? super V, Boolean> base) {
        return new UnaryFunctionProcedure<V>(base);
    }

    public UnaryFunctionProcedure(UnaryFunction<? super V, Boolean> base) {
        this.base = base;
    }

    @Override
    public void evaluate(V value) {
        // The Boolean result is dropped, including null, so no unboxing takes place.
        this.base.evaluate(value);
    }
}
