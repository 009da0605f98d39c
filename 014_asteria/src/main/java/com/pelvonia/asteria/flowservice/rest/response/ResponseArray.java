/*
 * Ordered list of response maps with an optional element key; XMLWriter wraps items under the
 * parent and names each item by that key.
 */
package com.pelvonia.asteria.flowservice.rest.response;

import java.util.ArrayList;
import java.util.List;

public class ResponseArray {
	String _key = null;
	List<ResponseMap> _list = new ArrayList<ResponseMap>();
	
	public ResponseArray() {
	}
	
	public ResponseArray(String key) {
		_key = key;
	}
	
	public List<ResponseMap> getList() {
		return _list;
	}
	
	public int size() {
		return _list.size();
	}
	
	public String getKey() {
		return _key;
	}

	/**
	 * Null is refused so the writers never meet a null item.
	 */
	public boolean add(ResponseMap map) {
		if( map == null ) {
			throw new IllegalArgumentException("map is null.");
		}
		return _list.add(map);
	}
}
