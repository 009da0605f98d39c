/*
 * Turns a remote download into an InputStream. streamFor builds a pipe whose writing end is kept
 * by this object. run, which the caller starts on its own thread, calls resumeDownload into that
 * end and then closes it. Readers on the other thread consume the bytes. A download exception is
 * stored, and read rethrows it as an IOException instead of reporting a normal end of stream.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class FileTransferPipedInputStream extends PipedInputStream implements Runnable {
    private final FileTransfer transfer;
    private final String remoteFile;
    private final long offset;
    private final PipedOutputStream out;
    /**
     * Written by the downloading thread and read by reader threads, hence volatile.
     */
    private volatile Exception error;

    public static FileTransferPipedInputStream streamFor(FileTransfer transfer, String remoteFile, long offset) throws Exception {
        PipedOutputStream out = new PipedOutputStream();
        FileTransferPipedInputStream in = new FileTransferPipedInputStream(transfer, remoteFile, offset, out);
        // Connecting is required before run writes or read blocks; streamFor does it so callers
        // get a ready pipe.
        out.connect(in);
        return in;
    }

    private FileTransferPipedInputStream(FileTransfer transfer, String remoteFile, long offset, PipedOutputStream out) {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        Parameters.assertNotNull(remoteFile);
        this.remoteFile = remoteFile;
        this.offset = offset;
        Parameters.assertNotNull(out);
        this.out = out;
    }

    public void run() {
        try {
            transfer.resumeDownload(out, remoteFile, offset);
        } catch (Exception e) {
            // The error is stored before the pipe is closed in finally. So by the time a reader
            // sees end of stream, the error is already visible to it.
            error = e;
        } finally {
            // Closing the writing end is what lets a blocked reader return -1; without it the
            // reader would wait on the pipe indefinitely.
            IOTools.close(out);
        }
    }

    @Override
    public synchronized int read() throws IOException {
        // Checked before every read. A download failure that occurs while a read is waiting is
        // reported when that read reaches end of stream.
        assertNoErrors();
        int result = super.read();
        // Example: the download fails after 500 bytes; the reader gets those 500 bytes, then this
        // -1 triggers the check and throws the stored error.
        if (result < 0) assertNoErrors();
        return result;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        assertNoErrors();
        // Same checks as the single-byte read: once before reading and again when end of stream is
        // reached.
        int count = super.read(buffer, offset, length);
        if (count < 0) assertNoErrors();
        return count;
    }

    private void assertNoErrors() throws IOException {
        if (error != null) throw IOTools.ioException(error);
    }
}
