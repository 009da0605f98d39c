package com.pelvonia.asteria.net.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Enumeration over a snapshot of a collection, so later changes to the collection do not disturb
 * an enumeration in progress.
 */
public class CollectionEnumerator<T> implements Enumeration<T> {
	private Iterator<T> _iterator;

	public CollectionEnumerator(Collection<T> collection) {
		_iterator = (collection == null) ? new ArrayList<T>().iterator() : new ArrayList<T>(collection).iterator();
	}

	@Override
	public boolean hasMoreElements() {
		return _iterator.hasNext();
	}

	@Override
	public T nextElement() {
		if (!_iterator.hasNext()) throw new NoSuchElementException();
		return _iterator.next();
	}
}
