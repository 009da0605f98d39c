/*
 * Binds the given Class as the second argument of a new InstanceOf, with the tested value going
 * first.
 */
package com.elrorio.util.functor.adapters;

import com.elrorio.util.functor.InstanceOf;

public class Instance<T> extends BoundSecondUnaryPredicate<T, Class> {

    public Instance(Class second) {
        super(new InstanceOf<>(), second);
    }
}
