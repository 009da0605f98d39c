/*
 * Serializable summary of a library: its file path, name and function names. The name list is
 * created on first add, so before any add the count is 0 and getFunctionName returns null for any
 * index instead of failing.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FunctionLibInfo implements Serializable {
	private String _filepath;
	private String _name;
	private List<String> _list;
	
	static final long serialVersionUID = -3203737691881682190L;
	
	public FunctionLibInfo(String filepath, String name) {
		_filepath = filepath;
		_name = name;
	}
	
	public String getFilePath() {
		return _filepath;
	}
	
	public String getName() {
		return _name;
	}
	
	public void addFunctionName(String name) {
		if (_list == null) {
			_list = new ArrayList<String>();
		}
		
		_list.add(name);
	}
	
	public int getFunctionCount() {
		return _list == null ? 0 : _list.size();
	}
	
	public String getFunctionName(int idx) {
		if (_list == null) {
			return null;
		}
		
		return _list.get(idx);
	}
}
