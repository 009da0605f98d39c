package com.pelvonia.gui.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a worker thread of its own. When it ends, finished is called on the event
 * dispatch thread. get waits for the result; interrupt interrupts the worker thread.
 */
public abstract class SwingWorker {
    private Object _value;
    private boolean _bDone = false;
    private Thread _thread;

    /**
     * Computes the value; runs on the worker thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after construct has returned.
     */
    public void finished() {
    }

    public SwingWorker() {
        _thread = new Thread(new Runnable() {
            public void run() {
                Object value = null;
                try {
                    value = construct();
                } finally {
                    synchronized (SwingWorker.this) {
                        _value = value;
                        _bDone = true;
                        _thread = null;
                        SwingWorker.this.notifyAll();
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts the worker thread.
     */
    public synchronized void start() {
        if (_thread != null && !_thread.isAlive()) {
            _thread.start();
        }
    }

    /**
     * The value made by construct, or null while it is still running.
     */
    public synchronized Object getValue() {
        return _value;
    }

    /**
     * Waits until construct has returned and gives its value. If the calling thread is
     * interrupted while waiting, it stays interrupted and null is returned.
     */
    public synchronized Object get() {
        while (!_bDone && _thread != null && _thread.isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return _value;
    }

    public synchronized void interrupt() {
        if (_thread != null) {
            _thread.interrupt();
        }
    }
}
