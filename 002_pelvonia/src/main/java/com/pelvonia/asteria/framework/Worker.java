package com.pelvonia.asteria.framework;

/**
 * Worker of base class.
 */
public abstract class Worker extends BaseInstance
{
    /**
     * Any Throwable thrown here is logged by WorkerThread, and the thread is removed from its
     * manager.
     */
    public abstract void run(WorkInfo winfo) throws Exception;
}
// end of Worker.java
