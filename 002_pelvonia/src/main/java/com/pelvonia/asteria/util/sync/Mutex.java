/*
 * A lock flag guarded by this object's monitor: lock waits until unlock clears the flag, then sets
 * it, and wait gives up the monitor so unlock can run.
 */
package com.pelvonia.asteria.util.sync;

public class Mutex
{
    private boolean locked = false;

    public synchronized boolean lock(long timeout) throws InterruptedException
    {
        long elapsed = 0;
        long start = System.currentTimeMillis();
        // A timeout of 0 goes straight to wait, which then waits without limit.
        long tempTimeout = timeout > 0 ? timeout - elapsed : timeout;
        while (locked) {
            wait(tempTimeout);
            if (timeout > 0) {
                elapsed = System.currentTimeMillis() - start;
                if (elapsed >= timeout) {
                    // The flag is left unchanged when the wait times out.
                    return false;
                }
                // For example, a timeout of 500 with 200 elapsed waits at most 300 more.
                tempTimeout = timeout - elapsed;
            }
        }
        locked = true;
        return true;
    }

    public synchronized void lock() throws InterruptedException
    {
        lock(0);
    }

    public synchronized void unlock()
    {
        locked = false;
        notifyAll();
    }
}
