/*
 * Holds the composite functions compiled from one library file in insertion order; only code in
 * this package can add entries, and the lookup by name scans the list and returns the first match
 * or null.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FunctionLib {
	private String						_name;
	private File						_file;
	
	private List<CompositeFunction> 	_list = new ArrayList<CompositeFunction>();
	
	public FunctionLib(String name, File file) {
		_name = name;
		_file = file;
	}
	
	public String getName() {
		return _name;
	}
	
	public File getFile() {
		return _file;
	}
	
	public int getFunctionCount() {
		return _list.size();
	}
	
	public CompositeFunction getFunction(int idx) {
		return _list.get(idx);
	}
	
	public CompositeFunction getFunction(String name) {
		for (int i = 0; i < _list.size(); i++) {
			CompositeFunction f = getFunction(i);
			
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}
	
	void addFunction(CompositeFunction f) {
		_list.add(f);
	}
}
