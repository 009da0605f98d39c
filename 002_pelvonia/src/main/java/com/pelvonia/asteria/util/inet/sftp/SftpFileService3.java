/*
 * Implements an SFTP protocol version 3 client on top of an Apache MINA SSHD session. actualStart
 * builds the SSH client, optionally routes it through an HTTP or SOCKS5 proxy, authenticates,
 * opens the "sftp" subsystem channel and exchanges the init and version messages. After that, each
 * operation builds a Message, and exchange writes it length-prefixed to _out and then blocks for
 * one length-prefixed reply from _in. A failing status reply becomes a ServerException, which the
 * public methods wrap into OperationException. The two pipelined transfer classes split this work:
 * the calling thread sends requests while a runnable submitted to an executor reads the replies
 * from the same stream.
 */
package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.sftp.util.AbstractService;
import com.pelvonia.asteria.util.inet.sftp.util.FileAttributes;
import com.pelvonia.asteria.util.inet.sftp.util.FileOpenFlags;
import com.pelvonia.asteria.util.inet.sftp.util.Message;
import com.pelvonia.asteria.util.inet.sftp.util.PosixFilePermissions;
import com.pelvonia.asteria.util.inet.sftp.util.Service;
import com.pelvonia.asteria.util.inet.sftp.util.SshParameters;
import com.pelvonia.asteria.util.inet.sftp.util.StatusCode;
import com.pelvonia.asteria.util.inet.sftp.util.UnixFileType;
import com.pelvonia.asteria.util.inet.util.DataCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.core.CoreModuleProperties;
import org.eclipse.jgit.internal.transport.sshd.JGitSshClient;
import org.eclipse.jgit.transport.sshd.ProxyData;
import org.eclipse.jgit.transport.sshd.ProxyDataFactory;

/**
 * Implementation of SSH FTP subsystem in version 3.
 */
public class SftpFileService3 extends AbstractService implements FileService
{
    public static final int DEFAULT_PIPELINE_WINDOW_SIZE = 8;
    
    private static final int DEFAULT_IDLE_TIMEOUT = 0;
    private static final boolean USE_TCP_NODELAY = true;
    
    /**
     * Sent in the init message; initProtocol accepts a server reply of this value or of 0 and
     * rejects any other.
     */
    private static final int VERSION = 3; // supported protocol version
    private static final String SUBSYSTEM_NAME_SFTP = "sftp";
    
    /**
     * Number of bytes asked for by each read request and the largest chunk readMessageData reads
     * at once; ReadOperation treats a data reply shorter than this as short and resumes reading
     * from where it ended.
     */
    private final int _readBufferSizeBytes;
    /**
     * Size of the buffer each write request is filled from, so one write request carries at most
     * this many bytes of file data.
     */
    private final int _writeBufferSizeBytes;
    /**
     * The pipelined transfers send one request and then sleep while more than this many replies
     * are outstanding, so up to this value plus one requests are in flight; with a window of 8,
     * the ninth request waits until a reply brings the count back to 8.
     */
    private final int _pipelineWindowSize;
    
    /**
     * Request id source, reset to 0 in actualStart before the init message; replies are never
     * matched against these ids, whose echoed values are read and dropped.
     */
    private final AtomicInteger _messageIds;
    
    /**
     * Built anew by each actualStart and stopped and closed by actualStop, which leaves the field
     * set.
     */
    private SshClient _sshClient;
    private ClientSession _sessionConnection; // connection to SSH server
    private ClientChannel _channelConnection; // internal SFTP connection

    private SshParameters _sshParameters;

    /**
     * Reads from a pipe into which the channel writes both its standard output and its error
     * output; receive parses reply frames from it.
     */
    private InputStream _in;
    /**
     * The channel's inverted input, so bytes written here reach the remote subsystem; send writes
     * request frames to it.
     */
    private OutputStream _out;
    
    /**
     * Reset to false at the start of each listing or transfer and checked before every further
     * request; once it is true, the loop stops sending but the handle is still closed.
     */
    private volatile boolean _transferCancelled;
    
    /**
     * Stores the arguments only after checking them: a null parameter object or a non-positive
     * buffer or window size throws IllegalArgumentException. No connection is made here;
     * actualStart opens it.
     */
    public SftpFileService3(SshParameters sshParameters, int readBufferSizeBytes, 
            int writeBufferSizeBytes, int pipelineWindowSize)
    {
        if (sshParameters == null)
        {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }
        else
        {
            _sshParameters = sshParameters;

        }
        if (readBufferSizeBytes <= 0)
        {
            throw new IllegalArgumentException("Bad buffer size value.");
        }
        else
        {
            _readBufferSizeBytes = readBufferSizeBytes;
        }
        if (writeBufferSizeBytes <= 0)
        {
            throw new IllegalArgumentException("Bad buffer size value.");
        }
        else
        {
            _writeBufferSizeBytes = writeBufferSizeBytes;
        }
        if (pipelineWindowSize <= 0)
        {
            throw new IllegalArgumentException("Bad pipeline window size.");
        }
        else
        {
            _pipelineWindowSize = pipelineWindowSize;
        }
        _messageIds = new AtomicInteger(0);
    }
    
    /**
     * Probes a live session by asking the server to resolve "." and treats any answer as proof the
     * channel works.
     */
    @Override
    public boolean available()
    {
        // With no session yet, or one that is closed, false is returned without sending anything.
        if (_sessionConnection == null || _sessionConnection.isClosed())
        {
            return false;
        }
        else
        {
            try
            {
                // send SSH_FXP_REALPATH(.) message to service and receive status
                final Message sshFxpRealPathMsg = new Message();  
                sshFxpRealPathMsg.writeMessageType(16); // SSH_FXP_REALPATH
                sshFxpRealPathMsg.writeUint32Value(nextMessageId()); 
                sshFxpRealPathMsg.writeUtf8StringValue(".");
                exchange(sshFxpRealPathMsg);
                return true;
            }
            catch (FileService.ServerException e)
            {
                // A failing status still means the server parsed and answered the request, so the
                // service counts as available.
                return true;
            }
            catch (Exception e)
            {
                // Stream, framing or other failures mean the channel can't carry requests.
                return false;
            }
        }
    }

    /**
     * Builds a PathInfo from the first entry of a name reply: with followLink the request is a
     * read-link, whose reply names the link target, otherwise a real-path, whose reply names the
     * canonical path. The name in the result is the server's, not the path passed in.
     */
    @Override
    public PathInfo infoAbout(final String path, final boolean followLink)
            throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_READLINK (following link) or SSH_FXP_REALPATH for 
            // path and receive name info for directory entry
            final Message sshFxpMsg = new Message();
            if (followLink) 
            { 
                sshFxpMsg.writeMessageType(19); // SSH_FXP_READLINK
            }
            else 
            { 
                sshFxpMsg.writeMessageType(16); // SSH_FXP_REALPATH
            }
            sshFxpMsg.writeUint32Value(nextMessageId());
            sshFxpMsg.writeUtf8StringValue(path);
            final Message response = exchange(sshFxpMsg);
            // A failing status has already thrown inside exchange; an OK or EOF status passes
            // exchange and fails here as an unexpected message type.
            confirmMessageType(response.readMessageType(), 
                    104); // SSH_FXP_NAME
            response.readUInt32Value(); // request id
            final int count = response.readUInt32Value();
            // An empty name list would leave the result null; throwing here sends it through the
            // catch as an OperationException instead.
            if (count < 1)
            {
                throw new ArrayIndexOutOfBoundsException(0);
            }
            PathInfo ret = null;
            // Every entry is parsed in order because each field has a variable length, but only
            // the first is turned into a PathInfo.
            for (int i = 0; i < count; i ++)
            {
                //filename
                final String filename = response.readUtf8StringValue();
                //longname
                response.readUtf8StringValue();
                //attributes
                final FileAttributes attributes = response.readFileAttributesValue();
                if (i == 0)
                {
                    ret = infoFor(filename, attributes);
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Reads the attributes of the given path from the SFTP service.
     * 
     * @param path
     * @param followLink
     * @return attributes of the path
     * @throws com.pelvonia.asteria.util.inet.sftp.FileService.OperationException 
     */
    public FileAttributes attributesOf(final String path, final boolean followLink)
            throws FileService.OperationException
    {
        // followLink selects the stat request, which the server resolves through symbolic links,
        // while the lstat request reports on the link itself.
        try
        {
            // send SSH_FXP_[L]STAT for path and receive status
            final Message sshFxpStatMsg = new Message();  
            if (followLink) 
            { 
                sshFxpStatMsg.writeMessageType(17); // SSH_FXP_STAT
            }
            else 
            { 
                sshFxpStatMsg.writeMessageType(7); // SSH_FXP_LSTAT
            }
            sshFxpStatMsg.writeUint32Value(nextMessageId()); 
            sshFxpStatMsg.writeUtf8StringValue(path);
            final Message response = exchange(sshFxpStatMsg);
            confirmMessageType(response.readMessageType(), 
                    105); // SSH_FXP_ATTRS
            response.readUInt32Value(); // request id
            // A status reply never gets here: a failing one throws in exchange and an OK or EOF
            // one fails the type check above.
            final FileAttributes attributes = response.readFileAttributesValue();
            return attributes;
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Sets the attributes of the given path at the SFTP service.
     * 
     * @param path
     * @param attributes
     * @throws com.pelvonia.asteria.util.inet.sftp.FileService.OperationException 
     */
    public void attributes(final String path, final FileAttributes attributes)
            throws FileService.OperationException
    {
        // Success means only that the reply was not a failing status; the reply type is not
        // checked.
        try
        {
            // send SSH_FXP_SETSTAT
            final Message sshFxpSetStatMsg = new Message();
            sshFxpSetStatMsg.writeMessageType(9); // SSH_FXP_SETSTAT
            sshFxpSetStatMsg.writeUint32Value(nextMessageId());
            sshFxpSetStatMsg.writeUtf8StringValue(path);
            sshFxpSetStatMsg.writeFileAttributesValue(attributes);
            exchange(sshFxpSetStatMsg);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Returns true for any reply that isn't a failing status and false only for a no-such-file
     * status; any other status, such as a permission failure, and any I/O failure raise
     * OperationException.
     */
    @Override
    public boolean exists(final String path) throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_STAT for path and receive status
            final Message sshFxpStatMsg = new Message();  
            sshFxpStatMsg.writeMessageType(17); // SSH_FXP_STAT
            sshFxpStatMsg.writeUint32Value(nextMessageId()); 
            sshFxpStatMsg.writeUtf8StringValue(path);
            // The stat request follows symbolic links, so the result reflects the path after
            // resolution.
            exchange(sshFxpStatMsg);
            return true;
        }
        catch (FileService.ServerException e)
        {
            if (e._code == StatusCode.SSH_FX_NO_SUCH_FILE.code)
            {
                return false;
            }
            else
            {
                throw FileService.OperationException.wrap(e);
            }
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Delegates to attributesOf, so a missing path raises OperationException instead of returning
     * a type.
     */
    @Override
    public UnixFileType typeOf(final String path, final boolean followLink)
            throws FileService.OperationException
    {
        final FileAttributes attributes = attributesOf(path, followLink);
        return attributes.type();
    }

    @Override
    public long sizeOf(final String path, final boolean followLink)
            throws FileService.OperationException
    {
        final FileAttributes attributes = attributesOf(path, followLink);
        return attributes.size();
    }

    /**
     * Returns 0 for every path, whether or not it exists, without sending a request.
     */
    @Override
    public long createTimeOf(final String path, final boolean followLink)
            throws FileService.OperationException
    {
        // not supported in SSH server
        return 0;
    }

    /**
     * Throws for every call without contacting the server.
     */
    @Override
    public void createTime(final String path, final long timeMillis)
            throws FileService.OperationException
    {
        // not supported in SSH server
        throw new FileService.OperationException("Operation not implemented.");
    }

    @Override
    public long modificationTimeOf(final String path, final boolean followLink)
            throws FileService.OperationException
    {
        final FileAttributes attributes = attributesOf(path, followLink);
        return attributes.modificationTime();
    }

    /**
     * Sends a set-stat request with an attribute set that FileAttributes.attributesFor builds from
     * the time alone.
     */
    @Override
    public void modificationTime(final String path, final long timeMillis) 
            throws FileService.OperationException
    {
        attributes(path, FileAttributes.attributesFor(timeMillis));
    }

    /**
     * Sends a make-directory request whose attributes carry the directory type and the given
     * permissions; success means no failing status came back.
     */
    @Override
    public void createDirectory(final String path, 
            final PosixFilePermissions permissions)
                throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_MKDIR for path and attributes and receive status
            final Message sshFxpMkdirMsg = new Message();  
            sshFxpMkdirMsg.writeMessageType(14); // SSH_FXP_MKDIR
            sshFxpMkdirMsg.writeUint32Value(nextMessageId()); 
            sshFxpMkdirMsg.writeUtf8StringValue(path);
            sshFxpMkdirMsg.writeFileAttributesValue(new FileAttributes(
                    null, UnixFileType.DIRECTORY, permissions, null));
            exchange(sshFxpMkdirMsg);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Sends a remove-directory request; the server's status decides success, and a failing one is
     * wrapped into OperationException.
     */
    @Override
    public void removeDirectory(final String path) 
            throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_RMDIR for path and receive status
            final Message sshFxpRmdirMsg = new Message();  
            sshFxpRmdirMsg.writeMessageType(15); // SSH_FXP_RMDIR
            sshFxpRmdirMsg.writeUint32Value(nextMessageId()); 
            sshFxpRmdirMsg.writeUtf8StringValue(path);
            exchange(sshFxpRmdirMsg);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Sends a remove request for a file; any failing status, such as no-such-file, is raised as
     * OperationException.
     */
    @Override
    public void removeFile(final String path) 
            throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_REMOVE for path and receive status
            final Message sshFxpRemoveMsg = new Message();  
            sshFxpRemoveMsg.writeMessageType(13); // SSH_FXP_REMOVE
            sshFxpRemoveMsg.writeUint32Value(nextMessageId()); 
            sshFxpRemoveMsg.writeUtf8StringValue(path);
            exchange(sshFxpRemoveMsg);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Sends both paths in one rename request; a failing status, for example when the source is
     * missing, raises OperationException.
     */
    @Override
    public void rename(final String sourcePath, final String destinationPath) 
            throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_RENAME for source and destination path and receive status
            final Message sshFxpRenameMsg = new Message();
            sshFxpRenameMsg.writeMessageType(18); // SSH_FXP_RENAME
            sshFxpRenameMsg.writeUint32Value(nextMessageId()); 
            sshFxpRenameMsg.writeUtf8StringValue(sourcePath);
            sshFxpRenameMsg.writeUtf8StringValue(destinationPath);
            exchange(sshFxpRenameMsg);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Opens a directory handle, sends read-directory requests one at a time until the reply is no
     * longer a name list, drops the "." and ".." entries and closes the handle. A failure while
     * reading closes the handle, ignoring errors from that close, and reports the original
     * exception.
     */
    @Override
    public List<PathInfo> listDirectory(final String path)
            throws FileService.OperationException
    {
        _transferCancelled = false;
        List<PathInfo> entries;
        // Opening happens outside the inner try, so a failure to open raises directly and no close
        // is attempted on a handle that doesn't exist.
        final byte[] handle = openHandleDir(this.nextMessageId(), path);
        try
        {
            entries = new LinkedList<>();
            try
            {
                // Each round asks for the next batch; the server decides how many entries a batch
                // holds.
                while (!_transferCancelled) 
                {
                    final Message response = exchange(
                            createReaddirMessage(this.nextMessageId(), handle));
                    // An end-of-directory status passes assertNoError because EOF is allowed
                    // there, so it ends the loop here; any other failing status has already
                    // thrown.
                    if (response.readMessageType() != 
                            104) // SSH_FXP_NAME
                    {
                        break;
                    }
                    response.readUInt32Value(); // request id
                    final int count = response.readUInt32Value();
                    for (int i = 0; i < count; i ++)
                    {
                        //filename
                        String filename = response.readUtf8StringValue();
                        //longname
                        response.readUtf8StringValue();
                        //attributes
                        final FileAttributes attributes = response.readFileAttributesValue();
                        // Entries are filtered by name only, so the listing holds every entry
                        // except the two relative ones.
                        if (acceptable(filename))
                        {
                            PathInfo info = infoFor(filename, attributes);
                            entries.add(info);
                        }
                    }
                } 
            }
            catch (Exception e)
            {
                // Any failure from this close is ignored, so the exception rethrown next is the
                // one reported.
                closeHandleSafe(handle); // close directory despite of failure
                throw e;
            }
            // On the normal path a failing close still raises OperationException, and the
            // collected entries are lost.
            closeHandle(handle);
            return entries;
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Reads sequentially with one outstanding request: each data reply is written to destination
     * and the offset advances by the bytes actually received. With a buffer of 32768 and a
     * 50000-byte file read from 0, the requests go to 0, 32768 and 50000, and the third gets the
     * EOF status that ends the loop.
     */
    @Override
    public void readFile(final String sourcePath, final long sourceOffset, 
            final OutputStream destination, final boolean textModeRequired) 
                    throws FileService.OperationException
    {
        _transferCancelled = false;
        // Opens for reading without truncation; the handle is closed on both the success and the
        // failure path below.
        final byte[] handle = openHandle(this.nextMessageId(), sourcePath, false, false);
        try 
        {
            try
            {
                long offset = sourceOffset;
                while (!_transferCancelled)
                {
                    // server may send less data than requested, so continue
                    // until a non-data response (e.g. EOF status) is returned
                    final Message response = exchange(createReadMessage(this.nextMessageId(), 
                            handle, offset, _readBufferSizeBytes));
                    // An EOF status passes exchange and ends the loop here, as does any other
                    // non-failing reply that isn't data.
                    if (response.readMessageType() != 
                            103) // SSH_FXP_DATA
                    {
                        break;
                    }

                    response.readUInt32Value(); // request id
                    final byte[] data = response.readPlainDataValue();
                    destination.write(data);
                    // Advancing by the received length, not by the requested one, makes a short
                    // reply continue exactly where it stopped.
                    offset += data.length;
                }
            }
            catch (Exception e)
            {
                closeHandleSafe(handle); // close file despite of failure
                throw e;
            }
            closeHandle(handle);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Runs the pipelined read: the ReadOperation is submitted to the executor as the receiver and
     * its execute method runs on this thread as the sender. The call returns only after the close
     * reply has arrived, and the handle is closed by the operation itself.
     */
    @Override
    public void readFile(final String sourcePath, final long sourceOffset, 
            final OutputStream destination, final boolean textModeRequired, 
            final ExecutorService executorService) 
                    throws FileService.OperationException
    {
        _transferCancelled = false;
        final byte[] handle = openHandle(this.nextMessageId(), sourcePath, false, false);
        final ReadOperation operation = new ReadOperation(handle, sourceOffset, destination);
        try 
        {
            // The executor has to run the operation concurrently, because execute waits until the
            // receiver signals completion.
            executorService.submit(operation);
            operation.execute();
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Writes source sequentially from destinationOffset, waiting for the status of each write
     * before reading more. The file is opened with truncation only when destinationOffset is 0, so
     * writing at offset 100 keeps the existing content and starts overwriting at byte 100.
     */
    @Override
    public void writeFile(final InputStream source, 
            final String destinationPath, final long destinationOffset, 
            final boolean textModeRequired)
                    throws FileService.OperationException
    {
        _transferCancelled = false;
        final byte[] handle = openHandle(this.nextMessageId(), destinationPath, true, 
                destinationOffset == 0);
        try 
        {
            try 
            {
                final byte[] buffer = new byte[_writeBufferSizeBytes];
                int read;
                long offset = destinationOffset;
                // Cancellation is checked before each read, so a cancelled transfer consumes
                // nothing more from source; the loop also ends when source returns -1.
                while (!_transferCancelled && (read = source.read(buffer)) != -1)
                {
                    exchange(createWriteMessage(this.nextMessageId(), 
                            handle, offset, buffer, 0, read));
                    // The offset advances by the bytes actually read, which may be fewer than the
                    // buffer size.
                    offset += read;
                }
            }
            catch (Exception e)
            {
                closeHandleSafe(handle); // close file despite of failure
                throw e;
            }
            closeHandle(handle);
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Pipelined counterpart of the write: the WriteOperation sends from this thread while the
     * executor runs its receiver. The same truncation rule applies, and the call returns after the
     * close reply.
     */
    @Override
    public void writeFile(final InputStream source, 
            final String destinationPath, final long destinationOffset, 
            final boolean textModeRequired, final ExecutorService executorService) 
                    throws FileService.OperationException
    {
        _transferCancelled = false;
        final byte[] handle = openHandle(this.nextMessageId(), destinationPath, true, 
                destinationOffset == 0);
        final WriteOperation operation = new WriteOperation(source, handle, destinationOffset);
        try 
        {
            executorService.submit(operation);
            operation.execute();
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Returns the current session, which is null until actualStart has obtained one and remains
     * set after actualStop.
     */
    public ClientSession sessionConnection()
    {
        return _sessionConnection;
    }
    
    /**
     * Connects and authenticates, opens the sftp subsystem and runs the protocol init; on any
     * failure it calls actualStop before rethrowing. The steps have to run in this order: client
     * settings and algorithm lists before start, identities before auth, and the channel streams
     * before open.
     */
    @Override
    protected void actualStart() throws Throwable
    {
        // create SSH client with extended functionality (e.g. for proxy configuration)
        _sshClient = ClientBuilder.builder().factory(JGitSshClient::new).build();
        try
        {
            try 
            {
                // A proxy is configured only when both the type and the host are set, and only for
                // the exact strings "HTTP" and "SOCKS5"; any other type connects directly.
                if (_sshParameters.getProxyType() != null 
                        && _sshParameters.getProxyHost() != null)
                {
                    // Converted once and captured by the proxy factory below, which reuses the
                    // same array for every lookup.
                    final char[] proxyPassword = _sshParameters.getProxyPassword() == null 
                            ? null : _sshParameters.getProxyPassword().toCharArray();
                    Proxy.Type proxyType = null;
                    if (_sshParameters.getProxyType().equals("HTTP"))
                    {
                        proxyType = Proxy.Type.HTTP;
                    }
                    else if (_sshParameters.getProxyType().equals("SOCKS5"))
                    {
                        proxyType = Proxy.Type.SOCKS;
                    }
                    if (proxyType != null)
                    {
                        // The cast to JGitSshClient holds because the builder above was given that
                        // class as its factory.
                        final Proxy.Type fProxyType = proxyType;
                        ((JGitSshClient)_sshClient).setProxyDatabase(new ProxyDataFactory()
                        {
                            // The lower-cased text of the address is tested for containing the
                            // configured hostname; for any other address the factory returns null
                            // and supplies no proxy data.
                            @Override
                            public ProxyData get(InetSocketAddress remoteAddress)
                            {
                                // use proxy only for the configured host
                                if (remoteAddress.toString().toLowerCase()
                                        .contains(_sshParameters.getHostname()))
                                {
                                    return new ProxyData(new Proxy(fProxyType, 
                                            new InetSocketAddress(
                                            _sshParameters.getProxyHost(), 
                                            _sshParameters.getProxyPort())),
                                            _sshParameters.getProxyUsername(), 
                                            proxyPassword);
                                }
                                else
                                {
                                    return null;
                                }
                            }
                        });
                    }
                }            
                // The properties are set before start so that they apply to the connection made
                // afterwards.
                _sshClient.getProperties().put(
                        CoreModuleProperties.IDLE_TIMEOUT.getName(), DEFAULT_IDLE_TIMEOUT);
                _sshClient.getProperties().put(
                        CoreModuleProperties.TCP_NODELAY.getName(), USE_TCP_NODELAY);
                
                // enableDeprecatedAlgorithms appends to these lists, so it must run before the
                // client starts and connects.
                final List<KeyExchangeFactory> kexFactories = _sshClient.getKeyExchangeFactories();
                final List<NamedFactory<Mac>> macFactories = _sshClient.getMacFactories();
                final List<NamedFactory<Cipher>> cipherFactories = _sshClient.getCipherFactories();
                enableDeprecatedAlgorithms(kexFactories, macFactories, cipherFactories);
                
                // start SSH client that is able to handle TCP connections
                _sshClient.start();
                
                final ConnectFuture connectFuture = _sshClient
                        .connect(_sshParameters.getUsername(), 
                                _sshParameters.getHostname(), 
                                _sshParameters.getPort());
                // Blocks for up to the configured timeout in milliseconds; a failed or timed-out
                // connect throws and is handled by the catches below.
                _sessionConnection = connectFuture.
                        verify(_sshParameters.getTimeout(), TimeUnit.MILLISECONDS).
                        getSession();

                // A password and a key pair can both be added, and the server's accepted methods
                // decide which one is used.
                if (!StringUtil.isEmpty(_sshParameters.getPassword()))
                {
                    _sessionConnection.addPasswordIdentity(_sshParameters.getPassword());
                }
                if (_sshParameters.getKeyPair() != null)
                {
                    //deprecated algorithm for DSA
                    if ("DSA".equalsIgnoreCase(
                            _sshParameters.getKeyPair().getPublic().getAlgorithm())) {
                        enableDeprecatedDsaAlgorithm(_sessionConnection.getSignatureFactories());
                    }
                    _sessionConnection.addPublicKeyIdentity(_sshParameters.getKeyPair());
                }
                try
                {
                    // Waits for authentication for up to the configured timeout in milliseconds.
                    _sessionConnection.auth().verify(_sshParameters.getTimeout(), TimeUnit.MILLISECONDS);
                }
                catch (Exception e)
                {
                    // retrieve original wrapped exception
                    if (e instanceof SshException && e.getCause() != null
                            && !(e.getCause() instanceof SshException))
                    {
                        // An SshException that wraps a different exception is unwrapped and its
                        // cause rethrown; all other failures, including non-SSH ones, become
                        // SftpAuthenticationException, with the message when there is one.
                        throw e.getCause();
                    }
                    else if (e.getMessage() != null)
                    {
                        throw new SftpAuthenticationException(_sshParameters.getHostname(), 
                                _sshParameters.getUsername(), e.getMessage());
                    }
                    else
                    {
                        throw new SftpAuthenticationException(_sshParameters.getHostname(), 
                                _sshParameters.getUsername());
                    }
                }
                
                // Standard output and error output share one pipe, so _in sees both streams as one
                // sequence of bytes. PipedInputStream holds 1024 bytes by default, so the
                // channel's writer blocks until receive drains it.
                final PipedOutputStream responseStream = new PipedOutputStream();
                _channelConnection = _sessionConnection.createChannel(
                        "subsystem", SUBSYSTEM_NAME_SFTP);
                _channelConnection.setOut(responseStream);
                _channelConnection.setErr(responseStream);
                _in = new PipedInputStream(responseStream);
                _channelConnection.open().verify(_sshParameters.getTimeout(), TimeUnit.SECONDS);
                _out = _channelConnection.getInvertedIn();
                
                // Reset so that a restarted service again hands out ids from 0.
                _messageIds.set(0); // reset message id counter
                // The version handshake has to finish before any other request is sent.
                initProtocol();
            } 
            catch (SshException sshe)
            {
                // Resources are released before the cause of the SshException, or the exception
                // itself when it has none, is rethrown.
                actualStop();
                if (sshe.getCause() != null)
                {
                    throw sshe.getCause();
                }
                else
                {
                    throw sshe;
                }
            }
        }
        catch (UnresolvedAddressException uae)
        {
            actualStop();
            // UnresolvedAddressException usually carries no message, so the hostname is put into a
            // ServiceException to make the failure readable.
            if (uae.getMessage() == null)
            {
                throw new Service.ServiceException(
                        String.format("Unresolved address: %s", _sshParameters.getHostname()));
            }
            else
            {
                throw uae;
            }
        }
        catch (Exception e)
        {
            // Any other failure releases what was opened and propagates unchanged.
            actualStop();
            throw e;
        }
    }
    
    /**
     * Tears down in order: the channel, then the session's output side with a short wait, then the
     * session, then the client. An interrupt during the waits is swallowed and the client is still
     * stopped, while an IOException other than an interrupted one skips the remaining steps.
     */
    @Override
    protected void actualStop()
    {
        try
        {
            try
            {
                // Each step checks for null because actualStop also runs after a start that failed
                // partway.
                if (_channelConnection != null)
                {
                    _channelConnection.close(false).await(_sshParameters.getTimeout(), TimeUnit.SECONDS);
                    _channelConnection.waitFor(
                            Collections.singletonList(ClientChannelEvent.CLOSED), 0);
                }
                if (_sessionConnection != null)
                {
                    // shut down IoSession output and give it a short time to close
                    final IoSession session = _sessionConnection.getIoSession();
                    session.shutdownOutputStream();
                    // Up to 3 polls of 100 ms each give the I/O session about 300 ms to close
                    // before the session close is requested anyway.
                    int retrial = 3;
                    while (!session.isClosed() && retrial > 0)
                    {
                        Thread.sleep(100);
                        retrial --;
                    }
                    _sessionConnection.close(false).await(_sshParameters.getTimeout(), TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException | InterruptedIOException ex)
            {
                //ignored
            }            
            if (_sshClient != null)
            {
                _sshClient.stop();
                _sshClient.close(false);
            }
        }
        catch (IOException ioe)
        {
            // ignored
        }
    }
    
    /**
     * Appends older key exchange, MAC and cipher algorithms after the client's defaults. SSH
     * negotiation picks the first client algorithm the server also supports, so these are used
     * only with a server that supports none of the defaults.
     */
    private void enableDeprecatedAlgorithms(List<KeyExchangeFactory> kexFactories,
            List<NamedFactory<Mac>> macFactories, List<NamedFactory<Cipher>> cipherFactories)
    {
        // Support deprecated Diffie-Hellman key exchange algorithms
        kexFactories.addAll(NamedFactory.setUpTransformedFactories(false,
                Arrays.asList(BuiltinDHFactories.dhg1,
                        BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex),
                ClientBuilder.DH2KEX));

        macFactories.addAll(NamedFactory.setUpBuiltinFactories(false, Arrays.asList(
            BuiltinMacs.hmacmd5, BuiltinMacs.hmacmd596,
            BuiltinMacs.hmacsha196)));

        cipherFactories.addAll(NamedFactory.setUpBuiltinFactories(false,
                Arrays.asList(BuiltinCiphers.arcfour128,
                        BuiltinCiphers.arcfour256,
                        BuiltinCiphers.blowfishcbc,
                        BuiltinCiphers.tripledescbc)));
    }
    
    /**
     * Appends the DSA signature to the given list; actualStart calls this only for a DSA key pair.
     */
    private void enableDeprecatedDsaAlgorithm(List<NamedFactory<Signature>> signatures)
    {
        // Support deprecated DSA algorithm
        signatures.add(BuiltinSignatures.dsa);
    }
    
    /**
     * Returns the current value and then increments it, so the ids run 0, 1, 2 and so on; past
     * Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE.
     */
    private int nextMessageId()
    {
        return _messageIds.getAndIncrement();
    }
    
    /**
     * Sends the init message, which carries the client version and no request id, then checks the
     * version reply. The extension name and value pairs that follow the version are read until the
     * reply has no more data.
     */
    private void initProtocol() throws Exception
    {
        // initiate protocol and check the version returned by server
        final Message sshFxpInitMsg = new Message();
        sshFxpInitMsg.writeMessageType(1); // SSH_FXP_INIT
        sshFxpInitMsg.writeUint32Value(VERSION);
        final Message response = exchange(sshFxpInitMsg);
        confirmMessageType(response.readMessageType(), 
                2); // SSH_FXP_VERSION
        // The version has to be read before the extension pairs, since they follow it in the
        // reply.
        final int version = response.readUInt32Value();
        // read extension data from server response (ignored)
        final Map<String, String> extensionData = new LinkedHashMap<>();
	while (response.hasData()) 
        {
	    final String name = response.readUtf8StringValue();
            final String data = response.readUtf8StringValue();
            extensionData.put(name, data);
	}
        // ensure that return version is supported by this implementation
        if (version != 0 && version != VERSION)
        {
            // A reply of 3 or 0 is accepted; any other value, such as 2 or 6, aborts the start
            // with UnsupportedVersionException.
            throw new FileService.UnsupportedVersionException(VERSION, version);
        }
    }
    
    /**
     * Returns the handle bytes from the server's handle reply; the caller has to send a close for
     * it once reading is done.
     */
    private byte[] openHandleDir(final int messageId, final String path) 
            throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_OPENDIR and receive handle
            final Message sshFxpOpenDirMsg = new Message();
            sshFxpOpenDirMsg.writeMessageType(11); // SSH_FXP_OPENDIR
            sshFxpOpenDirMsg.writeUint32Value(messageId);
            sshFxpOpenDirMsg.writeUtf8StringValue(path);
            final Message response = exchange(sshFxpOpenDirMsg);
            confirmMessageType(response.readMessageType(), 
                    102); // SSH_FXP_HANDLE
            response.readUInt32Value(); // request id
            final byte[] handle = response.readPlainDataValue();
            return handle;
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Reading and writing use different flag sets, and truncate affects only the writing set; the
     * reading set never truncates. The returned handle has to be closed by the caller.
     */
    private byte[] openHandle(final int messageId, final String path, 
            final boolean writing, final boolean truncate) 
                    throws FileService.OperationException
    {
        try
        {
            // send SSH_FXP_OPEN and receive handle
            final Message sshFxpOpenMsg = new Message();
            sshFxpOpenMsg.writeMessageType(3); // SSH_FXP_OPEN
            sshFxpOpenMsg.writeUint32Value(messageId);
            sshFxpOpenMsg.writeUtf8StringValue(path);
            FileOpenFlags flags;
            if (writing)
            {
                flags = new FileOpenFlags(false, true, false, true, truncate, false);
            }
            else
            {
                flags = new FileOpenFlags(true, false, false, false, false, false);
            }
            sshFxpOpenMsg.writeUint32Value(flags.format());
            // sending empty file attributes - it's required by protocol
            sshFxpOpenMsg.writeFileAttributesValue(FileAttributes.empty());
            // A failing status, for example for a missing file opened for reading, throws inside
            // exchange before the type check.
            final Message response = exchange(sshFxpOpenMsg);
            confirmMessageType(response.readMessageType(), 
                    102); // SSH_FXP_HANDLE
            response.readUInt32Value(); // request id
            final byte[] handle = response.readPlainDataValue();
            return handle;
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }
    
    /**
     * Closes the handle and raises a failing close status as OperationException.
     */
    private void closeHandle(final byte[] handle)
            throws FileService.OperationException
    {
        try
        {
            exchange(createCloseHandleMessage(this.nextMessageId(), handle));
        }
        catch (Exception e)
        {
            throw FileService.OperationException.wrap(e);
        }
    }

    /**
     * Closes the handle but ignores every failure, so it can run on an error path without
     * replacing the original exception.
     */
    private void closeHandleSafe(final byte[] handle)
    {
        try
        {
            exchange(createCloseHandleMessage(this.nextMessageId(), handle));
        }
        catch (Exception e)
        {
            // ignored
        }
    }
    
    /**
     * Frames a request as a 4-byte big-endian length followed by the message bytes; a 13-byte
     * message is sent as the length 13 and then 13 bytes. The flush pushes the frame out at once,
     * since the caller waits for the reply next.
     */
    private void send(final Message message) throws Exception
    {
        final byte[] msgData = message.getMessageRawData();
        DataCodec.writeBigEndianIntValue(msgData.length, _out);
        _out.write(msgData);
        _out.flush();
    }
    
    /**
     * Reads one frame: the 4-byte big-endian length, then exactly that many bytes, which are
     * wrapped into a Message. It blocks until the whole frame has arrived.
     */
    private Message receive() throws Exception
    {
        final int length = DataCodec.readBigEndianIntValue(_in);
        final byte[] data = readMessageData(length);
        final Message response = new Message(new ByteArrayInputStream(data));
        return response;
    }

    private byte[] readMessageData(final int length) throws IOException
    {
        // A length above 2147483647 reads as a negative int and is rejected here.
        if (length < 0)
        {
            throw new IOException("Invalid incoming message length: " + length);
        }
        // grow the message buffer with the data actually received
        final byte[] chunk = new byte[Math.min(length, _readBufferSizeBytes)];
        // The buffer grows with the data actually received rather than being sized to the
        // announced length in advance.
        final ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            // For a length of 100000 with a 32768-byte chunk, at least four reads are needed:
            // three full chunks make 98304 bytes and 1696 remain. A length of 0 returns an empty
            // array without reading.
            final int read = _in.read(chunk, 0, Math.min(remaining, chunk.length));
            // The stream ending inside a frame is an error, not a short message.
            if (read == -1)
            {
                throw new EOFException("Unexpected end of incoming message.");
            }
            data.write(chunk, 0, read);
            remaining -= read;
        }
        return data.toByteArray();
    }

    /**
     * Sends one request and blocks for the next frame, so replies pair with requests only by
     * order; an interleaved caller on the same stream would take another caller's reply.
     */
    private Message exchange(final Message request) throws Exception
    {
        send(request); // send request message
        // receive response message and check it for error status
        final Message response = receive();
        assertNoError(response);
        return response;
    }
    
    /**
     * Fails with a plain Exception carrying the received type, which the public methods wrap into
     * OperationException.
     */
    private void confirmMessageType(final int receivedType, 
            final int expectedType) throws Exception
    {
        if (receivedType != expectedType)
        {
            throw new Exception("Unexpected incoming message of type: " + 
                    receivedType);
        }
    }
    
    /**
     * Only the exact names "." and ".." are dropped; hidden entries such as ".profile" are kept.
     */
    private boolean acceptable(final String entryFileName)
    {
        return !(".".equals(entryFileName) || "..".equals(entryFileName));
    }
    
    private void assertNoError(final Message response) throws Exception
    {
        // Only status replies are inspected; an OK or EOF status returns normally and reaches the
        // caller, which decides by type what it means.
        if (101 == response.readMessageType()) // SSH_FXP_STATUS
        {
            readStatusMessage(response, true);
        }
    }

    /**
     * The request holds the id and the directory handle; each reply returns the next batch of
     * entries or an EOF status.
     */
    private Message createReaddirMessage(final int messageId, final byte[] handle) 
            throws Exception
    {
        // create SSH_FXP_READDIR for directory handle
        final Message sshFxpReaddirMsg = new Message();
        sshFxpReaddirMsg.writeMessageType(12); // SSH_FXP_READDIR
        sshFxpReaddirMsg.writeUint32Value(messageId);
        sshFxpReaddirMsg.writePlainStringValue(handle);
        return sshFxpReaddirMsg;
    }

    /**
     * The request holds an id, the handle, a 64-bit file offset and a 32-bit byte count.
     */
    private Message createReadMessage(final int messageId, final byte[] handle, 
            final long offset, final long length) throws Exception
    {
        // create SSH_FXP_READ for read range
        final Message sshFxpReadMsg = new Message();
        sshFxpReadMsg.writeMessageType(5); // SSH_FXP_READ
        sshFxpReadMsg.writeUint32Value(nextMessageId());
        sshFxpReadMsg.writePlainStringValue(handle);
        sshFxpReadMsg.writeUint64Value(offset);
        sshFxpReadMsg.writeUint32Value(length);
        return sshFxpReadMsg;
    }
    
    /**
     * Only dataLength bytes starting at dataOffset are taken from data, so a partly filled buffer
     * sends only its valid part.
     */
    private Message createWriteMessage(final int messageId, final byte[] handle, 
            final long offset, final byte[] data, final int dataOffset, 
            final int dataLength) throws Exception
    {
        // create SSH_FXP_WRITE for write range and data
        final Message sshFxpWriteMsg = new Message();
        sshFxpWriteMsg.writeMessageType(6); // SSH_FXP_WRITE
        sshFxpWriteMsg.writeUint32Value(nextMessageId());
        sshFxpWriteMsg.writePlainStringValue(handle);
        sshFxpWriteMsg.writeUint64Value(offset);
        sshFxpWriteMsg.writePlainStringValue(data, dataOffset, dataLength);
        return sshFxpWriteMsg;
    }
    
    /**
     * The request holds an id and the handle; after a successful close the server rejects that
     * handle.
     */
    private Message createCloseHandleMessage(final int messageId, final byte[] handle) 
            throws Exception
    {
        // create SSH_FXP_CLOSE for current handle
        final Message sshFxpCloseMsg = new Message();
        sshFxpCloseMsg.writeMessageType(4); // SSH_FXP_CLOSE
        sshFxpCloseMsg.writeUint32Value(messageId);
        sshFxpCloseMsg.writePlainStringValue(handle);
        return sshFxpCloseMsg;
    }

    /**
     * Consumes the id, code, message text and language tag, and returns the code so that callers
     * can tell OK from EOF. With allowEof false, an EOF status is raised as a ServerException like
     * any other failure.
     */
    private int readStatusMessage(final Message response, final boolean allowEof)
            throws Service.ConnectionException, FileService.ServerException
    {
        response.readUInt32Value(); // request id
        final int code = response.readUInt32Value();
        final String message = response.readUtf8StringValue();
        final String languageTag = response.readUtf8StringValue();
        if (!(code == StatusCode.SSH_FX_OK.code || 
                (allowEof && code == StatusCode.SSH_FX_EOF.code)))
        {
            throw new FileService.ServerException(code, message, languageTag);
        }
        return code;
    }

    /**
     * Converts the user and group ids to strings, or null when absent, and passes the remaining
     * attributes through unchanged.
     */
    private PathInfo infoFor(String entryFileName, FileAttributes entryAttributes)
    {
        return new PathInfo(entryFileName, entryAttributes.type(),
                entryAttributes.size(), 
                entryAttributes.getUserId() != null ? 
                            entryAttributes.getUserId().toString() : null, 
                entryAttributes.getGroupId() != null ? 
                            entryAttributes.getGroupId().toString() : null, 
                entryAttributes.getPermissions(), 
                entryAttributes.accessTime(),
                entryAttributes.modificationTime());
    }
    
    //- Inner classes ----------------------------------------------------
    
    /**
     * This class is responsible for pipelined reading of a remote file.
     * Read requests are sent by the calling thread while responses are 
     * received and written to the output stream by this runnable.
     */
    public class ReadOperation implements Runnable
    {
        private final byte[] _handle; // open file handle
        private long _offset; // read position in file
        /**
         * Written only by the receiving thread, through write, in file order.
         */
        private final OutputStream _out;
        
        /**
         * Taken by close, exchangeInProgress and onCompleted, so the receiver sees the stop flag
         * and the reply count consistently with the close request.
         */
        private final Lock _lock;
        private final Condition _completedCondition;
        /**
         * Counts the requests sent, reads plus the final close, whose replies haven't arrived yet.
         * A reply can arrive before the sender increments the count, so the count may briefly drop
         * below zero; only its value seen under the lock after close matters.
         */
        private final AtomicInteger _expectedResponses;
        private final Queue<Long> _requestOffsets = new ConcurrentLinkedQueue<>(); // offsets of unanswered reads, in sending order
        private long _position; // file position of the next byte written
        private volatile long _resendOffset = -1; // where reading goes on after a short reply, or -1
        
        /**
         * Set by the receiver when an EOF status answers the read at the current position; the
         * sender stops on it.
         */
        private volatile boolean _eof;
        /**
         * Set once, when the receiving loop exits for any reason.
         */
        private volatile boolean _completed;
        /**
         * The first failure from the server, the stream or the destination, rethrown by close.
         */
        private volatile Exception _error;

        /**
         * Set after the close request has been sent and counted; until then the receiver keeps
         * reading even when no replies are outstanding.
         */
        private volatile boolean _stopped;
        
        /**
         * The request offset and the written position both start at the caller's offset and
         * diverge as requests run ahead of the replies.
         */
        public ReadOperation(final byte[] handle, final long offset, 
                final OutputStream out)
        {
            _handle = handle;
            _offset = offset;
            _position = offset;
            _out = out;
            _lock = new ReentrantLock();
            _completedCondition = _lock.newCondition();
            _expectedResponses = new AtomicInteger(0);
        }
        
        /**
         * Sender loop on the calling thread: it sends a read, waits while the window is full and
         * repeats until cancellation, EOF or an error, then closes. Reads sent past the end of the
         * file are still answered and are drained before close returns.
         */
        public void execute() throws Exception
        {
            while (!_transferCancelled && !completed()) 
            {
                sendRequest();
                awaitRequestWindow();
            }
            close();
        }
        
        /**
         * Polls every millisecond instead of waiting on a condition; it also stops waiting once
         * the receiver has finished, so a dead receiver can't block the sender forever. Interrupts
         * are ignored.
         */
        private void awaitRequestWindow()
        {
            while (_expectedResponses.get() > _pipelineWindowSize && !_completed)
            {
                try
                { 
                    Thread.sleep(1); // wait for completion
                }
                catch (final Exception e)
                {
                    // ignored
                }
            }
        }
        
        /**
         * Reads response messages and writes received data to the output 
         * stream. A status response other than OK or EOF is recorded as error.
         */
        @Override
	public void run() 
        {
            // Example with a 32768-byte buffer reading a 70000-byte file from 0: the replies for 0
            // and 32768 are full and the position reaches 65536; the one for 65536 brings 4464
            // bytes, so the position becomes 70000 and a resend is marked; the EOF for 98304 is
            // ignored because 98304 differs from 70000; the resent read at 70000 then gets the EOF
            // that stops the transfer.
            try
            {
                // until close is sent and all expected responses are received
		while (exchangeInProgress()) 
                {
                    final Message response = receive();
                    _expectedResponses.decrementAndGet();
                    // Polled for every reply, so the queue stays aligned with the replies even
                    // when the data is dropped.
                    final Long requested = _requestOffsets.poll(); // null for the close reply
                    
		    if (response.readMessageType() == 103) // SSH_FXP_DATA
                    {
                        response.readUInt32Value(); // request id
                        final byte[] data = response.readPlainDataValue();
                        // data for a read beyond the end of a short reply is 
                        // dropped, as reading goes on again from that end
                        if (requested == _position)
                        {
                            // A failing write is recorded rather than thrown, so the loop goes on
                            // draining replies until close.
                            write(data);
                            _position += data.length;
                            // A short reply also happens at the real end of the file, and the
                            // resend from there then gets the EOF that ends the transfer.
                            if (data.length < _readBufferSizeBytes)
                            {
                                _resendOffset = _position;
                            }
                        }
		    } 
                    else 
                    {
                        // Any reply that is neither data nor a status throws here and ends the
                        // loop through the outer catch.
                        confirmMessageType(response.readMessageType(), 
                                101); // SSH_FXP_STATUS
                        try
                        {
                            final int code = readStatusMessage(response, true);
                            // For the close reply the queue yields null, but its status is OK, so
                            // the check on the code fails first and the null is never compared.
                            if (code == StatusCode.SSH_FX_EOF.code && requested == _position)
                            {
                                _eof = true;
                            }
                        }
                        catch (FileService.ServerException e)
                        {
                            // A failing status is recorded and receiving continues, so later
                            // replies are still read off the stream.
                            processError(e);
                        }
		    }
		}
            }
            catch (final Exception e)
            {
                // Failures of the stream or of the message type end the receiving loop; the error
                // is rethrown to the sender by close.
                processError(e);
            }
            finally
            {
                // Completion is signalled on every exit path, which is what lets close's wait end.
                onCompleted();
            }
        }
        
        /**
         * Queues the offset before sending so that it is already there when the reply is
         * processed; the receiver takes offsets in the order they were queued.
         */
        public void sendRequest() throws Exception
        {
            // after a short reply go on from its end, so the range it left 
            // out is read again
            final long resend = _resendOffset;
            // A pending resend moves the next request back to where the short reply ended and is
            // consumed exactly once.
            if (resend != -1)
            {
                _offset = resend;
                _resendOffset = -1;
            }
            _requestOffsets.add(_offset);
            // send SSH_FXP_READ for next read range
            send(createReadMessage(nextMessageId(), _handle, _offset, 
                                        _readBufferSizeBytes));
            _expectedResponses.incrementAndGet();
            // Advances by the full request size, whatever the reply turns out to hold; short
            // replies are corrected through the resend offset.
            _offset += _readBufferSizeBytes;
        }
        
        /**
         * Sends the close request, counts it and marks the stop while holding the lock, then waits
         * for the receiver to drain every reply and rethrows the first recorded error. The wait on
         * the condition releases the lock, so the receiver can keep checking exchangeInProgress.
         */
        private void close() throws Exception
        {
            _lock.lock(); // acquire exchange lock
            try
            {
                // send SSH_FXP_CLOSE for current handle
                send(createCloseHandleMessage(nextMessageId(), _handle));
                _expectedResponses.incrementAndGet();
                _stopped = true;
                awaitCompleted();
                assertNoErrors();
            }
            finally
            {
                _lock.unlock(); // release exchange lock 
            }
        }
        
        /**
         * True once the end of the file has been seen or any error has been recorded.
         */
        private boolean completed()
        {
            return _eof || _error != null;
        }
        
        /**
         * Under the lock, the receiver can't see the stop flag set while the close reply is still
         * uncounted.
         */
        private boolean exchangeInProgress()
        {
            _lock.lock(); // acquire exchange lock
            try
            {
                // wait for:
                // 1. close message sent
                // 2. all expected responses received
                return !_stopped || _expectedResponses.get() != 0; 
            }
            finally
            {
                _lock.unlock(); // release exchange lock 
            }
        }
        
        /**
         * Errors from the destination stream are recorded rather than thrown, so the receiving
         * loop keeps consuming replies.
         */
        private void write(final byte[] data)
        {
            try
            {
                _out.write(data);
            }
            catch (final Exception e)
            {
                processError(e);
            }
        }
        
        /**
         * Called only from the receiving thread, so a plain check followed by a set keeps the
         * first error.
         */
        private void processError(final Exception error)
        {
            // keep the first error only
            if (_error == null)
            {
                _error = error;
            }
        }
        
        /**
         * Rethrows the stored exception object itself, so the caller sees the receiver's original
         * exception type.
         */
        private void assertNoErrors() throws Exception
        {
            if (_error != null)
            {
                throw _error;
            }
        }

        /**
         * Waits in 1 ms slices and checks the flag again each time, so a missed signal costs only
         * a millisecond; interrupts are ignored.
         */
        private void awaitCompleted()
        {
            while (!_completed)
            {
                try
                { 
                    _completedCondition.await(1, TimeUnit.MILLISECONDS); // wait for completion
                }
                catch (final Exception e)
                {
                    // ignored
                }
            }
        }
        
        /**
         * Signals under the lock, which await requires, and wakes the sender waiting in close.
         */
        private void onCompleted()
        {
            _lock.lock(); // acquire exchange lock
            try
            {
                // signal response thread completion to exchange thread
                _completed = true;
                _completedCondition.signalAll();
            }
            finally
            {
                _lock.unlock(); // release exchange lock 
            }
        }
    }
    
    /**
     * This class is responsible for pipelined writing of a remote file.
     * Write requests are sent by the calling thread while status responses 
     * are received by this runnable and failures are recorded as error.
     */
    public class WriteOperation implements Runnable
    {
        /**
         * Read only by the sending thread, one buffer at a time.
         */
        private final InputStream _in;
        private final byte[] _handle; // open file handle
        private long _offset; // write position in file
        
        private final Lock _lock;
        private final Condition _completedCondition;
        /**
         * Counts the writes and the final close sent without a reply; the receiver counts down one
         * per reply.
         */
        private final AtomicInteger _expectedResponses;
        
        /**
         * Both threads record errors here, the sender on source read failures and the receiver on
         * replies, and compareAndSet keeps only the first.
         */
        private final AtomicReference<Exception> _error;
        /**
         * Reused for every request: the next read refills it only after send has returned for the
         * previous one.
         */
        private final byte[] _buffer;
        
        /**
         * Set by the sender when source returns -1.
         */
        private volatile boolean _eof;
        private volatile boolean _completed;
        /**
         * Set before the close request is sent, while the lock is held, so the receiver can only
         * check it after the close has been counted.
         */
        private volatile boolean _stopped;
       
        /**
         * The write offset starts at the caller's destination offset and advances by each chunk's
         * actual length.
         */
        public WriteOperation(final InputStream in, final byte[] handle, final long offset)
        {
            _in = in;
            _handle = handle;
            _offset = offset;
            _lock = new ReentrantLock();
            _completedCondition = _lock.newCondition();
            _expectedResponses = new AtomicInteger(0);
            _error = new AtomicReference<>();
            _buffer = new byte[_writeBufferSizeBytes];
        }
        
        /**
         * Sender loop on the calling thread: it reads a chunk, sends it, waits while the window is
         * full and repeats until cancellation, end of source or an error, then closes the handle
         * and waits for every status.
         */
        public void execute() throws Exception
        {
            while (!_transferCancelled && !completed()) 
            {
                sendRequest();
                awaitRequestWindow();
            }
            close();
        }
        
        /**
         * Every reply has to be a status. EOF is not allowed here, so even an EOF status for a
         * write is recorded as an error, and the loop keeps draining until close has been sent and
         * all replies are counted.
         */
        @Override
        public void run() 
        {
            try
            {
		while (exchangeInProgress()) 
                {
                    final Message response = receive();
                    _expectedResponses.decrementAndGet();
                    
                    confirmMessageType(response.readMessageType(), 
                            101); // SSH_FXP_STATUS
                    try
                    {
                        readStatusMessage(response, false);
                    }
                    catch (FileService.ServerException e)
                    {
                        processError(e);
                    }
                }
            }
            catch (final Exception e)
            {
                processError(e);
            }
            finally
            {
                onCompleted();
            }
        }
                
        /**
         * Polls every millisecond while more replies are outstanding than the window allows, and
         * stops waiting once the receiver has finished.
         */
        private void awaitRequestWindow()
        {
            while (_expectedResponses.get() > _pipelineWindowSize && !_completed)
            {
                try
                { 
                    Thread.sleep(1); // wait for completion
                }
                catch (final Exception e)
                {
                    // ignored
                }
            }
        }
        
        /**
         * True once the source is exhausted or any error has been recorded by either thread.
         */
        private boolean completed()
        {
            return _eof || _error.get() != null;
        }

        /**
         * Example with an 8192-byte buffer and a 20000-byte source written from 0: writes go to 0,
         * 8192 and 16384, the last carrying 3616 bytes, and the next read returns -1 and marks the
         * end.
         */
        private void sendRequest() throws Exception
        {
            try
            {
                // read from stream into reused buffer
                final int read = _in.read(_buffer);
                if (read != -1)
                {
                    send(createWriteMessage(nextMessageId(), _handle, _offset,
                            _buffer, 0, read));
                    // Counted only after the frame is sent; the reply may already have been
                    // counted down by then, which the lock-guarded check in exchangeInProgress
                    // tolerates.
                    _expectedResponses.incrementAndGet();
                    _offset += read;
                }
                else
                {
                    _eof = true;
                }
            }
            catch (final IOException e)
            {
                // A source failure is recorded instead of thrown, so execute leaves its loop and
                // still sends the close before the error is rethrown.
                processError(e);
            }
        }
        
        /**
         * Marks the stop, sends the close request and counts it while holding the lock, then waits
         * for the receiver to finish and rethrows the first error from either thread.
         */
        private void close() throws Exception
        {
            _lock.lock(); // acquire exchange lock
            try
            {
                _stopped = true;
                // send SSH_FXP_CLOSE for current handle
                send(createCloseHandleMessage(nextMessageId(), _handle));
                _expectedResponses.incrementAndGet();
                awaitCompleted();
                assertNoErrors();
            }
            finally
            {
                _lock.unlock(); // release exchange lock 
            }
        }
        
        /**
         * Keeps the receiver reading until the close has been sent and every counted request has
         * been answered.
         */
        private boolean exchangeInProgress()
        {
            _lock.lock(); // acquire exchange lock
            try
            {
                // wait for:
                // 1. close message sent
                // 2. all expected responses received
                return !_stopped || _expectedResponses.get() != 0; 
            }
            finally
            {
                _lock.unlock(); // release exchange lock 
            }
        }
        
        /**
         * Keeps the first error only; later failures from either thread are dropped.
         */
        private void processError(final Exception error)
        {
            _error.compareAndSet(null, error);
        }
        
        /**
         * Rethrows the recorded exception object unchanged.
         */
        private void assertNoErrors() throws Exception
        {
            if (_error.get() != null)
            {
                throw _error.get();
            }
        }

        /**
         * Waits in 1 ms slices, releasing the lock each time so the receiver can take it;
         * interrupts are ignored.
         */
        private void awaitCompleted()
        {
            while (!_completed)
            {
                try
                { 
                    _completedCondition.await(1, TimeUnit.MILLISECONDS); // wait for completion
                }
                catch (final Exception e)
                {
                    // ignored
                }
            }
        }
        
        /**
         * Signals under the lock that the receiving loop has ended, which releases the sender
         * waiting in close.
         */
        private void onCompleted()
        {
            _lock.lock(); // acquire exchange lock
            try
            {
                // signal response thread completion to exchange thread
                _completed = true;
                _completedCondition.signalAll();
            }
            finally
            {
                _lock.unlock(); // release exchange lock 
            }
        }
    }
}
