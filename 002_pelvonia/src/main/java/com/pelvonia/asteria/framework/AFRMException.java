/*
 * Framework exception whose fatality depends on its wrapped cause. isFatal is true only when
 * getTargetException returns an Error.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.monitor.util.BaseException;

public class AFRMException extends BaseException {
	private static final long serialVersionUID = -3842990456092769416L;

	public AFRMException() { super(); }

	public AFRMException(String s) { super(s); }

	public AFRMException(Throwable t) { super(t); }

	public AFRMException(String s, Throwable t) { super(s, t); }

	public boolean isFatal() {
		Throwable t = getTargetException();
		return (t != null) && (t instanceof Error);
	}
}
