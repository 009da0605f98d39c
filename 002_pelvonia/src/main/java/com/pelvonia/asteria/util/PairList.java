package com.pelvonia.asteria.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 새로운 리스트의 교환 처리를 제공하는 유틸성 클래스
 *
 */
public class PairList implements Serializable {

    private static final long serialVersionUID = 6723860348498051471L;

    /**
     * Keys are kept in insertion order in _list, and their values are kept in _map.
     */
    private List<Object> _list = new ArrayList<Object>();
    private Map<Object, Object> _map = new HashMap<Object, Object>();

    /**
     * 키값을 확인한다
     *
     * @param idx
     * @return
     */
    public Object getKey(int idx) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return _list.get(idx);
    }


    /**
     * 전달인자로 넘어온 인덱스 값의 밸류를 가져온다
     *
     * @param idx
     * @return
     */
    public Object getValue(int idx) {
        Object key = _list.get(idx);
        return _map.get(key);
    }


    /**
     * 전달인자로 넘어온 키값을 통해서 밸류값을 조회한다
     *
     * @param key
     * @return
     */
    public Object getValue(Object key) {
        return _map.get(key);
    }


    /**
     * 키와 아이템을 추가한다
     *
     * @param key
     * @param value
     */
    public void add(Object key, Object value) {
        // Adding a key twice puts it in _list twice, but _map keeps only the last value. size then
        // counts both entries.
        _list.add(key);
        _map.put(key, value);
    }


    /**
     * 리스트의 사이즈를 확인한다
     *
     * @return
     */
    public int size() {
        return _list.size();
    }


    /**
     * 리스트를 초기화한다
     */
    public void clear() {
        _list.clear();
        _map.clear();
    }

    /**
     * 전달인자로 넘어온 키값이 List에 어디에 위치하는지 가져온다
     *
     * @param key
     * @return
     */
    public int indexOf(Object key) {
        return _list.indexOf(key);
    }

    /**
     * 키 List의 Iterator를 반환한다
     *
     * @return
     */
    public Iterator<Object> iterator() {
        // Removing through this iterator changes _list only and leaves _map untouched.
        return _list.iterator();
    }

    /**
     * List의 열단위로 삭제를 한다
     *
     * @param idx
     */
    public void remove(int idx) {
        Object key = _list.remove(idx);
        if (key != null) {
            _map.remove(key);
        }
    }


    /**
     * 전달인자로 넘어온 키값과 일치하는 리스트를 삭제한다
     *
     * @param key
     */
    public void remove(Object key) {
        // Only the first occurrence leaves _list, but the map entry is removed completely. A
        // duplicated key then stays listed with no value.
        if (_list.remove(key)) {
            _map.remove(key);
        }
    }

}
