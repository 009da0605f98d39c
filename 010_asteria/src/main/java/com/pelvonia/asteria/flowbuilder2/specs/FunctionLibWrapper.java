/*
 * Wraps a function library and builds one CompositeFunctionWrapper per function in library order;
 * getFunctions hands out that same list, and the count is its size.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;

import java.util.List;

public class FunctionLibWrapper extends BinderWrapper {
	public FunctionLibWrapper(FunctionLib lib) {
		super(lib);
		
		for(int i = 0; i < lib.getFunctionCount(); ++i) {
			CompositeFunction func = lib.getFunction(i);
			CompositeFunctionWrapper fw = new CompositeFunctionWrapper(func);
			_list.add(fw);
		}
	}
	
	public List getFunctions() {
		return _list;
	}
	
	public int getFunctionCount() {
		return _list.size();
	}
}
