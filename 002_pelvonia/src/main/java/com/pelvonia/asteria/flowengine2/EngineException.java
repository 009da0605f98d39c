/*
 * A checked exception that holds a numeric message code and up to three arguments, and builds its
 * text lazily from a MessageFormat. getMessage and getFormatMessage choose the no-argument lookup
 * when the first argument is null. Custom serialization writes the arguments as strings, so after
 * a round trip getParam returns strings or null.
 */
package com.pelvonia.asteria.flowengine2;

import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EngineException extends Exception 
{
	private static final long serialVersionUID = -9040275736254140511L;

	private int _code;
	private transient Object _arg1;
	private transient Object _arg2;
	private transient Object _arg3;
	
	public EngineException(int code) {
		this(code, null, null, null);
	}
	
	public EngineException(int code, Object arg1) {
		this(code, arg1, null, null);
	}
	
	public EngineException(int code, Object arg1, Object arg2) {
		this(code, arg1, arg2, null);
	}
	
	public EngineException(int code, Object arg1, Object arg2, Object arg3) {
		super();
		_code = code;
		_arg1 = arg1;
		_arg2 = arg2;
		_arg3 = arg3;
	}
	
	/**
	 * Subclasses can override this to take messages from another source.
	 */
	protected MessageFormat getMessageFormat()
	{
		return EngineInfo.getInstance();
	}
	
	@Override
	public String getMessage()
	{
		// When arg1 is null, arg2 and arg3 are ignored even if set.
		if (_arg1 == null) {
			return getMessageFormat().getMessage(_code);
		} 
		else {
			return getMessageFormat().getMessage(_code, _arg1, _arg2, _arg3);
		}
	}
	
	public String getFormatMessage() 
	{
		if (_arg1 == null) {
			return getMessageFormat().format(_code);
		} 
		else {
			return getMessageFormat().format(_code, _arg1, _arg2, _arg3);
		}
	}

	public int getCode() {
		return _code;
	}
	
	/**
	 * Returns the trimmed text before the first colon of the formatted message, for example "E100
	 * : failed" gives "E100"; null when there is no colon.
	 */
	public String getCodeString()
	{
		String message = getFormatMessage();
		int idx = message.indexOf(':');
		return (idx == -1) ? null : message.substring(0, idx).trim();
	}

	private void readObject(ObjectInputStream stream) 
		throws IOException, ClassNotFoundException 
	{
		// Values are read in the same order writeObject writes them.
		stream.defaultReadObject();
		_arg1 = stream.readObject();
		_arg2 = stream.readObject();
		_arg3 = stream.readObject();
	}
	
	// Parameters are serialized as their string form
	private void writeObject(ObjectOutputStream stream) 
		throws IOException 
	{
		stream.defaultWriteObject();
		stream.writeObject(_arg1 == null ? null : _arg1.toString());
		stream.writeObject(_arg2 == null ? null : _arg2.toString());
		stream.writeObject(_arg3 == null ? null : _arg3.toString());
	}
	
	/**
	 * Index 0 to 2 selects an argument; any other index gives null.
	 */
	public Object getParam(int idx)
	{
		switch (idx) {
			case 0: return _arg1;
			case 1: return _arg2;
			case 2: return _arg3;
		}
		
		return null;
	}
}
