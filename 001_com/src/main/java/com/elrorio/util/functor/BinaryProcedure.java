/*
 * Abstract serializable base for a two-argument action with no result.
 */
package com.elrorio.util.functor;

import java.io.Serializable;

/**
 * Base for two-argument actions.
 */
public abstract class BinaryProcedure<F, S> implements Serializable {

    public abstract void evaluate(F first, S second);
}
