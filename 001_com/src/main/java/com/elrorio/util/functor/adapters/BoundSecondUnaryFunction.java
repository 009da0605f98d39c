/*
 * Turns a two-argument function into a one-argument one by fixing its second argument at
 * construction. Each call passes the call's argument first and the stored value second.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryFunction;
import com.elrorio.util.functor.UnaryFunction;

public class BoundSecondUnaryFunction<F, S, R> extends UnaryFunction<F, R> {

    private BinaryFunction<? super F, ? super S, ? extends R> base;
    private S second;

    public BoundSecondUnaryFunction(BinaryFunction<? super F, ? super S, ? extends R> base, S second) {
        this.base = base;
        this.second = second;
    }

    @Override
    public R evaluate(F value) {
        return this.base.evaluate(value, this.second);
    }
}
