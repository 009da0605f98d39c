package com.elrorio.util.functor;

/**
 * Returns its argument unchanged.
 */
public class Identity<T> extends UnaryFunction<T, T> {

    @Override
    public T evaluate(T value) {
        return value;
    }
}
