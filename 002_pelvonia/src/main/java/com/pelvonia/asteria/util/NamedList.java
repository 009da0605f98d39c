package com.pelvonia.asteria.util;

import java.util.ArrayList;

/**
 * 이름을 가지고있는 List 객체 유틸성 클래스
 *
 * @param <T>
 */
public class NamedList<T> extends ArrayList<T> implements Comparable<NamedList<T>> {

    private static final long serialVersionUID = -785453014268757103L;
    /**
     * Instances are ordered by name alone, and the list contents are ignored.
     */
    private String _name;

    /**
     * @param name
     */
    public NamedList(String name) {
        super();
        _name = name;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return _name;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(NamedList<T> nl) {
        // A null name on either side throws NullPointerException.
        return _name.compareTo(nl._name);
    }

}
