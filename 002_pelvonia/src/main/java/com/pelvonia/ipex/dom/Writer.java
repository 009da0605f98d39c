/*
 * Abstract base for serializing DOM nodes to an OutputStream, where subclasses supply write(node,
 * bDeep) and getMethod(). The writer remembers an encoding name and pushes it onto whatever stream
 * it holds.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.OutputStream;

import org.w3c.dom.Node;

public abstract class Writer
{
	protected Writer(OutputStream stream, String strEncoding)
	{
		// The stream is stored before setEncoding runs so that the encoding can be applied to it;
		// the success flag setEncoding returns is ignored here.
		_stream = stream;
		_strEncoding = strEncoding;
		setEncoding(strEncoding);
	}

	public boolean setStream(OutputStream stream)
	{
		_stream = stream;

		if( getEncoding() != null && getEncoding().length() != 0 )
			return _stream.setEncoding(getEncoding());
		else
			return true;
	}
	public abstract boolean write(Node node, boolean bDeep);
	public boolean write(Node node)
	{
		return write(node, true);
	}
	public abstract String getMethod();
	public boolean setEncoding(String strEncoding)
	{
		// A null or empty name adopts the stream's current encoding instead of forcing one onto
		// it.
		if( strEncoding == null || strEncoding.length() == 0 )
		{
			if( _stream != null )
				_strEncoding = _stream.getEncoding();
		}
		else
		{
			_strEncoding = strEncoding;
			if( _stream != null )
				return _stream.setEncoding(_strEncoding);
		}
		return true;
	}
	public String getEncoding()
	{
		return _strEncoding;
	}
	public Exception getException()
	{
		return _stream != null ? _stream.getException() : null;
	}
	protected OutputStream stream()
	{
		return _stream;
	}

	private OutputStream _stream;
	private String _strEncoding;
}
