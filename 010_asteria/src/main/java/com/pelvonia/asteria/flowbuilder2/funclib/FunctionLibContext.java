/*
 * Ties a FunctionLib to the root context and reports whether its functions are all compiled.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;

public class FunctionLibContext extends BinderContext {
	
	public FunctionLibContext(RootContext root, FunctionLib lib) {
		super(root, lib);
	}

	public FunctionLib getFunctionLib() {
		return (FunctionLib) getBinder();
	}
	
	public boolean isCompiled() {
		
		FunctionLib lib = getFunctionLib();
		// Returns false at the first function whose context has status 0; a library with no
		// functions counts as compiled.
		for (int i = 0; i < lib.getFunctionCount(); i ++) {
			FunctionContext fc = lib.getFunction(i).getFunctionContext();
			if (fc.getCompileStatus() == 0) {
				return false;	//not yet
			}
		}		
		return true;
	}

}
