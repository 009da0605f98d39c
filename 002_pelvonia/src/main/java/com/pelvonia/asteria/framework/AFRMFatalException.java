/*
 * Framework exception that always reports itself as fatal, whatever cause it wraps, by overriding
 * isFatal.
 */
package com.pelvonia.asteria.framework;

public class AFRMFatalException extends AFRMException {
	private static final long serialVersionUID = -7056487746604611750L;

	public AFRMFatalException() {	super(); }

	public AFRMFatalException(String s) { super(s); }

	public AFRMFatalException(Throwable t) { super(t); }

	public AFRMFatalException(String s, Throwable t) { super(s, t); }

	@Override
	public boolean isFatal() { return true; }
}
