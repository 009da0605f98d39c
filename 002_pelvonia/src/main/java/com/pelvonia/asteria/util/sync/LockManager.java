/*
 * Hands out one shared object per key and counts its holders; each get must be matched by a
 * release, and the entry goes when the last holder releases.
 */
package com.pelvonia.asteria.util.sync;

import java.util.HashMap;
import java.util.Map;

public class LockManager
{
    private Map<Object, Lock> _map = new HashMap<Object, Lock>();

    public synchronized Object get(Object key)
    {
        Lock lock = _map.get(key);
        if (lock == null) {
            lock = new Lock();
            _map.put(key, lock);
        } else {
            lock.cnt++;
        }
        return lock;
    }

    public synchronized void release(Object key)
    {
        // Releasing a key that has no entry does nothing.
        Lock lock = _map.get(key);
        if (lock != null) {
            if (lock.cnt == 1) {
                // A later get for this key then creates a new object.
                _map.remove(key);
            } else {
                lock.cnt--;
            }
        }

    }

    private static class Lock
    {
        public int cnt = 1;
    }
}
