/*
 * Provides a serializable one-argument boolean test that can be combined into larger tests. The
 * and and or methods fold the receiver with each argument, left to right, into And or Or nodes.
 * Those constructors flatten nested nodes of the same kind into one list, so chained calls build a
 * single level rather than a deep tree. Not inverts a wrapped test, while True and False ignore
 * their argument.
 */
package com.elrorio.util.functor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public abstract class UnaryPredicate<V> implements Serializable {

    public static <V> UnaryPredicate<V> not(UnaryPredicate<? super V> base) {
        return new Not<V>(base);
    }

    public abstract boolean evaluate(V value);

    /**
     * With no arguments the receiver itself is returned. For p.and(q, r) the loop first builds And
     * [p, q], then an And over that node and r, which flattens to one And holding [p, q, r].
     */
    public UnaryPredicate<V> and(UnaryPredicate<? super V>... predicates) {
        UnaryPredicate<V> predicate = this;
        for (UnaryPredicate<? super V> next : predicates) {
            predicate = new And<V>(predicate, next);
        }
        return predicate;
    }

    /**
     * Folds the same way as and. Calling p.or(q) on an existing Or copies its members into a new
     * list with q added, leaving the original node unchanged.
     */
    public UnaryPredicate<V> or(UnaryPredicate<? super V>... predicates) {
        UnaryPredicate<V> predicate = this;
        for (UnaryPredicate<? super V> next : predicates) {
            predicate = new Or<V>(predicate, next);
        }
        return predicate;
    }

    public static class True<T> extends UnaryPredicate<T> {

        @Override
        public boolean evaluate(Object value) {
            return true;
        }
    }

    public static class False<T> extends UnaryPredicate<T> {

        @Override
        public boolean evaluate(Object value) {
            return false;
        }
    }

    public static class And<T> extends UnaryPredicate<T> {

        private List<UnaryPredicate<? super T>> predicates = new LinkedList<UnaryPredicate<? super T>>();

        public And(UnaryPredicate<? super T> first, UnaryPredicate<? super T> second) {
            this.add(first);
            this.add(second);
        }

        @Override
        public boolean evaluate(T value) {
            // Stops at the first false member, so later members are not evaluated. The list is
            // never empty, since the constructor always adds two entries.
            for (UnaryPredicate<? super T> predicate : this.predicates) {
                if (!predicate.evaluate(value)) {
                    return false;
                }
            }
            return true;
        }

        // Nested conjunctions are flattened into a single list
        private void add(UnaryPredicate<? super T> predicate) {
            // Only the direct members of a nested And are copied. That node's list can never
            // itself hold an And, because add never stores one, so one level of copying yields a
            // fully flat list.
            if (predicate instanceof And) {
                this.predicates.addAll(((And<T>) predicate).predicates);
            } else {
                this.predicates.add(predicate);
            }
        }
    }

    public static class Or<T> extends UnaryPredicate<T> {

        private List<UnaryPredicate<? super T>> predicates = new LinkedList<UnaryPredicate<? super T>>();

        public Or(UnaryPredicate<? super T> first, UnaryPredicate<? super T> second) {
            this.add(first);
            this.add(second);
        }

        @Override
        public boolean evaluate(T value) {
            // Stops at the first true member and returns false only when every member is false.
            for (UnaryPredicate<? super T> predicate : this.predicates) {
                if (predicate.evaluate(value)) {
                    return true;
                }
            }
            return false;
        }

        // Nested disjunctions are flattened into a single list
        private void add(UnaryPredicate<? super T> predicate) {
            if (predicate instanceof Or) {
                this.predicates.addAll(((Or<T>) predicate).predicates);
            } else {
                this.predicates.add(predicate);
            }
        }
    }

    public static class Not<T> extends UnaryPredicate<T> {

        private UnaryPredicate<? super T> base;

        public Not(UnaryPredicate<? super T> base) {
            this.base = base;
        }

        @Override
        public boolean evaluate(T value) {
            return !base.evaluate(value);
        }
    }
}
