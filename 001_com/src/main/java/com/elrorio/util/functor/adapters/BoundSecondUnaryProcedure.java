/*
 * Turns a two-argument procedure into a one-argument procedure by fixing its second argument when
 * built. The given value goes first and the stored value second.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryProcedure;
import com.elrorio.util.functor.UnaryProcedure;

public class BoundSecondUnaryProcedure<F, S> extends UnaryProcedure<F> {

    private BinaryProcedure<? super F, ? super S> base;
    private S second;

    public BoundSecondUnaryProcedure(BinaryProcedure<? super F, ? super S> base, S second) {
        this.base = base;
        this.second = second;
    }

    @Override
    public void evaluate(F value) {
        this.base.evaluate(value, this.second);
    }
}
