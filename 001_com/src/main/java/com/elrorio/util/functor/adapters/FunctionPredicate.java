/*
 * Exposes a no-argument Function with a Boolean result as a Predicate, calling it on each
 * evaluation.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.Function;
import com.elrorio.util.functor.Predicate;

public class FunctionPredicate extends Predicate {

    private Function<Boolean> base;

    public static Predicate adapt(Function<Boolean> base) {
        return new FunctionPredicate(base);
    }

    public FunctionPredicate(Function<Boolean> base) {
        this.base = base;
    }

    @Override
    public boolean evaluate() {
        // Unboxing here throws NullPointerException if the function returns null.
        return this.base.evaluate();
    }
}
