/*
 * Exposes a one-argument function returning Boolean as a UnaryPredicate, so it can be combined
 * with and, or and not.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

public class UnaryFunctionPredicate<V> extends UnaryPredicate<V> {

    private UnaryFunction<? super V, Boolean> base;

    public static <V> UnaryPredicate<V> adapt(UnaryFunction<? super V, Boolean> base) {
        return new UnaryFunctionPredicate<V>(base);
    }

    public UnaryFunctionPredicate(UnaryFunction<? super V, Boolean> base) {
        this.base = base;
    }

    @Override
    public boolean evaluate(V value) {
        // A null from the function throws NullPointerException when unboxed.
        return this.base.evaluate(value);
    }
}
