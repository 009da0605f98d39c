/*
 * Stores Condition parameters in a HashMap. Null keys are dropped on add, and absent or null
 * values read back as an empty string.
 */
package com.pelvonia.tool.report.db;

import java.util.HashMap;
import java.util.Map;

public class ConditionProperty implements Condition {

	private Map<String, String> _propertyMap = new HashMap<String, String>();
	
	protected ConditionProperty() {
	}
	@Override
	public void addValue(String name, String value) {
		if(name != null){
			_propertyMap.put(name, value);
		}
	}
	@Override
	public String getValue(String name) {
		return _propertyMap.get(name) == null? "" : _propertyMap.get(name);
	}
	@Override
	public Map<String, String> getPropertyMap() {
		// Returns the live map, not a copy, so a caller's changes alter this condition.
		return _propertyMap;
	}

	@Override
	public boolean containsKey(String key) {
		return _propertyMap.containsKey(key);
	}
	
	@Override
	public boolean isNull(String key) {
		return _propertyMap.get(key) == null;
	}
	@Override
	public String toString(){
		return _propertyMap.toString();
	}
}
