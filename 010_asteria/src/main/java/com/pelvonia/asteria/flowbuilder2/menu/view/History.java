/*
 * Stores entries in a linked list capped at a capacity and walks them with a lazily created list
 * iterator that serves as the navigation cursor. A null cursor means the position is at the newest
 * entry: previous() creates the cursor there, next() moves it forward, and add() truncates
 * everything ahead of it before appending. _bPreviousCalled records the last direction, because a
 * list iterator returns the same element when it turns around, so next and add correct the index
 * by one.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Bounded back/forward navigation history backed by a list iterator.
 */
class History {

  private LinkedList _list = new LinkedList();
  private int _capacity;
  /**
   * Null until previous() is first called; reset, clear and add set it back to null.
   */
  private ListIterator _iterator = null;
  private boolean _bIgnoreEnds;
  private boolean _bPreviousCalled = false;

  public History(int size) {
    this(size, false);
  }

  public History(int size, boolean bIgnoreEnds) {
    _capacity = size;
    _bIgnoreEnds = bIgnoreEnds;
  }

  /**
   * Adds an entry, discarding any entries after the current position
   * and the oldest entry when the capacity is exceeded.
   */
  public void add(Object o) {

    if (_iterator != null) {
      int n = _iterator.nextIndex();
      if (_bPreviousCalled) {
        // E.g. for [A,B,C] after previous(true) returned B, nextIndex is 1 and is bumped to 2, so
        // only C is removed and the new entry lands after B.
        n++;
      }

      while (n < _list.size()) {
        _list.removeLast();
      }
      _iterator = null;
    }


    _list.add(o);
    // Each add grows the list by at most one, so removing one oldest entry keeps it within the
    // capacity.
    if (_list.size() > _capacity) {
      _list.removeFirst();
    }
  }

  public void reset() {
    _iterator = null;
  }

  public void clear() {
    _iterator = null;
    _list.clear();
  }

  public boolean hasPrevious() {
    return hasPrevious(_bIgnoreEnds);
  }

  public boolean hasPrevious(boolean bSkipLast) {

    if ((_iterator != null) && _iterator.hasNext()) {
      return _iterator.hasPrevious();
    }

    int n = (bSkipLast) ? 1 : 0;
    return (_list.size() > n);
  }

  public Object previous() {
    return previous(_bIgnoreEnds);
  }

  public Object previous(boolean bSkipLast) {
    _bPreviousCalled = true;

    if (_iterator == null) {
      _iterator = _list.listIterator(_list.size());
    }

    // With skipping on and the cursor at the end, the newest entry is passed over: from [A,B,C]
    // the first call returns B, not C.
    if (bSkipLast && !_iterator.hasNext()) {
      _iterator.previous();
    }

    return _iterator.previous();
  }

  public boolean hasNext() {
    return hasNext(_bIgnoreEnds);
  }

  public boolean hasNext(boolean bSkipFirst) {

    if (_iterator == null) {
      return false;
    }

    // At the start with skipping on, the first entry is the current one, so a next exists only if
    // there is a second entry.
    if (bSkipFirst && !_iterator.hasPrevious()) {
      return _list.size() > 1;
    } else if (_bPreviousCalled) {
      // After a backward step the iterator's next element is the current entry, so one more is
      // needed: at nextIndex 1 in [A,B,C], 2 < 3 gives true.
      return _iterator.nextIndex() + 1 < _list.size();
    } else {
      return _iterator.hasNext();
    }
  }

  public Object next() {
    return next(_bIgnoreEnds);
  }

  public Object next(boolean bSkipFirst) {
    boolean bTurned = _bPreviousCalled;
    _bPreviousCalled = false;
    if (_iterator == null) {
      throw new NoSuchElementException();
    }

    // After previous() the iterator's next entry is the current one, so it is skipped.
    if (bTurned || (bSkipFirst && !_iterator.hasPrevious())) {
      _iterator.next();
    }

    return _iterator.next();
  }

  public Iterator iterator() {
    return _list.iterator();
  }


}
