/*
 * Adapts the framework worker to subclasses that implement a no-argument run(). initialize fetches
 * the shared mutex and monitor object from the process context under "mutex" and "monobj", copies
 * every parameter into m_params as a string, and then calls init(). run(winfo) stores the work
 * info, calls run(), and raises AFRMException for a negative error code.
 */
package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.util.sync.Mutex;

import com.pelvonia.asteria.framework.AFRMException;
import com.pelvonia.asteria.framework.Parameter;

import java.util.TreeMap;

public abstract class Worker extends com.pelvonia.asteria.framework.Worker
{
	private int _error_code;
	private WorkInfo _winfo;
	protected Mutex m_mutex;
	protected MonitorObject m_monObj;
	protected TreeMap<String, String> m_params;

	public Worker()
	{
		_error_code = 0;
		_winfo = null;
		m_mutex = null;
		m_monObj = null;
		m_params = new TreeMap<String, String>();
	}

	public void initialize() throws Exception
	{
		m_mutex = (Mutex)getProcessContext().get("mutex");
		m_monObj = (MonitorObject)getProcessContext().get( "monobj" );
		
		Parameter params = getParameter();
		String[] list = params.list();
		for (int i = 0; i < list.length; i++)
		{
			m_params.put(list[i], params.getString(list[i]));
		}

		// A false return from init() becomes an AFRMException, so the framework sees the failed
		// start.
		if (!init())
			throw new AFRMException("Old worker initialize error.");
	}

	public void terminate() throws Exception
	{
		if (!term())
			throw new AFRMException("Old worker teminate error.");
	}

	public void run(com.pelvonia.asteria.framework.WorkInfo winfo) throws Exception
	{
		setInfo((WorkInfo)winfo);

		run();

		// Only negative codes fail; zero and positive codes pass. The code is not reset before
		// run(), so a negative code left by an earlier call also fails this one unless clearError
		// was called.
		if (getError() < 0)
		{
			throw new AFRMException("Old worker error: " + getError());
		}
	}

	public void clearError()
	{
		_error_code = 0;
	}

	public void setError( int code )
	{
		_error_code = code;
	}

	public int getError()
	{
		return _error_code;
	}

	public String getParamValue( String name )
	{
		// Reads the framework Parameter directly rather than the m_params copy taken in
		// initialize.
		return getParameter().getString(name);
	}

	// override if initialization is needed
	public boolean init() 
	{ 
		return true; 
	}
	
	// override if termination is needed
	public boolean term()
	{ 
		return true; 
	}
    
	/*
	 * run must implement
	 */
	public abstract void run();
    
	public void setInfo(WorkInfo winfo)
	{
		_winfo = winfo;
	}
    
	public WorkInfo getInfo()
	{
		return _winfo;
	}
}
