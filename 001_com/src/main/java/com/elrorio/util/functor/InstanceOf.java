package com.elrorio.util.functor;

/**
 * True when the first argument is an instance of the class given as the second.
 */
public class InstanceOf<T> extends BinaryPredicate<T, Class> {

    @Override
    public boolean evaluate(T first, Class second) {
        return second.isInstance(first);
    }
}
