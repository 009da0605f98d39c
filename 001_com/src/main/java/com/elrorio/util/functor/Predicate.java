package com.elrorio.util.functor;

import java.io.Serializable;

/**
 * A test without arguments, such as a condition that keeps a loop going.
 */
public abstract class Predicate implements Serializable {

    public static final Predicate TRUE = new Predicate() {
        @Override
        public boolean evaluate() {
            return true;
        }
    };

    public static final Predicate FALSE = new Predicate() {
        @Override
        public boolean evaluate() {
            return false;
        }
    };

    public abstract boolean evaluate();
}
