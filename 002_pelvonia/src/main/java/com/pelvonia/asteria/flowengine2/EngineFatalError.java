/*
 * An Error subclass, so it is unchecked and passes through catch (Exception) blocks.
 */
package com.pelvonia.asteria.flowengine2;

public class EngineFatalError extends Error {
	private static final long serialVersionUID = -3992450386771074406L;
	public EngineFatalError(String msg) {
		super(msg);
	}
	public EngineFatalError(Throwable cause) {
		super(cause);
	}
}
