/*
 * Static generic algorithms over iterators, collections and arrays: filtered copying, counting,
 * searching, applying a procedure, converting to typed arrays, difference and intersection, taking
 * the last element, and copying each element with copy(). Each family's loop lives in its Iterator
 * overload. The Collection and array overloads only get an iterator, from collection.iterator() or
 * ArrayIterator, and delegate to it, so a change to a family's behaviour belongs in that one
 * method. Results are new LinkedLists. Difference and intersection test membership with the nested
 * Contained predicate, which scans the second collection once for each element of the first.
 */
package com.elrorio.util.collections;

import com.elrorio.util.Copyable;
import com.elrorio.util.functor.BinaryPredicate;
import com.elrorio.util.functor.Identity;
import com.elrorio.util.functor.Predicate;
import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;
import com.elrorio.util.functor.UnaryProcedure;
import com.elrorio.util.functor.adapters.BoundFirstUnaryPredicate;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Algorithms {

    /**
     * Drains the iterator and keeps, in encounter order, every element the predicate accepts,
     * duplicates included; an empty iterator gives an empty list, never null. Example: [1, 2, 3,
     * 4] with an is-even predicate gives [2, 4].
     */
    public static <T> List<T> copyIf(Iterator<T> iterator, UnaryPredicate<? super T> predicate) {
        List<T> ret = new LinkedList<T>();
        while (iterator.hasNext()) {
            T candidate = iterator.next();
            if (predicate.evaluate(candidate)) {
                ret.add(candidate);
            }
        }
        return ret;
    }

    public static <T> List<T> copyIf(Collection<T> collection, UnaryPredicate<? super T> predicate) {
        return copyIf(collection.iterator(), predicate);
    }

    public static <T> List<T> copyIf(T[] collection, UnaryPredicate<? super T> predicate) {
        return copyIf(ArrayIterator.iterator(collection), predicate);
    }

    /**
     * Always makes a full pass, so the iterator is exhausted afterwards even when only the count
     * is wanted.
     */
    public static <T> int count(Iterator<T> iterator, UnaryPredicate<? super T> predicate) {
        int count = 0;
        while (iterator.hasNext()) {
            T candidate = iterator.next();
            if (predicate.evaluate(candidate)) {
                count++;
            }
        }
        return count;
    }

    public static <T> int count(Collection<T> collection, UnaryPredicate<? super T> predicate) {
        return count(collection.iterator(), predicate);
    }

    public static <T> int count(T[] collection, UnaryPredicate<? super T> predicate) {
        return count(ArrayIterator.iterator(collection), predicate);
    }

    /**
     * Returns on the first match, so elements after it are never evaluated and the iterator is
     * left just past the match; with no match the whole iterator is read and defaultValue comes
     * back.
     */
    public static <T> T find(Iterator<T> iterator, UnaryPredicate<? super T> predicate, T defaultValue) {
        while (iterator.hasNext()) {
            T candidate = iterator.next();
            if (predicate.evaluate(candidate)) {
                return candidate;
            }
        }
        return defaultValue;
    }

    public static <T> T find(Collection<T> collection, UnaryPredicate<? super T> predicate, T defaultValue) {
        return find(collection.iterator(), predicate, defaultValue);
    }

    public static <T> T find(T[] collection, UnaryPredicate<? super T> predicate, T defaultValue) {
        return find(ArrayIterator.iterator(collection), predicate, defaultValue);
    }

    /**
     * Passes null as the default, so a miss returns null.
     */
    public static <T> T find(Iterator<T> iterator, UnaryPredicate<? super T> predicate) {
        return find(iterator, predicate, null);
    }

    public static <T> T find(Collection<T> collection, UnaryPredicate<? super T> predicate) {
        return find(collection.iterator(), predicate);
    }

    public static <T> T find(T[] collection, UnaryPredicate<? super T> predicate) {
        return find(ArrayIterator.iterator(collection), predicate);
    }

    /**
     * The nullary predicate is a stop condition, checked before each element rather than against
     * it: once it returns false the loop ends and the remaining elements stay unread. Because it
     * is tested first, hasNext is not called after it fails. The same procedure instance is
     * returned so the caller can read what it gathered, for example a CollectionAppender's
     * collection.
     */
    public static <T, U extends UnaryProcedure<? super T>> U forEach(
            Iterator<T> iterator, U procedure, Predicate predicate) {

        while (predicate.evaluate() && iterator.hasNext()) {
            procedure.evaluate(iterator.next());
        }
        return procedure;
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(
            Collection<T> collection, U procedure, Predicate predicate) {

        return forEach(collection.iterator(), procedure, predicate);
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(
            T[] collection, U procedure, Predicate predicate) {

        return forEach(ArrayIterator.iterator(collection), procedure, predicate);
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(Iterator<T> iterator, U procedure) {
        return forEach(iterator, procedure, Predicate.TRUE);
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(Collection<T> collection, U procedure) {
        return forEach(collection.iterator(), procedure);
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(T[] collection, U procedure) {
        return forEach(ArrayIterator.iterator(collection), procedure);
    }

    /**
     * Filters rather than stops: every element is read, and the procedure sees only those the
     * predicate accepts.
     */
    public static <T, U extends UnaryProcedure<? super T>> U forEach(
            Iterator<T> iterator, U procedure, UnaryPredicate<? super T> predicate) {

        while (iterator.hasNext()) {
            T value = iterator.next();
            if (predicate.evaluate(value)) {
                procedure.evaluate(value);
            }
        }
        return procedure;
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(
            Collection<T> collection, U procedure, UnaryPredicate<? super T> predicate) {

        return forEach(collection.iterator(), procedure, predicate);
    }

    public static <T, U extends UnaryProcedure<? super T>> U forEach(
            T[] collection, U procedure, UnaryPredicate<? super T> predicate) {

        return forEach(ArrayIterator.iterator(collection), procedure, predicate);
    }

    /**
     * Copies every element in order by running copyIf over an identity-transformed view, with
     * UnaryPredicate.True as the filter.
     */
    public static <T, U> List<U> copy(Iterator<T> iterator) {
        return copyIf(TransformIterator.adapt(iterator, new Identity<>()), new UnaryPredicate.True());
    }

    public static <T, U> List<U> copy(Collection<T> collection) {
        return copy(collection.iterator());
    }

    public static <T, U> List<U> copy(T[] collection) {
        return copy(ArrayIterator.iterator(collection));
    }

    /**
     * Converts while copying into a list, then makes an array of clazz exactly as long as that
     * list through reflection, so toArray fills it without reallocating. The converted values must
     * be assignable to clazz, or toArray throws ArrayStoreException.
     */
    public static <T, R> R[] toArray(
            Iterator<T> iterator, Class<R> clazz, UnaryFunction<? super T, ? extends R> converter) {

        List<R> ret = copy(TransformIterator.adapt(iterator, converter));
        return ret.toArray((R[])Array.newInstance(clazz, ret.size()));
    }

    public static <T, R> R[] toArray(
            Collection<T> collection, Class<R> clazz, UnaryFunction<? super T, ? extends R> converter) {

        return toArray(collection.iterator(), clazz, converter);
    }

    /**
     * Uses the identity converter, so the elements themselves must be instances of clazz.
     */
    public static <T, R> R[] toArray(Collection<T> collection, Class<R> clazz) {
        return toArray(collection, clazz, new Identity<>());
    }

    public static <T, R> R[] toArray(Iterator<T> iterator, Class<R> clazz) {
        return toArray(iterator, clazz, new Identity<>());
    }

    public static <T, R> R[] toArray(T[] collection, Class<R> clazz) {
        return toArray(ArrayIterator.iterator(collection), clazz);
    }

    /**
     * Keeps, in iterator order, each element that has no partner in collection under predicate,
     * with the element as the predicate's first argument; repeats in the first sequence are kept.
     * Example with equality: [1, 2, 2, 3] minus [2] gives [1, 3].
     */
    public static <T, U> Collection<T> difference(
            Iterator<T> iterator, Collection<U> collection, BinaryPredicate<? super T, ? super U> predicate) {

        return copyIf(iterator, UnaryPredicate.not(new Contained<T, U>(collection, predicate)));
    }

    public static <T, U> Collection<T> difference(
            Collection<T> first, Collection<U> second, BinaryPredicate<? super T, ? super U> predicate) {

        return difference(first.iterator(), second, predicate);
    }

    /**
     * Mirrors difference and keeps the elements that have at least one partner. Example with
     * equality: [1, 2, 2, 3] against [2, 3] gives [2, 2, 3].
     */
    public static <T, U> Collection<T> intersection(
            Iterator<T> iterator, Collection<U> collection, BinaryPredicate<? super T, ? super U> predicate) {

        return copyIf(iterator, new Contained(collection, predicate));
    }

    public static <T, U> Collection<T> intersection(
            Collection<T> first, Collection<U> second, BinaryPredicate<? super T, ? super U> predicate) {

        return intersection(first.iterator(), second, predicate);
    }

    /**
     * Reads the whole iterator and returns the last element, or null when the iterator is empty.
     */
    public static <T> T lastElement(Iterator<T> iterator) {
        T ret = null;
        while (iterator.hasNext()) {
            ret = iterator.next();
        }
        return ret;
    }

    public static <T> T lastElement(Collection<T> collection) {
        return lastElement(collection.iterator());
    }

    /**
     * Each element's own copy() builds the new list, in order; a null element throws
     * NullPointerException.
     */
    public static <T extends Copyable<T>> List<T> clone(Iterator<T> iterator) {
        List<T> ret = new LinkedList<T>();
        while (iterator.hasNext()) {
            ret.add(iterator.next().copy());
        }
        return ret;
    }

    public static <T extends Copyable<T>> List<T> clone(Collection<T> collection) {
        return clone(collection.iterator());
    }

    public static <T extends Copyable<T>> List<T> clone(T[] collection) {
        return clone(ArrayIterator.iterator(collection));
    }

    /**
     * Private, so the class cannot be instantiated.
     */
    private Algorithms() {
    }

    /**
     * Predicate asking whether any element of the held collection pairs with the tested value
     * under the binary predicate; its private constructor means only Algorithms creates it.
     */
    public static class Contained<T, U> extends UnaryPredicate<T> {

        private final Collection<U> collection;
        private final BinaryPredicate<? super T, ? super U> predicate;

        private Contained(Collection<U> collection, BinaryPredicate<? super T, ? super U> predicate) {
            this.collection = collection;
            this.predicate = predicate;
        }

        @Override
        public boolean evaluate(T value) {
            // Membership is decided by whether find returns non-null, so the scan of collection
            // stops at the first partner.
            return Algorithms.find(collection, new BoundFirstUnaryPredicate(predicate, value)) != null;
        }
    }
}
