package com.pelvonia.asteria.util.bsh;

import bsh.EvalError;
import bsh.TargetError;

/**
 * BSH 사용 중 발생하는 Exception 처리를 위한 Wrapper Exception 클래스
 * 
 */
public class BeanShellException extends Exception {
	/**
	 * Only an EvalError can be wrapped, so getCause() is always an EvalError or one of its
	 * subclasses.
	 */
	private static final long serialVersionUID = -9127855782791938635L;

	public BeanShellException(EvalError ex) {
		super(ex);
	}

	/**
	 * Returns the exception thrown inside the script when the cause is a TargetError, otherwise
	 * null.
	 */
	public Throwable getTargetException() {
		Throwable t = getCause();
		return (t instanceof TargetError) ? ((TargetError) t).getTarget() : null;
	}
}
