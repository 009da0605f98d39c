/*
 * Stores named Values in insertion order. A HashMap gives lookup by name, and an ArrayList of
 * names records the order, so entries can also be read by position. Every method that touches the
 * map or list locks the instance, and a name is appended to the list only when the map held no
 * value for it. Both structures are transient: writeObject stores a count followed by name/value
 * pairs in list order, and readObject rebuilds both from them.
 */
package com.pelvonia.asteria.value;

import com.pelvonia.asteria.util.ArrayListEx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariableList implements Mapable, Cloneable, Serializable {

	static final long serialVersionUID = -6943155296903191262L;

	

    private transient Map _map = null;
    private transient List _list = null;


    public VariableList() {
        _map = new HashMap();
        _list = new ArrayList();
    }

    public VariableList(int capacity) {
        _map = new HashMap(capacity*2);
        _list = new ArrayList(capacity);
    }


    /**
     * Returns the value replaced, or null for a new name. Only a new name is appended, so
     * replacing keeps its position: putting a, then b, then a again leaves the order a, b, and the
     * third call returns a's first value.
     */
    public Value putValue(String name, Value value) {
        Value ret = null;
        synchronized(this) {
            ret = (Value)_map.put(name, value);
            if(ret==null)
                _list.add(name);
        }
        return ret;
    }

    public Value getValue(String name) {
        Value value = null;
        synchronized(this) {
            value = (Value)_map.get(name);
        }
        return value;
    }

    
    /**
     * An index at or above size gives null, while a negative index reaches List.get and throws
     * IndexOutOfBoundsException.
     */
    public String getName(int idx) {
        synchronized(this) {
            if(idx<_list.size())
                return (String)_list.get(idx);
        }
        return null;
    }

    /**
     * Resolves the name at that position and then looks it up in the map, under one lock, so both
     * steps see the same state.
     */
    public Value getValue(int idx) {
        synchronized(this) {
            if(idx<_list.size()) {
                return (Value)_map.get(_list.get(idx));
            }
        }
        return null;
    }

    public int size() {
        int size = 0;
        synchronized(this) {
            size = _list.size();
        }
        return size;
    }
    
    /**
     * The ArrayListEx is built from the name list while the lock is held.
     */
    public Set keySet() {
        synchronized(this) {
            return new ArrayListEx(_list);
        }
    }

    /**
     * The clone gets the same name order and a new Value around each entry, so it holds separate
     * Value objects, and ImmutableValue entries become plain Values. The call to size() inside the
     * lock works because Java monitors are reentrant.
     */
    public Object clone() {
        VariableList ret = null;
        synchronized(this) {
            ret = new VariableList(size());
            ret._list.addAll(_list);
            for (int i=0; i<_list.size(); i++) {
            	String key = (String)_list.get(i);
            	Value v = (Value)_map.get(key);
            	ret._map.put(key, new Value(v));
            }
        }
        return ret;
    }
    
    public void clear() {
        synchronized(this) {
            _map.clear();
            _list.clear();
        }
    }


    /**
     * defaultWriteObject writes no data for the transient fields; the count and then name/value
     * pairs in list order carry the contents.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        int len = _list.size();
        s.writeInt(len);
        for (int i=0; i<len; i++) {
            s.writeObject(getName(i));
            s.writeObject(getValue(i));
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException 
    {
        s.defaultReadObject();
        
        int len = s.readInt();
        
        // Capacities are sized from the stored count, using the same doubling for the map as the
        // sized constructor.
        _map = new HashMap(len*2);
        _list = new ArrayList(len);

        String name = null;
        Value v = null;
        for(int i=0; i< len; i++){
        	name = (String) s.readObject();
        	v = (Value) s.readObject();
        	// Pairs go straight into the list and map without putValue, so the rebuilt order is
        	// exactly the stream order.
        	_list.add(name);
        	_map.put(name, v);
        }
    }

}
