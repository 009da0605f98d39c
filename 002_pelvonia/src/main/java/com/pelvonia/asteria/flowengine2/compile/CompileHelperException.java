/*
 * Checked exception that carries only a plain text message, with no id.
 */
package com.pelvonia.asteria.flowengine2.compile;

public class CompileHelperException extends Exception
{
	private static final long	serialVersionUID	= -91079045764849879L;

	public CompileHelperException(String msg) {
		super(msg);
	}
}
