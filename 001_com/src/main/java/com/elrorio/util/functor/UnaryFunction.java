package com.elrorio.util.functor;

import java.io.Serializable;

/**
 * Base for one-argument functions.
 */
public abstract class UnaryFunction<V, R> implements Serializable {

    public abstract R evaluate(V value);
}
