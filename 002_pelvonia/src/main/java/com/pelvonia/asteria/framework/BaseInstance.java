/*
 * Base for instances run by the framework. It holds the instance's manager, the thread running it
 * and a number, and reaches parameters, contexts, process managers, external managers and queue
 * sizes by delegating through the manager. internalInit must run before the delegating accessors,
 * since they dereference _manager or _thread. initialize, terminate and stopRequest are empty
 * hooks for subclasses to override.
 */
package com.pelvonia.asteria.framework;

public abstract class BaseInstance {
	protected BaseManager _manager;
	protected BaseThread _thread;
	protected long _no;

	/**
	 * Package-private, so only framework code binds the manager and thread.
	 */
	void internalInit(BaseManager manager, BaseThread thread) {
		_manager = manager;
		_thread = thread;
	}

	void setNo(long no) { _no = no; }
	public long getNo() { return _no; }

	public Thread getThread() { return _thread; }
	public Parameter getParameter() { return _manager.getParameter(); }

	public void initialize() throws Exception { }

	public void terminate() throws Exception { }

	public void stopRequest() { }

	/**
	 * Forwards to the running thread, so it needs internalInit to have set _thread.
	 */
	public void noticeActivity() { _thread.noticeActivity(); }

	public Context getContext() { return _manager.getContext(); }

	public Context getProcessContext() { return _manager.getProcessContext(); }

	/**
	 * Goes through the process manager's owning ProcessesManager, so it gives context shared
	 * across processes rather than this process's context.
	 */
	public Context getProcessesContext() { return getProcessesManager().getContext(); }

	public String getProcessID() { return _manager.getProcessID(); }

	public BaseManager getManager() { return _manager; }

	public ProcessManager getProcessManager() { return _manager.getProcessManager(); }
	public ProcessManager getProcessManager(String id) { return getProcessesManager().getProcessManager(id); }

	public ProcessesManager getProcessesManager() { return _manager.getProcessManager().getProcessesManager(); }

	public ExternalManager getExternalManager() { return getManager().getExternalManager(); }

	public ExternalProcessManager getExternalProcessManager() { return getProcessManager().getExternalManager(); }
	/**
	 * Resolves another process by id through the ProcessesManager before asking it for its
	 * external manager.
	 */
	public ExternalProcessManager getExternalProcessManager(String id) { return getProcessManager(id).getExternalManager(); }

	public ExternalProcessesManager getExternalProcessesManager() { return getProcessesManager().getExternalManager(); }

	/**
	 * Reads the work queue of the process manager that owns this instance's manager, the same
	 * queue AccepterThread fills.
	 */
	public int getQueueSize() { return _manager.getProcessManager().getWorkInfoQueue().size(); }
	public int getQueueMaxSize() { return _manager.getProcessManager().getWorkInfoQueue().getMaxSize(); }
}
