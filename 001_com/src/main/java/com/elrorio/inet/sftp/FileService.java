/*
 * Declares a file service contract: reading and changing metadata, hashing, links, directories,
 * listings and streamed transfers, all failing with OperationException or one of its subtypes.
 * Transfer methods take a TransferListener for progress counts, and each also has an overload that
 * accepts an ExecutorService. The nested exception classes hold the details a caller may branch
 * on: a server status code, message and language tag, or the client and server protocol versions.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;
import com.elrorio.util.service.Service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

public interface FileService extends Service<Void> {

    boolean available();

    /**
     * The ifLinkShouldBeEvaluated flag is taken by this method, typeOf, sizeOf, permissionsOf and
     * the three time getters alike.
     */
    PathInfo infoAbout(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    boolean exists(String path) throws OperationException;

    UnixFileType typeOf(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    long sizeOf(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    PosixFilePermissions permissionsOf(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    void permissions(String path, PosixFilePermissions permissions) throws OperationException;

    long createTimeOf(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    void createTime(String path, long createTime) throws OperationException;

    long accessTimeOf(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    void accessTime(String path, long accessTime) throws OperationException;

    long modificationTimeOf(String path, boolean ifLinkShouldBeEvaluated) throws OperationException;

    void modificationTime(String path, long modificationTime) throws OperationException;

    /**
     * Returns a HashInfo that pairs an algorithm name with digest bytes. algorithms is a varargs
     * list of names, the same kind of list that Checksum.firstSupportedFrom matches, earliest
     * entry first.
     */
    HashInfo hashOf(String path, long offset, long lenght, int blockSize, String... algorithms
    ) throws OperationException;

    void createSymbolicLink(String linkPath, String targetPath) throws OperationException;

    void createDirectory(String path, PosixFilePermissions permissions) throws OperationException;

    void removeDirectory(String path) throws OperationException;

    void removeFile(String path) throws OperationException;

    void rename(String oldPath, String newPath) throws OperationException;

    List<PathInfo> listDirectory(String path) throws OperationException;

    void readFile(String path, long offset, OutputStream out, boolean readAttributes, TransferListener listener
    ) throws OperationException;

    void readFile(String path, long offset, OutputStream out, boolean readAttributes, TransferListener listener,
                  ExecutorService executorService
    ) throws OperationException;

    /**
     * Unlike writeFile there is no length argument, so the amount to write is not stated in
     * advance.
     */
    void appendFile(InputStream in, String path, boolean writeAttributes, TransferListener listener
    ) throws OperationException;

    void appendFile(InputStream in, String path, boolean writeAttributes, TransferListener listener,
                    ExecutorService executorService
    ) throws OperationException;

    void writeFile(InputStream in, String path, long length, boolean writeAttributes, TransferListener listener
    ) throws OperationException;

    void writeFile(InputStream in, String path, long length, boolean writeAttributes, TransferListener listener,
                   ExecutorService executorService
    ) throws OperationException;

    void cancelTransferOperation();

    /**
     * Receives a running count of bytes moved so far.
     */
    interface TransferListener {

        void onTransferProgress(long bytesAlreadyTransferred);

        /**
         * A shared listener whose method does nothing, for callers that want no progress reports.
         */
        TransferListener NULL = new TransferListener() {
            @Override
            public void onTransferProgress(long bytesAlreadyTransferred) {
            }
        };

    }

    class OperationException extends ServiceException {

        private static final long serialVersionUID = -1646425077983797505L;

        /**
         * Returns an OperationException, or a subtype such as ServerException, as it is, so
         * repeated wrapping never nests. Any other throwable becomes the cause of a new
         * OperationException built by the Throwable constructor.
         */
        public static OperationException wrap(Throwable thr) {
            return (thr instanceof OperationException) ? (OperationException) thr : new OperationException(thr);
        }

        public OperationException() {
        }

        public OperationException(String s) {
            super(s);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Uses the cause's message, or its toString when the message is null, so the wrapper
         * always has text.
         */
        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }

    /**
     * Holds the server's code, message and language tag as public fields. The exception text is
     * built as "Server error: <message> (<tag>) (<code>).", so code 2 with message "No such file"
     * and tag "en" gives "Server error: No such file (en) (2).". getMessage() returns that
     * formatted text, while the public message field keeps the raw string.
     */
    class ServerException extends OperationException {

        private static final long serialVersionUID = -1843129624652018517L;

        public final int code;
        public final String message;
        public final String languageTag;

        public ServerException(int code, String message, String languageTag) {
            super(String.format("Server error: %s (%s) (%s).", message, languageTag, code));
            this.code = code;
            this.message = message;
            this.languageTag = languageTag;
        }
    }

    /**
     * Both numbers appear in quotes in the text: client 3 and server 6 give "Incompatible protocol
     * versions. Client: '3', server: '6'."
     */
    class UnsupportedVersionException extends OperationException {

        private static final long serialVersionUID = -5022009697527877234L;

        public final int clientVersion;
        public final int serverVersion;

        public UnsupportedVersionException(int clientVersion, int serverVersion) {
            super(String.format("Incompatible protocol versions. Client: '%s', server: '%s'.", clientVersion, serverVersion));
            this.clientVersion = clientVersion;
            this.serverVersion = serverVersion;
        }
    }
}
