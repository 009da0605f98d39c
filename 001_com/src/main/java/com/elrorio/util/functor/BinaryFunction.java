/*
 * Subclasses implement evaluate, and implementing Serializable lets instances be serialized.
 */
package com.elrorio.util.functor;

import java.io.Serializable;

/**
 * Base for two-argument functions.
 */
public abstract class BinaryFunction<F, S, R> implements Serializable {

    /**
     * Each subclass maps both arguments to one result.
     */
    public abstract R evaluate(F first, S second);
}
