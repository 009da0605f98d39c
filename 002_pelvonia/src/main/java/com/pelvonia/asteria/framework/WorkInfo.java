/*
 * Base type for queued work items. The construction time plus the timeout decides expiry in
 * WorkInfoQueue.process, where a timeout of 0 or less means the item never expires. The
 * accepter-thread link lets the queue call back the accepter when it disposes an item.
 */
package com.pelvonia.asteria.framework;

/**
 * WorkInfo of base class.
 */
public abstract class WorkInfo
{
    private long _timeout = 0;
    private long _createdtime = 0;
    private AccepterThread _accepter_thread = null;

    public WorkInfo()
    {
        this(0);
    }

    public WorkInfo(long timeout)
    {
        _timeout = timeout;
        _createdtime = System.currentTimeMillis();
    }

    public synchronized long getWorkInfoTimeout()
    {
        return _timeout;
    }

    public synchronized void setWorkInfoTimeout(long timeout)
    {
        _timeout = timeout;
    }

    public synchronized long getWorkInfoCreatedTime()
    {
        return _createdtime;
    }

    public void dispose()
    {
    }

    void setWorkInfoAccepterThread(AccepterThread accepter_thread)
    {
        _accepter_thread = accepter_thread;
    }

    AccepterThread getWorkInfoAccepterThread()
    {
        return _accepter_thread;
    }
}
// end of WorkInfo.java
