/*
 * Provides a serializable one-argument action whose then method joins two actions into a Chain
 * that runs both on the same value, in order.
 */
package com.elrorio.util.functor;

import java.io.Serializable;

public abstract class UnaryProcedure<V> implements Serializable {

    public abstract void evaluate(V value);

    public UnaryProcedure<V> then(UnaryProcedure<? super V> next) {
        return new Chain<V>(this, next);
    }

    public static class Chain<T> extends UnaryProcedure<T> {

        private UnaryProcedure<? super T> first;
        private UnaryProcedure<? super T> second;

        /**
         * The constructor is private, so code outside UnaryProcedure can create chains only
         * through then.
         */
        private Chain(UnaryProcedure<? super T> first, UnaryProcedure<? super T> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void evaluate(T value) {
            this.first.evaluate(value);
            this.second.evaluate(value);
        }
    }
}
