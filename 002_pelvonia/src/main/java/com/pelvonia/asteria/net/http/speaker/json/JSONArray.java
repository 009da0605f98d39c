package com.pelvonia.asteria.net.http.speaker.json;

/**
 * Read-only JSON array parsed from text (backed by org.json). Elements come back as in
 * JSONObject.opt.
 */
public class JSONArray
{
	private final org.json.JSONArray _array;

	public JSONArray(String source) throws JSONException
	{
		try
		{
			_array = new org.json.JSONArray(source);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e.getMessage(), e);
		}
	}

	JSONArray(org.json.JSONArray array)
	{
		_array = array;
	}

	public Object opt(int index)
	{
		return JSONObject.wrap(_array.opt(index));
	}

	public int length()
	{
		return _array.length();
	}

	@Override
	public String toString()
	{
		return _array.toString();
	}
}
