/*
 * An Iterator that never yields an element, plus one shared String instance.
 */
package com.pelvonia.asteria.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 要素を持たない Iterator。
 */
public class EmptyIterator<T> implements Iterator<T> {

	/**
	 * One instance is enough because the iterator holds no state.
	 */
	private static final EmptyIterator<String> EMPTY_STRING_ITERATOR = new EmptyIterator<String>();

	public EmptyIterator() {
	}

	/**
	 * 共有の空の String Iterator を返す。
	 */
	public static Iterator<String> getEmptyStringIterator() {
		return EMPTY_STRING_ITERATOR;
	}

	public boolean hasNext() {
		return false;
	}

	public T next() {
		throw new NoSuchElementException();
	}

	public void remove() {
		// Since next never succeeds, there is never an element to remove.
		throw new IllegalStateException();
	}
}
