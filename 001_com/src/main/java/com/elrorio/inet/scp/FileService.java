package com.elrorio.inet.scp;

import com.elrorio.util.service.Service;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common interface for SCP file transfer service implementations.
 */
public interface FileService extends Service<Void> {

    /**
     * Checks whether the service is available.
     */
    boolean available();

    /**
     * Reads the specified remote file.
     *
     * @param path The path of the remote file.
     * @param out Destination output stream.
     * @param mkdirs Implementation-specific flag.
     * @param listener The specified TransferListener will receive all transfer related
     *                 action callback methods. Use "TransferListener.NULL" if no transfer actions
     *                 are needed.
     * @return The length of the remote file.
     */
    Long readFile(String path, OutputStream out, boolean mkdirs, TransferListener listener)
            throws OperationException;

    /**
     * Reads the specified remote files into the specified local directory.
     *
     * @param remotePath The remote path.
     * @param localDir The local target directory.
     * @param preserveTimestamps If {@code true} then transfered file or directory will
     *                           all have local timestamps updated to be the same as
     *                           the timestamps on the remote files and directories.
     * @param listener The specified TransferListener will receive all transfer related
     *                 action callback methods. Use "TransferListener.NULL" if no transfer actions
     *                 are needed.
     */
    void readFiles(String remotePath, File localDir, boolean preserveTimestamps, TransferListener listener)
            throws OperationException;

    /**
     * Reads the specified directory into the specified local directory.
     *
     * @param remotePath The remote directory.
     * @param localDir The local target directory.
     * @param preserveTimestamps If {@code true} then transfered file or directory will
     *                           all have local timestamps updated to be the same as
     *                           the timestamps on the remote files and directories.
     * @param listener The specified TransferListener will receive all transfer related
     *                 action callback methods. Use "TransferListener.NULL" if no transfer actions
     *                 are needed.
     */
    void readDirectory(String remotePath, File localDir, boolean preserveTimestamps, TransferListener listener)
            throws OperationException;

    /**
     * Writes a remote file from a local stream.
     *
     * @param in Stream from which to read the contents of the remote file.
     * @param path The path to store the file at.
     * @param name The name of the remote file.
     * @param length The length of the source stream.
     * @param permissions The new permissions for the file in octal form (for example,
     *                    0644) or {@code null} to leave permissions unmodified.
     * @param lastModified The last modified timestamp, or {@code null}.
     * @param listener The specified TransferListener will receive all transfer related
     *                 action callback methods. Use "TransferListener.NULL" if no transfer actions
     *                 are needed.
     */
    void writeFile(InputStream in, String path, String name, long length, String permissions,
                   Long lastModified, TransferListener listener) throws OperationException;

    /**
     * Writes a local directory to the remote side.
     *
     * @param localDir The local directory to transfer.
     * @param path The path to store the directory at.
     * @param name The name of the remote directory.
     * @param permissions The new permissions for the directory in octal form (for example,
     *                    0755) or {@code null} to leave permissions unmodified.
     * @param preserveTimestamps If {@code true} then transfered file or directory will
     *                           all have the same remote timestamps as the local files and
     *                           directories.
     * @param listener The specified TransferListener will receive all transfer related
     *                 action callback methods. Use "TransferListener.NULL" if no transfer actions
     *                 are needed.
     */
    void writeDirectory(File localDir, String path, String name, String permissions, boolean preserveTimestamps,
                        TransferListener listener) throws OperationException;

    /**
     * Cancels any in-progress transfer operations.
     */
    void cancelTransferOperation();

    /**
     * Listener for transfer operation events.
     */
    interface TransferListener {

        /**
         * Null/empty TransferListener. Callbacks for events when using this listener effectively do nothing.
         */
        TransferListener NULL = new TransferListener(){

            // Every callback ignores its arguments and keeps no state, so this single NULL
            // instance can be shared by any number of transfers at once, even on different
            // threads.
            @Override
            public void onTransferStarted(String filename, long filesize) {
            }

            // Callers pass a running total here rather than a delta. Listeners that draw progress
            // should use the latest value and not add the values up.
            @Override
            public void onTransferProgress(long transferred) {
            }

            // Also a no-op. A listener that needs to react when a transfer ends, including one
            // stopped by cancelTransferOperation, must supply its own implementation.
            @Override
            public void onTransferCompleted(long total) {
            }
        };

        /**
         * Called whenever a transfer operation is started.
         *
         * @param filename The name of the file being transfered.
         * @param filesize The size of the file being transfered.
         */
        void onTransferStarted(String filename, long filesize);

        /**
         * Called whenever a transfer operation is in progress.
         *
         * @param transferred The total number of bytes transferred so far.
         */
        void onTransferProgress(long transferred);

        /**
         * Called whenever a transfer operation has finished.
         *
         * @param total The total number of bytes transferred.
         *
         *  @see FileService#cancelTransferOperation()
         */
        void onTransferCompleted(long total);
    }


    /**
     * An exception class for SCP operation-related exceptions.
     */
    class OperationException extends ServiceException {

        /**
         * Fixed serial id. Changing it stops instances written with the current value from
         * deserializing.
         */
        private static final long serialVersionUID = -8933434214070929148L;

        /**
         * Wraps the specified <code>Throwable</code> in a <code>OperationException</code>
         * if it is not already an instance of it. If it is already an instance of <code>OperationException</code>
         * then it is simply cast to it and returned.
         *
         * <p><b>Note:</b> <code>NullPointerException</code> will be thrown if
         * <code>e</code> is null.</p>
         *
         * @param e The <code>Throwable</code> to wrap.
         *
         * @return The wrapped or casted OperationException.
         */
        public static OperationException wrap(Throwable e) {
            // An existing OperationException comes back unchanged, so wrapping the same exception
            // twice never nests it. A null e fails the instanceof test and reaches the Throwable
            // constructor, where the getMessage call throws NullPointerException.
            return e instanceof OperationException ? (OperationException) e : new OperationException(e);
        }

        /**
         * Creates a new <code>OperationException</code>, with no detail message.
         */
        public OperationException() {
        }

        /**
         * Creates a new <code>OperationException</code> with the specified detail message.
         *
         * @param s A String that contains a detailed message.
         */
        public OperationException(String s) {
            // The message goes to ServiceException unchanged; no cause is set.
            super(s);
        }

        /**
         * Creates a new <code>OperationException</code> with the specified detail
         * message and cause.
         *
         * @param s A String that contains a detailed message.
         * @param throwable The cause of this exception.
         */
        public OperationException(String s, Throwable throwable) {
            // Message and cause both go to ServiceException unchanged, so the cause's own message
            // is not copied in.
            super(s, throwable);
        }

        /**
         * Creates a new <code>OperationException</code> with the specified cause.
         *
         * @param throwable The cause of this exception.
         */
        public OperationException(Throwable throwable) {
            // Takes the cause's message when there is one, otherwise falls back to its toString,
            // so the detail is never null. For example, new IOException() yields the message
            // "java.io.IOException". A null throwable throws NullPointerException before super
            // runs.
            super(throwable.getMessage() != null ? throwable.getMessage() : throwable.toString(), throwable);
        }
    }
}
