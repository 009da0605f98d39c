/*
 * The constructor rejects any class that is not a Worker, and createThread wraps each instance in
 * a WorkerThread. A negative pool count is stored as 0.
 */
package com.pelvonia.asteria.framework;

/**
 * Manager class for Worker.
 */
public class WorkerManager extends BaseManager
{
    WorkerManager(ProcessManager process_manager, String classname, long timeout) throws AFRMException
    {
        super(process_manager, classname, timeout);
        if (!Worker.class.isAssignableFrom(getClassInstance())) {
            throw new AFRMException("Invalid class: " + classname);
        }
    }

    @Override
    String getTypeString()
    {
        return "worker";
    }

    @Override
    void setThreadPoolCount(int poolcount)
    {
        if (poolcount < 0) { poolcount = 0; }
        _poolcount = poolcount;
    }

    @Override
    BaseThread createThread(BaseInstance instance)
    {
        WorkerThread thread = new WorkerThread(this, (Worker)instance);
        return thread;
    }
}
// end of WorkerManager.java
