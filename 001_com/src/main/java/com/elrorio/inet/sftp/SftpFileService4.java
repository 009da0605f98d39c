/*
 * Provides file operations over the SFTP version 4 protocol, carried on an SSH session channel
 * that actualStart opens and sets up with an INIT/VERSION handshake. Most operations build one
 * request with a fresh id from a shared counter, send it and block for the reply through exchange.
 * exchange turns any status other than OK or EOF into a ServerException, which the public methods
 * wrap as OperationException. Transfers open a handle and loop over READ, READDIR or WRITE
 * requests until an end condition or the shared transferCancelled flag stops them, then close the
 * handle; when a step fails they close it quietly instead. The overloads that take an executor
 * pipeline the transfer: the calling thread sends requests while a ReadOperation or WriteOperation
 * submitted to the executor receives the replies over the same streams.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.marshaling.Messages4;
import com.elrorio.inet.sftp.protocol.v4.marshaling.SshFxpExtendedReplyCheckFileNameCodec;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.FileType;
import com.elrorio.inet.sftp.protocol.v4.messages.NameEntry;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpAttrs;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpClose;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpData;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyRaw;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedTextSeek;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpHandle;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpInit;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpLstat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpMkdir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpen;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpendir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRead;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReadLink;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReaddir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRealPath;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRemove;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRename;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRmdir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSetStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStatus;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSymLink;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpVersion;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpWrite;
import com.elrorio.inet.sftp.protocol.v4.messages.StatusCode;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SubsystemType;
import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.EolFilterInputStream;
import com.elrorio.util.io.EolFilterOutputStream;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.service.AbstractService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The streams, channel and server line ending are set only in actualStart, so operations depend on
 * the service having been started. Apart from the pipelined transfers, one request/reply pair is
 * outstanding at a time.
 */
public class SftpFileService4 extends AbstractService<Void> implements FileService {

    /**
     * A suggested value for the constructor's pipelineWindowSize; with 8, a pipelined transfer
     * keeps up to nine requests unanswered, as traced at awaitRequestWindow.
     */
    public static final int DEFAULT_PIPELINE_WINDOW_SIZE = 8;

    /**
     * Protocol version offered in INIT; initProtocol also accepts a server reply of 0.
     */
    private static final int VERSION = 4;
    /**
     * Name of the VERSION extension whose value gives the server's line ending for text-mode
     * transfers.
     */
    private static final String NEW_LINE_EXTENSION = "newline";
    /**
     * Server line ending assumed when the VERSION reply carries no newline extension.
     */
    private static final byte[] DEFAULT_SERVER_EOL = {'\r', '\n'};

    private final Connector<SessionConnection> connector;
    /**
     * Size of each READ request and of the buffer behind each WRITE; the constructor requires it
     * to be positive.
     */
    private final int transferBufferSizeBytes;
    /**
     * Passed to the subsystem request in actualStart.
     */
    private final boolean subsystemResponseRequired;
    /**
     * Local line ending that text-mode reads convert the server's line ending into; it is not
     * final, so systemEol(byte[]) can replace it.
     */
    private byte[] systemEol;
    /**
     * Number of pending replies the pipelined operations allow before the sender waits; must be
     * positive.
     */
    private final int pipelineWindowSize;

    /**
     * Codec prepared by Messages4.init and used for every message written to out and read from in.
     */
    private final MessageCodec messageCodec;
    /**
     * Source of request ids, reset to 0 on each start and shared by the sender and the pipelined
     * operations.
     */
    private final AtomicInteger messageIds;
    private final Logger logger;

    /**
     * Set by actualStart; available() treats null or closed as not available.
     */
    private SessionConnection sessionConnection;
    private SessionChannelConnection channelConnection;
    /**
     * Buffered wrappers around the channel, created in actualStart and shared by every exchange
     * and by the pipelined receivers.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Set by cancelTransferOperation from any thread and cleared at the start of each transfer; it
     * is volatile so the looping thread sees the change.
     */
    private volatile boolean transferCancelled;
    /**
     * Line ending the server reported at init, or CRLF; text-mode transfers pass it to the EOL
     * filter streams.
     */
    private byte[] serverEol;

    /**
     * Checks the arguments and builds the codec; no connection is made until the service starts.
     */
    public SftpFileService4(Connector<SessionConnection> connector, int transferBufferSizeBytes, boolean subsystemResponseRequired, byte[] systemEol, int pipelineWindowSize, Logger logger) {
        Parameters.assertNotNull(connector);
        this.connector = connector;
        Parameters.assertGreater(transferBufferSizeBytes, 0, "Bad buffer size value.");
        this.transferBufferSizeBytes = transferBufferSizeBytes;
        this.subsystemResponseRequired = subsystemResponseRequired;
        Parameters.assertNotNull(systemEol);
        this.systemEol = systemEol;
        Parameters.assertGreater(pipelineWindowSize, 0, "Bad pipeline window size.");
        this.pipelineWindowSize = pipelineWindowSize;
        this.messageCodec = Messages4.init(new MessageCodec());
        this.messageIds = new AtomicInteger(0);
        Parameters.assertNotNull(logger);
        this.logger = logger;
    }

    /**
     * Replaces the local line ending used by later text-mode reads; an empty array is rejected.
     */
    public void systemEol(byte[] value){
        Parameters.assertGreater(value.length, 0, "Bad system EOL value.");
        this.systemEol = value;
    }

    @Override
    public boolean available() {
        // Without a live session, nothing is sent.
        if (sessionConnection == null || sessionConnection.closed()) {
            return false;
        }
        // A REALPATH of "." serves as a probe; any reply proves that the subsystem answers.
        try {
            exchange(new SshFxpRealPath(nextMessageId(), "."));
            return true;
        }
        catch (ServerException e) {
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public PathInfo infoAbout(String path, boolean followLink) throws OperationException {
        try {
            // With followLink a READLINK is sent, otherwise a REALPATH; either way the first name
            // entry of the reply becomes the PathInfo, so a reply with no entries fails and is
            // wrapped.
            SshFxpName response = exchange(followLink ? new SshFxpReadLink(nextMessageId(), path) : new SshFxpRealPath(nextMessageId(), path));
            return infoFor(response.entries[0]);
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    /**
     * Sends STAT when following links and LSTAT otherwise, passing flags as the requested
     * attribute set; the getters below each read one field from the result.
     */
    public FileAttributes attributesOf(String path, boolean followLink, FileAttributeFlags flags) throws OperationException {
        try {
            SshFxpAttrs response = exchange(followLink ? new SshFxpStat(nextMessageId(), path, flags) : new SshFxpLstat(nextMessageId(), path, flags));
            return response.attributes;
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    /**
     * Sends SETSTAT with the given attributes; the setters below fill in one attribute each.
     */
    public void attributes(String path, FileAttributes attributes) throws OperationException {
        try {
            exchange(new SshFxpSetStat(nextMessageId(), path, attributes));
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public boolean exists(String path) throws OperationException {
        try {
            exchange(new SshFxpStat(nextMessageId(), path, FileAttributeFlags.empty()));
        } catch (ServerException e) {
            // Only a NO_SUCH_FILE status means the path is absent; any other error status is
            // raised rather than answered as false.
            if (e.code == StatusCode.SSH_FX_NO_SUCH_FILE.code) {
                return false;
            }
            throw OperationException.wrap(e);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
        return true;
    }

    @Override
    public UnixFileType typeOf(String path, boolean followLink) throws OperationException {
        // Requests no specific attributes; the type is taken from whatever the reply carries.
        FileAttributes attributes = attributesOf(path, followLink, FileAttributeFlags.empty());
        return attributes.type();
    }

    @Override
    public long sizeOf(String path, boolean followLink) throws OperationException {
        FileAttributes attributes = attributesOf(path, followLink, FileAttributeFlags.size());
        return attributes.size();
    }

    @Override
    public PosixFilePermissions permissionsOf(String path, boolean followLink) throws OperationException {
        FileAttributes attributes = attributesOf(path, followLink, FileAttributeFlags.permissions());
        return attributes.permissions;
    }

    @Override
    public void permissions(String path, PosixFilePermissions permissions) throws OperationException {
        attributes(path, FileAttributes.attributesFor(permissions));
    }

    @Override
    public long createTimeOf(String path, boolean followLink) throws OperationException {
        FileAttributes attributes = attributesOf(path, followLink, FileAttributeFlags.modificationTime());
        return attributes.createTime();
    }

    @Override
    public void createTime(String path, long timeMillis) throws OperationException {
        // Milliseconds become whole seconds by integer division, so 1999 ms is sent as 1; the
        // other attribute arguments are null.
        attributes(path, new FileAttributes(FileType.SSH_FILEXFER_TYPE_UNKNOWN, null, null, null, null, null,
                        timeMillis / 1000L, null, null, Collections.emptyMap()));
    }

    @Override
    public long accessTimeOf(String path, boolean followLink) throws OperationException {
        FileAttributes attributes = attributesOf(path, followLink, FileAttributeFlags.modificationTime());
        return attributes.accessTime();
    }

    @Override
    public void accessTime(String path, long timeMillis) throws OperationException {
        // Uses the same seconds conversion as createTime, placed in the argument slot just before
        // it.
        attributes(path, new FileAttributes(FileType.SSH_FILEXFER_TYPE_UNKNOWN, null, null, null, null, timeMillis / 1000L,
                        null, null, null, Collections.emptyMap()));
    }

    @Override
    public long modificationTimeOf(String path, boolean followLink) throws OperationException {
        FileAttributes attributes = attributesOf(path, followLink, FileAttributeFlags.modificationTime());
        return attributes.modificationTime();
    }

    @Override
    public void modificationTime(String path, long timeMillis) throws OperationException {
        attributes(path, FileAttributes.attributesFor(timeMillis));
    }

    @Override
    public HashInfo hashOf(String path, long offset, long length, int blockSize, String... algorithms) throws OperationException {
        try {
            // The algorithm names are sent as a list in the caller's order.
            List<String> algorithmList = CollectionTools.list(algorithms);
            SshFxpExtendedReplyRaw response = exchange(new SshFxpExtendedCheckFileName(
                    nextMessageId(),
                    path,
                    algorithmList,
                    offset,
                    length,
                    blockSize
            ));
            // The extended reply arrives as raw bytes, which the check-file codec decodes with the
            // reply id to get the algorithm the server chose and the hash data.
            SshFxpExtendedReplyCheckFileName checkFileNameResponse = (SshFxpExtendedReplyCheckFileName) new SshFxpExtendedReplyCheckFileNameCodec().read(new ByteArrayInputStream(response.data), response.id);
            return new HashInfo(checkFileNameResponse.hashAlgorithmUsed, checkFileNameResponse.data);
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void createSymbolicLink(String linkPath, String targetPath) throws OperationException {
        try {
            exchange(new SshFxpSymLink(nextMessageId(), linkPath, targetPath));
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void createDirectory(String path, PosixFilePermissions permissions) throws OperationException {
        try {
            // The new directory gets a directory type and the given permissions as its initial
            // attributes.
            exchange(new SshFxpMkdir(nextMessageId(), path, FileAttributes.attributesFor(FileType.SSH_FILEXFER_TYPE_DIRECTORY, permissions)));
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void removeDirectory(String path) throws OperationException {
        try {
            exchange(new SshFxpRmdir(nextMessageId(), path));
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void removeFile(String path) throws OperationException {
        try {
            exchange(new SshFxpRemove(nextMessageId(), path));
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void rename(String sourcePath, String destinationPath) throws OperationException {
        try {
            exchange(new SshFxpRename(nextMessageId(), sourcePath, destinationPath));
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public List<PathInfo> listDirectory(String path) throws OperationException {
        // Clears any cancel left from an earlier transfer, so cancelTransferOperation only affects
        // a transfer that is already running.
        transferCancelled = false;
        byte[] handle = openHandle(new SshFxpOpendir(nextMessageId(), path));
        try {
            List<PathInfo> entries = new LinkedList<>();
            try {
                Message response;
                // READDIR is repeated on the same handle; an EOF status passes exchange but is not
                // a name reply, so it ends the loop.
                while (!transferCancelled && (response = exchange(new SshFxpReaddir(nextMessageId(), handle))) instanceof SshFxpName) {
                    SshFxpName nameResponse = (SshFxpName) response;
                    for (NameEntry entry : nameResponse.entries) {
                        // The "." and ".." entries are left out of the result.
                        if (acceptable(entry)) {
                            PathInfo info = infoFor(entry);
                            entries.add(info);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Closes the handle without letting a close failure hide the original exception,
                // which is rethrown to the outer catch for wrapping.
                closeHandleSafe(handle);
                throw e;
            }
            // On this path a failing CLOSE is not ignored: it is wrapped and thrown like any other
            // error, and the collected entries are not returned.
            closeHandle(handle);
            return entries;
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void readFile(String sourcePath, long sourceOffset, OutputStream destination, boolean textModeRequired, TransferListener listener) throws OperationException {
        transferCancelled = false;
        byte[] handle = openHandle(SshFxpOpen.reading(nextMessageId(), sourcePath, textModeRequired));
        try {
            try {
                if (textModeRequired) {
                    // Text mode converts the server's line ending to systemEol on the way into the
                    // destination.
                    destination = new EolFilterOutputStream(destination, serverEol, systemEol);
                }
                long transferredBytes = 0;
                long offset = sourceOffset;
                Message response;
                // One READ at a time: the next request is built only after the previous reply, and
                // the loop ends at the first reply that is not data, normally the EOF status.
                while (!transferCancelled && (response = exchange(new SshFxpRead(nextMessageId(), handle, offset, transferBufferSizeBytes))) instanceof SshFxpData) {
                    SshFxpData dataResponse = (SshFxpData) response;
                    destination.write(dataResponse.data);
                    // The offset moves by the bytes actually received; with 4096-byte requests
                    // from offset 0, a 1000-byte reply makes the next read start at 1000.
                    offset += dataResponse.data.length;
                    transferredBytes += dataResponse.data.length;
                    // The listener receives the running total, not the size of the block.
                    listener.onTransferProgress(transferredBytes);
                }
            }
            catch (Exception e) {
                closeHandleSafe(handle);
                throw e;
            }
            closeHandle(handle);
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    /**
     * Pipelined read; the handle opened here is closed by ReadOperation.close at the end of
     * execute.
     */
    @Override
    public void readFile(String sourcePath, long sourceOffset, OutputStream destination, boolean textModeRequired, TransferListener listener, ExecutorService executorService) throws OperationException {
        transferCancelled = false;
        byte[] handle = openHandle(SshFxpOpen.reading(nextMessageId(), sourcePath, textModeRequired));
        try {
            if (textModeRequired) {
                destination = new EolFilterOutputStream(destination, serverEol, systemEol);
            }
            ReadOperation operation = new ReadOperation(handle, sourceOffset, destination, listener);
            // run becomes the receiver on the executor, while execute, on this thread, sends the
            // READ requests, waits for the receiver to finish and rethrows the error it recorded.
            executorService.submit(operation);
            operation.execute();
        }
        catch (Exception e) {
            closeHandleSafe(handle);
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void appendFile(InputStream source, String destinationPath, boolean textModeRequired, TransferListener listener) throws OperationException {
        transferCancelled = false;
        // Offsets in the WRITE requests start at 0 and grow by the bytes read; the handle is
        // opened through SshFxpOpen.appending.
        byte[] handle = openHandle(SshFxpOpen.appending(nextMessageId(), destinationPath, textModeRequired));
        try {
            try {
                if (textModeRequired) {
                    source = EolFilterInputStream.commonEolFilterStream(source, serverEol);
                }
                byte[] buffer = new byte[transferBufferSizeBytes];
                long transferredBytes = 0;
                long offset = 0;
                int read;
                // Each chunk is written and acknowledged before the next read from source; the
                // loop ends at the end of the source stream or on cancel.
                while (!transferCancelled && (read = source.read(buffer)) != -1) {
                    exchange(new SshFxpWrite(nextMessageId(), handle, offset, buffer, 0, read));
                    offset += read;
                    transferredBytes += read;
                    // Progress is reported only after the server has acknowledged the chunk.
                    listener.onTransferProgress(transferredBytes);
                }
            }
            catch (Exception e) {
                closeHandleSafe(handle);
                throw e;
            }
            closeHandle(handle);
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void appendFile(InputStream source, String destinationPath, boolean textModeRequired, TransferListener listener, ExecutorService executorService) throws OperationException {
        transferCancelled = false;
        byte[] handle = openHandle(SshFxpOpen.appending(nextMessageId(), destinationPath, textModeRequired));
        try {
            if (textModeRequired) {
                source = EolFilterInputStream.commonEolFilterStream(source, serverEol);
            }
            WriteOperation operation = new WriteOperation(source, handle, 0, listener);
            executorService.submit(operation);
            operation.execute();
        }
        catch (Exception e) {
            closeHandleSafe(handle);
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void writeFile(InputStream source, String destinationPath, long destinationOffset, boolean textModeRequired, TransferListener listener) throws OperationException {
        transferCancelled = false;
        // Whether destinationOffset is zero is passed to SshFxpOpen.writing, so writing from the
        // start opens the file differently from writing at an offset.
        byte[] handle = openHandle(SshFxpOpen.writing(nextMessageId(), destinationPath, destinationOffset == 0, textModeRequired));
        try {
            try {
                if (textModeRequired) {
                    // In text mode the source is filtered before it is chunked, so offsets count
                    // the filtered bytes.
                    source = EolFilterInputStream.commonEolFilterStream(source, serverEol);
                }
                byte[] buffer = new byte[transferBufferSizeBytes];
                long transferredBytes = 0;
                long offset = destinationOffset;
                int read;
                while (!transferCancelled && (read = source.read(buffer)) != -1) {
                    exchange(new SshFxpWrite(nextMessageId(), handle, offset, buffer, 0, read));
                    offset += read;
                    transferredBytes += read;
                    listener.onTransferProgress(transferredBytes);
                }
            }
            catch (Exception e) {
                closeHandleSafe(handle);
                throw e;
            }
            closeHandle(handle);
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public void writeFile(InputStream source, String destinationPath, long destinationOffset, boolean textModeRequired, TransferListener listener, ExecutorService executorService) throws OperationException {
        transferCancelled = false;
        byte[] handle = openHandle(SshFxpOpen.writing(nextMessageId(), destinationPath, destinationOffset == 0, textModeRequired));
        try {
            if (textModeRequired) {
                source = EolFilterInputStream.commonEolFilterStream(source, serverEol);
            }
            // Pipelined like the append overload, except that the writes start at
            // destinationOffset.
            WriteOperation operation = new WriteOperation(source, handle, destinationOffset, listener);
            executorService.submit(operation);
            operation.execute();
        }
        catch (Exception e) {
            closeHandleSafe(handle);
            throw OperationException.wrap(e);
        }
    }

    /**
     * Only sets the flag; the running loop sees it before its next request and still closes the
     * handle.
     */
    @Override
    public void cancelTransferOperation() {
        transferCancelled = true;
    }

    public SessionConnection sessionConnection() {
        return sessionConnection;
    }

    @Override
    protected void actualStart() throws Exception {
        // The order matters: connect, open a session channel, request the SFTP subsystem, and only
        // then wrap the streams and send the handshake.
        sessionConnection = connector.connect();
        try {
            channelConnection = sessionConnection.openSessionChannel(true);
            channelConnection.subsystem(SubsystemType.SFTP.name, subsystemResponseRequired);
            in = new BufferedInputStream(new SyncRawConnection.ConnectionInputStream(channelConnection));
            out = new BufferedOutputStream(new SyncRawConnection.ConnectionOutputStream(channelConnection));
            // Ids restart from 0 for each new subsystem session.
            messageIds.set(0);
            initProtocol();
            logServiceStarted();
        }
        catch (Exception e) {
            // A failure after connecting closes the session, so a failed start leaves no
            // connection open, and the exception is then rethrown.
            sessionConnection.close();
            throw e;
        }
    }

    @Override
    protected void actualStop() {
        // The channel is closed before its session.
        channelConnection.close();
        sessionConnection.close();
        logServiceStopped();
    }

    /**
     * Returns the current value, then increments, so the first request after start gets id 0.
     */
    private int nextMessageId() {
        return messageIds.getAndIncrement();
    }

    private void initProtocol() throws Exception {
        SshFxpVersion response = exchange(new SshFxpInit(VERSION));
        // Version 0 is let through as well as 4; any other version stops the start with
        // UnsupportedVersionException.
        if (response.version != 0 && response.version != VERSION) {
            throw new UnsupportedVersionException(VERSION, response.version);
        }

        // The newline extension value is taken as US-ASCII bytes, so "\n" gives the single byte
        // 10.
        String serverEol = response.extensionData.get(NEW_LINE_EXTENSION);
        this.serverEol = (serverEol != null) ? serverEol.getBytes(StandardCharsets.US_ASCII) : DEFAULT_SERVER_EOL;
    }

    /**
     * Sends an OPEN or OPENDIR and returns the handle bytes from the HANDLE reply; an error status
     * or a failed exchange comes back as OperationException.
     */
    private byte[] openHandle(Message request) throws OperationException {
        try {
            SshFxpHandle response = exchange(request);
            return response.handle;
        }
        catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    /**
     * Errors from the CLOSE reach the caller.
     */
    private void closeHandle(byte[] handle) throws Exception {
        exchange(new SshFxpClose(nextMessageId(), handle));
    }

    /**
     * Used on failure paths: a CLOSE error is only logged at WARNING, so the exception already in
     * flight stays the one thrown.
     */
    private void closeHandleSafe(byte[] handle) {
        try {
            exchange(new SshFxpClose(nextMessageId(), handle));
        }
        catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Sends the text-seek extended request, which moves the handle to the given line number.
     */
    private void textSeek(byte[] handle, long lineNumber) throws Exception {
        exchange(new SshFxpExtendedTextSeek(nextMessageId(), handle, lineNumber));
    }

    /**
     * Logs the message at FINER before the codec encodes it onto the channel output.
     */
    private void send(Message message) throws Exception {
        logOutgoingMessage(message);
        messageCodec.write(message, out);
    }

    /**
     * Blocks until the codec has decoded one message from the channel input; the cast is
     * unchecked, so a wrong type shows up only where the caller uses the result.
     */
    private <M extends Message> M receive() throws Exception {
        M message = (M) messageCodec.read(in);
        logIncomingMessage(message);
        return message;
    }

    /**
     * One request, then one reply: the reply is taken as the answer to the request just sent,
     * because no ids are matched here.
     */
    private <M> M exchange(Message request) throws Exception {
        send(request);
        Message response = receive();
        // OK and EOF statuses are returned to the caller like any other reply.
        assertNoError(response);
        return (M) response;
    }

    private boolean acceptable(NameEntry entry) {
        return !".".equals(entry.filename) && !"..".equals(entry.filename);
    }

    /**
     * Only status replies are inspected; the ServerException carries the server's code, message
     * and language tag.
     */
    private void assertNoError(Message response) throws Exception {
        if (response instanceof SshFxpStatus) {
            SshFxpStatus statusResponse = (SshFxpStatus) response;
            if (statusResponse.code != StatusCode.SSH_FX_OK.code && statusResponse.code != StatusCode.SSH_FX_EOF.code) {
                throw new ServerException(statusResponse.code, statusResponse.message, statusResponse.languageTag);
            }
        }
    }

    /**
     * Maps a name entry's filename and attributes to a PathInfo, taking the times from
     * accessTime() and modificationTime().
     */
    private PathInfo infoFor(NameEntry entry) {
        return new PathInfo(
                entry.filename,
                entry.attributes.type(),
                entry.attributes.size(),
                entry.attributes.owner != null ? entry.attributes.owner : null,
                entry.attributes.group != null ? entry.attributes.group : null,
                entry.attributes.permissions,
                entry.attributes.accessTime(),
                entry.attributes.modificationTime()
        );
    }

    /**
     * Start and stop are logged at FINE with both channel addresses; the formatting is skipped
     * when that level is off.
     */
    private void logServiceStarted() {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(
                    "SFTP connection created: [%s <-> %s].",
                    channelConnection.localAddress(),
                    channelConnection.remoteAddress()
            ));
        }
    }

    private void logServiceStopped() {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(
                    "SFTP connection closed: [%s <-> %s].",
                    channelConnection.localAddress(),
                    channelConnection.remoteAddress()
            ));
        }
    }

    /**
     * Each message is logged at FINER with the channel addresses, using the message's toString.
     */
    private void logOutgoingMessage(Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(
                    "Outgoing SFTP message at [%s <-> %s]: %s.",
                    channelConnection.localAddress(),
                    channelConnection.remoteAddress(),
                    message
            ));
        }
    }

    private void logIncomingMessage(Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(
                    "Incoming SFTP message at [%s <-> %s]: %s.",
                    channelConnection.localAddress(),
                    channelConnection.remoteAddress(),
                    message
            ));
        }
    }

    private void logError(Throwable e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "Operation error.", e);
        }
    }

    /**
     * Pipelined reader for one open handle: execute on the calling thread sends READ requests
     * ahead of the replies, and run on another thread receives and writes them. The two threads
     * meet through expectedResponses, requestOffsets, the volatile flags and the lock. execute
     * returns only after run has set completed.
     */
    public class ReadOperation implements Runnable {

        private final byte[] handle;
        private long offset;
        private final OutputStream out;
        private final TransferListener listener;

        /**
         * Pairs close with the receiver's exchangeInProgress and onCompleted.
         */
        private final Lock lock;
        private final Condition completedCondition;
        /**
         * Requests sent but not yet answered, the CLOSE included; the sender increments it after
         * each send, and the receiver decrements it for each reply.
         */
        private final AtomicInteger expectedResponses;

        /**
         * Bytes written to out so far, reported to the listener; only the receiver thread changes
         * it.
         */
        private long transferredBytes;
        /**
         * The offset of each read still unanswered, in sending order; position is where the next
         * written byte comes from, and resendOffset, when not -1, is where the sender goes on from
         * after a short reply.
         */
        private final Queue<Long> requestOffsets = new ConcurrentLinkedQueue<>();
        private long position;
        private volatile long resendOffset = -1;
        /**
         * Set by the receiver when an EOF status answers the read at position; it ends sending.
         */
        private volatile boolean eof;
        /**
         * Set when run has finished, for whatever reason; close and awaitRequestWindow wait on it.
         */
        private volatile boolean completed;
        /**
         * Failure from either thread, rethrown by close.
         */
        private volatile Exception error;
        /**
         * Set by close under the lock; it tells the receiver to stop once expectedResponses
         * reaches zero.
         */
        private volatile boolean stopped;

        public ReadOperation(byte[] handle, long offset, OutputStream out, TransferListener listener) {
            this.handle = handle;
            this.offset = offset;
            // position starts equal to offset, so the first reply written must answer the first
            // request.
            this.position = offset;
            this.out = out;
            this.listener = listener;

            this.lock = new ReentrantLock();
            this.completedCondition = lock.newCondition();
            this.expectedResponses = new AtomicInteger(0);
        }

        /**
         * Sends until cancel, EOF or an error, then sends CLOSE through close, unless a send
         * throws first.
         */
        public void execute() throws Exception {
            while (!transferCancelled && !completed()) {
                sendRequest();
                awaitRequestWindow();
            }
            close();
        }

        private void awaitRequestWindow() {
            // Waits while more than pipelineWindowSize replies are pending. Because the wait
            // follows each send, a window of 8 allows up to 9 outstanding requests. The wait also
            // ends once run has completed, so a finished receiver does not hold the sender here.
            while (expectedResponses.get() > pipelineWindowSize && !completed) {
                Time.millis(1).sleepSafe();
            }
        }

        /**
         * Receiver loop. It runs until close() has marked the operation stopped and every counted
         * response has arrived, including the CLOSE reply. Data is written in the order the
         * responses arrive, except that replies to reads beyond the end of a short reply are
         * dropped, as the sender asks again from that end. An EOF status at the position written
         * up to ends further sending, OK is ignored, and any other
         * status is kept as the error. A response that is neither data nor status fails the cast
         * and is recorded through the catch. onCompleted() always runs, so close() is never left
         * waiting.
         */
        @Override
        public void run() {
            try {
                while (exchangeInProgress()) {
                    Message response = receive();
                    expectedResponses.decrementAndGet();
                    Long requested = requestOffsets.poll(); // null for the CLOSE reply
                    if (response instanceof SshFxpData) {
                        SshFxpData dataResponse = (SshFxpData) response;
                        // A reply is written only if it was requested at the position written up
                        // to. With 32768-byte requests at 0, 32768 and 65536, a 20000-byte reply
                        // to 0 is written and sets position and resendOffset to 20000. The replies
                        // to 32768 and 65536 no longer match and are dropped.
                        if (requested == position) {
                            write(dataResponse.data);
                            position += dataResponse.data.length;
                            // A reply shorter than requested also comes at end of file; the read
                            // sent from its end then gets the EOF status that sets eof.
                            if (dataResponse.data.length < transferBufferSizeBytes) {
                                resendOffset = position;
                            }
                        }
                    }
                    else {
                        SshFxpStatus statusResponse = (SshFxpStatus) response;
                        // An EOF answering a read beyond a short reply is ignored, because
                        // position has not reached that read's offset.
                        if (statusResponse.code == StatusCode.SSH_FX_EOF.code) {
                            if (requested == position) {
                                eof = true;
                            }
                        }
                        else if (statusResponse.code != StatusCode.SSH_FX_OK.code) {
                            processError(new ServerException(statusResponse.code, statusResponse.message, statusResponse.languageTag));
                        }
                    }
                }
            }
            catch (Exception e) {
                processError(e);
            }
            finally {
                onCompleted();
            }
        }

        /**
         * Each request asks for the next transferBufferSizeBytes block. The offset moves by the
         * requested size rather than the received size, because the replies have not arrived yet
         * when the next request is built. After a short reply the requests go on from its end, so
         * the range it left out is asked for again.
         */
        public void sendRequest() throws Exception {
            // Read once into a local, because the receiver may set resendOffset again at any
            // moment.
            long resend = resendOffset;
            if (resend != -1) {
                offset = resend;
                resendOffset = -1;
            }
            // Offsets are queued before sending, in the same order the receiver pairs them with
            // replies.
            requestOffsets.add(offset);
            send(new SshFxpRead(nextMessageId(), handle, offset, transferBufferSizeBytes));
            expectedResponses.incrementAndGet();
            offset += transferBufferSizeBytes;
        }

        /**
         * Runs on the sending thread after the loop. It sends CLOSE, counts its reply and marks
         * stopped under the lock, so the receiver cannot see stopped while the CLOSE is still
         * uncounted and quit early. It then waits for run and rethrows any recorded error.
         */
        private void close() throws Exception {
            lock.lock();
            try {
                send(new SshFxpClose(nextMessageId(), handle));
                expectedResponses.incrementAndGet();
                stopped = true;
                // The await inside releases the lock, which lets the receiver's exchangeInProgress
                // and onCompleted take it while close waits.
                awaitCompleted();
                assertNoErrors();
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Sending stops at EOF or at the first error; cancellation is checked separately in
         * execute.
         */
        private boolean completed() {
            return eof || error != null;
        }

        /**
         * The receiver keeps reading until the sender has stopped and every counted reply, the
         * CLOSE reply included, has arrived.
         */
        private boolean exchangeInProgress() {
            lock.lock();
            try {
                return !stopped || expectedResponses.get() != 0;
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * A failing destination or listener does not stop the receiver: the error is recorded,
         * which ends sending, and the remaining replies are still drained.
         */
        private void write(byte[] data) {
            try {
                out.write(data);
                transferredBytes += data.length;
                listener.onTransferProgress(transferredBytes);
            } catch (Exception e) {
                processError(e);
            }
        }

        /**
         * A recorded error is not replaced by later ones.
         */
        private void processError(Exception error) {
            if (this.error == null) {
                this.error = error;
            }
        }

        private void assertNoErrors() throws Exception {
            if (error != null) {
                throw error;
            }
        }

        /**
         * Checks completed every millisecond; interruptions are swallowed, so only run finishing
         * ends the wait.
         */
        private void awaitCompleted() {
            while (!completed) {
                try {
                    completedCondition.await(1, TimeUnit.MILLISECONDS);
                }
                catch (Exception e) { }
            }
        }

        /**
         * Sets completed and wakes close under the same lock that its await uses.
         */
        private void onCompleted() {
            lock.lock();
            try {
                completed = true;
                completedCondition.signalAll();
            }
            finally {
                lock.unlock();
            }
        }
    }

    /**
     * Pipelined writer: execute on the calling thread reads the source in transferBufferSizeBytes
     * chunks and sends each as a WRITE at a running offset. Meanwhile run on another thread takes
     * the status replies. Replies are checked for OK but not matched to requests, and the first
     * failure is rethrown by close.
     */
    public class WriteOperation implements Runnable {

        private final InputStream in;
        private final byte[] handle;
        private long offset;
        private final TransferListener listener;

        private final Lock lock;
        private final Condition completedCondition;
        private final AtomicInteger expectedResponses;
        /**
         * Failure from either thread; compareAndSet keeps the first one.
         */
        private final AtomicReference<Exception> error;
        /**
         * One buffer, reused for every chunk read from in.
         */
        private final byte[] buffer;

        /**
         * Counted as chunks are sent, so the listener hears of bytes before the server
         * acknowledges them.
         */
        private long transferredBytes;
        /**
         * Set when in reaches end of stream; it ends sending.
         */
        private volatile boolean eof;
        private volatile boolean completed;
        /**
         * Set by close; together with expectedResponses it decides when run stops.
         */
        private volatile boolean stopped;

        public WriteOperation(InputStream in, byte[] handle, long offset, TransferListener listener) {
            this.in = in;
            this.handle = handle;
            this.offset = offset;
            this.listener = listener;

            this.lock = new ReentrantLock();
            this.completedCondition = lock.newCondition();
            this.expectedResponses = new AtomicInteger(0);
            this.error = new AtomicReference<>();
            this.buffer = new byte[transferBufferSizeBytes];
        }

        /**
         * Sends until cancel, end of the source or an error, then sends CLOSE and waits for the
         * receiver through close.
         */
        public void execute() throws Exception {
            while (!transferCancelled && !completed()) {
                sendRequest();
                awaitRequestWindow();
            }
            close();
        }

        @Override
        public void run() {
            try {
                while (exchangeInProgress()) {
                    Message response = receive();
                    expectedResponses.decrementAndGet();
                    // Every reply must be a status; anything else fails the cast and is recorded
                    // through the catch, ending the receiver loop.
                    SshFxpStatus statusResponse = (SshFxpStatus) response;
                    // Only OK is accepted for a WRITE or CLOSE reply; even EOF counts as an error
                    // here.
                    if (statusResponse.code != StatusCode.SSH_FX_OK.code) {
                        processError(new ServerException(statusResponse.code, statusResponse.message, statusResponse.languageTag));
                    }
                }
            }
            catch (Exception e) {
                processError(e);
            }
            finally {
                onCompleted();
            }
        }

        /**
         * Same window rule as in ReadOperation: after each send, the sender waits until at most
         * pipelineWindowSize replies are pending, or until run has completed.
         */
        private void awaitRequestWindow() {
            while (expectedResponses.get() > pipelineWindowSize && !completed) {
                Time.millis(1).sleepSafe();
            }
        }

        private boolean completed() {
            return eof || error.get() != null;
        }

        /**
         * Reads one chunk and sends it. An IOException from the source is recorded as the error,
         * ending the loop in execute, while a failure in send propagates out of execute.
         */
        private void sendRequest() throws Exception {
            try {
                int read = in.read(buffer);
                if (read != -1) {
                    send(new SshFxpWrite(nextMessageId(), handle, offset, buffer, 0, read));
                    expectedResponses.incrementAndGet();
                    offset += read;
                    transferredBytes += read;
                    listener.onTransferProgress(transferredBytes);
                } else {
                    // End of the source; no WRITE is sent for this call.
                    eof = true;
                }
            }
            catch (IOException e) {
                processError(e);
            }
        }

        private void close() throws Exception {
            lock.lock();
            try {
                // Here stopped is set before the CLOSE is sent, but both happen under the lock, so
                // the receiver's check sees both or neither.
                stopped = true;
                send(new SshFxpClose(nextMessageId(), handle));
                expectedResponses.incrementAndGet();
                awaitCompleted();
                assertNoErrors();
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * The receiver continues until stopped is set and every counted reply, the CLOSE reply
         * included, has been received.
         */
        private boolean exchangeInProgress() {
            lock.lock();
            try {
                return !stopped || expectedResponses.get() != 0;
            }
            finally {
                lock.unlock();
            }
        }

        private void processError(Exception error) {
            this.error.compareAndSet(null, error);
        }

        private void assertNoErrors() throws Exception {
            if (error.get() != null) {
                throw error.get();
            }
        }

        /**
         * Checks completed every millisecond and swallows interruptions, so only run finishing
         * ends the wait.
         */
        private void awaitCompleted() {
            while (!completed) {
                try {
                    completedCondition.await(1, TimeUnit.MILLISECONDS);
                }
                catch (Exception e) { }
            }
        }

        /**
         * Sets completed and wakes close under the lock its await releases.
         */
        private void onCompleted() {
            lock.lock();
            try {
                completed = true;
                completedCondition.signalAll();
            }
            finally {
                lock.unlock();
            }
        }
    }
}
