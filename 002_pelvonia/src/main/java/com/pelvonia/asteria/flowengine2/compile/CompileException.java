/*
 * Compile-time engine exception that carries a numeric message id and up to three message
 * parameters. The shorter constructors pass null for each unused slot, and getMessageFormat points
 * EngineException at CompileInfo for its message texts.
 */
package com.pelvonia.asteria.flowengine2.compile;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;

public class CompileException extends EngineException
{
	private static final long	serialVersionUID	= -5559521339643183113L;

	public CompileException(int id) {
		super(id, null, null, null);
	}

	public CompileException(int id, Object p1) {
		super(id, p1, null, null);
	}

	public CompileException(int id, Object p1, Object p2) {
		super(id, p1, p2, null);
	}

	public CompileException(int id, Object p1, Object p2, Object p3) {
		super(id, p1, p2, p3);
	}

	protected MessageFormat getMessageFormat() {
		return CompileInfo.getInstance();
	}
}
