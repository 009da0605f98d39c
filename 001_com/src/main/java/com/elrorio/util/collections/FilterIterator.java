/*
 * Lazy filtering view that returns only the base elements the predicate accepts. hasNext looks
 * ahead: it pulls from the base until a match is found and caches it in next, with nextSet marking
 * it. next hands out the cached value and clears the flag. remove is passed on to the base and is
 * allowed only right after next and before any further hasNext, because the look-ahead may move
 * the base past the returned element.
 */
package com.elrorio.util.collections;

import com.elrorio.util.Parameters;
import com.elrorio.util.functor.UnaryPredicate;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterIterator<T> implements Iterator<T> {

    public static <T> Iterator<T> adapt(Iterator<? extends T> base, UnaryPredicate<? super T> predicate) {
        return new FilterIterator<T>(base, predicate);
    }

    public static <T> Iterator<T> iterator(Collection<? extends T> base, UnaryPredicate<? super T> predicate) {
        return adapt(base.iterator(), predicate);
    }

    public static <T> Iterator<T> iterator(Enumeration<T> base, UnaryPredicate<? super T> predicate) {
        return adapt(EnumerationIterator.iterator(base), predicate);
    }

    public static <T> Iterator<T> iterator(T[] base, UnaryPredicate<? super T> predicate) {
        return adapt(ArrayIterator.iterator(base), predicate);
    }

    private final Iterator<? extends T> base;
    private final UnaryPredicate<? super T> predicate;
    private T next;
    private boolean nextSet;
    private boolean canRemove;

    public FilterIterator(Iterator<? extends T> base, UnaryPredicate<? super T> predicate) {
        this.base = base;
        this.predicate = predicate;
    }

    @Override
    public boolean hasNext() {
        return nextSet || setNext();
    }

    @Override
    public T next() {
        if (hasNext()) {
            nextSet = false;
            canRemove = true;
            return getNext();
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        // Refused unless next was the last call to touch the base.
        Parameters.assertStateValid(canRemove, "Error removing element.");
        base.remove();
        canRemove = false;
    }

    private T getNext() {
        T tmp = next;
        // Drops the cached reference so the iterator does not keep the returned element alive.
        next = null;
        return tmp;
    }

    /**
     * Tests each base element once and skips the rejected ones. Example: base [1, 2, 3, 4] with
     * is-even reads 1 and 2 and caches 2. canRemove is cleared because the base may now be past
     * the element last returned.
     */
    private boolean setNext() {
        while (base.hasNext() && !nextSet) {
            next = base.next();
            nextSet = predicate.evaluate(next);
        }
        canRemove = false;
        if (!nextSet) {
            next = null;
        }
        return nextSet;
    }
}
