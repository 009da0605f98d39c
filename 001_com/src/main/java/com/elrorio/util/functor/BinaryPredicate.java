/*
 * Abstract serializable base for a two-argument test that returns a boolean.
 */
package com.elrorio.util.functor;

import java.io.Serializable;

/**
 * Base for two-argument tests.
 */
public abstract class BinaryPredicate<F, S> implements Serializable {

    public abstract boolean evaluate(F first, S second);
}
