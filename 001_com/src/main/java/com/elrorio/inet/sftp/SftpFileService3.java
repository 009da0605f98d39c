/*
 * Provides file operations over SFTP version 3. actualStart connects, opens a session channel,
 * starts the SFTP subsystem, wraps the channel in buffered streams and performs the version
 * handshake. actualStop closes the channel and then the session. Most operations take a fresh id
 * from the shared counter and call exchange, which sends one request, reads one reply and turns
 * any status other than OK or EOF into a ServerException. The public methods wrap that exception
 * in OperationException. The executor variants pipeline transfers: the caller's thread sends
 * through ReadOperation or WriteOperation while a submitted task receives the replies.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.marshaling.Messages3;
import com.elrorio.inet.sftp.protocol.v3.marshaling.SshFxpExtendedReplyCheckFileNameCodec;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.NameEntry;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpAttrs;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpClose;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpData;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReplyRaw;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpHandle;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpInit;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpLstat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpMkdir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpName;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpen;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpendir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRead;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpReadLink;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpReaddir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRealPath;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRemove;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRename;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRmdir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpSetStat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpStat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpStatus;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpSymLink;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpVersion;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpWrite;
import com.elrorio.inet.sftp.protocol.v3.messages.StatusCode;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SubsystemType;
import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.service.AbstractService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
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
 * SFTP file service speaking protocol version 3 over an SSH session channel.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SftpFileService3 extends AbstractService<Void> implements FileService {

    public static final int DEFAULT_PIPELINE_WINDOW_SIZE = 8;

    // Offered in the INIT message, and accepted back in the VERSION reply alongside 0.
    private static final int VERSION = 3;

    private final Connector<SessionConnection> connector;
    private final int transferBufferSizeBytes;
    private final boolean subsystemResponseRequired;
    private final int pipelineWindowSize;
    private final MessageCodec messageCodec;
    private final AtomicInteger messageIds;
    private final Logger logger;

    // Connection state set by actualStart; every request goes through in and out.
    private SessionConnection sessionConnection;
    private SessionChannelConnection channelConnection;
    private InputStream in;
    private OutputStream out;
    // Volatile so a cancel from another thread is seen by the transfer loops; each transfer resets
    // it to false when it starts, so a cancel issued before that has no effect.
    private volatile boolean transferCancelled;

    public SftpFileService3(Connector<SessionConnection> connector, int transferBufferSizeBytes,
                            boolean subsystemResponseRequired, int pipelineWindowSize, Logger logger) {

        // Arguments are validated here, so later code does not check them again.
        Parameters.assertNotNull(connector);
        this.connector = connector;

        // Every read request asks for this many bytes and every write chunk carries at most this
        // many; ReadOperation also treats a reply shorter than this as a short reply.
        Parameters.assertGreater(transferBufferSizeBytes, 0, "Bad buffer size value.");
        this.transferBufferSizeBytes = transferBufferSizeBytes;

        this.subsystemResponseRequired = subsystemResponseRequired;

        // The number of unanswered requests a pipelined transfer may run ahead by; it must be at
        // least 1.
        Parameters.assertGreater(pipelineWindowSize, 0, "Bad pipeline window size.");
        this.pipelineWindowSize = pipelineWindowSize;
        // The codec gets the version 3 message types registered, so replies decode into the SshFxp
        // classes used below.
        this.messageCodec = Messages3.init(new MessageCodec());
        // A shared id counter for all requests, including those sent from pipelined operations; it
        // is reset to 0 on every start.
        this.messageIds = new AtomicInteger(0);

        Parameters.assertNotNull(logger);
        this.logger = logger;
    }

    @Override
    public boolean available() {

        // Without a live session, no request is attempted.
        if (sessionConnection == null || sessionConnection.closed()) {

            return false;

        }

        try {

            // Resolving "." is a cheap round trip that proves the channel still carries SFTP
            // traffic.
            exchange(new SshFxpRealPath(nextMessageId(), "."));

            return true;

        } catch (ServerException e) {

            // A server error still means the server answered, so the service counts as available;
            // any other exception makes it unavailable.
            return true;

        } catch (Exception e) {

            return false;

        }

    }

    @Override
    public PathInfo infoAbout(String path, boolean followLink) throws OperationException {

        try {

            // followLink picks READLINK, which returns a link's target, over REALPATH, which
            // canonicalises the path; both replies are read as NAME and the first entry becomes
            // the PathInfo, so an empty entry list fails inside the try and comes out wrapped.
            SshFxpName response = exchange(followLink ?
                new SshFxpReadLink(nextMessageId(), path) : new SshFxpRealPath(nextMessageId(), path));

            return infoFor(response.entries[0]);

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    public FileAttributes attributesOf(String path, boolean followLink) throws OperationException {

        try {

            // STAT follows symbolic links and LSTAT does not; an error status comes out of
            // exchange as a ServerException.
            SshFxpAttrs response = exchange(followLink ?
                new SshFxpStat(nextMessageId(), path) : new SshFxpLstat(nextMessageId(), path));

            return response.attributes;

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    public void attributes(String path, FileAttributes attributes) throws OperationException {

        try {

            // The reply is a status that exchange checks, so nothing is returned on success.
            exchange(new SshFxpSetStat(nextMessageId(), path, attributes));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public boolean exists(String path) throws OperationException {

        try {

            exchange(new SshFxpStat(nextMessageId(), path));

            return true;

        } catch (ServerException e) {

            // Only a missing file maps to false; any other status, such as permission denied,
            // still throws.
            if (e.code == StatusCode.SSH_FX_NO_SUCH_FILE.code) {

                return false;

            } else {

                throw OperationException.wrap(e);

            }

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public UnixFileType typeOf(String path, boolean followLink) throws OperationException {

        // Each of these getters costs one STAT or LSTAT round trip; a caller needing several
        // values can call attributesOf once instead.
        FileAttributes attributes = attributesOf(path, followLink);

        return attributes.type();

    }

    @Override
    public long sizeOf(String path, boolean followLink) throws OperationException {

        FileAttributes attributes = attributesOf(path, followLink);

        return attributes.size();

    }

    @Override
    public PosixFilePermissions permissionsOf(String path, boolean followLink) throws OperationException {

        FileAttributes attributes = attributesOf(path, followLink);

        return attributes.permissions;

    }

    @Override
    public void permissions(String path, PosixFilePermissions permissions) throws OperationException {

        attributes(path, FileAttributes.attributesFor(permissions));

    }

    @Override
    public long createTimeOf(String path, boolean followLink) throws OperationException {

        // Returns 0 without contacting the server.
        return 0;

    }

    @Override
    public void createTime(String path, long timeMillis) throws OperationException {

        throw new OperationException("Operation not implemented.");

    }

    @Override
    public long accessTimeOf(String path, boolean followLink) throws OperationException {

        FileAttributes attributes = attributesOf(path, followLink);

        return attributes.accessTime();

    }

    @Override
    public void accessTime(String path, long timeMillis) throws OperationException {

        // Seconds come from integer division, so 1500 ms becomes 1; the value goes in as the sixth
        // constructor argument, with every other field null and no extensions.
        attributes(path, new FileAttributes(null, null, null, null, null,
            (int) (timeMillis / 1000), null, Collections.emptyMap()));

    }

    @Override
    public long modificationTimeOf(String path, boolean followLink) throws OperationException {

        FileAttributes attributes = attributesOf(path, followLink);

        return attributes.modificationTime();

    }

    @Override
    public void modificationTime(String path, long timeMillis) throws OperationException {

        attributes(path, FileAttributes.attributesFor(timeMillis));

    }

    @Override
    public HashInfo hashOf(String path, long offset, long length, int blockSize, String... algorithms)
        throws OperationException {

        try {

            List<String> algorithmList = CollectionTools.list(algorithms);

            // Sends the check-file-name extended request; the extended reply comes back as raw
            // bytes.
            SshFxpExtendedReplyRaw response = exchange(new SshFxpExtendedCheckFileName(nextMessageId(), path,
                algorithmList, offset, length, blockSize));

            // The raw data is decoded a second time with the dedicated codec, using the reply's
            // id, to get the algorithm used and the hash bytes.
            SshFxpExtendedReplyCheckFileName checkFileNameResponse =
                (SshFxpExtendedReplyCheckFileName) new SshFxpExtendedReplyCheckFileNameCodec()
                    .read(new ByteArrayInputStream(response.data), response.id);

            return new HashInfo(checkFileNameResponse.hashAlgorithmUsed, checkFileNameResponse.data);

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void createSymbolicLink(String linkPath, String targetPath) throws OperationException {

        try {

            exchange(new SshFxpSymLink(nextMessageId(), linkPath, targetPath));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void createDirectory(String path, PosixFilePermissions permissions) throws OperationException {

        try {

            // Only the type and permissions are given for the new directory.
            exchange(new SshFxpMkdir(nextMessageId(), path,
                new FileAttributes(null, UnixFileType.DIRECTORY, permissions, null)));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void removeDirectory(String path) throws OperationException {

        try {

            exchange(new SshFxpRmdir(nextMessageId(), path));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void removeFile(String path) throws OperationException {

        try {

            exchange(new SshFxpRemove(nextMessageId(), path));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void rename(String sourcePath, String destinationPath) throws OperationException {

        try {

            exchange(new SshFxpRename(nextMessageId(), sourcePath, destinationPath));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public List<PathInfo> listDirectory(String path) throws OperationException {

        // Clears any earlier cancellation before this listing starts.
        transferCancelled = false;

        // The open happens outside the try, so a failed open throws directly and there is no
        // handle to close.
        byte[] handle = openHandle(new SshFxpOpendir(nextMessageId(), path));

        try {

            List<PathInfo> entries = new LinkedList<PathInfo>();

            Message response;

            try {

                // Each READDIR returns one batch of entries; the loop ends when the reply is not
                // NAME, normally the EOF status that exchange lets through, or when the listing is
                // cancelled.
                while (!transferCancelled && ((response = exchange(new SshFxpReaddir(nextMessageId(), handle)))
                    instanceof SshFxpName)) {

                    SshFxpName nameResponse = (SshFxpName) response;

                    for (NameEntry entry : nameResponse.entries) {

                        // Skips . and .. so that only real children are listed.
                        if (acceptable(entry)) {

                            PathInfo info = infoFor(entry);

                            entries.add(info);

                        }

                    }

                }

            } catch (Exception e) {

                // On failure, errors from closing the handle are only logged, so the original
                // exception is the one that propagates.
                closeHandleSafe(handle);

                throw e;

            }

            // This is reached on both EOF and cancellation; a close failure here is thrown.
            closeHandle(handle);

            return entries;

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void readFile(String sourcePath, long sourceOffset, OutputStream destination, boolean textModeRequired,
                         TransferListener listener) throws OperationException {

        transferCancelled = false;

        byte[] handle = openHandle(SshFxpOpen.reading(nextMessageId(), sourcePath));

        try {

            Message response;

            long transferredBytes = 0;
            long offset = sourceOffset;

            try {

                // One READ at a time at the running offset; the loop stops on the first reply that
                // is not DATA, normally EOF, and a short reply just moves the offset on by its
                // length. With a 4096-byte buffer from 0, replies of 4096 and 100 bytes lead to a
                // third read at 4196.
                while (!transferCancelled && ((response = exchange(new SshFxpRead(nextMessageId(),
                    handle, offset, transferBufferSizeBytes))) instanceof SshFxpData)) {

                    SshFxpData dataResponse = (SshFxpData) response;

                    destination.write(dataResponse.data);

                    offset += dataResponse.data.length;
                    transferredBytes += dataResponse.data.length;

                    // Progress counts bytes since sourceOffset, not the absolute file position.
                    listener.onTransferProgress(transferredBytes);

                }

            } catch (Exception e) {

                closeHandleSafe(handle);

                throw e;

            }

            closeHandle(handle);

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void readFile(String sourcePath, long sourceOffset, OutputStream destination, boolean textModeRequired,
                         TransferListener listener, ExecutorService executorService) throws OperationException {

        transferCancelled = false;

        byte[] handle = openHandle(SshFxpOpen.reading(nextMessageId(), sourcePath));

        ReadOperation operation = new ReadOperation(handle, sourceOffset, destination, listener);

        try {

            // The submitted task runs ReadOperation.run and receives every reply; execute cannot
            // finish until that task marks completion.
            executorService.submit(operation);

            // The caller's thread sends the requests and then closes the handle inside the
            // operation; an error recorded by either thread is thrown here.
            operation.execute();

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void appendFile(InputStream source, String destinationPath, boolean textModeRequired,
                           TransferListener listener) throws OperationException {

        transferCancelled = false;

        // The open uses SshFxpOpen.appending, and write offsets are counted from 0.
        byte[] handle = openHandle(SshFxpOpen.appending(nextMessageId(), destinationPath));

        try {

            byte[] buffer = new byte[transferBufferSizeBytes];
            long transferredBytes = 0;
            long offset = 0;

            try {

                // Reads up to one buffer per step; 10000 bytes with a 4096-byte buffer give writes
                // at 0, 4096 and 8192 of 4096, 4096 and 1808 bytes.
                for (int read; !transferCancelled && (read = source.read(buffer)) != -1; ) {

                    // The buffer can be reused on the next pass because exchange has already read
                    // this write's reply.
                    exchange(new SshFxpWrite(nextMessageId(), handle, offset, buffer, 0, read));

                    offset += read;
                    transferredBytes += read;

                    listener.onTransferProgress(transferredBytes);

                }

            } catch (Exception e) {

                closeHandleSafe(handle);

                throw e;

            }

            closeHandle(handle);

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void appendFile(InputStream source, String destinationPath, boolean textModeRequired,
                           TransferListener listener, ExecutorService executorService) throws OperationException {

        transferCancelled = false;

        byte[] handle = openHandle(SshFxpOpen.appending(nextMessageId(), destinationPath));

        // Write offsets start at 0 here, as in the synchronous appendFile.
        WriteOperation operation = new WriteOperation(source, handle, 0, listener);

        try {

            executorService.submit(operation);

            operation.execute();

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void writeFile(InputStream source, String destinationPath, long destinationOffset,
                          boolean textModeRequired, TransferListener listener) throws OperationException {

        transferCancelled = false;

        // The flag passed to SshFxpOpen.writing is true only when destinationOffset is 0.
        byte[] handle = openHandle(SshFxpOpen.writing(nextMessageId(), destinationPath, destinationOffset == 0));

        try {

            byte[] buffer = new byte[transferBufferSizeBytes];
            long transferredBytes = 0;
            // Chunks are placed from destinationOffset onward, so progress and offset differ by
            // that starting value.
            long offset = destinationOffset;

            try {

                for (int read; !transferCancelled && (read = source.read(buffer)) != -1; ) {

                    exchange(new SshFxpWrite(nextMessageId(), handle, offset, buffer, 0, read));

                    offset += read;
                    transferredBytes += read;

                    listener.onTransferProgress(transferredBytes);

                }

            } catch (Exception e) {

                closeHandleSafe(handle);

                throw e;

            }

            closeHandle(handle);

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void writeFile(InputStream source, String destinationPath, long destinationOffset,
                          boolean textModeRequired, TransferListener listener, ExecutorService executorService)
        throws OperationException {

        transferCancelled = false;

        byte[] handle =
            openHandle(SshFxpOpen.writing(nextMessageId(), destinationPath, destinationOffset == 0));

        WriteOperation operation =
            new WriteOperation(source, handle, destinationOffset, listener);

        try {

            executorService.submit(operation);

            operation.execute();

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    @Override
    public void cancelTransferOperation() {

        // This only sets the flag; each loop checks it before its next request, so a request in
        // flight still completes and the handle is still closed.
        transferCancelled = true;

    }

    public SessionConnection sessionConnection() {

        return sessionConnection;

    }

    @Override
    protected void actualStart() throws Exception {

        sessionConnection = connector.connect();

        try {

            channelConnection = sessionConnection.openSessionChannel(true);

            // Starts the SFTP subsystem on the channel and passes subsystemResponseRequired along.
            channelConnection.subsystem(SubsystemType.SFTP.name, subsystemResponseRequired);

            in = new BufferedInputStream(new SyncRawConnection.ConnectionInputStream(channelConnection));
            // Both directions are buffered over the channel's raw streams.
            out = new BufferedOutputStream(new SyncRawConnection.ConnectionOutputStream(channelConnection));

            // Ids restart at 0 for each new channel.
            messageIds.set(0);

            // The handshake must come after the streams exist and before any other request.
            initProtocol();

            logServiceStarted();

        } catch (Exception e) {

            // A failure after connecting closes the session before rethrowing, so a failed start
            // does not keep the session open.
            sessionConnection.close();

            throw e;

        }

    }

    @Override
    protected void actualStop() {

        // The channel is closed before the session that carries it.
        channelConnection.close();

        sessionConnection.close();

        logServiceStopped();

    }

    private int nextMessageId() {

        // getAndIncrement keeps ids distinct even when the sender thread of a pipelined operation
        // draws them; past Integer.MAX_VALUE they wrap to negative values.
        return messageIds.getAndIncrement();

    }

    private void initProtocol() throws Exception {

        // INIT carries the version and no extensions; a reply of 0 is accepted as well as 3.
        SshFxpVersion response = exchange(new SshFxpInit(VERSION, new HashMap<>()));

        if (response.version != 0 && response.version != VERSION) {

            throw new UnsupportedVersionException(VERSION, response.version);

        }

    }

    private byte[] openHandle(Message request) throws OperationException {

        try {

            // Expects a HANDLE reply; error statuses arrive as ServerException and are wrapped.
            SshFxpHandle response = exchange(request);

            return response.handle;

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    private void closeHandle(byte[] handle) throws OperationException {

        try {

            exchange(new SshFxpClose(nextMessageId(), handle));

        } catch (Exception e) {

            throw OperationException.wrap(e);

        }

    }

    // Used on error paths: a failure to close is logged at WARNING instead of replacing the
    // exception already being thrown.
    private void closeHandleSafe(byte[] handle) {

        try {

            exchange(new SshFxpClose(nextMessageId(), handle));

        } catch (Exception e) {

            logError(e);

        }

    }

    private void send(Message message) throws Exception {

        // Logging comes before encoding, so the message appears in the log even if the write
        // fails.
        logOutgoingMessage(message);

        messageCodec.write(message, out);

    }

    @SuppressWarnings("unchecked")
    private <M extends Message> M receive() throws Exception {

        // Blocks until a whole message is decoded; the unchecked cast means a reply of an
        // unexpected type fails only where the caller uses it as M.
        Message message = messageCodec.read(in);

        logIncomingMessage(message);

        return (M) message;

    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    private <M> M exchange(Message request) throws Exception {

        // Reads the next message as this request's reply without comparing ids, so only one
        // exchange may be in flight on the streams at a time.
        send(request);

        Message response = receive();

        assertNoError(response);

        return (M) response;

    }

    private boolean acceptable(NameEntry entry) {

        return !".".equals(entry.filename) && !"..".equals(entry.filename);

    }

    private void assertNoError(Message response) throws Exception {

        if (response instanceof SshFxpStatus) {

            SshFxpStatus statusResponse = (SshFxpStatus) response;

            // OK and EOF both pass through, so callers tell EOF from data by message type; any
            // other code throws with the server's message and language tag.
            if (statusResponse.code != StatusCode.SSH_FX_OK.code && statusResponse.code != StatusCode.SSH_FX_EOF.code) {

                throw new ServerException(statusResponse.code, statusResponse.message, statusResponse.languageTag);

            }

        }

    }

    private PathInfo infoFor(NameEntry entry) {

        // User and group ids become strings, or null when absent.
        return new PathInfo(entry.filename, entry.attributes.type(), entry.attributes.size(),
            entry.attributes.userId != null ? entry.attributes.userId.toString() : null,
            entry.attributes.groupId != null ? entry.attributes.groupId.toString() : null,
            entry.attributes.permissions, entry.attributes.accessTime(), entry.attributes.modificationTime());

    }

    private void logServiceStarted() {

        // Logged only when FINE is enabled, so the addresses are not formatted otherwise.
        if (logger.isLoggable(Level.FINE)) {

            logger.log(Level.FINE, String.format("SFTP connection created: [%s <-> %s].",
                channelConnection.localAddress(), channelConnection.remoteAddress()));

        }

    }

    private void logServiceStopped() {

        if (logger.isLoggable(Level.FINE)) {

            logger.log(Level.FINE, String.format("SFTP connection closed: [%s <-> %s].",
                channelConnection.localAddress(), channelConnection.remoteAddress()));

        }

    }

    private void logOutgoingMessage(Message message) {

        // Per-message logging at FINER; the format arguments are built only when that level is
        // enabled.
        if (logger.isLoggable(Level.FINER)) {

            logger.log(Level.FINER, String.format("Outgoing SFTP message at [%s <-> %s]: %s.",
                channelConnection.localAddress(), channelConnection.remoteAddress(), message));

        }

    }

    private void logIncomingMessage(Message message) {

        if (logger.isLoggable(Level.FINER)) {

            logger.log(Level.FINER, String.format("Incoming SFTP message at [%s <-> %s]: %s.",
                channelConnection.localAddress(), channelConnection.remoteAddress(), message));

        }

    }

    private void logError(Throwable e) {

        if (logger.isLoggable(Level.WARNING)) {

            logger.log(Level.WARNING, "Operation error.", e);

        }

    }

    // A pipelined download split across two threads. execute, on the caller's thread, sends READ
    // requests ahead of the replies. run, on an executor thread, takes the replies in sending
    // order, writes data at position and reports progress. eof or error stops the sender; stopped
    // plus a zero count stops the receiver; completed releases the sender from close.
    public class ReadOperation implements Runnable {

        private final byte[] handle;
        /**
         * The next offset the sender asks for; only the sender thread touches it.
         */
        private long offset;
        private final OutputStream out;
        private final TransferListener listener;

        private final Lock lock;
        private final Condition completedCondition;

        /**
         * Requests sent but not yet answered, including the close; the sender raises it and the
         * receiver lowers it.
         */
        private final AtomicInteger expectedResponses;
        /**
         * Bytes written to out so far; only the receiver thread updates it.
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
         * Set by the receiver when EOF answers the read at position; it ends the send loop.
         */
        private volatile boolean eof;
        /**
         * Set once the receive loop exits for any reason.
         */
        private volatile boolean completed;
        /**
         * The first failure from either thread; later ones are dropped.
         */
        private volatile Exception error;
        /**
         * Set by close once the close request is counted; together with a zero count it ends the
         * receive loop.
         */
        private volatile boolean stopped;

        public ReadOperation(byte[] handle, long offset, OutputStream out, TransferListener listener) {

            this.handle = handle;
            this.offset = offset;
            // The sender's offset and the receiver's position both start at the caller's source
            // offset.
            this.position = offset;
            this.out = out;
            this.listener = listener;

            this.lock = new ReentrantLock();
            this.completedCondition = lock.newCondition();

            this.expectedResponses = new AtomicInteger(0);

        }

        public void execute() throws Exception {

            // Sends one request, then waits for room in the window, until EOF, an error or
            // cancellation; close follows unless a send throws.
            while (!transferCancelled && !completed()) {

                sendRequest();

                awaitRequestWindow();

            }

            close();

        }

        private void awaitRequestWindow() {

            // Holds the sender while more than pipelineWindowSize reads are unanswered, so at most
            // window + 1 are outstanding. With the default of 8, the ninth request goes out and
            // then the sender waits until a response brings the count back to 8, or until the
            // receiver has finished.
            while (expectedResponses.get() > pipelineWindowSize && !completed) {

                Time.millis(1).sleepSafe();

            }

        }

        @Override
        public void run() {

            try {

                // Each pass reads one reply and pairs it with the oldest queued offset.
                while (exchangeInProgress()) {

                    Message response = receive();

                    // Decremented before the reply is handled, so the sender's window opens as
                    // soon as the reply is read.
                    expectedResponses.decrementAndGet();

                    // Null for the reply to the close.
                    Long requested = requestOffsets.poll();

                    if (response instanceof SshFxpData) {

                        SshFxpData dataResponse = (SshFxpData) response;

                        // A reply for a read beyond the end of a short reply is dropped, as the
                        // sender asks again from that end.
                        if (requested == position) {

                            write(dataResponse.data);

                            position += dataResponse.data.length;

                            // A reply shorter than requested marks where the sender must resume:
                            // with 32768-byte reads from 0, a 10000-byte reply moves position to
                            // 10000 and sets resendOffset to 10000, and the read already sent at
                            // 32768 then fails the position check.
                            if (dataResponse.data.length < transferBufferSizeBytes) {

                                resendOffset = position;

                            }

                        }

                    } else {

                        // Any reply that is not DATA is taken to be a status.
                        SshFxpStatus statusResponse = (SshFxpStatus) response;

                        // Reads already sent past the end of the file still come back and are
                        // consumed here. EOF only stops the sender, and only at the position
                        // written up to.
                        if (statusResponse.code == StatusCode.SSH_FX_EOF.code) {

                            if (requested == position) {

                                eof = true;

                            }

                        } else if (statusResponse.code != StatusCode.SSH_FX_OK.code) {

                            // Server errors are recorded rather than thrown, so the loop keeps
                            // draining replies until the close is answered.
                            processError(new ServerException(statusResponse.code, statusResponse.message,
                                statusResponse.languageTag));

                        }

                    }

                }

            } catch (Exception e) {

                // A transport or decoding failure ends the loop early; recording it stops the
                // sender and makes close rethrow it.
                processError(e);

            } finally {

                // completed is set on every exit path, so close's wait ends however this loop
                // stops.
                onCompleted();

            }

        }

        public void sendRequest() throws Exception {

            // After a short reply the requests go on from its end, so the range it left out is
            // asked for again.
            long resend = resendOffset;

            if (resend != -1) {

                offset = resend;
                resendOffset = -1;

            }

            // The offset is queued before the request is sent, so the receiver finds it even if
            // the reply arrives at once.
            requestOffsets.add(offset);

            send(new SshFxpRead(nextMessageId(), handle, offset, transferBufferSizeBytes));

            expectedResponses.incrementAndGet();

            // Advances by the full request size whatever the server returns; short replies are
            // corrected through resendOffset.
            offset += transferBufferSizeBytes;

        }

        private void close() throws Exception {

            // Counting the close and setting stopped under the lock keeps exchangeInProgress from
            // seeing stopped with the close uncounted, which would let the receiver quit before
            // the close reply. awaitCompleted waits on the condition, which releases the lock so
            // the receiver can keep checking.
            lock.lock();

            try {

                send(new SshFxpClose(nextMessageId(), handle));

                expectedResponses.incrementAndGet();

                stopped = true;

                awaitCompleted();

                assertNoErrors();

            } finally {

                lock.unlock();

            }

        }

        /**
         * The sender's stop test; it is separate from the completed field, which the receiver
         * sets.
         */
        private boolean completed() {
            return eof || error != null;
        }

        private boolean exchangeInProgress() {

            lock.lock();

            try {

                // The receive loop goes on until close has run and every counted reply, the
                // close's included, has arrived.
                return !stopped || expectedResponses.get() != 0;

            } finally {

                lock.unlock();

            }

        }

        /**
         * An OutputStream failure is recorded, not thrown, so the receiver keeps reading replies
         * while the sender stops.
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

        private void processError(Exception error) {

            // Only the first error is kept.
            if (this.error == null) {

                this.error = error;

            }

        }

        private void assertNoErrors() throws Exception {

            if (error != null) {

                throw error;

            }

        }

        @SuppressWarnings("StatementWithEmptyBody")
        private void awaitCompleted() {

            // Polls with a 1 ms timed await, so a signal sent before the wait starts cannot be
            // missed; interrupts are swallowed and the wait resumes.
            while (!completed) {

                try {

                    completedCondition.await(1, TimeUnit.MILLISECONDS);

                } catch (Exception ignored) {
                }

            }

        }

        /**
         * Sets completed and wakes close while holding the lock.
         */
        private void onCompleted() {

            lock.lock();

            try {

                completed = true;
                completedCondition.signalAll();

            } finally {

                lock.unlock();

            }

        }

    }

    // A pipelined upload with the same two-thread split as ReadOperation: execute reads the input
    // and sends WRITE requests at rising offsets, and run consumes the status replies. Progress is
    // reported when a chunk is sent, not when the server confirms it. A failing status, stream
    // error or transport error is kept in error, which stops the sender and is rethrown from close
    // after the receiver finishes.
    public class WriteOperation implements Runnable {

        private final InputStream in;
        private final byte[] handle;
        private long offset;
        private final TransferListener listener;

        private final Lock lock;
        private final Condition completedCondition;

        private final AtomicInteger expectedResponses;
        /**
         * compareAndSet on this reference lets the first of several failures win.
         */
        private final AtomicReference<Exception> error;

        /**
         * One buffer for every chunk; send writes each chunk out before the next read overwrites
         * it.
         */
        private final byte[] buffer;

        private volatile boolean eof;
        private volatile boolean completed;
        private volatile boolean stopped;

        /**
         * Updated only by the sender.
         */
        private long transferredBytes;

        public WriteOperation(InputStream in, byte[] handle, long offset, TransferListener listener) {

            this.in = in;
            this.handle = handle;
            this.offset = offset;
            this.listener = listener;

            this.lock = new ReentrantLock();
            this.completedCondition = lock.newCondition();

            this.expectedResponses = new AtomicInteger(0);
            this.error = new AtomicReference<Exception>();

            buffer = new byte[transferBufferSizeBytes];

        }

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

                    // Replies to WRITE and CLOSE are expected to be statuses; anything else fails
                    // the cast and ends the loop as an error.
                    SshFxpStatus statusResponse = (SshFxpStatus) response;

                    // Unlike the read path, EOF is not expected here, so any code other than OK is
                    // an error.
                    if (statusResponse.code != StatusCode.SSH_FX_OK.code) {

                        processError(new ServerException(statusResponse.code, statusResponse.message,
                            statusResponse.languageTag));

                    }

                }

            } catch (Exception e) {

                processError(e);

            } finally {

                onCompleted();

            }

        }

        private void awaitRequestWindow() {

            // The same window as ReadOperation: with the default of 8, at most nine writes are
            // unanswered before the sender waits.
            while (expectedResponses.get() > pipelineWindowSize && !completed) {

                Time.millis(1).sleepSafe();

            }

        }

        private boolean completed() {

            return eof || error.get() != null;

        }

        private void sendRequest() throws Exception {

            try {

                // A blocking read on the source; -1 marks the end and stops the send loop.
                int read = in.read(buffer);

                if (read != -1) {

                    send(new SshFxpWrite(nextMessageId(), handle, offset, buffer, 0, read));

                    expectedResponses.incrementAndGet();

                    offset += read;
                    transferredBytes += read;

                    listener.onTransferProgress(transferredBytes);

                } else {

                    eof = true;

                }

            } catch (IOException e) {

                // A read failure on the source is recorded, so the loop ends and close still sends
                // CLOSE and then rethrows it.
                processError(e);

            }

        }

        private void close() throws Exception {

            lock.lock();

            try {

                // stopped is set before the close is counted, but both happen under the lock that
                // exchangeInProgress takes, so the receiver never sees one without the other.
                stopped = true;

                send(new SshFxpClose(nextMessageId(), handle));

                expectedResponses.incrementAndGet();

                awaitCompleted();

                assertNoErrors();

            } finally {

                lock.unlock();

            }

        }

        private boolean exchangeInProgress() {

            lock.lock();

            try {

                // The receive loop keeps going until close has run and the close reply has been
                // drained along with all write replies.
                return !stopped || expectedResponses.get() != 0;

            } finally {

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

        @SuppressWarnings("StatementWithEmptyBody")
        private void awaitCompleted() {

            // A timed await, as in ReadOperation, releases the lock each time and rechecks
            // completed every millisecond.
            while (!completed) {

                try {

                    completedCondition.await(1, TimeUnit.MILLISECONDS);

                } catch (Exception ignored) {
                }

            }

        }

        private void onCompleted() {

            lock.lock();

            try {

                // Set under the lock so close, waiting on the condition, is woken.
                completed = true;
                completedCondition.signalAll();

            } finally {

                lock.unlock();

            }

        }

    }

}
