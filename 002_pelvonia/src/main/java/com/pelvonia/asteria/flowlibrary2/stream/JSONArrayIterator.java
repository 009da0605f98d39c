/*
 * Steps through the values stored under one name in a JSONObject. A missing member counts as an
 * empty array, and a single non-array value counts as a one-element array. setHolder must be
 * called before the cursor yields values, and null comes back once past the end.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONArrayIterator
{
	private String _name;
	private JSONArray _array;
	private int _index;
	
	public JSONArrayIterator(String name)
	{
		_name = name;
	}
	
	public void setHolder(JSONObject holder)
	{
		if(!holder.has(_name)){
			_array = new JSONArray();
		}
		else{
			Object value = holder.get(_name);
			if(value instanceof JSONArray)
				_array = (JSONArray)value;
			else{
				_array = new JSONArray();
				if(value!=null) _array.put(value);
			}
		}
		_index = 0;
	}
	
	public Object first()
	{
		_index = 0;
		return current();
	}
	
	public Object current()
	{
		if(_array==null || _index >= _array.length())
			return null;
		else
			return _array.get(_index);
	}
	
	public Object next()
	{
		_index++;
		return current();
	}
}
