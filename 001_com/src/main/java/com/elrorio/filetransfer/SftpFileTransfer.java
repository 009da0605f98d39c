/*
 * Implements the generic file-transfer contract over SFTP. connect builds a session connector (a
 * direct or proxied socket plus SSH authentication chosen from the configured credentials), wraps
 * it in a protocol-3 or protocol-4 file service, starts it and creates a daemon thread pool. Each
 * remote operation resolves its path against the current remote directory, calls the service,
 * raises a listener event and turns failures into FileTransferException subtypes through wrap.
 * Transfers use either the pipelined service call, which runs on that pool, or the plain one, and
 * report progress through an inner listener. Directory uploads and downloads run as operation
 * objects kept in volatile fields so that other threads can cancel them.
 */
package com.elrorio.filetransfer;

import com.elrorio.crypto.HashTools;
import com.elrorio.crypto.MD5;
import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.sftp.FileService;
import com.elrorio.inet.sftp.PathInfo;
import com.elrorio.inet.sftp.PathTools;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpFileService3;
import com.elrorio.inet.sftp.SftpFileService4;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.KeyboardInteractiveRegexClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.inet.ssh.util.KeyPairAssembler;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Clock;
import com.elrorio.util.IOTools;
import com.elrorio.util.NamedThreadFactory;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.PosixFilePermissionsFormat;
import com.elrorio.util.file.UnixFileType;
import com.elrorio.util.io.CountingInputStream;
import com.elrorio.util.io.CountingOutputStream;
import com.elrorio.util.io.FileInputStream;
import com.elrorio.util.io.FileOutputStream;
import com.elrorio.util.log.DebugStreamLogger;
import com.elrorio.util.net.ConnectionDescriptor;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.net.socket.SocketConnector;
import com.elrorio.util.net.socket.SocketParameters;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SftpFileTransfer extends AbstractFileTransfer {

    private static final int DEFAULT_PORT = 22;
    private static final Time DEFAULT_TIMEOUT = Time.seconds(60);
    /**
     * Chunk size passed to the file service when the caller does not pick one, as in the
     * SshParameters constructor.
     */
    private static final int DEFAULT_TRANSFER_BUFFER_SIZE = 32750;

    /**
     * Default number of requests the service may keep in flight, used by the SshParameters
     * constructor; it is handed to either service implementation.
     */
    private static final int DEFAULT_PIPELINE_WINDOW_SIZE = 8;

    /**
     * Starting remote directory for the convenience constructors; connect asks the server to
     * canonicalise it before the first operation.
     */
    private static final String DEFAULT_REMOTE_DIRECTORY = ".";
    private static final String FILE_SEPARATOR = "/";

    /**
     * Pause between retry attempts of a directory upload or download, handed to the directory
     * operation objects.
     */
    private static final Time ATTEMPT_PERIOD = Time.seconds(10);
    /**
     * Shared and stateless here; it only turns a key file and its password into a KeyPair for
     * setKeyPair(File, String).
     */
    private static final KeyPairAssembler KEY_ASSEMBLER = new KeyPairAssembler();

    /**
     * Status code carried by FileService.ServerException; the server-exception wrap maps this one
     * value to FileTransferDeniedException.
     */
    private static final int SSH_FX_PERMISSION_DENIED = 3;
    /**
     * Protocol 3 is the baseline; upload compares version against it to choose between an offset
     * write and a native append.
     */
    private static final int DEFAULT_VERSION = 3;

    /**
     * Fallback line ending for the protocol-4 service, used only if the line.separator system
     * property is not set.
     */
    private static final byte[] DEFAULT_EOL = "\r\n".getBytes();

    private Integer socketTrafficClass;
    private Boolean tcpNoDelay;
    private HostKeyVerificationService hostKeyVerifier;
    private KeyPair keyPair;
    private ClientAuthentication clientAuthentication;
    private SftpConfiguration configuration;
    /**
     * Only 3 or 4 is accepted; it selects SftpFileService3 or SftpFileService4 in initService and
     * changes how appending uploads work.
     */
    private int version;
    /**
     * When true, transfers call the service overloads that take executorService, so connect must
     * have created that pool first.
     */
    private boolean pipelinedTransferEnabled;
    private int pipelineWindowSize;
    /**
     * Base against which every relative remote path is resolved; setDir changes it only after the
     * target is checked to be a directory.
     */
    private String currentRemoteDirectory;
    /**
     * Null while disconnected; connect sets it through initService and disposeService clears it,
     * so isConnected and disconnect test it.
     */
    private FileService service;
    /**
     * Volatile so that abort calls on another thread see the operation most recently started by
     * uploadDir.
     */
    private volatile UploadDirectoryOperation uploadDirectoryOperation;
    private volatile DownloadDirectoryOperation downloadDirectoryOperation;

    /**
     * Main constructor; every other constructor ends here. It rejects a null host key verifier,
     * configuration or remote directory, a version other than 3 or 4 and a pipeline window below
     * 1. No connection is made until connect.
     */
    public SftpFileTransfer(String proxyType, String proxyHost, int proxyPort, String proxyUsername,
        String proxyPassword, String hostname, int port, Time timeout, Integer socketTrafficClass,
        Boolean tcpNoDelay, HostKeyVerificationService hostKeyVerifier, String username, String password,
        KeyPair keyPair, ClientAuthentication clientAuthentication, SftpConfiguration configuration,
        int version, int transferBufferSizeBytes, boolean pipelinedTransferEnabled, int pipelineWindowSize,
        boolean uploadedFileTimestampPreservingRequired, boolean downloadedFileTimestampPreservingRequired,
        File currentLocalDirectory, String currentRemoteDirectory, Logger logger,
        Set<FileTransferListener> listeners) {
        // The superclass stores the timeout in milliseconds; copy and rawConnector rebuild a Time
        // from that value.
        super(proxyType, proxyHost, proxyPort, proxyUsername, proxyPassword, hostname, port, timeout.toMillis(),
            username, password, transferBufferSizeBytes, false, 2, null, uploadedFileTimestampPreservingRequired,
            downloadedFileTimestampPreservingRequired, TimeZone.getDefault(), currentLocalDirectory, logger, listeners);
        this.socketTrafficClass = socketTrafficClass;
        this.tcpNoDelay = tcpNoDelay;
        Parameters.assertNotNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;
        this.keyPair = keyPair;
        this.clientAuthentication = clientAuthentication;
        Parameters.assertNotNull(configuration);
        this.configuration = configuration;
        Parameters.assertTrue(version == 3 || version == 4, "Unsupported version.");
        this.version = version;
        this.pipelinedTransferEnabled = pipelinedTransferEnabled;
        Parameters.assertGreater(pipelineWindowSize, 0L, "Bad pipeline window size.");
        this.pipelineWindowSize = pipelineWindowSize;
        Parameters.assertNotNull(currentRemoteDirectory);
        this.currentRemoteDirectory = currentRemoteDirectory;
    }

    /**
     * Builds from SshParameters with protocol 3, the default buffer, pipelining off with a window
     * of 8, no timestamp preserving and no listeners. The timeout is the larger of the connection
     * and reading timeouts, e.g. 30000 and 60000 ms give 60000 ms.
     */
    public SftpFileTransfer(SshParameters parameters, SftpConfiguration configuration, Logger logger) {
        this(parameters.getProxyType(), parameters.getProxyHost(), parameters.getProxyPort(),
            parameters.getProxyUsername(), parameters.getProxyPassword(), parameters.getHostname(),
            parameters.getPort(), Time.millis(Math.max(parameters.getConnectionTimeout(), parameters.getReadingTimeout())),
            parameters.getSocketTrafficClass(), parameters.getTcpNoDelay(), parameters.getHostKeyVerifier(), parameters.getUsername(),
            parameters.getPassword(), parameters.getKeyPair(), parameters.getClientAuthentication(), configuration, 3, DEFAULT_TRANSFER_BUFFER_SIZE, false, 8, false, false,
            DEFAULT_LOCAL_DIRECTORY, DEFAULT_REMOTE_DIRECTORY, logger, Collections.<FileTransferListener>emptySet());
    }

    public SftpFileTransfer(SshParameters parameters, SftpConfiguration configuration) {
        // Logs through a standard-output logger set to Level.OFF, so nothing is printed unless a
        // logger is supplied.
        this(parameters, configuration, DebugStreamLogger.systemOutLogger(Level.OFF));
    }

    public SftpFileTransfer(SshParameters parameters) {
        this(parameters, SftpConfiguration.defaultConfiguration());
    }

    public SftpFileTransfer(String host, int port, String username, String password) {
        // Password login on the given port with 60-second connection and reading timeouts and
        // HostKeyVerificationService.NULL as the host key check.
        this(new SshParameters(null, null, 0, null, null, host, port, DEFAULT_TIMEOUT.toMillis(), DEFAULT_TIMEOUT.toMillis(),
            null, null, HostKeyVerificationService.NULL, username, password, null, null));
    }

    public SftpFileTransfer(String host, String username, String password) {
        // Same as the port variant but always on port 22.
        this(new SshParameters(null, null, 0, null, null, host, DEFAULT_PORT, DEFAULT_TIMEOUT.toMillis(), DEFAULT_TIMEOUT.toMillis(),
            null, null, HostKeyVerificationService.NULL, username, password, null, null));
    }

    public SftpFileTransfer(String host, String username, String password, File keyFile) {
        // Like the three-argument form, but SshParameters also gets the key file, so public-key
        // authentication can be tried alongside the password.
        this(new SshParameters(null, null, 0, null, null, host, DEFAULT_PORT, DEFAULT_TIMEOUT.toMillis(), DEFAULT_TIMEOUT.toMillis(),
            null, null, HostKeyVerificationService.NULL, username, password, keyFile, "", null));
    }

    public SftpFileTransfer(String host, int port, String username, String password, SftpConfiguration configuration) {
        this(new SshParameters(null, null, 0, null, null, host, port, DEFAULT_TIMEOUT.toMillis(), DEFAULT_TIMEOUT.toMillis(),
            null, null, HostKeyVerificationService.NULL, username, password, null, null), configuration);
    }

    public Integer getSocketTrafficClass() {
        return socketTrafficClass;
    }

    public void setSocketTrafficClass(Integer value) {
        socketTrafficClass = value;
    }

    public Boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean value) {
        tcpNoDelay = value;
    }

    public HostKeyVerificationService getHostKeyVerifier() {
        return hostKeyVerifier;
    }

    /**
     * Null is rejected because initService hands this verifier to every new SessionConnector.
     */
    public void setHostKeyVerifier(HostKeyVerificationService value) {
        Parameters.assertNotNull(value);
        hostKeyVerifier = value;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair value) {
        keyPair = value;
    }

    /**
     * Loads the key pair from a file; any failure while reading or decoding becomes
     * IllegalArgumentException and leaves the old keyPair in place.
     */
    public void setKeyPair(File keyFile, String filePassword) {
        try {
            keyPair = KEY_ASSEMBLER.restoreKeyPair(keyFile, filePassword);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported key format.", e);
        }
    }

    public ClientAuthentication getClientAuthentication() {
        return clientAuthentication;
    }

    /**
     * A non-null value overrides the automatic choice that authentication makes from the password
     * and key pair.
     */
    public void setClientAuthentication(ClientAuthentication value) {
        clientAuthentication = value;
    }

    public SftpConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SftpConfiguration value) {
        Parameters.assertNotNull(value);
        configuration = value;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Checked the same way as in the constructor; the change takes effect at the next connect,
     * since initService reads it then.
     */
    public void setVersion(int value) {
        Parameters.assertTrue(value == 3 || value == 4, "Unsupported version.");
        version = value;
    }

    public boolean isPipelinedTransferEnabled() {
        return pipelinedTransferEnabled;
    }

    public void setPipelinedTransferEnabled(boolean value) {
        pipelinedTransferEnabled = value;
    }

    public int getPipelineWindowSize() {
        return pipelineWindowSize;
    }

    /**
     * Applies to services built after this call; a service that already exists keeps the window it
     * was given.
     */
    public void setPipelineWindowSize(int value) {
        Parameters.assertGreater(value, 0L, "Bad pipeline window size.");
        pipelineWindowSize = value;
    }

    //region FileTransfer
    @Override
    public Object getImplementation() {
        // Exposes the underlying file service, which is null before connect and after disconnect.
        return service;
    }

    @Override
    public FileTransfer copy() {
        // Creates an unconnected instance with the same settings, current directories, logger and
        // listener set; the new one has no service until its own connect.
        return new SftpFileTransfer(proxyType, proxyHost, proxyPort, proxyUsername, proxyPassword, hostname, port,
            Time.millis(timeout), socketTrafficClass, tcpNoDelay, hostKeyVerifier, username, password, keyPair, clientAuthentication, configuration,
            version, transferBufferSizeBytes, pipelinedTransferEnabled, pipelineWindowSize, uploadedFileTimestampPreservingRequired,
            downloadedFileTimestampPreservingRequired, currentLocalDirectory.toFile(), currentRemoteDirectory, logger, listeners);
    }

    @Override
    public SftpFileTransfer connect() throws FileTransferException {
        // Steps run in order: build the service, start it, canonicalise the remote directory, then
        // create the pool used by pipelined transfers. If any step fails, both the service and the
        // pool are disposed, so a failed connect leaves the object disconnected and able to retry.
        try {
            initService();
            service.start(null);
            // Replaces the stored directory with the name the server returns for it, so later
            // relative paths resolve against the server's own form of it.
            currentRemoteDirectory = service.infoAbout(currentRemoteDirectory, false).name;
            executorService = Executors.newCachedThreadPool(NamedThreadFactory.daemonsFactory("SFTP Transfer"));
            raiseEvent(new FileTransferConnectedEvent(this, hostname));
            return this;
        } catch (Exception e) {
            disposeService();
            disposeExecutorService();

            throw wrap(e);
        }
    }

    @Override
    public void disconnect() throws FileTransferException {
        // Returns early when not connected, so a second disconnect raises no second disconnected
        // event.
        if (service == null) {
            return;
        }

        disposeService();
        disposeExecutorService();
        raiseEvent(new FileTransferDisconnectedEvent(this, hostname));
    }

    @Override
    public boolean isConnected() {
        // All three checks are needed: service can exist but not be started yet, or be started
        // while the link is no longer available.
        return service != null && service.isStarted() && service.available();
    }

    @Override
    public String getDir() {
        return currentRemoteDirectory;
    }

    @Override
    public void setDir(String remoteDirectory) throws FileTransferException {
        // The new directory is committed only after the server reports it as a DIRECTORY, so a
        // missing path or a file leaves currentRemoteDirectory unchanged.
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            UnixFileType type = service.typeOf(remotePath, true);
            if (type != UnixFileType.DIRECTORY) {
                throw new Exception(String.format("Specified path '%s' is not a directory.", remoteDirectory));
            }
            this.currentRemoteDirectory = remotePath;
            raiseEvent(new FileTransferChangeDirEvent(this, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void setDirUp() throws FileTransferException {
        // Moves up by resolving ".." against the current directory and going through the same
        // directory check.
        setDir("..");
    }

    /**
     * Lists a directory, sorts the entries with PathInfo.NaturalComparator and then filters them
     * by name. The regex must match the whole name through String.matches, e.g. ".*\\.txt" keeps
     * "a.txt" but not "a.txt.bak". The result keeps the sorted order.
     */
    public Enumeration<FileTransferRemoteFile> getDirListing(String remoteDirectory, String regex) throws FileTransferException {
        try {

            String remotePath = resolveRemotePathFor(remoteDirectory);
            List<PathInfo> entries = service.listDirectory(remotePath);
            Collections.sort(entries, new PathInfo.NaturalComparator());

            Vector<FileTransferRemoteFile> files = new Vector<FileTransferRemoteFile>();
            for (PathInfo entry : entries) {
                if (entry.name.matches(regex)) {
                    files.add(fileFor(entry));
                }
            }

            return files.elements();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public Enumeration<FileTransferRemoteFile> getDirListing(String regex) throws FileTransferException {
        return getDirListing(currentRemoteDirectory, regex);
    }

    @Override
    public Vector<FileTransferRemoteFile> getRemoteFileList(String remoteDirectory) throws FileTransferException {
        // Delegates the recursive walk to RecursiveFileListOperation with "/" as the separator and
        // copies its result into a new Vector.
        return new Vector<FileTransferRemoteFile>(new RecursiveFileListOperation(remoteDirectory, FILE_SEPARATOR).applyTo(this).files());
    }

    @Override
    public void makeDirRecursive(String remoteDirectory) throws FileTransferException {
        // Creates each missing ancestor from the top down. The resolved path is split on "/", and
        // empty pieces from a leading or doubled separator are skipped. For example, "/data/in"
        // gives "", "data" and "in": the empty piece is skipped, "data" is checked and created if
        // missing, then its child "in". Directories get owner-only permissions, and one event is
        // raised for each directory created.
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            String elements[] = remotePath.split(FILE_SEPARATOR);
            String currentPath = "";

            for (String element : elements) {
                if (element.isEmpty()) {
                    continue;
                }
                currentPath = resolveRemotePathFor(currentPath, element);
                if (!exists(currentPath)) {
                    service.createDirectory(currentPath, PosixFilePermissions.ownerDirectoryPermissions());
                    raiseEvent(new FileTransferCreateDirEvent(this, currentPath, currentRemoteDirectory));
                }
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void deleteDir(String remoteDirectory) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            service.removeDirectory(remotePath);
            // The event carries the name as the caller gave it, not the resolved path.
            raiseEvent(new FileTransferDeleteDirEvent(this, remoteDirectory, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void deleteDir(String remoteDirectory, boolean recursive) throws FileTransferException {
        // Recursive removal is delegated to RecursiveDeleteOperation; otherwise only an empty
        // directory can be removed, through a single service call.
        if (recursive) {
            new RecursiveDeleteOperation(remoteDirectory).applyTo(this);
        } else {
            deleteDir(remoteDirectory);
        }
    }

    @Override
    public boolean exists(String remotePath) throws FileTransferException {
        try {
            String absoluteRemotePath = resolveRemotePathFor(remotePath);
            return service.exists(absoluteRemotePath);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public boolean isDirectory(String remotePath) throws FileTransferException {
        // Any type other than DIRECTORY, a symbolic link included if typeOf reports one, gives
        // false.
        UnixFileType type = getType(remotePath);
        return type == UnixFileType.DIRECTORY;
    }

    public UnixFileType getType(String remotePath) throws FileTransferException {
        try {
            String absoluteRemotePath = resolveRemotePathFor(remotePath);
            return service.typeOf(absoluteRemotePath, true);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public String getSymbolicLinkTargetPath(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // Returns the name field of the path info, which is what this method reports as the
            // link target.
            PathInfo pathInfo = service.infoAbout(remotePath, true);
            return pathInfo.name;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public long getFilesize(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            return service.sizeOf(remotePath, true);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public synchronized Date getFileCreationTimestamp(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // The service returns a millisecond count, which becomes the Date's epoch offset.
            long time = service.createTimeOf(remotePath, true);
            return new Date(time);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void setFileCreationTimestamp(String remoteFile, Date timestamp) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.createTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public synchronized Date getFileAccessTimestamp(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long time = service.accessTimeOf(remotePath, true);
            return new Date(time);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void setFileAccessTimestamp(String remoteFile, Date timestamp) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.accessTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public Date getFileTimestamp(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            return new Date(service.modificationTimeOf(remotePath, true));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void setFileTimestamp(String remoteFile, Date timestamp) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.modificationTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public int getFilePermissions(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // A server that sends no permission attributes gives null, which is turned into an
            // explicit exception rather than passed to the formatter.
            PosixFilePermissions permissions = service.permissionsOf(remotePath, false);
            if (permissions == null) {
                throw new FileTransferException("File permissions information is not available.");
            }
            // Converts the permission set to the integer form that setFilePermissions accepts back
            // through PosixFilePermissionsFormat.parse.
            return PosixFilePermissionsFormat.format(permissions);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void setFilePermissions(String remoteFile, int permissions) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            PosixFilePermissions filePermissions = PosixFilePermissionsFormat.parse(permissions);
            service.permissions(remotePath, filePermissions);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public boolean sameChecksum(File localFile, String remoteFile) throws FileTransferException {
        try {
            // Computes MD5 of the whole local file, asks the server for an "md5" hash of the
            // remote file from offset 0 to its current size, and compares the byte arrays. The
            // remote size comes from a separate getFilesize request.
            byte[] localFileHash = HashTools.hashOf(localFile, MD5.defaultHash());
            String remotePath = resolveRemotePathFor(remoteFile);
            byte[] remoteFileHash = service.hashOf(remotePath, 0L, getFilesize(remoteFile), 0, "md5").hash;
            return Arrays.equals(localFileHash, remoteFileHash);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public synchronized void createSymbolicLink(String remoteLinkFile, String remoteTargetFile) throws FileTransferException {
        try {
            String linkPath = resolveRemotePathFor(remoteLinkFile);
            String targetPath = resolveRemotePathFor(remoteTargetFile);
            service.createSymbolicLink(linkPath, targetPath);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void renameFile(String sourceRemoteFile, String destinationRemoteFile) throws FileTransferException {
        try {
            String sourcePath = resolveRemotePathFor(sourceRemoteFile);
            String destinationPath = resolveRemotePathFor(destinationRemoteFile);
            service.rename(sourcePath, destinationPath);
            raiseEvent(new FileTransferRenameFileEvent(this, sourceRemoteFile, destinationRemoteFile, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void deleteFile(String remoteFile) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.removeFile(remotePath);
            // Unlike deleteDir, this event carries the resolved path rather than the caller's
            // argument.
            raiseEvent(new FileTransferDeleteFileEvent(this, remotePath, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public File download(String localFile, String remoteFile) throws FileTransferException {
        // Size and modification time are read before the transfer. The size is the progress total,
        // and the time is applied to the local file only after the data is written. The stream is
        // closed in finally whether or not the transfer succeeds.
        CountingOutputStream out = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long length = service.sizeOf(remotePath, true);
            long modificationTime = service.modificationTimeOf(remotePath, true);
            File localPath = resolveLocalPathFor(localFile);
            out = new CountingOutputStream(FileOutputStream.streamFor(localPath, 0L, true));
            FileService.TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, localPath.getAbsolutePath(), 0L, length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                // The pipelined overload runs on executorService, so it relies on connect having
                // created that pool.
                service.readFile(remotePath, 0L, out, transferMode == 1, listener, executorService);
            } else {
                service.readFile(remotePath, 0L, out, transferMode == 1, listener);
            }
            // Reports the bytes actually written through the counting stream, not the size read
            // before the transfer.
            raiseDownloadEvent(remoteFile, localPath.getAbsolutePath(), out.writtenBytes(), Clock.elapsedSince(startTime));
            setModificationTime(localPath, modificationTime);
            return localPath;
        } catch (Exception e) {
            // The error event is raised before wrapping, so listeners hear of the failure even
            // when the caller catches the exception.
            raiseDownloadErrorEvent(remoteFile, localFile);
            throw wrap(e);
        } finally {
            IOTools.close(out);
        }
    }

    @Override
    public void resumeDownload(OutputStream out, String remoteFile, long remoteFileOffset) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // Progress total is the remaining length, e.g. a 10000-byte file resumed at 4000 gives
            // 6000. Each progress event reports 4000 plus the bytes transferred so far against
            // that 6000.
            long length = getFilesize(remotePath) - remoteFileOffset;
            CountingOutputStream countingOut = new CountingOutputStream(out);
            // There is no local file here, so the listener and the events carry an empty local
            // path.
            FileService.TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, "", remoteFileOffset,
                    length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.readFile(remotePath, remoteFileOffset, countingOut, transferMode == 1, listener, executorService);
            } else {
                service.readFile(remotePath, remoteFileOffset, countingOut, transferMode == 1, listener);
            }
            raiseDownloadEvent(remoteFile, "", countingOut.writtenBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseDownloadErrorEvent(remoteFile, "");
            throw wrap(e);
        }
    }

    @Override
    public void resumeDownload(String localFile, String remoteFile, long remoteFileOffset) throws FileTransferException {
        CountingOutputStream out = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long length = service.sizeOf(remotePath, true);
            long modificationTime = service.modificationTimeOf(remotePath, true);
            File localPath = resolveLocalPathFor(localFile);
            // The local stream is opened at the current length of the local file, or at 0 if it
            // does not exist, while the remote read starts at remoteFileOffset.
            out = new CountingOutputStream(FileOutputStream.streamFor(localPath, localPath.exists() ? localPath.length() : 0L, true));
            // Unlike the stream variant, the progress total here is the full remote size, not the
            // remaining part.
            FileService.TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, localPath.getAbsolutePath(), remoteFileOffset, length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.readFile(remotePath, remoteFileOffset, out, transferMode == 1, listener, executorService);
            } else {
                service.readFile(remotePath, remoteFileOffset, out, transferMode == 1, listener);
            }
            raiseDownloadEvent(remoteFile, localPath.getAbsolutePath(), out.writtenBytes(), Clock.elapsedSince(startTime));
            setModificationTime(localPath, modificationTime);
        } catch (Exception e) {
            raiseDownloadErrorEvent(remoteFile, localFile);
            throw wrap(e);
        } finally {
            IOTools.close(out);
        }
    }

    @Override
    public void downloadDir(String remoteDirectory, int retryAttempts, boolean checksumVerificationRequired,
        int threadCount) throws FileTransferException {
        // Attempts are retries plus one, never below one: 2 gives 3 attempts and -5 gives 1. A
        // thread count of 0 or less is passed as null. The field is assigned before applyTo so the
        // abort methods can reach the running operation.
        String remotePath = resolveRemotePathFor(remoteDirectory);
        downloadDirectoryOperation = new DownloadDirectoryOperation(FileTransferOperation.NULL, remotePath, checksumVerificationRequired,
            downloadedFileTimestampPreservingRequired, Math.max(retryAttempts + 1, 1), ATTEMPT_PERIOD,
            FILE_SEPARATOR, threadCount > 0 ? Integer.valueOf(threadCount) : null);
        downloadDirectoryOperation.applyTo(this);
    }

    @Override
    public void upload(File localFile, String remoteFile, boolean shouldAppend) throws FileTransferException {
        CountingInputStream in = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long length = localFile.length();
            // A remote offset is used only for an append under protocol 3 when the remote file
            // exists; e.g. appending to a 5000-byte remote file writes from offset 5000. In every
            // other case writing starts at 0.
            long remoteFileOffset = shouldAppend && version == DEFAULT_VERSION && exists(remoteFile) ?
                    getFilesize(remoteFile) :
                    0L;
            in = new CountingInputStream(FileInputStream.streamFor(localFile, 0L));
            FileService.TransferListener listener = uploadListener(remoteFile, currentRemoteDirectory, localFile
                    .getAbsolutePath(), 0L, length);
            long startTime = Clock.now();
            // Under protocol 4 an append uses the service's own appendFile and ignores the
            // computed offset.
            if (shouldAppend && version > DEFAULT_VERSION) {
                if (pipelinedTransferEnabled) {
                    service.appendFile(in, remotePath, transferMode == 1, listener, executorService);
                } else {
                    service.appendFile(in, remotePath, transferMode == 1, listener);
                }
            } else if (pipelinedTransferEnabled) {
                service.writeFile(in, remotePath, remoteFileOffset, transferMode == 1, listener, executorService);
            } else {
                service.writeFile(in, remotePath, remoteFileOffset, transferMode == 1, listener);
            }
            // The reported count is what the counting stream actually read from the local file.
            raiseUploadEvent(localFile.getAbsolutePath(), remoteFile, in.readBytes(), Clock.elapsedSince(startTime));
            // The local file's modification time is then applied to the remote file.
            safeSetModificationTime(localFile, remoteFile);
        } catch (Exception e) {
            raiseUploadErrorEvent(localFile.getAbsolutePath(), remoteFile);
            throw wrap(e);
        } finally {
            IOTools.close(in);
        }
    }

    @Override
    public String uploadUnique(InputStream in, String remoteFilePrefix) throws FileTransferException {
        try {
            // FindUniqueFilenameOperation first picks a name that starts with the prefix, then the
            // stream is uploaded without appending. The length given to upload is whatever
            // in.available() returns at that moment.
            String remoteFile = new FindUniqueFilenameOperation(remoteFilePrefix).applyTo(this).filename();
            upload(in, in.available(), remoteFile, false);
            return remoteFile;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void resumeUpload(InputStream in, long length, String remoteFile, long remoteFileOffset) throws FileTransferException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            CountingInputStream countingIn = new CountingInputStream(in);
            FileService.TransferListener listener = uploadListener(remoteFile, currentRemoteDirectory, "", remoteFileOffset, length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.writeFile(countingIn, remotePath, remoteFileOffset, transferMode == 1, listener, executorService);
            } else {
                service.writeFile(countingIn, remotePath, remoteFileOffset, transferMode == 1, listener);
            }
            raiseUploadEvent("", remoteFile, countingIn.readBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseUploadErrorEvent("", remoteFile);
            throw wrap(e);
        }
    }

    @Override
    public void resumeUpload(File localFile, String remoteFile, long localFileOffset) throws FileTransferException {
        CountingInputStream in = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // One offset serves both sides: the local file is read from localFileOffset and
            // written to the same remote offset. For example, a 10000-byte file resumed at 4000
            // sends 6000 bytes starting at remote offset 4000.
            long length = localFile.length() - localFileOffset;
            in = new CountingInputStream(FileInputStream.streamFor(localFile, localFileOffset));
            // The progress events for this variant use the local file's name rather than the
            // remote name.
            FileService.TransferListener listener = uploadListener(localFile.getName(), currentRemoteDirectory, localFile
                    .getAbsolutePath(), localFileOffset, length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.writeFile(in, remotePath, localFileOffset, transferMode == 1, listener, executorService);
            } else {
                service.writeFile(in, remotePath, localFileOffset, transferMode == 1, listener);
            }
            raiseUploadEvent(localFile.getAbsolutePath(), remoteFile, in.readBytes(), Clock.elapsedSince(startTime));
            safeSetModificationTime(localFile, remoteFile);
        } catch (Exception e) {
            raiseUploadErrorEvent(localFile.getAbsolutePath(), remoteFile);
            throw wrap(e);
        } finally {
            IOTools.close(in);
        }
    }

    @Override
    public void uploadDir(File localDirectory, int retryAttempts, boolean checksumVerificationRequired,
        String tempFileExtension, int threadCount) throws FileTransferException {
        // Attempts and thread count follow the same rules as in downloadDir; the field is set
        // before applyTo so abortUploadThreads can cancel this run.
        uploadDirectoryOperation = new UploadDirectoryOperation(FileTransferOperation.NULL, localDirectory, tempFileExtension,
            checksumVerificationRequired, uploadedFileTimestampPreservingRequired, Math.max(retryAttempts + 1, 1),
            ATTEMPT_PERIOD, threadCount > 0 ? Integer.valueOf(threadCount) : null);
        uploadDirectoryOperation.applyTo((this));
    }

    @Override
    public void interrupt() {
        // Besides the superclass interrupt, any transfer running in the service is cancelled; it
        // does nothing to the service when not connected.
        super.interrupt();
        if (service != null) {
            service.cancelTransferOperation();
        }
    }

    @Override
    public void abortUploadThreads() {
        // The volatile field is read once into a local, so the null check and the cancel act on
        // the same operation even if another thread starts a new one in between.
        UploadDirectoryOperation operation = uploadDirectoryOperation;
        if (operation != null) {
            operation.cancel();
        }
    }

    @Override
    public void abortUploadThread(String remoteFile) {
        UploadDirectoryOperation operation = uploadDirectoryOperation;
        if (operation != null) {
            // The upload operation identifies its entries by File, so the name is wrapped in a
            // File before cancel.
            operation.cancel(new File(remoteFile));
        }
    }

    @Override
    public void abortDownloadThreads() {
        DownloadDirectoryOperation operation = downloadDirectoryOperation;
        if (operation != null) {
            operation.cancel();
        }
    }

    @Override
    public void abortDownloadThread(String remoteFile) {
        DownloadDirectoryOperation operation = downloadDirectoryOperation;
        if (operation != null) {
            operation.cancel(remoteFile);
        }
    }
    //endregion

    //region Utilities
    protected void initService() throws Exception {
        // Builds a new service on each connect. The SSH session is set up from the configuration's
        // transport factories, window and packet sizes, the host key verifier and the chosen
        // authentication, over a raw connector.
        ClientAuthentication authentication = authentication();
        Connector<SyncRawConnection> rawConnector = rawConnector();
        Connector<SessionConnection> connector = new SessionConnector(rawConnector,
            configuration.sshConfiguration.identificationString, configuration.sshConfiguration.keyExchangeFactory,
            configuration.sshConfiguration.encryptionFactory, configuration.sshConfiguration.macFactory,
            configuration.sshConfiguration.compressionFactory, hostKeyVerifier, authentication,
            configuration.sshConfiguration.initialWindowSize, configuration.sshConfiguration.maxPacketSize, logger);
        if (version == 4) {
            // The protocol-4 service is given the platform line ending as US-ASCII bytes, or CRLF
            // if the property is not set.
            byte[] systemEol = System.getProperty("line.separator", new String(DEFAULT_EOL)).getBytes(StandardCharsets.US_ASCII);
            service = new SftpFileService4(connector, transferBufferSizeBytes, configuration.subsystemResponseRequired,
                systemEol, pipelineWindowSize, logger);
        } else {
            service = new SftpFileService3(connector, transferBufferSizeBytes, configuration.subsystemResponseRequired,
                pipelineWindowSize, logger);
        }
    }

    /**
     * Clears the field after disposing, so isConnected returns false and disconnect becomes a
     * no-op.
     */
    protected void disposeService() {
        if (service != null) {
            service.dispose();
            service = null;
        }
    }

    protected Connector<SyncRawConnection> rawConnector() {
        // Connection and socket settings share the superclass timeout; the traffic class and
        // TCP_NODELAY values may be null.
        ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor(new TransportAddress(hostname,
            port), timeout);
        SocketParameters socketParameters = new SocketParameters(true, null, null, socketTrafficClass, tcpNoDelay,
            null, null, Time.millis(timeout));
        // A proxy is used only when both the proxy type and host are set; a type with no host
        // falls back to a direct socket.
        if (proxyType != null && proxyHost != null) {
            ProxyDescriptor proxyDescriptor = new ProxyDescriptor(proxyHost, proxyPort, proxyUsername, proxyPassword);
            ProxyService proxyService = Proxy.serviceFor(proxyType);
            return new ProxySocketConnector(proxyDescriptor, proxyService, connectionDescriptor, socketParameters);
        }
        return new SocketConnector(connectionDescriptor, socketParameters);
    }

    protected ClientAuthentication authentication() {
        // An explicit authentication always wins. Otherwise the order is public key, then
        // password, then keyboard-interactive when both credentials exist. With one credential
        // only, that credential's methods are used, and with none the "none" method is used.
        if (clientAuthentication != null) {
            return clientAuthentication;
        }

        // Keyboard-interactive prompts that mention a password are answered with the password.
        if (password != null && keyPair != null) {
            return new ComponentClientAuthentication(
                PublicKeyClientAuthentication.defaultAuthentication(username, keyPair),
                PasswordClientAuthentication.defaultAuthentication(username, password),
                KeyboardInteractiveRegexClientAuthentication.defaultAuthentication(username,
                    new KeyboardInteractiveRegexClientAuthentication.Entry(".*[pP][aA][sS][sS][wW][oO][rR][dD].*",
                        password)));
        } else if (password != null) {
            return new ComponentClientAuthentication(
                PasswordClientAuthentication.defaultAuthentication(username, password),
                KeyboardInteractiveRegexClientAuthentication.defaultAuthentication(username,
                    new KeyboardInteractiveRegexClientAuthentication.Entry(".*[pP][aA][sS][sS][wW][oO][rR][dD].*",
                        password)));
        } else if (keyPair != null) {
            return PublicKeyClientAuthentication.defaultAuthentication(username, keyPair);
        } else {
            return NoneClientAuthentication.defaultAuthentication(username);
        }
    }

    /**
     * All path joining goes through PathTools.resolve, which combines a base directory and a path.
     */
    private String resolveRemotePathFor(String directory, String path) {
        return PathTools.resolve(directory, path);
    }

    /**
     * Resolves against currentRemoteDirectory, so every operation after setDir uses the new base.
     */
    private String resolveRemotePathFor(String path) {
        return resolveRemotePathFor(currentRemoteDirectory, path);
    }

    private FileTransferRemoteFile fileFor(PathInfo entry) {
        // The second constructor argument is always an empty string here, and the modification
        // time is treated as epoch milliseconds.
        return new FileTransferRemoteFile(entry.name, "", entry.directory(), entry.link(), entry.size,
            new Date(entry.modificationTime), entry.readable(), entry.writable());
    }

    private FileService.TransferListener downloadListener(final String fileName, final String path, final String localFilePath,
        final long startBytes, final long totalBytes) {
        // Mode 1 marks a download and mode 0 an upload in the progress events; the same values are
        // used for the error events below.
        return new TransferProgressListener(fileName, path, localFilePath, 1,
                startBytes, totalBytes);
    }

    private FileService.TransferListener uploadListener(final String fileName, final String path, final String localFilePath,
        final long startBytes, final long totalBytes) {
        return new TransferProgressListener(fileName, path, localFilePath, 0,
                startBytes, totalBytes);
    }

    private void raiseDownloadEvent(String remoteFile, String localPath, long transferredBytes, long takenTime) {
        raiseEvent(new FileTransferDownloadEvent(this, remoteFile, currentRemoteDirectory, localPath, transferredBytes,
            takenTime));
    }

    private void raiseDownloadErrorEvent(String remoteFile, String localPath) {
        raiseEvent(new FileTransferErrorEvent(this, remoteFile, currentRemoteDirectory, localPath,
            1));
    }

    private void raiseUploadEvent(String localPath, String remoteFile, long transferredBytes, long takenTime) {
        raiseEvent(new FileTransferUploadEvent(this, remoteFile, currentRemoteDirectory, localPath, transferredBytes,
            takenTime));
    }

    private void raiseUploadErrorEvent(String localPath, String remoteFile) {
        raiseEvent(new FileTransferErrorEvent(this, remoteFile, currentRemoteDirectory, localPath,
            0));
    }

    /**
     * Checks in order: the exception itself being a server exception, then its direct cause, then
     * an InvalidCredentialsException two levels down, which becomes
     * FileTransferAuthenticationException. Anything else goes through FileTransferException.wrap.
     */
    private FileTransferException wrap(Throwable e) {
        if (e instanceof FileService.ServerException) {
            return wrap((FileService.ServerException) e);
        } else if (e.getCause() instanceof FileService.ServerException) {
            return wrap((FileService.ServerException) e.getCause());
        } else if (e.getCause() != null && e.getCause().getCause() instanceof ClientAuthentication.InvalidCredentialsException) {
            return new FileTransferAuthenticationException();
        }
        return FileTransferException.wrap(e);
    }

    private FileTransferException wrap(FileService.ServerException e) {
        // Only status 3 gets its own type; every other server status is wrapped as a plain
        // FileTransferException with the server exception as cause.
        if (SSH_FX_PERMISSION_DENIED == e.code) {
            return new FileTransferDeniedException();
        } else {
            return new FileTransferException(e);
        }
    }

    /**
     * Turns the service's progress callbacks into FileTransferProgressEvent objects raised on the
     * enclosing transfer. Byte counts are offset by the starting position, so a resumed transfer
     * reports absolute progress.
     */
    private class TransferProgressListener implements FileService.TransferListener {
        private final String fileName;
        private final String path;
        private final String localFilePath;
        private final int mode;
        private final long startBytes;
        private final long totalBytes;

        private TransferProgressListener(String fileName, String path, String localFilePath, int mode, long startBytes,
            long totalBytes) {
            this.fileName = fileName;
            this.path = path;
            this.localFilePath = localFilePath;
            this.mode = mode;
            this.startBytes = startBytes;
            this.totalBytes = totalBytes;
        }

        @Override
        public void onTransferProgress(long transferredBytes) {
            // Reports startBytes plus the bytes transferred so far, e.g. 4000 plus 1500 gives
            // 5500, always against the fixed totalBytes.
            raiseEvent(new FileTransferProgressEvent(SftpFileTransfer.this, fileName, path, localFilePath, mode,
                    startBytes + transferredBytes, 0L, totalBytes));
        }
    }
    //endregion
}
