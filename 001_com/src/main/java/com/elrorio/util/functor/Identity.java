package com.elrorio.util.functor;

/**
 * Returns its argument unchanged. The result type may be narrower than the argument type, for
 * values known to be of that type; a value of another type fails with ClassCastException where
 * the caller uses it.
 */
public class Identity<T, R> extends UnaryFunction<T, R> {

    @Override
    @SuppressWarnings("unchecked")
    public R evaluate(T value) {
        return (R) value;
    }
}
