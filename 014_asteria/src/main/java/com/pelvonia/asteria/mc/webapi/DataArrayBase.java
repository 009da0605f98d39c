package com.pelvonia.asteria.mc.webapi;

import java.util.ArrayList;
import java.util.List;

/**
 * データ配列を扱うクラス。
 * 
 * @param <T>
 *            格納する要素の型
 */
public abstract class DataArrayBase<T> implements DataArray<T> {
    List<T> _list;

    protected DataArrayBase() {
        _list = new ArrayList<T>();
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.DataArray#getList()
     */
    @Override
    public List<T> getList() {
        // Returns the backing list itself, not a copy, so changes made through it change this
        // array and its size.
        return _list;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.DataArray#size()
     */
    @Override
    public int size() {
        return _list.size();
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.DataArray#add(java.lang.Object)
     */
    public void add(T value) {
        _list.add(value);
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.DataArray#add(T[])
     */
    public void add(T[] values) {
        // Appends each element in array order through add(T). A null array throws
        // NullPointerException; null elements are kept.
        for (T value : values) {
            add(value);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.pelvonia.asteria.mc.webapi.DataArray#contains(java.lang.Object)
     */
    public boolean contains(T value) {
        // Matches by equals().
        return _list.contains(value);
    }
}
