/*
 * Bounded queue, built on BasicQueue, that carries items from accepters to workers. add checks the
 * size limit and warning threshold under the queue lock. A refused item is announced with
 * DisposeWorkInfoEvent and disposed after the lock is released. process removes expired items
 * under the lock and then fires TimeoutWorkInfoEvent and disposes each one outside it.
 */
package com.pelvonia.asteria.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Queue class for processing from Accepter to Worker.
 */
public class WorkInfoQueue extends BasicQueue
{
    public static final int DEFAULT_MAX_SIZE = 64;

    private ProcessManager _pman;
    private int _max_size;
    private int _warn_size;
    private boolean _bwarn = false;

    WorkInfoQueue(ProcessManager pman)
    {
        this(pman, DEFAULT_MAX_SIZE, -1);
    }

    WorkInfoQueue(ProcessManager pman, int max_size, int warn_size)
    {
        _pman = pman;
        // Any max below 0 becomes 0, meaning unbounded, since add refuses only when _max_size is
        // nonzero. A negative warn defaults to three quarters of max, so 64 gives 48. A warn at or
        // above max becomes 0, which disables warnings.
        if (max_size < 0) { max_size = 0; }
        _max_size = max_size;
        if (warn_size < 0) {
            // set default to value of 3/4 max_size
            warn_size = (_max_size * 3) / 4;
        } else if (warn_size >= _max_size) {
            // Never warn
            warn_size = 0;
        }
        _warn_size = warn_size;
    }

    public int getMaxSize()
    {
        return _max_size;
    }

    void terminate()
    {
    }

    void add(WorkInfo winfo)
    {
        // before lock
        boolean bAdd = true;

        synchronized (this) {
            int size = size();
            if (_max_size != 0 && size >= _max_size) {
                bAdd = false;
            } else if (_warn_size != 0) {
                // The warning fires when this add brings the size to the threshold; with a
                // threshold of 48 it fires while 47 are queued. _bwarn resets only when an add
                // sees the size below that point, so each crossing logs once.
                if (size + 1 >= _warn_size) {
                    if (!_bwarn) {
                        _pman.getLogger().warn(2007, new Object[] {
                                               Integer.toString(_max_size),
                                               Integer.toString(_warn_size) });
                        _bwarn = true;
                    }
                } else {
                    _bwarn = false;
                }
            }
            if (bAdd) {
                super.add(winfo);
            }
        }

        // after lock
        if (!bAdd) {
            // The event and disposal run outside the lock, so listeners and accepter callbacks
            // never run while it is held; warning 2003 is logged if fireEventAll returns false.
            boolean bevent = _pman.fireEventAll(new DisposeWorkInfoEvent(winfo));
            // dispose winfo
            dispose(winfo);
            if (!bevent) {
                _pman.getLogger().warn(2003);
            }
        }
    }

    /**
     * The item's own dispose runs first. For interface-level items, disposingInfo is then called
     * on the accepter of the recorded thread.
     */
    void dispose(WorkInfo winfo)
    {
        if (winfo != null) {
            // Call WorkInfo#dispose
            winfo.dispose();
            // Call Accepter#disposingInfo
            if (winfo instanceof com.pelvonia.asteria.iframework.WorkInfo) {
                AccepterThread athread = winfo.getWorkInfoAccepterThread();
                BaseInstance instance = athread.getInstance();
                if (instance instanceof com.pelvonia.asteria.iframework.Accepter) {
                    ((com.pelvonia.asteria.iframework.Accepter)instance).disposingInfo((com.pelvonia.asteria.iframework.WorkInfo)winfo);
                }
            }
        }
    }

    // This operation should be called by timer thread regularly.
    void process()
    {
        List<WorkInfo> disposeList = null;

        synchronized (this) {
            if (getList().size() > 0) {
                long now = System.currentTimeMillis();
                for (Iterator it=getList().iterator(); it.hasNext();) {
                    WorkInfo winfo = (WorkInfo)it.next();
                    if (winfo != null) {
                        long timeout = winfo.getWorkInfoTimeout();
                        // An item expires once its created time plus its timeout is strictly
                        // before now: created at 1000 with a timeout of 500, it stays at 1500 and
                        // goes at 1501. It is removed through the iterator.
                        if ((timeout > 0) && (winfo.getWorkInfoCreatedTime() + timeout < now)) {
                            // Before release winfo is extracted.
                            it.remove();
                            if (disposeList == null) {
                                disposeList = new ArrayList<WorkInfo>();
                            }
                            disposeList.add(winfo);
                        }
                    }
                }
            }
        }

        // after lock
        if (disposeList != null) {
            for (int i=0; i<disposeList.size(); i++) {
                WorkInfo winfo = disposeList.get(i);
                // Release of a winfo executes.
                boolean bevent = _pman.fireEventAll(new TimeoutWorkInfoEvent(winfo));
                // dispose winfo
                dispose(winfo);
                if (!bevent) {
                    _pman.getLogger().warn(2004);
                }
            }
        }
    }
}
// end of WorkInfoQueue.java
