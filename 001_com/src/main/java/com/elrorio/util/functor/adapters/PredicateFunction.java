/*
 * Exposes a no-argument Predicate as a Function returning Boolean, with adapt as a factory typed
 * to the Function interface.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.Function;
import com.elrorio.util.functor.Predicate;

public class PredicateFunction implements Function<Boolean> {

    private Predicate base;

    public static Function<Boolean> adapt(Predicate base) {
        return new PredicateFunction(base);
    }

    public PredicateFunction(Predicate base) {
        this.base = base;
    }

    @Override
    public Boolean evaluate() {
        // The result is autoboxed, so it is never null.
        return base.evaluate();
    }
}
