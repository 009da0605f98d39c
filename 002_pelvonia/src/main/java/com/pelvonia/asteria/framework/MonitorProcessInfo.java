/*
 * Serializable holder of per-process monitor figures, grouped as queue, processing time, worker
 * thread and run count values. Each group is written in one call by a package-private setter, and
 * public getters read the fields back one by one. A group that is never set reads as 0, the int
 * default. No checks or derived values are applied, so each value comes back exactly as stored.
 */
package com.pelvonia.asteria.framework;

import java.io.Serializable;

/****
 * <PRE>
 *
 * The information for a process state
 *
 * </PRE>
 *****************************************************************************/

public class MonitorProcessInfo implements Serializable
{
    private static final long serialVersionUID = -8909582882248043089L;

    MonitorProcessInfo() {}

    /**
     * Stores the pair together; no relation between value and metermax is checked.
     */
    void setQueueInfo( int value, int metermax )
    {
        _queue_value = value;
        _queue_metermax = metermax;
    }
    public int getQueueValue() { return _queue_value; }
    public int getQueueMeterMax() { return _queue_metermax; }

    /**
     * max and min are stored in argument order; arguments passed the other way round are not
     * detected.
     */
    void setProcessingTimeInfo( int max, int min )
    {
        _processingtime_max = max;
        _processingtime_min = min;
    }
    public int getProcessingTimeMax() { return _processingtime_max; }
    public int getProcessingTimeMin() { return _processingtime_min; }

    /**
     * All four worker-thread figures replace the previous ones in a single call.
     */
    void setWorkerThreadInfo( int pool, int run, int dead, int metermax )
    {
        _workerthread_pool = pool;
        _workerthread_run  = run;
        _workerthread_dead = dead;
        _workerthread_metermax = metermax;
    }
    public int getWorkerThreadPool() { return _workerthread_pool; }
    public int getWorkerThreadRun() { return _workerthread_run; }
    public int getWorkerThreadDead() { return _workerthread_dead; }
    public int getWorkerThreadMeterMax() { return _workerthread_metermax; }

    /**
     * The three counters are stored as given; this class does not add to them.
     */
    void setRuncountInfo( int accepter, int workerin, int workerout )
    {
        _runcount_accepter = accepter;
        _runcount_workerin = workerin;
        _runcount_workerout = workerout;
    }

    public int getRuncountAccepter() { return _runcount_accepter; }
    public int getRuncountWorkerIn() { return _runcount_workerin; }
    public int getRuncountWorkerOut() { return _runcount_workerout; }

    private int _queue_value;
    private int _queue_metermax;
    private int _processingtime_max;
    private int _processingtime_min;
    private int _workerthread_pool;
    private int _workerthread_run;
    private int _workerthread_dead;
    private int _workerthread_metermax;
    private int _runcount_accepter;
    private int _runcount_workerin;
    private int _runcount_workerout;

}
