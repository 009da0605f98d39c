/*
 * Walks a list of HasName elements in index order and returns each element's name. The list is
 * read by index on each call, so elements added before the end are visited. remove always throws
 * IllegalStateException.
 */
package com.pelvonia.asteria.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 이름을 가지고있는 List 객체를 위한 Iterator 유틸성 클래스
 *
 */
public class NameIterator implements Iterator<String> {
    private List<? extends HasName> _list;
    /**
     * Index of the next element; hasNext is true while it is below the list size.
     */
    private int _idx = 0;

    public NameIterator(List<? extends HasName> list) {
        _list = list;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return _idx < _list.size();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        HasName hn = _list.get(_idx);
        _idx++;
        return hn.getName();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        throw new IllegalStateException();
    }

}
