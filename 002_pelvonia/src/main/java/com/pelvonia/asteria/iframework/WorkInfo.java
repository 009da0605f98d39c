/*
 * Extends the framework work record with a received flag and an integer error code. The
 * constructor clears both, and plain accessors set and read them; dispose does nothing.
 */
package com.pelvonia.asteria.iframework;

public abstract class WorkInfo extends com.pelvonia.asteria.framework.WorkInfo
{
	private boolean _breceived;
	private int _error_code; // store error code.(Not fill error message)

	public WorkInfo()
	{
		_breceived = false;
		_error_code = 0;
	}

	public void dispose()
	{
	}

	public boolean isReceived()
	{
		return _breceived;
	}

	public void setReceived()
	{
		_breceived = true;
	}

	public void clearReceived()
	{
		_breceived = false;

	}
	public int getError()
	{
		return _error_code;
	}

	public void setError( int error_code )
	{
		_error_code = error_code;
	}
}
