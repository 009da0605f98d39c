/*
 * Holds a copy of a batch of results together with an owner name and an optional key for fetching
 * the next batch. Items are consumed from the front with pop.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import java.util.Collection;
import java.util.LinkedList;

public class LoopList<E> {
	private LinkedList<E> _list;
	private String _owner;
	private String _nextKey;

	public LoopList(String owner, Collection<E> data) {
		this(owner, data, null);
	}

	public LoopList(String owner, Collection<E> data, String nextKey) {
		_owner = owner;
		// Copies data; a null collection throws NullPointerException.
		_list = new LinkedList<E>(data);
		_nextKey = nextKey;
	}

	public String getOwner() {
		return _owner;
	}

	public LinkedList<E> getList() {
		return _list;
	}

	/**
	 * Throws NoSuchElementException when empty, so callers check isEmpty first.
	 */
	public E pop() {
		return _list.removeFirst();
	}

	public E get(int i) {
		return _list.get(i);
	}

	public boolean isEmpty() {
		return _list.isEmpty();
	}

	public int size() {
		return _list.size();
	}

	public String getNextKey() {
		return _nextKey;
	}
}
