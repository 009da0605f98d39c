package com.pelvonia.asteria.asftp.ftpserver.util;

import java.util.LinkedList;

/**
 * Runs queued messages one after another on its own daemon thread, so that the thread adding a
 * message does not wait for it. When the queue holds its maximum size, new messages are dropped.
 */
public class AsyncMessageQueue implements Runnable {

    private final LinkedList<Message> mQueue = new LinkedList<Message>();
    private int miMaxSize = 0;
    private Thread mThread;
    private volatile boolean mbStopRequest = false;

    public AsyncMessageQueue() {
        mThread = new Thread(this, "FtpMessageQueue");
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Zero or less means no limit.
     */
    public void setMaxSize(int size) {
        miMaxSize = size;
    }

    public int getMaxSize() {
        return miMaxSize;
    }

    public synchronized int size() {
        return mQueue.size();
    }

    /**
     * Returns false when the message was dropped because the queue is full or stopped.
     */
    public synchronized boolean add(Message msg) {
        if (mbStopRequest || (miMaxSize > 0 && mQueue.size() >= miMaxSize)) {
            return false;
        }
        mQueue.add(msg);
        notifyAll();
        return true;
    }

    public void run() {
        while (!mbStopRequest) {
            Message msg;
            synchronized (this) {
                while (mQueue.isEmpty() && !mbStopRequest) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (mbStopRequest) {
                    break;
                }
                msg = mQueue.removeFirst();
            }
            try {
                msg.execute();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Stops the thread; messages still queued are discarded.
     */
    public void dispose() {
        synchronized (this) {
            mbStopRequest = true;
            mQueue.clear();
            notifyAll();
        }
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }
}
