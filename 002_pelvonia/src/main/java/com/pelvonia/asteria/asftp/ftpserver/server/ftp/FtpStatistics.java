/*
 * Keeps the server's counters under this object's lock. setUpload, setDownload and setDelete also
 * hand a listener call to post, which queues it as a Message on the config's AsyncMessageQueue, or
 * runs it at once on the calling thread when there is no queue or add refuses it. The listener is
 * read when the message runs, not when the event is counted. Login and connection counters go up
 * and down, and decrements stop at zero.
 */
package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import com.pelvonia.asteria.asftp.ftpserver.util.AsyncMessageQueue;
import com.pelvonia.asteria.asftp.ftpserver.util.Message;

import java.io.File;

/**
 * Counters of the FTP server. Uploads, downloads and deletes are also passed to the file
 * listener, through the message queue so the data connection does not wait for it.
 */
public class FtpStatistics {

    private final FtpConfig mConfig;
    /**
     * Null means events are still counted but nobody is told; each message checks this when it
     * runs.
     */
    private FtpFileListener mFileListener = null;

    private int miUploadCount = 0;
    private int miDownloadCount = 0;
    private int miDeleteCount = 0;
    /**
     * Sizes are added as passed in, and kept as long so large transfer totals fit.
     */
    private long mlBytesUploaded = 0L;
    private long mlBytesDownloaded = 0L;
    /**
     * Lowered again by setLogout, so this is the number of users logged in now, not a running
     * total.
     */
    private int miLoginCount = 0;
    private int miAnonLoginCount = 0;
    private int miConnectionCount = 0;
    /**
     * Only ever raised, unlike miConnectionCount, which setCloseConnection lowers.
     */
    private int miTotalConnectionCount = 0;
    /**
     * Set once when the object is built, which is why getStartTime needs no lock.
     */
    private final long mlStartTime = System.currentTimeMillis();

    public FtpStatistics(FtpConfig cfg) {
        mConfig = cfg;
    }

    public void setFileListener(FtpFileListener listener) {
        mFileListener = listener;
    }

    public FtpFileListener getFileListener() {
        return mFileListener;
    }

    public synchronized void setUpload(final File file, final FtpUser user, long size) {
        miUploadCount++;
        mlBytesUploaded += size;
        post(new Message() {
            public void execute() {
                // Reads the field once so the null check and the call use the same listener.
                FtpFileListener listener = mFileListener;
                if (listener != null) {
                    listener.notifyUpload(file, user);
                }
            }
        });
    }

    public synchronized void setDownload(final File file, final FtpUser user, long size) {
        miDownloadCount++;
        mlBytesDownloaded += size;
        post(new Message() {
            public void execute() {
                FtpFileListener listener = mFileListener;
                if (listener != null) {
                    listener.notifyDownload(file, user);
                }
            }
        });
    }

    public synchronized void setDelete(final File file, final FtpUser user) {
        miDeleteCount++;
        post(new Message() {
            public void execute() {
                FtpFileListener listener = mFileListener;
                if (listener != null) {
                    listener.notifyDelete(file, user);
                }
            }
        });
    }

    public synchronized void setLogin(boolean anonymous) {
        miLoginCount++;
        if (anonymous) {
            miAnonLoginCount++;
        }
    }

    public synchronized void setLogout(boolean anonymous) {
        // A logout with no matching login leaves 0 at 0 instead of going to -1.
        if (miLoginCount > 0) {
            miLoginCount--;
        }
        // Lowered only for anonymous logouts, so it stays a part of miLoginCount.
        if (anonymous && miAnonLoginCount > 0) {
            miAnonLoginCount--;
        }
    }

    public synchronized void setOpenConnection() {
        miConnectionCount++;
        miTotalConnectionCount++;
    }

    public synchronized void setCloseConnection() {
        if (miConnectionCount > 0) {
            miConnectionCount--;
        }
    }

    public synchronized int getUploadCount() { return miUploadCount; }
    public synchronized int getDownloadCount() { return miDownloadCount; }
    public synchronized int getDeleteCount() { return miDeleteCount; }
    public synchronized long getBytesUploaded() { return mlBytesUploaded; }
    public synchronized long getBytesDownloaded() { return mlBytesDownloaded; }
    public synchronized int getLoginCount() { return miLoginCount; }
    public synchronized int getAnonymousLoginCount() { return miAnonLoginCount; }
    public synchronized int getConnectionCount() { return miConnectionCount; }
    public synchronized int getTotalConnectionCount() { return miTotalConnectionCount; }
    public long getStartTime() { return mlStartTime; }

    /**
     * Runs the message on the queue; without a queue, or when it is full, at once.
     */
    private void post(Message msg) {
        // A null config is treated like a config with no queue.
        AsyncMessageQueue queue = mConfig == null ? null : mConfig.getMessageQueue();
        // add returns false when the queue is full or stopped. The message then runs right here,
        // on the caller's thread, which still holds this object's lock when it comes from
        // setUpload, setDownload or setDelete.
        if (queue == null || !queue.add(msg)) {
            msg.execute();
        }
    }
}
