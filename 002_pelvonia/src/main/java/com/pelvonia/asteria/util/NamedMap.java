package com.pelvonia.asteria.util;

import java.util.HashMap;

/**
 * 이름을 가지고있는 HashMap 객체 유틸성 클래스
 *
 * @param <K>
 * @param <V>
 */
public class NamedMap <K, V> extends HashMap <K, V> implements Comparable<NamedMap<K, V>>{

    private static final long serialVersionUID = -9111603470784921002L;
    /**
     * Instances are ordered by name alone, and the map entries are ignored.
     */
    private String _name;

    /**
     * @param name
     */
    public NamedMap(String name) {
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
    public int compareTo(NamedMap<K, V> nm) {
        // A null name on either side throws NullPointerException.
        return _name.compareTo(nm._name);
    }

}
