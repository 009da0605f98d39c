/*
 * Converts JSON object text into a DataMap tree. read parses the text and parse walks each key,
 * storing strings, numbers and booleans directly, recursing into nested objects and passing arrays
 * to parseArray, which accepts only arrays whose elements share the kind of the first. Syntax
 * errors become REQUEST_DATA_PARSE, and unsupported values become JSON_INVALID_TYPE or
 * JSON_DIFFERENT_TYPE with the key as detail.
 */
package com.pelvonia.asteria.mc.webapi.reader;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.IntegerArray;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.resource.ErrorInfo;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader implements Reader {
	public DataMap read(String data) throws RestException {
		try {
			return parse(new JSONObject(data));
		} catch (org.json.JSONException e) {
			throw new RestException(ErrorInfo.REQUEST_DATA_PARSE, e);
		}
	}

	private DataMap parse(JSONObject jsonObject) throws JSONException, RestException {
		DataMap map = new DataMap();

		// JSONObject.getNames returns null for an object without keys, so the empty case must
		// return before the loop.
		if (jsonObject.length() == 0) {
			return map;
		}

		for (String key : JSONObject.getNames(jsonObject)) {
			Object value = jsonObject.get(key);

			// JSON null matches no branch and is skipped, so that key is absent from the map.
			if (value instanceof String) {
				map.putString(key, (String)value);

			} else if (value instanceof Number) {
				// Numbers keep their parsed type here, unlike array elements, which become int.
				map.putNumber(key, (Number)value);

			} else if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean)value);

			} else if (value instanceof JSONObject) {
				map.putDataMap(key, parse((JSONObject)value));

			} else if (value instanceof JSONArray) {
				map.putDataArray(key, parseArray((JSONArray)value, key));

			} else if (!value.toString().equals("null")) {
				// null이 아니면서 String, Number, Boolean, JSONObject, JSONArray 가 아닌 경우
				throw new RestException(ErrorInfo.JSON_INVALID_TYPE, key);
			}	
		}

		return map;
	}

	private DataArray<?> parseArray(JSONArray value, String key) throws JSONException, RestException {

		int length = value.length();

		if (length > 0) {
			// The first element fixes the array kind; a later element of another kind fails, e.g.
			// ["a", 1] fails at index 1.
			if (value.get(0) instanceof String) {
				DataArray<String> array = new StringArray();

				for (int i=0; i<length; i++) {
					if (value.get(i) instanceof String) {
						array.add((String)value.get(i));
					} else {
						throw new RestException(ErrorInfo.JSON_DIFFERENT_TYPE, key);
					}	
				}

				return array;
			} else if (value.get(0) instanceof Number) {
				DataArray<Integer> array = new IntegerArray();

				for (int i=0; i<length; i++) {
					if (value.get(i) instanceof Number) {
						// intValue drops any fraction, e.g. [1.5, 2] becomes [1, 2].
						array.add(((Number)value.get(i)).intValue());
					} else {
						throw new RestException(ErrorInfo.JSON_DIFFERENT_TYPE, key);
					}	
				}

				return array;
			} else if (value.get(0) instanceof JSONObject) {
				DataArray<DataMap> array = new DataMapArray();

				for (int i=0; i<length; i++) {
					if (value.get(i) instanceof JSONObject) {
						array.add(parse((JSONObject)value.get(i)));
					} else {
						throw new RestException(ErrorInfo.JSON_DIFFERENT_TYPE, key);
					}	
				}

				return array;
			} else {
				// Arrays starting with a boolean, null or nested array are rejected whole.
				throw new RestException(ErrorInfo.JSON_INVALID_TYPE, key);
			}				
		} else {
			// An empty array has no element kind, so it comes back as an empty StringArray.
			return new StringArray();
		}
	}
}
