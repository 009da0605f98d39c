/*
 * Adapts org.json's JSONObject and JSONArray to the Jayway JsonPath provider interface, so path
 * evaluation reads and writes those types directly. Text is parsed into one of the two, and
 * length, iteration, index and key access branch on which one a value is. A missing object key
 * yields the UNDEFINED marker, input streams are rejected, and values are never wrapped.
 */
package com.pelvonia.asteria.util.jsonpath;

import org.json.JSONArray;
import org.json.JSONObject;
import com.jayway.jsonpath.InvalidJsonException;

import java.io.InputStream;
import java.util.Collection;

public class JsonProvider implements com.jayway.jsonpath.spi.json.JsonProvider {

  @Override
  public Object createArray() {
    return new JSONArray();
  }

  @Override
  public Object createMap() {
    return new JSONObject();
  }

  @Override
  public Object parse(String json) throws InvalidJsonException {
    try {
      // Trimming lets leading whitespace pass the "[" test; other text is parsed as an object, so
      // a bare scalar fails, and every parse failure becomes an InvalidJsonException without its
      // cause.
      json = json.trim();
      if (json.startsWith("[")) {
        return new JSONArray(json);
      }
      return new JSONObject(json);
    } catch (Exception e) {
      throw new InvalidJsonException();
    }
  }

  @Override
  public Object parse(InputStream inputStream, String encoding) throws InvalidJsonException {
    // input streams are not supported
    throw new UnsupportedOperationException();
  }

  @Override
  public String toJson(Object obj) {
    return obj.toString();
  }

  @Override
  public Object getArrayIndex(Object obj, int index) {
    if (obj instanceof JSONArray array) {
      // For an array of length 3, indexes 0 to 2 pass and 3 or -1 throw here.
      if (index < 0 || array.length() <= index) {
        // indexが範囲外の場合はIndexOutOfBoundsException
        throw new IndexOutOfBoundsException();
      }
      return array.get(index);
    } else {
      // objがJSONArrayでない場合はIllegalArgumentException
      throw new IllegalArgumentException();
    }
  }

  @Override
  public boolean isArray(Object obj) {
    return obj instanceof JSONArray;
  }

  @Override
  public boolean isMap(Object obj) {
    return obj instanceof JSONObject;
  }

  @Override
  public int length(Object obj) {
    if (obj instanceof JSONArray) {
      return ((JSONArray) obj).length();
    } else if (obj instanceof JSONObject) {
      return ((JSONObject) obj).length();
    }
    // Any value that is neither array nor object, such as a string or number, reports length -1.
    return -1;
  }

  @Override
  public Iterable<?> toIterable(Object obj) {
    if (obj instanceof JSONArray) {
      return (JSONArray) obj;
    }
    throw new IllegalArgumentException("Not an array: " + obj);
  }

  @Override
  public void setArrayIndex(Object obj, int idx, Object val) {
    if (obj instanceof JSONArray) {
      ((JSONArray) obj).put(idx, val);
    } else {
      throw new IllegalArgumentException("Not an array: " + obj);
    }
  }

  @Override
  public Object getMapValue(Object obj, String key) {
    JSONObject jsonObject = (JSONObject) obj;
    if (jsonObject.has(key)) {
      return jsonObject.get(key);
    }
    // Only an absent key gives UNDEFINED; a key present with a JSON null value returns that null
    // value.
    return UNDEFINED;
  }

  @Override
  public void setProperty(Object obj, Object key, Object value) {
    ((JSONObject) obj).put(key.toString(), value);
  }

  @Override
  public Collection<String> getPropertyKeys(Object obj) {
    return ((JSONObject) obj).keySet();
  }

  @Override
  public Object getArrayIndex(Object obj, int index, boolean unwrap) {
    // The unwrap flag is ignored because unwrap below returns every value unchanged.
    return getArrayIndex(obj, index);
  }

  @Override
  public void removeProperty(Object obj, Object key) {
    // An array key must be an Integer index; any other container type is left untouched.
    if (obj instanceof JSONObject) {
      ((JSONObject) obj).remove(key.toString());
    } else if (obj instanceof JSONArray) {
      ((JSONArray) obj).remove((Integer) key);
    }
  }

  @Override
  public Object unwrap(Object obj) {
    return obj;
  }
}
