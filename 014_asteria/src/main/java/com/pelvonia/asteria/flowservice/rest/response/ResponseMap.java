/*
 * Insertion-ordered key/value tree that the writers serialize; every typed put method funnels into
 * one private put that checks the key and normalizes null values.
 */
package com.pelvonia.asteria.flowservice.rest.response;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseMap {
	private Map<String, Object> _map = new LinkedHashMap<String, Object>();
	
	public ResponseMap() {
	}
	
	public Map<String, Object> getMap() {
		return _map;
	}
	
	public int size() {
		return _map.size();
	}
		
	public Object putResponseArray(String key, ResponseArray value) {
		return put(key, value);
	}
	
	public Object putResponseMap(String key, ResponseMap value) {
		return put(key, value);
	}
	
	public Object putString(String key, String value) {
		return put(key, value);
	}
	
	public Object putNumber(String key, Number value) {
		return put(key, value);
	}
	
	public Object putBoolean(String key, Boolean bool) {
		return put(key, bool);
	}
	
	public Object putNull(String key) {
		return put(key, null, true);
	}
	
	private Object put(String key, Object value) {
		return put(key, value, false);
	}
	
	private Object put(String key, Object value, boolean allowNull) {
		// Keys that are null or only whitespace, such as "  ", throw.
		if( key == null || key.trim().length() == 0 ) {
			throw new IllegalArgumentException("key is null");
		}
		// A null value becomes an empty string unless putNull asked for it, e.g. putString("a",
		// null) stores "" and the writer emits an empty element.
		if( value == null && !allowNull ) {
			value = "";
		}
		return _map.put(key, value);
	}
}
