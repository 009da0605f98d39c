package com.elrorio.util.functor;

/**
 * True when both arguments are null or first.equals(second).
 */
public class Equal<F, S> extends BinaryPredicate<F, S> {

    @Override
    public boolean evaluate(F first, S second) {
        return first == null ? second == null : first.equals(second);
    }
}
