/*
 * Keeps fields in insertion order, with a map from name to position for lookup by name. The map is
 * transient, so readObject rebuilds it from the list after deserialization.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.NameIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("serial")
public class FlatFieldDefinition implements FieldDefinition, Serializable
{
	private ArrayList<Field> _list = new ArrayList<Field>();
	private transient HashMap<String, Integer> _map = new HashMap<String, Integer>();
	
	static final long serialVersionUID = 5332099576024666477L;
	
	public int getFieldCount()
	{
		return _list.size();
	}

	/**
	 * Returns null for an index at or past the end; a negative index throws from ArrayList.
	 */
	public Field getField(int idx)
	{
		return (idx < _list.size()) ? _list.get(idx) : null;
	}
	
	/**
	 * With duplicate names the list keeps both fields but the map points to the later one, so
	 * lookup by name finds the last one added.
	 */
	void addField(Field field)
	{
		_list.add(field);
		_map.put(field.getName(),_list.size() - 1);
	}
	
	public Field getField(String name) 
	{
		Integer idx = _map.get(name);
		return (idx==null) ? null : _list.get(idx);
	}

	public int indexOfName(String name)
	{
		Integer idx = _map.get(name);
		return (idx==null) ? -1 : idx;
	}
	
	public Iterator<String> keys()
	{
		return new NameIterator(_list);
	}
	
	/**
	 * Field initializers do not run on deserialization, so the map must be created here before its
	 * entries are put back.
	 */
	private void readObject(ObjectInputStream stream)
	throws IOException,ClassNotFoundException
	{
		stream.defaultReadObject();
		int len = _list.size();
		
		_map = new HashMap<String, Integer>();
		
		for(int i=0;i < len;i++){
			Field f = _list.get(i);
			_map.put(f.getName(),i);
		}
	}
	
	/**
	 * Two definitions are equal when they hold equal fields in the same order.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o==this) return true;
		if(!(o instanceof FlatFieldDefinition)) return false;
		
		FlatFieldDefinition fd = (FlatFieldDefinition)o;
		if(_list.size() != fd._list.size()) return false;
		
		for(int i=0;i < _list.size();i++)
			if(!getField(i).equals(fd.getField(i))) return false;
				
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getClass().getName()).append('\n');
		for(int i=0;i < _list.size();i++)
			buf.append(_list.get(i)).append('\n');
		return buf.toString();
	}	
}
