/*
 * Transfers files and directory trees to and from a remote host with the SCP protocol over an SSH
 * session. The session is opened in actualStart, and each public read or write operation opens a
 * fresh session channel. It runs an SCP command line on that channel, then trades protocol
 * messages and raw file bytes over buffered streams built on the channel, and closes the channel
 * in a finally block. Directory trees are walked by readEntries and writeEntries, which recurse
 * through the private per-entry helpers. The channel and stream fields are shared by every
 * operation, so an instance serves one operation at a time, and only after start.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.protocol.marshaling.CommandFormat;
import com.elrorio.inet.scp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.scp.protocol.marshaling.Messages;
import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.util.FileTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.service.AbstractService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import static com.elrorio.util.Parameters.assertGreater;
import static com.elrorio.util.Parameters.assertNotNull;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.String.format;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;

public class ScpFileService extends AbstractService<Void> implements FileService {

    /**
     * One codec, set up once by Messages.init, encodes every outgoing message onto out and decodes
     * every incoming one from in.
     */
    private static final MessageCodec  MESSAGE_CODEC             = Messages.init(new MessageCodec());
    private static final String        DEFAULT_DIRECTORY_MODE    = "0755";
    private static final String        DEFAULT_FILE_MODE         = "0644";
    /**
     * Local file streams get max(transferBufferSizeBytes * 3, 8192) bytes of buffering: a
     * 1024-byte transfer buffer gives 8192, and a 4096-byte one gives 12288.
     */
    private static final int           BUFFER_FACTOR             = 3;
    private static final int           STREAM_BUFFER_SIZE        = 8192;

    private final Connector<SessionConnection> connector;
    private final int             transferBufferSizeBytes;
    private final Logger          logger;

    private SessionConnection      sessionConnection;
    /**
     * Null between operations. It is volatile so that cancelTransferOperation sees the channel of
     * the running operation when called from another thread.
     */
    private volatile SessionChannelConnection channelConnection;
    /**
     * Rebound by every openChannelConnection to streams over the channel just opened.
     */
    private InputStream           in;
    private OutputStream          out;

    public ScpFileService(Connector<SessionConnection> connector,
                          int transferBufferSizeBytes,
                          Logger logger) {
        assertNotNull(connector);
        this.connector = connector;
        assertGreater(transferBufferSizeBytes, 0L, "Bad transfer buffer size value.");
        this.transferBufferSizeBytes = transferBufferSizeBytes;
        assertNotNull(logger);
        this.logger = logger;
    }

    /**
     * Needs the service to have been started, since sessionConnection is only assigned in
     * actualStart.
     */
    public boolean available() {
        return !sessionConnection.closed();
    }

    /**
     * Acknowledges each remote message in turn: the start, the optional time header, and the file
     * header. It then copies exactly fileLength bytes and waits for the remote's end-of-data
     * status before sending the final OK. Returns the remote modification time, or null when
     * attributes are not preserved.
     */
    public Long readFile(String sourcePath, OutputStream destination, boolean fileAttributesPreservingRequired, TransferListener listener) throws OperationException {
        assertNotNull(listener);
        try {
            openChannelConnection();
            send(new ReadFileCommand(sourcePath, fileAttributesPreservingRequired));
            sendOk();
            Long modificationTime = receiveModificationTime(fileAttributesPreservingRequired);
            FileMessage fileMessage = receive();
            sendOk();
            listener.onTransferStarted(fileMessage.fileName, fileMessage.fileLength);
            // Copies straight from the channel stream into the caller's destination, which is
            // flushed but left open for the caller.
            transfer(in, destination, fileMessage.fileLength, listener);
            receiveOk();
            sendOk();
            return modificationTime;
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannelConnection();
        }
    }

    /**
     * Passes transferExpected as false because top-level entries have no closing end-directory
     * message, so an end of stream between entries finishes the operation normally.
     */
    public void readFiles(String wildcard, File directory, boolean fileAttributesPreservingRequired, TransferListener listener) throws OperationException {
        assertNotNull(listener);
        try {
            openChannelConnection();
            send(new ReadFilesCommand(wildcard, fileAttributesPreservingRequired));
            sendOk();
            readEntries(directory, false, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannelConnection();
        }
    }

    public void readDirectory(String sourcePath, File destination, boolean fileAttributesPreservingRequired, TransferListener listener) throws OperationException {
        assertNotNull(listener);
        try {
            openChannelConnection();
            send(new ReadDirectoryCommand(sourcePath, fileAttributesPreservingRequired));
            sendOk();
            Long modificationTime = receiveModificationTime(fileAttributesPreservingRequired);
            DirectoryMessage message = receive();
            // Creates the local directory, then recurses through its entries until the matching
            // end-directory message arrives.
            File directory = readDirectory(message, destination, listener);
            setModificationTime(directory, modificationTime);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannelConnection();
        }
    }

    /**
     * A blank destination path becomes ".", so "  " is sent as ".". The time flag in the command
     * is set only when modificationDate is given.
     */
    public void writeFile(InputStream source, String destinationPath, String destinationName, long lengthBytes, String mode, Long modificationDate, TransferListener listener) throws OperationException {
        try {
            openChannelConnection();
            destinationPath = destinationPath.trim();
            send(new WriteFileCommand(destinationPath.isEmpty() ? "." : destinationPath, modificationDate != null));
            receiveOk();
            if (modificationDate != null)
                exchange(new TimeMessage(modificationDate, modificationDate));
            exchange(new FileMessage(destinationName, lengthBytes, mode != null ? mode : DEFAULT_FILE_MODE));
            listener.onTransferStarted(destinationName, lengthBytes);
            transfer(source, out, lengthBytes, listener);
            // An OK after the raw bytes marks the end of the file data, and exchange then waits
            // for the remote's acknowledgement.
            exchange(new OkMessage());
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannelConnection();
        }
    }

    public void writeDirectory(File source, String destinationPath, String destinationName, String mode, boolean fileAttributesPreservingRequired, TransferListener listener) throws OperationException {
        try {
            openChannelConnection();
            // Each message below goes through exchange, so the remote must acknowledge it before
            // the next one is sent.
            send(new WriteDirectoryCommand(destinationPath, fileAttributesPreservingRequired));
            receiveOk();
            if (fileAttributesPreservingRequired) {
                exchange(new TimeMessage(source.lastModified(), source.lastModified()));
            }
            exchange(new DirectoryMessage(destinationName, mode != null ? mode : DEFAULT_DIRECTORY_MODE));
            writeEntries(source, fileAttributesPreservingRequired, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannelConnection();
        }
    }

    /**
     * Closes the channel of the operation in progress, if any, so that its pending stream reads
     * and writes stop.
     */
    @Override
    public void cancelTransferOperation() {
        closeChannelConnection();
    }

    public SessionConnection sessionConnection() {
        return sessionConnection;
    }

    @Override
    public String toString() {
        return "ScpFileService {" +
                "connector=" + connector  +
                ", transferBufferSizeBytes=" + transferBufferSizeBytes  +
                '}';
    }

    @Override
    protected void actualStart() throws Exception {
        // Every operation opens its channels on this session, so start must come before any
        // transfer.
        sessionConnection = connector.connect();
        logServiceStarted();
    }

    @Override
    protected void actualStop() {
        sessionConnection.close();
        logServiceStopped();
    }

    private void openChannelConnection() throws Exception {
        // The streams are buffered over the raw channel, so written messages sit in out until it
        // is flushed.
        channelConnection = sessionConnection.openSessionChannel(true);
        in = new BufferedInputStream(new SyncRawConnection.ConnectionInputStream(channelConnection));
        out = new BufferedOutputStream(new SyncRawConnection.ConnectionOutputStream(channelConnection));
    }

    private void closeChannelConnection() {
        if (channelConnection != null) {
            channelConnection.close();
            channelConnection = null;
        }
    }

    /**
     * Commands are not encoded by the codec; each is formatted as a command line and executed on
     * the channel.
     */
    private void send(Command command) throws Exception {
        logOutgoingCommand(command);
        String commandLine = CommandFormat.format(command);
        channelConnection.exec(commandLine, true);
    }

    private void send(Message message) throws Exception {
        logOutgoingMessage(message);
        MESSAGE_CODEC.write(message, out);
    }

    private void sendOk() throws Exception {
        send(new OkMessage());
    }

    /**
     * The cast is unchecked, so a message of another type than the caller expects fails with
     * ClassCastException at the caller's assignment. That exception is then wrapped as an
     * OperationException.
     */
    @SuppressWarnings("unchecked")
    private <M extends Message> M receive() throws Exception {
        Message message = MESSAGE_CODEC.read(in);
        logIncomingMessage(message);
        assertNoErrors(message);
        return (M) message;
    }

    /**
     * Any message other than a warning or a fatal error counts as the acknowledgement.
     */
    private void receiveOk() throws Exception {
        receive();
    }

    /**
     * When attributes are preserved the remote sends a time message first, and it must be
     * acknowledged before the entry header follows.
     */
    private Long receiveModificationTime(boolean fileAttributesPreservingRequired) throws Exception {
        if (!fileAttributesPreservingRequired)
            return null;
        TimeMessage message = receive();
        sendOk();
        return message.modificationDate;
    }

    private void assertNoErrors(Message message) throws ScpException {
        // Warnings abort the operation just as fatal errors do.
        if (message instanceof WarningMessage)
            throw new ScpException(((WarningMessage) message).message);
        if (message instanceof FatalErrorMessage)
            throw new ScpException(((FatalErrorMessage) message).message);
    }

    private void exchange(Message message) throws Exception {
        send(message);
        receiveOk();
    }

    /**
     * The local file is opened before acknowledging the header, so a file that cannot be created
     * fails the operation before any bytes are requested. The local stream is closed even on
     * failure, which leaves any partly written file in place.
     */
    private File readFile(FileMessage message, File parent, TransferListener listener) throws Exception {
        OutputStream out = null;
        try {
            File file = entryFile(parent, message.fileName);
            out = applyBuffering(new FileOutputStream(file));
            sendOk();
            listener.onTransferStarted(message.fileName, message.fileLength);
            transfer(in, out, message.fileLength, listener);
            receiveOk();
            sendOk();
            return file;
        } finally {
            IOTools.close(out);
        }
    }

    private File readDirectory(DirectoryMessage message, File parent, TransferListener listener) throws Exception {
        File directory = entryFile(parent, message.directoryName);
        FileTools.createDirectory(directory);
        sendOk();
        readEntries(directory, true, listener);
        return directory;
    }

    private File entryFile(File parent, String name) throws ScpException {
        // Rejects names that could leave the parent directory: "..", "../x", "a\b" and names with
        // the platform separator all throw. This keeps every received entry a direct child of
        // parent.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(File.separatorChar) >= 0)
            throw new ScpException(format("Invalid entry name: %s.", name));
        return new File(parent, name);
    }

    private void readEntries(File parent, boolean transferExpected, TransferListener listener) throws Exception {
        // Remembers whether this level must end with an end-directory message, because
        // transferExpected is switched to true while an entry is in progress.
        final boolean endDirectoryDue = transferExpected;
        Long modificationTime = null;
        try {
            while (true) {
                Message message = receive();
                // A time message applies to the entry that follows it, and it also makes an end of
                // stream before that entry an error.
                if (message instanceof TimeMessage) {
                    modificationTime = ((TimeMessage) message).modificationDate;
                    sendOk();
                    transferExpected = true;
                } else if (message instanceof FileMessage) {
                    transferExpected = true;
                    File file = readFile((FileMessage) message, parent, listener);
                    setModificationTime(file, modificationTime);
                    // Cleared only after the entry and its trailing acknowledgements were fully
                    // read, so end of stream between top-level entries is accepted.
                    transferExpected = endDirectoryDue;
                } else if (message instanceof DirectoryMessage) {
                    transferExpected = true;
                    File directory = readDirectory((DirectoryMessage) message, parent, listener);
                    setModificationTime(directory, modificationTime);
                    transferExpected = endDirectoryDue;
                } else if (message instanceof EndDirectoryMessage) {
                    sendOk();
                    return;
                }
            }
        } catch (EOFException e) {
            // An end of stream is rethrown inside a directory or in the middle of an entry. At top
            // level it is swallowed, so readFiles ends cleanly after its last complete entry.
            process(e, transferExpected);
        }
    }

    private void process(EOFException e, boolean transferExpected) throws EOFException {
        if (transferExpected)
            throw e;
    }

    private void writeEntries(File parent, boolean fileAttributesPreservingRequired, TransferListener listener) throws Exception {
        // Null when the path is not a readable directory, and then the operation fails.
        File[] entries = parent.listFiles();
        if (entries == null)
            throw new ScpException(format("Cannot list directory: %s.", parent));
        File entry;
        // Entries are sent in the order listFiles returns them. When attributes are preserved,
        // each entry is preceded by its own acknowledged time message.
        for (File file : entries) {
            entry = file;
            if (fileAttributesPreservingRequired)
                exchange(new TimeMessage(entry.lastModified(), entry.lastModified()));
            if (entry.isDirectory())
                writeDirectory(entry, fileAttributesPreservingRequired, listener);
            else
                writeFile(entry, listener);
        }
        // Closes this directory level on the remote, which acknowledges it before the caller
        // continues.
        exchange(new EndDirectoryMessage());
    }

    private void writeDirectory(File directory, boolean preserveFileAttributes, TransferListener listener) throws Exception {
        // Nested directories always use the default mode 0755, and nested files always use 0644.
        exchange(new DirectoryMessage(directory.getName(), DEFAULT_DIRECTORY_MODE));
        writeEntries(directory, preserveFileAttributes, listener);
    }

    private void writeFile(File file, TransferListener listener) throws Exception {
        // The local file is opened before its header is sent, so an unreadable file fails before
        // the remote expects any data.
        InputStream in = applyBuffering(new FileInputStream(file));
        try {
            exchange(new FileMessage(file.getName(), file.length(), DEFAULT_FILE_MODE));
            listener.onTransferStarted(file.getName(), file.length());
            transfer(in, out, file.length(), listener);
            exchange(new OkMessage());
        } finally {
            IOTools.close(in);
        }
    }

    private void transfer(InputStream source, OutputStream destination, long length, TransferListener listener) throws Exception {
        byte[] buffer = new byte[transferBufferSizeBytes];
        // Each read asks for at most the remaining length. With a 4096-byte buffer and a length of
        // 10000, the reads request 4096, 4096 and then 1808 bytes.
        long bytesToRead = min(buffer.length, length);
        long transferredBytes = 0;
        int read;
        // Stops at the declared length or at an early end of source. A short source is not an
        // error; the listener simply gets the smaller count.
        while (transferredBytes < length && !eof(read = source.read(buffer, 0, (int) bytesToRead))) {
            destination.write(buffer, 0, read);
            transferredBytes += read;
            listener.onTransferProgress(transferredBytes);
            bytesToRead = min(buffer.length, length - transferredBytes);    // might be less than the buffer length
        }
        // Flushing pushes buffered bytes, including those written to the channel stream, out
        // before the next protocol step waits for a reply.
        destination.flush();
        listener.onTransferCompleted(transferredBytes);
    }

    private void setModificationTime(File file, Long modificationTime) {
        // Null means no time was received, and the local time stays as created.
        if (modificationTime != null)
            file.setLastModified(modificationTime);
    }

    private boolean eof(int read) {
        return read == -1;
    }

    private InputStream applyBuffering(InputStream in) {
        // Used only for local file streams; the channel streams keep the default buffer size.
        return new BufferedInputStream(in, max(transferBufferSizeBytes * BUFFER_FACTOR, STREAM_BUFFER_SIZE));
    }

    private OutputStream applyBuffering(OutputStream out) {
        return new BufferedOutputStream(out, max(transferBufferSizeBytes * BUFFER_FACTOR, STREAM_BUFFER_SIZE));
    }

    private void logServiceStarted() {
        // Checking the level first skips building the message when FINE logging is off.
        if (logger.isLoggable(FINE))
            logger.log(FINE, format("SCP connection created: [%s <-> %s].",
                    sessionConnection.localAddress(), sessionConnection.remoteAddress()));
    }

    private void logServiceStopped() {
        if (logger.isLoggable(FINE))
            logger.log(FINE, format("SCP connection closed: [%s <-> %s].",
                    sessionConnection.localAddress(), sessionConnection.remoteAddress()));
    }

    private void logOutgoingCommand(Command command) {
        // Uses the session addresses, since the command is sent while the channel's exec request
        // is being made.
        if (logger.isLoggable(FINER))
            logger.log(FINER, format("Outgoing SCP command at [%s <-> %s]: %s.",
                    sessionConnection.localAddress(), sessionConnection.remoteAddress(), command));
    }

    private void logOutgoingMessage(Message message) {
        if (logger.isLoggable(FINER))
            logger.log(FINER, format("Outgoing SCP message at [%s <-> %s]: %s.",
                    channelConnection.localAddress(), channelConnection.remoteAddress(), message));
    }

    private void logIncomingMessage(Message message) {
        if (logger.isLoggable(FINER))
            logger.log(FINER, format("Incoming SCP message at [%s <-> %s]: %s.",
                    channelConnection.localAddress(), channelConnection.remoteAddress(), message));
    }

}
