/*
 * Turns a remote upload into an OutputStream. streamFor pairs this stream with a 65536-byte
 * PipedInputStream. run, which the caller starts on its own thread, calls resumeUpload to read
 * that pipe to the server. Bytes the caller writes here are buffered in the pipe; once it is full,
 * writes block until the upload consumes them. close and flush both end the data and then wait for
 * run to finish, using the lock, condition and completed flag, before reporting any stored upload
 * error.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileTransferPipedOutputStream extends PipedOutputStream implements Runnable {
    private final FileTransfer transfer;
    private final String remoteFile;
    private final long offset;
    private final long length;
    private final PipedInputStream in;
    private final Lock lock;
    private final Condition completedCondition;
    private boolean completed;
    private volatile Exception error;

    public static FileTransferPipedOutputStream streamFor(FileTransfer transfer, String remoteFile, long offset, long length) throws Exception {
        // 65536 bytes is how much written data can wait in the pipe before a write blocks.
        PipedInputStream in = new PipedInputStream(65536);
        FileTransferPipedOutputStream out = new FileTransferPipedOutputStream(transfer, remoteFile, offset, length, in);
        out.connect(in);
        return out;
    }

    private FileTransferPipedOutputStream(FileTransfer transfer, String remoteFile, long offset, long length, PipedInputStream in) {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        Parameters.assertNotNull(remoteFile);
        this.remoteFile = remoteFile;
        this.offset = offset;
        this.length = length;
        Parameters.assertNotNull(in);
        this.in = in;
        lock = new ReentrantLock();
        completedCondition = lock.newCondition();
    }

    public void run() {
        // The lock is held for the whole upload. awaitDataUploaded therefore cannot observe
        // completed until run has finished and released it.
        lock.lock();
        try {
            transfer.resumeUpload(in, length, remoteFile, offset);
        } catch (Exception e) {
            error = e;
        } finally {
            // Closing the reading end releases writers blocked on a full pipe once the upload ends.
            try {
                in.close();
            } catch (IOException e) {
                //do nothing
            }
            // Set and signalled under the lock, so a waiter in awaitDataUploaded sees completed as
            // true once it reacquires the lock.
            completed = true;
            completedCondition.signalAll();
            lock.unlock();
        }
    }

    @Override
    public void write(int data) throws IOException {
        try {
            super.write(data);
        } finally {
            // Done in finally so that, if the upload has failed, its stored error replaces the
            // pipe exception a write gets once the reading end is closed.
            assertNoErrors();
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        try {
            super.write(data, offset, length);
        } finally {
            assertNoErrors();
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        // Like close, this ends the data and waits for the whole upload, so writes after a flush
        // are no longer accepted.
        super.close();
        awaitDataUploaded();
        assertNoErrors();
    }

    @Override
    public void close() throws IOException {
        super.close();
        awaitDataUploaded();
        assertNoErrors();
    }

    /**
     * Blocks until run has set completed, however long the upload takes.
     */
    private void awaitDataUploaded() {
        lock.lock();
        try {
            while (!completed) {
                try {
                    // Waits at most 1 millisecond at a time and re-checks completed. Exceptions
                    // from the wait, such as an interrupt, are swallowed, so the loop keeps
                    // waiting.
                    completedCondition.await(1, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    //do nothing
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void assertNoErrors() throws IOException {
        if (error != null) throw IOTools.ioException(error);
    }
}
