/*
 * Exposes a UnaryPredicate as a one-argument function with a Boolean result, the reverse of
 * UnaryFunctionPredicate.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

public class UnaryPredicateFunction<V> extends UnaryFunction<V, Boolean> {

    private UnaryPredicate<? super V> base;

    public static <V> UnaryFunction<V, Boolean> adapt(UnaryPredicate<? super V> base) {
        return new UnaryPredicateFunction<V>(base);
    }

    public UnaryPredicateFunction(UnaryPredicate<? super V> base) {
        this.base = base;
    }

    @Override
    public Boolean evaluate(V value) {
        // Autoboxing the primitive result means the returned Boolean is never null.
        return this.base.evaluate(value);
    }
}
