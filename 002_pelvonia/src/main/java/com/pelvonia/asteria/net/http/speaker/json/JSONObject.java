package com.pelvonia.asteria.net.http.speaker.json;

import java.util.Iterator;

/**
 * Read-only JSON object parsed from text (backed by org.json). Nested objects and arrays come back
 * as this package's JSONObject and JSONArray; JSON null comes back as null.
 */
public class JSONObject
{
	private final org.json.JSONObject _object;

	public JSONObject(String source) throws JSONException
	{
		try
		{
			_object = new org.json.JSONObject(source);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e.getMessage(), e);
		}
	}

	JSONObject(org.json.JSONObject object)
	{
		_object = object;
	}

	public Object opt(String key)
	{
		return wrap(_object.opt(key));
	}

	public boolean has(String key)
	{
		return _object.has(key);
	}

	public Iterator<String> keys()
	{
		return _object.keys();
	}

	public int length()
	{
		return _object.length();
	}

	static Object wrap(Object value)
	{
		if (value == null || value == org.json.JSONObject.NULL)
		{
			return null;
		}
		if (value instanceof org.json.JSONObject)
		{
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray)
		{
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	@Override
	public String toString()
	{
		return _object.toString();
	}
}
