/*
 * Holds two public, mutable values. equals compares both positions, treating two nulls as equal.
 * compareTo orders by first and then by second, with null before any non-null value. The hash
 * comes from the concatenated string forms of the two values.
 */
package com.pelvonia.asteria.util;

/**
 * 두개의 하나의 객체 단위를 제공하는 유틸성 클래스
 *
 * @param <O1>
 * @param <O2>
 */
public class Pair<O1, O2> implements Comparable<Pair<O1, O2>> {

    public O1 first;
    public O2 second;

    /**
     *
     */
    public Pair() {
        super();
    }

    /**
     * @param f
     * @param s
     */
    public Pair(O1 f, O2 s) {
        super();
        this.first = f;
        this.second = s;
    }

    /**
     * @param old
     */
    public Pair(Pair<? extends O1, ? extends O2> old) {
        super();
        this.first = old.first;
        this.second = old.second;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Only the element values are compared; the declared type parameters play no part.
        if (o instanceof Pair) {
            Pair<?, ?> pair = (Pair<?, ?>) o;
            return
                (
                    (this.first == null && pair.first == null) ||
                    (this.first != null && this.first.equals(pair.first))
                ) &&
                (
                    (this.second == null && pair.second == null) ||
                    (this.second != null && this.second.equals(pair.second))
                );
        } else {
            return false;
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Pair<O1, O2> pair) {
        int f = 0;
        if (this.first == null) {
            if (pair.first == null) {
                f = 0;
            } else {
                f = -1;
            }
        } else {
            if (pair.first == null) {
                f = 1;
            } else {
                f = ((Comparable<O1>) this.first).compareTo(pair.first);
            }
        }
        if (f == 0) {
            if (this.second == null) {
                if (pair.second == null) {
                    f = 0;
                } else {
                    f = -1;
                }
            } else {
                if (pair.second == null) {
                    f = 1;
                } else {
                    f = ((Comparable<O2>) this.second).compareTo(pair.second);
                }
            }
        }

        return f;
    }

    @Override
    public int hashCode() {
        // A null element counts as an empty string; for example, ("a","b") hashes as
        // "ab".hashCode().
        String s = (this.first == null ? "" : this.first.toString()) + (this.second == null ? "" : this.second.toString());
        return s.hashCode();
    }

}
