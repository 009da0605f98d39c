package com.elrorio.util.functor;

/**
 * A computation without arguments.
 */
public interface Function<R> {

    R evaluate();
}
