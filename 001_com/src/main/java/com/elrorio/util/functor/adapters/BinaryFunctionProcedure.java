/*
 * Lets a two-argument function returning Boolean serve as a BinaryProcedure by calling it only for
 * its effects.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryFunction;
import com.elrorio.util.functor.BinaryProcedure;

public class BinaryFunctionProcedure<F, S> extends BinaryProcedure<F, S> {

    private BinaryFunction<? super F, ? super S, Boolean> base;

    public static <F, S> BinaryProcedure<F, S> adapt(BinaryFunction<? super F, ? super S, Boolean> base) {
        return new BinaryFunctionProcedure<F, S>(base);
    }

    public BinaryFunctionProcedure(BinaryFunction<? super F, ? super S, Boolean> base) {
        this.base = base;
    }

    @Override
    public void evaluate(F first, S second) {
        // The function's result is discarded whatever its value, so none of it reaches the caller.
        this.base.evaluate(first, second);
    }
}
