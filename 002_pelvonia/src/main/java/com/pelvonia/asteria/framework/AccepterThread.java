/*
 * Calls accept in a loop without holding the lock, then puts each non-null result, tagged with
 * this thread, on the process manager's queue until _exit is set.
 */
package com.pelvonia.asteria.framework;

class AccepterThread extends BaseThread {
	AccepterThread(AccepterManager manager, Accepter instance) {
		super(manager, instance);
	}

	public void run() {
		lock();

		_status = 1;

		WorkInfo winfo;
		while (!_exit) {
			winfo = null;

			_status = 3;
			enterRun();
			unlock();
			try {
				winfo = ((Accepter)_instance).accept();
			} catch (Throwable t) {
				_manager.getLogger().warn(2006, t);
			}
			lock();

			_status = 1;
			leaveRun();

			if (winfo != null) {
				winfo.setWorkInfoAccepterThread(this);
				_manager.getProcessManager().addQueue(winfo);
			}
		}

		_status = 0;

		unlock();
	}
}
