/*
 * Static helpers that build, copy, merge and sort standard collections from varargs, arrays or
 * other collections. Builders return new mutable LinkedList, LinkedHashSet, TreeSet or
 * LinkedHashMap instances. Copy methods turn a null source into an empty collection. The add
 * method and the List forms of sort change and return the caller's own collection.
 */
package com.elrorio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CollectionTools {

    /**
     * Returns the varargs array itself, so array("a", "b") yields a two-element String[] with no
     * extra copy.
     */
    @SafeVarargs
    public static <T> T[] array(T... values) {
        return values;
    }

    @SafeVarargs
    public static <T, U extends T> List<T> list(U... values) {
        List<T> ret = new LinkedList<T>();
        Collections.addAll(ret, values);
        return ret;
    }

    /**
     * The cast to T is unchecked and erased at run time, so a wrong element type fails with
     * ClassCastException only where a caller later reads the element as T.
     */
    @SafeVarargs
    public static <U, T extends U> List<T> castList(U... values) {
        List<T> ret = new LinkedList<T>();
        for (U value : values) { ret.add((T) value); }
        return ret;
    }

    @SafeVarargs
    public static <T, U extends T> Set<T> set(U... values) {
        // LinkedHashSet drops duplicates and keeps first-seen order, so set(3, 1, 3) iterates as
        // 3, 1.
        Set<T> ret = new LinkedHashSet<T>();
        Collections.addAll(ret, values);
        return ret;
    }

    @SafeVarargs
    public static <T, U extends T> Set<T> sortedSet(U... values) {
        // TreeSet orders by natural ordering, so the elements must be mutually Comparable and
        // non-null.
        Set<T> ret = new TreeSet<T>();
        Collections.addAll(ret, values);
        return ret;
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumSet<T> enumSet(Class<T> tClass, T... values) {
        // EnumSet.copyOf rejects an empty collection, so the empty case builds an empty set from
        // tClass instead.
        return values.length > 0 ? EnumSet.copyOf(list(values)) : EnumSet.noneOf(tClass);
    }

    public static <T> List<T> copy(List<T> base) {
        // A null source gives a new empty collection rather than an exception, and every copy and
        // copyLinked overload keeps this rule.
        return base != null ? new ArrayList<T>(base) : new ArrayList<T>();
    }

    public static <T, U extends T> List<T> copyLinked(List<U> base) {
        return base != null ? new LinkedList<T>(base) : new LinkedList<T>();
    }

    public static <T> Set<T> copy(Set<T> base) {
        return base != null ? new HashSet<T>(base) : new HashSet<T>();
    }

    public static <T> Set<T> copyLinked(Set<T> base) {
        return base != null ? new LinkedHashSet<T>(base) : new LinkedHashSet<T>();
    }

    public static <K, V> Map<K, V> copy(Map<K, V> base) {
        return base != null ? new HashMap<K, V>(base) : new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> copyLinked(Map<K, V> base) {
        return base != null ? new LinkedHashMap<K, V>(base) : new LinkedHashMap<K, V>();
    }

    public static <K, V> Map<K, V> map(K[] keys, V[] values) {
        Map<K, V> ret = new LinkedHashMap<K, V>();
        // The keys array drives the loop, so values must be at least as long. A repeated key keeps
        // its first position but takes the later value.
        for (int i = 0; i < keys.length; i++) { ret.put(keys[i], values[i]); }
        return ret;
    }

    public static <K, V> Map<K, V> map(Collection<K> keys, Collection<V> values) {
        Map<K, V> ret = new LinkedHashMap<K, V>();
        Iterator<K> key = keys.iterator();
        Iterator<V> value = values.iterator();
        // Pairing stops at the shorter collection: keys [a, b, c] with values [1, 2] give {a=1,
        // b=2}.
        while (key.hasNext() && value.hasNext()) { ret.put(key.next(), value.next()); }
        return ret;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> map(Pair<K, V>... pairs) {
        Map<K, V> ret = new LinkedHashMap<K, V>();
        for (Pair<K, V> pair : pairs) { ret.put(pair.first, pair.second); }
        return ret;
    }

    @SafeVarargs
    public static <T> Collection<T> collect(Collection<? extends T>... collections) {
        Collection<T> ret = new LinkedList<T>();
        for (Collection<? extends T> collection : collections) { ret.addAll(collection); }
        return ret;
    }

    @SafeVarargs
    public static <T, U extends T> Collection<T> collect(U[]... collections) {
        Collection<T> ret = new LinkedList<T>();
        for (U[] collection : collections) { Collections.addAll(ret, collection); }
        return ret;
    }

    @SafeVarargs
    public static <T> Collection<T> add(Collection<T> collection, T... values) {
        // Changes the given collection in place and returns that same object, so calls can be
        // chained.
        Collections.addAll(collection, values);
        return collection;
    }

    public static <T extends Comparable<? super T>> List<T> sort(List<T> values) {
        // Sorts in place and returns the same list. A call with a List argument picks this
        // overload over the Collection one.
        Collections.sort(values);
        return values;
    }

    public static <T> List<T> sort(List<T> values, Comparator<? super T> c) {
        Collections.sort(values, c);
        return values;
    }

    public static <T extends Comparable<? super T>> List<T> sort(Collection<T> values) {
        // Copies into a new ArrayList first, so the source collection keeps its order.
        return sort(new ArrayList<T>(values));
    }

    public static <T> List<T> sort(Collection<T> values, Comparator<? super T> c) {
        return sort(new ArrayList<T>(values), c);
    }

    private CollectionTools() {
    }
}
