/*
 * Walks a Mapable by iterating its key set and, at each step, pairing the key with the value the
 * Mapable returns for it. Removal is not supported.
 */
package com.pelvonia.asteria.value;

/**
 * @brief Mapable을 위한 Iterator
 * @ingroup Value
 * @ingroup JWA
 *
 * @see Mapable
 */
public class MapableIterator implements java.util.Iterator<MapableIterator.Entry>
{
    private java.util.Iterator<String> _it;
    private Mapable _mapable;
    
    public MapableIterator(Mapable mapable)
    {
        this._mapable = mapable;
        this._it = mapable.keySet().iterator();
    }
    
    public boolean hasNext()
    {
        return _it.hasNext();
    }
    
    public Entry next()
    {
        String name = _it.next();
        // The value is looked up by name on every call, so each Entry holds whatever getValue
        // returned when next() ran.
        return new Entry(name, _mapable.getValue(name));
    }
    
    public void remove()
    {
        // Always throws, so entries cannot be deleted through this iterator.
        throw new UnsupportedOperationException();
    }
    
    public static class Entry
    {
        private String _name;
        private Value _value;
        
        public Entry(String name, Value value)
        {
            this._name = name;
            this._value = value;
        }
        
        public String getName()
        {
            return _name;
        }
        
        public Value getValue()
        {
            return _value;
        }
    }
}
