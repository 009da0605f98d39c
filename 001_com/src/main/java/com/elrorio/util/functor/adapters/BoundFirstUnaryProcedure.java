/*
 * Turns a two-argument procedure into a one-argument procedure by fixing its first argument when
 * built. Each call passes the stored value first and the given value second.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.BinaryProcedure;
import com.elrorio.util.functor.UnaryProcedure;

public class BoundFirstUnaryProcedure<F, S> extends UnaryProcedure<S> {

    private BinaryProcedure<? super F, ? super S> base;
    private F first;

    public BoundFirstUnaryProcedure(BinaryProcedure<? super F, ? super S> base, F first) {
        this.base = base;
        this.first = first;
    }

    @Override
    public void evaluate(S value) {
        this.base.evaluate(this.first, value);
    }
}
