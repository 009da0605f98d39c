/*
 * Pools values per key, each key holding a FIFO list of (value, insert time in seconds) pairs
 * capped at a set size. put appends and pushes the oldest entry to onOverflow when the cap is
 * exceeded. get takes the oldest entry out of the pool. release drops entries older than the
 * lifetime through onRelease, and an optional daemon thread calls it periodically under the same
 * pool lock.
 */
package com.pelvonia.asteria.util.cache;

import com.pelvonia.ipex.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class HashPool {
    /**
     * Lifetime is in seconds (default 1800), and _size caps each key's list (default 20).
     */
    private long _lifetime;
    private int _size;
    private Map _map = new HashMap();
    private ReleaseThread _thread = null;

    public HashPool() {
        this(1800, 20);
    }

    public HashPool(int second) {
        this(second, 20);
    }

    public HashPool(int second, int size) {
        _lifetime = second;
        _size = size;
    }

    /**
     * Stops any running release thread first, so a single one remains. The argument is seconds,
     * e.g. 60 becomes a 60000 ms sleep.
     */
    public void setAutoRelease(long second) {
        termAutoRelease();
        _thread = new ReleaseThread(second*1000);
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void termAutoRelease() {
        if (_thread != null) {
            _thread.exit();
            // The interrupt wakes the thread from its sleep, so it sees the exit flag at once
            // instead of after a full interval.
            _thread.interrupt();
            _thread = null;
        }
    }

    public synchronized Object get(Object key) {
        LinkedList list = (LinkedList) _map.get(key);
        // Checks the value out of the pool. An unknown key or an empty list gives null, and the
        // empty list stays in the map.
        if (list == null || list.size() == 0) return null;
        Pair pair = (Pair) list.removeFirst();
        return pair.first;
    }

    public synchronized int put(Object key, Object value) {
        LinkedList list = (LinkedList) _map.get(key);
        if (list == null) {
            list = new LinkedList();
            _map.put(key, list);
        }
        list.addLast(new Pair(value, new Long(System.currentTimeMillis()/1000)));
        // With size 20, the 21st put for a key removes that key's oldest value, hands it to
        // onOverflow and returns 20.
        if (list.size() > _size) {
            Pair pair = (Pair) list.removeFirst();
            onOverflow(pair.first);
        }
        return list.size();
    }

    public synchronized void remove(Object key) {
        _map.remove(key);
    }

    public synchronized void clear() {
        _map.clear();
    }

    public synchronized Map getPoolMap() {
        // Copies only the key-to-list map; the LinkedList values are the pool's own lists.
        return new HashMap(_map);
    }

    public synchronized int release() {
        long now = System.currentTimeMillis()/1000;
        Iterator lit = _map.values().iterator();
        int cnt = 0;
        while (lit.hasNext()) {
            LinkedList list = (LinkedList) lit.next();
            while (list.size() > 0) {
                Pair pair = (Pair) list.getFirst();
                Long t = (Long)pair.second;
                // Lists are in insertion order, so times rise from the head and the scan stops at
                // the first live entry. With lifetime 1800, an entry stamped 1000 is released at
                // now=2801 (1801 > 1800) but kept at now=2800.
                if (now - t.longValue() <= _lifetime) break;
                pair = (Pair) list.removeFirst();
                onRelease(pair.first);
                cnt++;
            }
        }
        return cnt;
    }

    public Set keySet() {
        return _map.keySet();
    }

    /**
     * Subclass hooks that run while the pool lock is held.
     */
    protected void onRelease(Object value) {}
    protected void onOverflow(Object value) {}

    private class ReleaseThread extends Thread {
        private volatile boolean _bExit = false;
        private long _interval;

        public ReleaseThread(long interval) {
            _interval = interval;
        }

        public void run() {
            while (!_bExit) {
                try {
                    // Sleeping first means the first sweep comes one interval after start. An
                    // interrupt only ends the loop if exit was set.
                    Thread.sleep(_interval);
                    release();
                } catch (InterruptedException e) {}
            }
        }

        public void exit() {
            _bExit = true;
        }
    }
}
