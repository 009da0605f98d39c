/*
 * Turns a JSON object string into a DataMap tree. Strings, numbers and booleans are stored as
 * typed entries, nested objects recurse into DataMaps, and arrays become typed DataArrays.
 * Malformed JSON gives error 2301, and unsupported values give 2105 or 2106 with the offending
 * key.
 */
package com.pelvonia.asteria.mc.webapi.reader;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.IntegerArray;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader implements Reader {

	@Override
	public DataMap read(String data) throws RestException {
		try {
			return parse(new JSONObject(data));
		} catch (JSONException e) {
			throw new RestException(2301, e);			
		}
	}
	
	private DataMap parse(JSONObject jsonObject) throws JSONException, RestException {
		DataMap map = new DataMap();
		
		// The early return is needed because JSONObject.getNames returns null for an empty object,
		// and the loop would then fail.
		if (jsonObject.length() == 0) {
			return map;
		}
		
		for (String key : JSONObject.getNames(jsonObject)) {
			Object value = jsonObject.get(key);
			if (value instanceof String) {
				map.putString(key, (String) value);
			} else if (value instanceof Number) {
				map.putNumber(key, (Number) value);
			} else if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if (value instanceof JSONObject) {
				map.putDataMap(key, parse((JSONObject) value));			
			} else if (value instanceof JSONArray) {
				map.putDataArray(key, parseArray((JSONArray) value, key));				
			} else if (!value.toString().equals("null")) {
				throw new RestException(2105, key);
			}
		}
		
		return map;
	}

	@SuppressWarnings("unchecked")
	private DataArray<?> parseArray(JSONArray value, String key) throws JSONException, RestException {
		int length = value.length();
		if (length > 0) {
			if (value.get(0) instanceof String) {
				DataArray<String> array = new StringArray();
				for (int i = 0; i < length; i++) {
					if (value.get(i) instanceof String) {
						array.add((String)value.get(i));
					} else {
						throw new RestException(2106, key);
					}
				}
				return array;
			} else if (value.get(0) instanceof Number) {
				DataArray<Integer> array = new IntegerArray();
				for (int i = 0; i < length; i++) {
					if (value.get(i) instanceof Number) {
						array.add(((Number)value.get(i)).intValue());
					} else {
						throw new RestException(2106, key);
					}
				}
				return array;
			} else if (value.get(0) instanceof JSONObject) {
				DataArray<DataMap> array = new DataMapArray();
				for (int i = 0; i < length; i++) {
					if (value.get(i) instanceof JSONObject) {
						array.add(parse((JSONObject)value.get(i)));
					} else {
						throw new RestException(2106, key);
					}
				}
				return array;
			} else {
				throw new RestException(2105, key);								
			}
		}
		
		// An empty JSON array always comes back as an empty StringArray, whatever element type was
		// meant.
		return new StringArray();
	}

}
