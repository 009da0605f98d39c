/*
 * Process-wide registry of exception handlers keyed by name, filled with four handlers when the
 * class is loaded.
 */
package com.pelvonia.asteria.flowengine2.execute.handler;

import java.util.HashMap;
import java.util.Map;

public class ExceptionHandlerManager
{
	private static ExceptionHandlerManager __instance = new ExceptionHandlerManager();

	public static ExceptionHandlerManager getInstance()
	{
		return __instance;
	}

	private Map<String, ExceptionHandler> _map = null;

	private ExceptionHandlerManager()
	{
		_map = new HashMap<String, ExceptionHandler>();
		// IgnoreThrough is registered under its HANDLER_NAME constant; the other handlers are
		// registered under literal names.
		_map.put("EndRequest", new IgnoreEnd());
		_map.put(IgnoreThrough.HANDLER_NAME, new IgnoreThrough());
		_map.put("EndFlow", new IgnoreReturn());
		_map.put("EndFlowWithStream", new IgnoreReturnWithStream());
	}

	public boolean isSupported(String handlerName)
	{
		if (_map.get(handlerName) == null)
		{
			return false;
		}
		return true;
	}

	public ExceptionHandler getHandler(String handlerName)
	{
		ExceptionHandler handler = _map.get(handlerName);
		if (handler == null)
		{
			return null;
		}
		// Each caller gets its own clone, so the registered instance is never handed out; an
		// unknown name returns null.
		return (ExceptionHandler) handler.clone();
	}
}
