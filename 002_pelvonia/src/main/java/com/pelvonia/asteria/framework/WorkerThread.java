/*
 * Each pass waits on the ProcessManager's queue with the lock released and runs the Worker on any
 * item. It then reports the time elapsed since _starttime, and the loop ends once _exit is seen
 * under the lock.
 */
package com.pelvonia.asteria.framework;

/**
 * Thread class for WorkerManager and Worker.
 */
class WorkerThread extends BaseThread
{
    WorkerThread(WorkerManager manager, Worker instance)
    {
        super(manager, instance);
    }

    @Override
    public void run()
    {
        lock();
        _status = 1;
        while (!_exit) {
            WorkInfo winfo = null;
            _status = 2;
            unlock();
            try {
                // An exception here is ignored and leaves winfo null, so the loop only checks
                // _exit again.
                winfo = _manager.getProcessManager().waitQueue();
            } catch (Exception e) {
            }
            lock();
            _status = 1;
            if (winfo != null) {
                _status = 3;
                enterRun();
                unlock();
                try {
                    ((Worker)_instance).run(winfo);
                } catch (Throwable t) {
                    _manager.getLogger().warn(2006, t);
                    // This Worker may not work normally henceforth.
                    _manager.removeThread(this);
                }
                lock();
                _status = 1;
                leaveRun();
                _manager.setProcessingTime(System.currentTimeMillis() - _starttime);
            }
        }
        _status = 0;
        unlock();
    }
}
// end of WorkerThread.java
