/*
 * Describes an item with a fixed name and type, an optional description, logical name and view
 * name, and an open map of extra string attributes. KEY_SCHEMA and KEY_DESCRIPTION are the keys
 * for storing schema and description values in that map.
 */
package com.pelvonia.tool.report.db;

import java.util.HashMap;

public class ItemInfo{
	
	// SCHEMA, DESCRIPTION値を登録しておく場合のキー情報
	public static final String KEY_SCHEMA = "SCHEMA";
	public static final String KEY_DESCRIPTION = "DESCRIPTION";
	
	private String _name = null;
	private String _type = null;
	
	private String _description = null;
	private String _logicalName = null;
	private String _viewName = null;
	private HashMap<String, String> _attribute = new HashMap<String, String>();

	public ItemInfo(String name, String type){
		_name = name;
		_type = type;
	}

	public String getName() {
		return _name;
	}

	public String getType() {
		return _type;
	}
	
	public void putAttribute(String k, String v){
		_attribute.put(k, v);
	}
	
	public String getAttribute(String k){
		// Returns null both for a key that was never put and for one put with a null value.
		return _attribute.get(k);
	}
	
	public String getDescription() {
		return _description;
	}
	
	public void setDescription(String description) {
		this._description = description;
	}
	
	public String getLogicalName() {
		return _logicalName;
	}
	
	public void setLogicalName(String logicalName) {
		this._logicalName = logicalName;
	}
	
	public String getViewName() {
		return _viewName;
	}
	
	public void setViewName(String viewName) {
		this._viewName = viewName;
	}
	
	
	@Override
	public String toString(){
		StringBuilder s = new StringBuilder();
		// Only name, type and the attribute map appear here; description, logical name and view
		// name are left out.
		s.append("[").append(_name).append(",").append(_type).append(",").append(_attribute);
		return s.toString();
	}

}
