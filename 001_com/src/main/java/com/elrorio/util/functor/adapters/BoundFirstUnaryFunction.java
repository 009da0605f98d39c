/*
 * Turns a two-argument function into a one-argument one by fixing its first argument at
 * construction. Each call passes the stored value first and the call's argument second.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryFunction;
import com.elrorio.util.functor.UnaryFunction;

public class BoundFirstUnaryFunction<F, S, R> extends UnaryFunction<S, R> {

    private BinaryFunction<? super F, ? super S, ? extends R> base;
    private F first;

    public BoundFirstUnaryFunction(BinaryFunction<? super F, ? super S, ? extends R> base, F first) {
        this.base = base;
        this.first = first;
    }

    @Override
    public R evaluate(S value) {
        return this.base.evaluate(this.first, value);
    }
}
