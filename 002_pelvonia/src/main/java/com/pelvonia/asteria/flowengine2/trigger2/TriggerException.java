/*
 * Wraps an engine error code with up to three optional arguments, passing unused slots to
 * EngineException as null; for example, code 2144 carries one message text.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.EngineException;

public class TriggerException extends EngineException{
	private static final long serialVersionUID = 5210152193364246995L;

	public TriggerException(int code)
	{
		super(code, null, null, null);
	}

	public TriggerException(int code, Object o1)
	{
		super(code, o1, null, null);
	}

	public TriggerException(int code, Object o1, Object o2)
	{
		super(code, o1, o2, null);
	}

	public TriggerException(int code, Object o1, Object o2, Object o3)
	{
		super(code, o1, o2, o3);
	}
}
