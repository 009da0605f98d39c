package com.elrorio.inet.sftp;

import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.sftp.events.SftpChangeDirEvent;
import com.elrorio.inet.sftp.events.SftpConnectedEvent;
import com.elrorio.inet.sftp.events.SftpCreateDirEvent;
import com.elrorio.inet.sftp.events.SftpDeleteDirEvent;
import com.elrorio.inet.sftp.events.SftpDeleteFileEvent;
import com.elrorio.inet.sftp.events.SftpDisconnectedEvent;
import com.elrorio.inet.sftp.events.SftpDownloadEvent;
import com.elrorio.inet.sftp.events.SftpErrorEvent;
import com.elrorio.inet.sftp.events.SftpEvent;
import com.elrorio.inet.sftp.events.SftpListener;
import com.elrorio.inet.sftp.events.SftpProgressEvent;
import com.elrorio.inet.sftp.events.SftpRenameFileEvent;
import com.elrorio.inet.sftp.events.SftpUploadEvent;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.KeyboardInteractiveRegexClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Clock;
import com.elrorio.util.FileTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.NamedThreadFactory;
import com.elrorio.util.Parameters;
import com.elrorio.util.StringTools;
import com.elrorio.util.SuppressObfuscation;
import com.elrorio.util.Time;
import com.elrorio.util.collections.Tree;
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
import com.elrorio.util.service.Service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sftp client that can transfer files with SFTP servers using versions 3 and 4 of the SFTP protocol.
 *
 * <p>It is possible to change default configuration (supported algorithms). In order to do this you
 * should create {@link com.elrorio.inet.sftp.SftpConfiguration} with the required parameters and pass it to this
 * client in constructor.
 *
 * <p>Default transfer mode is binary.
 *
 * @see com.elrorio.inet.sftp.SftpConfiguration
 */
public class Sftp implements AutoCloseable {

    /**
     * Version #3.
     */
    public static final int DEFAULT_VERSION = 3;

    /**
     * Auto mode: allows server to decide what transfer mode will be used.
     */
    public static final int AUTO = 0;

    /**
     * ASCII mode.
     */
    public static final int ASCII = 1;

    /**
     * Binary mode.
     */
    public static final int BINARY = 2;

    private static final File DEFAULT_LOCAL_DIRECTORY = new File(".");
    private static final String DEFAULT_REMOTE_DIRECTORY = ".";

    private static final int DEFAULT_BUFFER_SIZE = 32_750;

    private static final int DEFAULT_PIPELINE_WINDOW_SIZE = 8;

    private static final String FILE_SEPARATOR = "/";

    private static final int SSH_FX_NO_SUCH_FILE = 2;
    private static final int SSH_FX_PERMISSION_DENIED = 3;

    private static final byte[] DEFAULT_EOL = {13, 10};

    private SshParameters parameters;
    private SftpConfiguration configuration;

    private int version;

    private boolean automaticVersionLoweringEnabled;

    private boolean pipelinedTransferEnabled;

    private String endOfLine;

    private Path currentLocalDirectory;
    private String currentRemoteDirectory;

    private final Logger logger;
    private final Set<SftpListener> listeners;
    private final SshHostKeys hostKeys;

    private int downloadBufferSizeBytes;
    private int uploadBufferSizeBytes;
    private int pipelineWindowSize;

    private int mode;

    private volatile boolean interrupted;

    private ExecutorService executorService;
    private FileService service;

    private volatile UploadDirectoryOperation uploadDirectoryOperation;
    private volatile DownloadDirectoryOperation downloadDirectoryOperation;

    /**
     * Clears SOCKS proxy settings stored in JVM system properties.
     *
     * @see com.elrorio.inet.sftp.SftpConfiguration#defaultConfiguration()
     * @see #setProxyAuthentication(String, String)
     * @see #setProxyHost(String, int)
     */
    public static void clearProxySettings() {
        // These are JVM-wide system properties, so clearing them affects every socket in the
        // process, not only this client.
        Properties props = System.getProperties();
        props.remove("socksProxyHost");
        props.remove("socksProxyPort");
        props.remove("java.net.socks.username");
        props.remove("java.net.socks.password");
        System.setProperties(props);
    }

    /**
     * Constructs SFTP client.
     *
     * @param parameters                  configuration parameters to be used for connection with SFTP server, must not be {@code null}
     * @param configuration               value to set for supported algorithms, must not be {@code null}
     * @param version                     version of SFTP protocol, must be either 4 or 3 (default)
     * @param currentLocalDirectory       current local directory, must exist
     * @param currentRemoteDirectory      current remote directory, must not be {@code null}
     * @param transferBufferSizeBytes     transfer buffer size in bytes
     * @param pipelineWindowSize          pipeline window size, must be greater than 0
     * @param logger                      logger, must not be {@code null}
     * @see com.elrorio.inet.sftp.SftpConfiguration
     * @see #DEFAULT_VERSION
     */
    public Sftp(SshParameters parameters, SftpConfiguration configuration, int version, File currentLocalDirectory,
                String currentRemoteDirectory, int transferBufferSizeBytes, int pipelineWindowSize,
                Logger logger) {
        assertLicenseValid();
        Parameters.assertNotNull(parameters);
        this.parameters = parameters;
        Parameters.assertNotNull(configuration);
        this.configuration = configuration;
        // Only versions 3 and 4 are accepted. The local directory must already exist when the
        // client is built.
        Parameters.assertTrue(version == 3 || version == 4, "Unsupported version.");
        this.version = version;
        Parameters.assertTrue(currentLocalDirectory.isDirectory(), "Bad local directory.");
        // Stored normalized, e.g. "./a/../b" becomes "b".
        this.currentLocalDirectory = currentLocalDirectory.toPath().normalize();
        Parameters.assertNotNull(currentRemoteDirectory);
        this.currentRemoteDirectory = currentRemoteDirectory;
        // Both directions start with the same block size; the setters change them separately.
        this.downloadBufferSizeBytes = transferBufferSizeBytes;
        this.uploadBufferSizeBytes = transferBufferSizeBytes;
        Parameters.assertGreater(pipelineWindowSize, 0, "Bad pipeline window size.");
        this.pipelineWindowSize = pipelineWindowSize;
        this.mode = BINARY;
        Parameters.assertNotNull(logger);
        this.logger = logger;
        // With a copy-on-write set, a listener added twice is kept once, and raiseEvent can
        // iterate while another thread adds or removes listeners.
        this.listeners = new CopyOnWriteArraySet<SftpListener>();
        this.hostKeys = new SshHostKeys();
    }

    /**
     * Constructs SFTP client providing values for basic configuration parameters.
     *
     * @param parameters            configuration parameters to be used for connection with SFTP server, must not be {@code null}
     * @param currentLocalDirectory current local directory, must exist
     * @param configuration         value to set for supported algorithms, must not be {@code null}
     * @see com.elrorio.inet.sftp.SftpConfiguration
     */
    public Sftp(SshParameters parameters, File currentLocalDirectory, SftpConfiguration configuration) {
        this(parameters, configuration, DEFAULT_VERSION, currentLocalDirectory, DEFAULT_REMOTE_DIRECTORY,
                DEFAULT_BUFFER_SIZE, DEFAULT_PIPELINE_WINDOW_SIZE,
                DebugStreamLogger.systemOutLogger(Level.OFF));
    }

    /**
     * Constructs SFTP client providing values for basic configuration parameters. Current local directory
     * will be set to the current directory.
     *
     * @param parameters    configuration parameters to be used for connection with SFTP server, must not be {@code null}
     * @param configuration value to set for supported algorithms, must not be {@code null}
     * @see com.elrorio.inet.sftp.SftpConfiguration
     */
    public Sftp(SshParameters parameters, SftpConfiguration configuration) {
        this(parameters, DEFAULT_LOCAL_DIRECTORY, configuration);
    }

    /**
     * Constructs SFTP client providing values for basic configuration parameters. Default configuration of supported
     * algorithms will be used.
     *
     * @param parameters            configuration parameters to be used for connection with SFTP server, must not be {@code null}
     * @param currentLocalDirectory current local directory, must exist
     * @see com.elrorio.inet.sftp.SftpConfiguration
     */
    public Sftp(SshParameters parameters, File currentLocalDirectory) {
        this(parameters, currentLocalDirectory, SftpConfiguration.defaultConfiguration());
    }

    /**
     * Constructs SFTP client providing values for basic configuration parameters. Current local directory will be
     * set to the current directory. Default configuration of supported algorithms will be used.
     *
     * @param parameters configuration parameters to be used for connection with SFTP server, must not be {@code null}
     */
    public Sftp(SshParameters parameters) {
        this(parameters, DEFAULT_LOCAL_DIRECTORY);
    }

    /**
     * Gets configuration parameters.
     *
     * @return the configuration parameters
     */
    public com.elrorio.inet.ssh.util.SshParameters getSshParameters() {
        return getParameters();
    }

    /**
     * Gets the configuration parameters.
     *
     * @return the configuration parameters
     */
    public com.elrorio.inet.ssh.util.SshParameters getParameters() {
        return parameters;
    }

    /**
     * Sets the configuration parameters.
     *
     * @param value the configuration parameters to set, must not be {@code null}
     */
    public void setParameters(com.elrorio.inet.ssh.util.SshParameters value) {
        Parameters.assertNotNull(value);
        this.parameters = value;
    }

    /**
     * Gets the value of supported algorithms.
     *
     * @return the value of supported algorithms
     */
    public com.elrorio.inet.sftp.SftpConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Sets the value of supported algorithms.
     *
     * @param value the value of supported algorithms to set, must not be {@code null}
     */
    public void setConfiguration(com.elrorio.inet.sftp.SftpConfiguration value) {
        Parameters.assertNotNull(value);
        this.configuration = value;
    }

    /**
     * Gets the version of protocol.
     *
     * @return the version of protocol
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the version of protocol.
     *
     * @param value the version of protocol to set
     */
    public void setVersion(int value) {
        Parameters.assertTrue(value == 3 || value == 4, "Unsupported version.");
        this.version = value;
    }

    /**
     * Determines if automatic version lowering mode is enabled.
     *
     * @return {@code true} - if this client will lower version of protocol to 3 in case if server refused to work
     * with version 4, {@code false} - otherwise
     */
    public boolean isAutomaticVersionLoweringEnabled() {
        return automaticVersionLoweringEnabled;
    }

    /**
     * Sets automatic version lowering mode value.
     *
     * @param value value to set for automatic version lowering mode
     */
    public void setAutomaticVersionLoweringEnabled(boolean value) {
        this.automaticVersionLoweringEnabled = value;
    }

    /**
     * Sets proxy type.
     *
     * @param proxyType proxy type to set
     */
    public void setProxyType(String proxyType) {
        // The proxy setters write into the parameters object that copies made by copy() also
        // share. They apply at the next connect.
        parameters.setProxyType(proxyType);
    }

    /**
     * Sets proxy authentication values.
     *
     * @param proxyUsername proxy username to set
     * @param proxyPassword proxy password to set
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        parameters.setProxyUsername(proxyUsername);
        parameters.setProxyPassword(proxyPassword);
    }

    /**
     * Sets proxy host and proxy port.
     *
     * @param proxyHostname proxy hostname to set, must be a valid IP address or hostname
     * @param proxyPort     proxy TCP port to set
     */
    public void setProxyHost(String proxyHostname, int proxyPort) {
        parameters.setProxyHost(proxyHostname);
        parameters.setProxyPort(proxyPort);
    }

    /**
     * Gets connection timeout in milliseconds.
     *
     * @return connection timeout in milliseconds
     * @see com.elrorio.inet.sftp.Sftp#setTimeout(long)
     */
    public long getTimeout() {
        return parameters.getConnectionTimeout();
    }

    /**
     * Sets connection timeout in milliseconds. Also sets socket reading timeout to the same value.
     *
     * @param timeout connection and reading timeout in milliseconds
     * @see com.elrorio.inet.sftp.Sftp#getTimeout()
     */
    public void setTimeout(long timeout) {
        parameters.setConnectionTimeout(timeout);
        // The new values are used at the next connect; an open session keeps its socket settings.
        parameters.setReadingTimeout(timeout);
    }

    /**
     * Gets current transfer mode.
     *
     * @return the current mode determined by constant fields
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the transfer mode to text mode.
     */
    public void setAscii() {
        mode = ASCII;
    }

    /**
     * Sets the transfer mode to binary mode.
     */
    public void setBinary() {
        mode = BINARY;
    }

    /**
     * Sets auto transfer mode value.
     *
     * @param auto value to set for auto transfer mode
     */
    public void setAuto(boolean auto) {
        // false always selects binary, even if ASCII was set before.
        mode = auto ? 0 : 2;
    }

    /**
     * Gets maximum size (in bytes) of upload operation data chunks.
     * Same as {@link #getUploadBlockSize()}.
     *
     * @return the max chunk size
     */
    public int getBlockSize() {
        return getUploadBlockSize();
    }

    /**
     * Sets maximum size (in bytes) of upload operation data chunks.
     * Same as {@link #setUploadBlockSize(int)}.
     *
     * @param blockSize the block size to set
     */
    public void setBlockSize(int blockSize) {
        setUploadBlockSize(blockSize);
    }

    /**
     * Gets maximum size (in bytes) of upload operation data chunks.
     *
     * @return the max size (in bytes) of upload operation data chunks.
     */
    public int getUploadBlockSize() {
        return uploadBufferSizeBytes;
    }

    /**
     * Sets maximum size (in bytes) of upload operation data chunks.
     *
     * @param value value to set for maximum size (in bytes) of upload operation data chunks
     */
    public void setUploadBlockSize(int value) {
        uploadBufferSizeBytes = value;
    }

    /**
     * Gets maximum size (in bytes) of download operation data chunks.
     *
     * @return the max size (in bytes) of download operation data chunks.
     */
    public int getDownloadBlockSize() {
        return downloadBufferSizeBytes;
    }

    /**
     * Sets maximum size (in bytes) of download operation data chunks.
     *
     * @param blockSize value to set for maximum size (in bytes) of download operation data chunks
     */
    public void setDownloadBlockSize(int blockSize) {
        downloadBufferSizeBytes = blockSize;
    }

    /**
     * Sets maximum size (in bytes) of send buffer of socket.
     *
     * <p>It does nothing.
     *
     * @param value value to set for maximum size (in bytes) of send buffer of socket
     */
    public void setSendBufferSize(int value) {
    }

    /**
     * Sets maximum size (in bytes) of receive buffer of socket.
     *
     * <p>It does nothing.
     *
     * @param value value to set for maximum size (in bytes) of receive buffer of socket
     */
    public void setReceiveBufferSize(int value) {
    }

    /**
     * Determines if pipelined transfer is enabled.
     *
     * @return {@code true} if pipelined transfer is enabled, {@code false} - otherwise
     */
    public boolean isPipelinedTransferEnabled() {
        return pipelinedTransferEnabled;
    }

    /**
     * Sets pipelined transfer enabled value.
     *
     * @param value value to set for pipelined transfer enabled value
     */
    public void setPipelinedTransferEnabled(boolean value) {
        pipelinedTransferEnabled = value;
    }

    /**
     * Gets pipeline window size.
     *
     * @return the pipeline window size
     */
    public int getPipelineWindowSize() {
        return pipelineWindowSize;
    }

    /**
     * Sets pipeline window size.
     *
     * @param value pipeline window size to set
     */
    public void setPipelineWindowSize(int value) {
        Parameters.assertGreater(pipelineWindowSize, 0, "Bad pipeline window size.");
        this.pipelineWindowSize = value;
    }

    /**
     * Sets the end of line.
     *
     * @param value the end of line to set
     */
    public void setLineTerminator(String value) {
        this.endOfLine = value;

        // Only a running version 4 service takes the new terminator at once. Otherwise the value
        // is only stored and initService reads it at the next connect. A null or empty value is
        // stored but never pushed to the service.
        if (null != endOfLine && !endOfLine.isEmpty() && service instanceof SftpFileService4) {
            ((SftpFileService4) service).systemEol(endOfLine.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Gets the end of line.
     *
     * @return the end of line
     */
    public String getLineTerminator() {
        return endOfLine;
    }

    /**
     * Gets the level of logging.
     *
     * @return the level of logging
     */
    public Level getLogLevel() {
        return logger.getLevel();
    }

    /**
     * Sets the level of logging.
     *
     * @param level the level of logging to set, must be one of: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER,
     *              FINEST, or ALL
     */
    public void setLogLevel(Level level) {
        logger.setLevel(level);
    }

    /**
     * Determines if debugging is enabled.
     *
     * @return {@code true} if debugging is enabled, {@code false} - otherwise
     */
    public boolean getDebug() {
        // Only FINEST counts as debug; any other level, however verbose, reports false.
        return logger.getLevel() == Level.FINEST;
    }

    /**
     * Sets debug value.
     *
     * @param value the debug value to set
     */
    public void setDebug(boolean value) {
        logger.setLevel(value ? Level.FINEST : Level.OFF);
    }

    /**
     * Disables file access logging.
     */
    public void disableFileAccessLogging() {
        // Sets a JVM-wide logger level, so this affects every client in the process.
        Logger.getLogger("com.elrorio.util").setLevel(Level.OFF);
    }

    /**
     * Enables file access logging.
     */
    public void enableFileAccessLogging() {
        Logger.getLogger("com.elrorio.util").setLevel(Level.WARNING);
    }

    /**
     * Gets the debug stream.
     *
     * @return the debug stream
     */
    public PrintStream getDebugStream() {
        // Returns null when the logger is not a DebugStreamLogger; in that case setDebugStream
        // does nothing.
        return (logger instanceof DebugStreamLogger) ? (PrintStream) ((DebugStreamLogger) logger).stream() : null;
    }

    /**
     * Sets the debug stream.
     *
     * @param value the debug stream to set
     */
    public void setDebugStream(PrintStream value) {
        if (logger instanceof DebugStreamLogger) {
            DebugStreamLogger debugStreamLogger = (DebugStreamLogger) logger;
            debugStreamLogger.stream(value);
        }
    }

    /**
     * Adds preconfigured listeners of an SFTP events to the client.
     * Handler methods of the listeners will be invoked on various SFTP events that are raised by the client.
     *
     * @param listener the listener used for SFTP events, must not be {@code null}
     * @see SftpListener
     * @see #removeSftpListener(com.elrorio.inet.sftp.events.SftpListener)
     */
    public void addSftpListener(SftpListener listener) {
        Parameters.assertNotNull(listener);
        listeners.add(listener);
    }

    /**
     * Removes listener of an SFTP events from the client.
     *
     * @param listener the listener used for SFTP events
     * @see SftpListener
     * @see #addSftpListener(com.elrorio.inet.sftp.events.SftpListener)
     */
    public void removeSftpListener(SftpListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gets collection of host keys.
     *
     * @return collection of host keys
     */
    public SshHostKeys getHostKeys() {
        return hostKeys;
    }

    /**
     * Gets current local directory to which local files will be save when file is being downloaded from the server.
     *
     * <p><b>Note:</b> If user does not provide specific path target file or when only file name is provided to upload a
     * file to server, then relative path is resolved with respect to this directory.
     *
     * @return the current local directory
     * @see #setLocalDir(java.io.File)
     */
    public File getLocalDir() {
        return currentLocalDirectory.toFile();
    }

    /**
     * Sets current local directory to which local files will be save when file is being downloaded from the server.
     *
     * <p><b>Note:</b> If user does not provide specific path target file or when only file name is provided to upload a
     * file to server, then relative path is resolved with respect to this directory.
     *
     * @param value the local directory to set, must exist
     * @see #getLocalDir()
     */
    public void setLocalDir(File value) {
        // The directory must exist now; it is stored normalized.
        Parameters.assertTrue(value.isDirectory(), "Invalid local directory.");
        this.currentLocalDirectory = value.toPath().normalize();
    }

    /**
     * Returns the listing of current local directory.
     *
     * @param regex the regular expression that should be applied to filenames of files in the listing
     * @return the current local directory listing
     */
    public Enumeration getLocalDirListing(final String regex) {
        File[] files = currentLocalDirectory.toFile().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // matches() must cover the whole file name, e.g. "a.*" matches "abc", but "b" does
                // not match "bc".
                return pathname.getName().matches(regex);
            }
        });
        // listFiles returns null when the directory cannot be read; an empty enumeration is
        // returned instead.
        return (files != null) ? Collections.enumeration(Arrays.asList(files)) : new Vector().elements();
    }

    /**
     * Gets listing of the current local directory.
     *
     * @return the current local directory listing
     */
    public synchronized Enumeration getLocalDirListing() {
        // ".+" matches every non-empty name.
        return getLocalDirListing(".+");
    }

    /**
     * Create specified new local directory.
     *
     * @param localDirectory the path of new local directory
     * @return file reference to newly created local directory
     * @throws SftpException if the directory cannot be created
     */
    public File makeLocalDir(String localDirectory) throws SftpException {
        try {
            // createDirectories also succeeds when the directory already exists.
            Path localPath = currentLocalDirectory.resolve(localDirectory);
            return Files.createDirectories(localPath).toFile();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Connect client with server and setup transfer parameters that are required to start file transfer operation.
     *
     * @return this client
     * @throws SftpException in case of any I/O errors during connect
     */
    public synchronized Sftp connect() throws SftpException {
        try {
            startService();
            // initService builds only these two classes, so the cast picks the session connection
            // of whichever one was built.
            SessionConnection sessionConnection = (service instanceof SftpFileService4)
                    ? ((SftpFileService4) service).sessionConnection()
                    : ((SftpFileService3) service).sessionConnection();
            // The server's host key is recorded under the address the hostname resolves to, which
            // costs a name lookup on every connect.
            hostKeys.put(InetAddress.getByName(parameters.getHostname()), sessionConnection.hostKey());
            // Replaces the starting remote directory ("." by default) with the name the server
            // reports for it, so later relative paths resolve against that name.
            currentRemoteDirectory = service.infoAbout(currentRemoteDirectory, false).name;
            // The transfer pool exists only while connected. Pipelined transfers and the piped
            // streams submit to it, so they need a prior connect.
            executorService = Executors.newCachedThreadPool(NamedThreadFactory.daemonsFactory("SFTP Transfer"));
            raiseEvent(new SftpConnectedEvent(this, parameters.getHostname(), parameters.getPort()));
            return this;
        } catch (Exception e) {
            // Any failure tears down both the half-started service and the pool, so a failed
            // connect leaves the client in the same state as a disconnected one.
            disposeService();
            shutdownExecutorService();
            throw wrap(e);
        }
    }

    /**
     * Disconnect this client from server. Will be no effect if client was already disconnected.
     */
    public synchronized void disconnect() {
        // A repeated call, or a call before any connect, returns here and raises no disconnect
        // event.
        if (service == null || !service.isStarted()) {
            return;
        }
        disposeService();
        shutdownExecutorService();
        raiseEvent(new SftpDisconnectedEvent(this, parameters.getHostname(), parameters.getPort()));
    }

    /**
     * Calls {@link #disconnect()} method.
     */
    @Override
    public void close() {
        disconnect();
    }

    /**
     * Tells whether this client is currently connected.
     *
     * @return {@code true} if, and only if, this client currently is connected
     */
    public synchronized boolean isConnected() {
        // Unlike assertConnected, this also asks the service whether it is still available. A
        // started but unavailable service counts as not connected here, while the other methods
        // still proceed.
        return service != null && service.isStarted() && service.available();
    }

    /**
     * Gets current remote directory.
     *
     * @return current remote directory
     * @throws IllegalStateException if this client currently is not connected
     */
    public synchronized String getDir() {
        // The remote directory is meaningful only after connect has resolved it.
        assertConnected();
        return currentRemoteDirectory;
    }

    /**
     * Sets current remote directory. Specified path can be relative to current remote directory or absolute.
     *
     * @param remoteDirectory the pathname to set as current remote directory, must exist and must refer to an directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized void setDir(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            // The target must be a directory. The current directory changes only after this check
            // passes, and the event follows the change.
            UnixFileType type = service.typeOf(remotePath, true);
            if (type != UnixFileType.DIRECTORY) {
                throw new Exception(String.format("Specified path '%s' is not a directory.", remoteDirectory));
            }
            this.currentRemoteDirectory = remotePath;
            raiseEvent(new SftpChangeDirEvent(this, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Sets current remote directory to directory above the current remote directory.
     *
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         in case of any I/O errors
     */
    public synchronized void setDirUp() throws SftpException {
        // ".." is resolved against the current remote directory like any other relative path.
        setDir("..");
    }

    /**
     * Gets listing of specified directory. Retrieves listing only of those files and directories which names match the
     * specified regular expression.
     * <p>
     * For example: <pre>
     * getDirListing("docs/important", ".+");
     * // Returns listing of "docs/important" remote directory
     *
     * getDirListing("docs", "my_.*");
     * // Returns listing of "docs" remote directory that contains only subdirectories and files which names starts with "my_".
     * </pre>
     *
     * @param remoteDirectory the pathname which listing should be returned, must not be {@code null}
     * @param regex           the regular expression that should be applied to filenames of files in the listing
     * @return the listing of files and subdirectories of specified directory with names that match regular expression
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public Enumeration getDirListing(String remoteDirectory, String regex) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            List<PathInfo> entries = service.listDirectory(remotePath);
            // Entries are sorted with NaturalComparator before the regex filter is applied.
            Collections.sort(entries, new PathInfo.NaturalComparator());
            Vector<SftpFile> ret = new Vector<SftpFile>();
            for (PathInfo entry : entries) {
                if (entry.name.matches(regex)) {
                    SftpFile file = fileFor(entry);
                    ret.add(file);
                }
            }
            return ret.elements();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets listing of current remote directory. Retrieves listing only of those files and directories which names match the
     * specified regular expression.
     *
     * @param regex the regular expression that should be applied to filenames of files in the listing
     * @return the listing of files and subdirectories of current remote directory with names that match regular expression
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public Enumeration getDirListing(String regex) throws SftpException {
        return getDirListing(currentRemoteDirectory, regex);
    }

    /**
     * Gets listing of current remote directory. Retrieves listing of files and directories names.
     *
     * @return the listing of files and subdirectories of current remote directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized Enumeration getDirListing() throws SftpException {
        return getDirListing(".+");
    }

    /**
     * Gets listing of current remote directory with specific information for each file and directory contained
     * in this directory. Retrieves listing only of those files and directories which names
     * match the specified regular expression.
     *
     * @param regex the regular expression that should be applied to filenames of files in the listing
     * @return the listing of files and subdirectories of current remote directory with names that match regular
     * expression, and with information for each included file and directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized String getDirListingAsString(String regex) throws SftpException {
        Enumeration entries = getDirListing(regex);
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        while (entries.hasMoreElements()) {
            SftpFile entry = (SftpFile) entries.nextElement();
            // CRLF goes between entries, with none after the last; an empty listing gives "".
            buffer.append(i++ > 0 ? "\r\n" : "").append(entry);
        }
        return buffer.toString();
    }

    /**
     * Gets listing of current remote directory with specific information for each file and directory contained
     * in this directory.
     *
     * @return the listing of files and subdirectories of currently directory, and with information for each
     * included file and directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized String getDirListingAsString() throws SftpException {
        return getDirListingAsString(".+");
    }

    /**
     * Gets names listing of current remote directory. Retrieves listing only of those files and directories which names
     * match the specified regular expression.
     *
     * @param regex the regular expression that should be applied to filenames of files in the listing
     * @return the listing of files and subdirectories of current remote directory with names that match regular expression
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized Enumeration getNameListing(String regex) throws SftpException {
        Enumeration entries = getDirListing(regex);
        Vector<String> ret = new Vector<String>();
        while (entries.hasMoreElements()) {
            SftpFile entry = (SftpFile) entries.nextElement();
            ret.add(entry.getFilename());
        }
        return ret.elements();
    }

    /**
     * Gets listing of current remote directory with only file names.
     *
     * @return the names of files and subdirectories of current remote directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized Enumeration getNameListing() throws SftpException {
        return getNameListing(".+");
    }

    /**
     * Creates a new directory at the specified pathname using current remote directory.
     *
     * @param remoteDirectory the pathname of new remote directory to create, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname already exist or specified parent directory path does not exist,
     *                               or in case of any I/O errors
     */
    public synchronized void makeDir(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            // New directories get owner directory permissions.
            service.createDirectory(remotePath, PosixFilePermissions.ownerDirectoryPermissions());
            raiseEvent(new SftpCreateDirEvent(this, remotePath, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Creates a new directory at the specified pathname using current remote directory.
     * Creates all necessary but nonexistent parent directories of specified directory.
     *
     * @param remoteDirectory the pathname of new remote directory to create, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         in case of any I/O errors
     */
    public synchronized void makeDirRecursive(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            // Splitting on "/" yields empty elements for a leading or doubled slash, and those are
            // skipped, e.g. "/a//b" gives "", "a", "", "b" and only "a" and "b" are used. The path
            // is rebuilt one level at a time, and only missing levels are created.
            String[] elements = remotePath.split(FILE_SEPARATOR);

            String currentPath = "";
            for (String element : elements) {
                if (!element.isEmpty()) {
                    currentPath = resolveRemotePathFor(currentPath, element);
                    if (!exists(currentPath)) {
                        service.createDirectory(currentPath, PosixFilePermissions.ownerDirectoryPermissions());
                        // One create event is raised per level actually made; existing levels
                        // raise none.
                        raiseEvent(new SftpCreateDirEvent(this, currentPath, currentRemoteDirectory));
                    }
                }
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Deletes specified directory. Directory must be empty in order to be deleted.
     *
     * @param remoteDirectory the remote directory to be deleted, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified directory does not exist, is not a directory or is not empty,
     *                               or in case of any I/O errors
     */
    public synchronized void deleteDir(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            service.removeDirectory(remotePath);
            raiseEvent(new SftpDeleteDirEvent(this, remoteDirectory, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Deletes specified directory and optionally deletes recursively all file/directories
     * of this directory.
     *
     * @param remoteDirectory the remote directory to be deleted, must not be {@code null}
     * @param recursive       indicates if specified directory should be deleted recursively
     *                        where value {@code true} indicates that both this directory and all its files and
     *                        subdirectories should be deleted, and value {@code false} indicates that only this directory
     *                        will be deleted
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified directory does not exist or is not a directory,
     *                               or in case of any I/O errors
     */
    public synchronized void deleteDir(String remoteDirectory, boolean recursive) throws SftpException {
        assertConnected();
        if (recursive) {
            // Recursive mode deletes the contents first, then the directory itself, and
            // temporarily moves the current remote directory while it walks.
            new RecursiveDeleteOperation(remoteDirectory).applyTo(this);
        } else {
            deleteDir(remoteDirectory);
        }
    }

    /**
     * Gets vector of all files contained in specified directory and its subdirectories.
     *
     * @param remoteDirectory the pathname of directory which file list should be returned
     * @return the vector of all files contained in specified directory and its subdirectories
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified file does not exist or any I/O error occurs
     */
    @SuppressWarnings("unchecked")
    public synchronized Vector getRemoteFileList(String remoteDirectory) throws SftpException {
        // The list holds only files; directories are descended into but not listed.
        return new Vector(new RecursiveFileListOperation(remoteDirectory).applyTo(this).files());
    }

    /**
     * Gets the number of all files contained in specified directory.
     *
     * @param remoteDirectory the pathname of directory which files should be counted
     * @return the number of all files contained in specified directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified file does not exist or any I/O error occurs
     */
    public synchronized int getRecursiveDirectoryFileCount(String remoteDirectory) throws SftpException {
        Enumeration entries = getRemoteFileList(remoteDirectory).elements();
        int count = 0;
        while (entries.hasMoreElements()) {
            SftpFile entry = (SftpFile) entries.nextElement();
            if (!entry.isDirectory()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the total size of all files contained in specified directory.
     *
     * @param remoteDirectory the pathname of directory which files should be counted
     * @return the total size of all files contained in specified directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified file does not exist or any I/O error occurs
     */
    public synchronized long getRecursiveDirectorySize(String remoteDirectory) throws SftpException {
        Enumeration entries = getRemoteFileList(remoteDirectory).elements();
        long size = 0;
        while (entries.hasMoreElements()) {
            SftpFile entry = (SftpFile) entries.nextElement();
            // Directories never appear in the recursive list, so only file sizes are summed.
            size += entry.getFilesize();
        }
        return size;
    }

    /**
     * Resolves specified path to normalized and absolute path.
     *
     * @param remotePath the path to be resolved
     * @return the resolved path
     * @throws SftpException if the pathname does not exist or any I/O error occurs
     */
    public String getRealPath(String remotePath) throws SftpException {
        assertConnected();
        try {
            // The path is sent to the server as given, without resolving it against the current
            // remote directory.
            PathInfo pathInfo = service.infoAbout(remotePath, false);
            return pathInfo.name;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Tests if file that exists in specified path.
     *
     * @param remotePath the pathname, must not be {@code null}
     * @return {@code true} when file that exists in specified pathname, {@code false} otherwise
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized boolean exists(String remotePath) throws SftpException {
        assertConnected();
        try {
            String absoluteRemotePath = resolveRemotePathFor(remotePath);
            return service.exists(absoluteRemotePath);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Tests if pathname is remote directory.
     *
     * @param remoteDirectory the remote directory
     * @return {@code true} when specified pathname exists and is a directory, {@code false} otherwise
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified file does not exist or any I/O error occurs
     */
    public synchronized boolean isDirectory(String remoteDirectory) throws SftpException {
        UnixFileType type = getType(remoteDirectory);
        return type == UnixFileType.DIRECTORY;
    }

    /**
     * Gets type of specified remote file.
     *
     * @param remotePath the path
     * @return the type of specified remote file if specified pathname exist
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized UnixFileType getType(String remotePath) throws SftpException {
        assertConnected();
        try {
            String path = resolveRemotePathFor(remotePath);
            return service.typeOf(path, false);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets file from which specified symbolic link refers.
     *
     * @param remoteFile the path of symbolic link
     * @return full pathname of file to which symbolic link refers
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized String getSymbolicLinkTargetPath(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            PathInfo pathInfo = service.infoAbout(remotePath, true);
            return pathInfo.name;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets the size of specified remote file.
     *
     * @param remoteFile the pathname for which size should be returned, must not be {@code null}
     * @return the size of specified remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized long getFilesize(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            return service.sizeOf(remotePath, true);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets the creation timestamp of specified remote file.
     *
     * @param remoteFile the pathname for which timestamp should be returned, must not be {@code null}
     * @return the creation timestamp specified remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized Date getFileCreationTimestamp(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long time = service.createTimeOf(remotePath, true);
            // The service value is used directly as epoch milliseconds.
            return new Date(time);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Sets the creation timestamp of specified remote file.
     *
     * @param remoteFile the pathname for which timestamp should be set, must not be {@code null}
     * @param timestamp  the creation timestamp to set, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs,
     *                               or server does not support setting file creation timestamps
     */
    public void setFileCreationTimestamp(String remoteFile, Date timestamp) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.createTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets the last access timestamp of specified remote file.
     *
     * @param remoteFile the pathname for which timestamp should be returned, must not be {@code null}
     * @return the last access timestamp specified remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized Date getFileAccessTimestamp(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long time = service.accessTimeOf(remotePath, true);
            return new Date(time);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Sets the last access timestamp of specified remote file.
     *
     * @param remoteFile the pathname for which timestamp should be set, must not be {@code null}
     * @param timestamp  the timestamp to set, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs,
     *                               or server does not support setting last access timestamp
     */
    public void setFileAccessTimestamp(String remoteFile, Date timestamp) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.accessTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets the last modification timestamp of specified remote file.
     *
     * @param remoteFile the pathname for which timestamp should be returned, must not be {@code null}
     * @return the last modification timestamp of specified remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized Date getFileTimestamp(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long modificationTime = service.modificationTimeOf(remotePath, true);
            return new Date(modificationTime);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Sets the modification timestamp of specified remote file.
     *
     * @param remoteFile the pathname for which timestamp should be set, must not be {@code null}
     * @param timestamp  timestamp to set, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs,
     *                               or server does not support setting last modification timestamp
     */
    public void setFileTimestamp(String remoteFile, Date timestamp) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            service.modificationTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Gets the permissions of specified remote file.
     *
     * @param remoteFile the pathname for which permissions should be returned, must not be {@code null}
     * @return the permissions for specified remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, any I/O error occurs,
     *                               or permissions information is not available
     */
    public synchronized int getFilePermissions(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            PosixFilePermissions permissions = service.permissionsOf(remotePath, false);
            // A null result means the attributes carried no permissions; it is reported as an
            // error instead of being returned as a number.
            if (permissions == null) {
                throw new SftpException("File permissions information is not available.");
            }
            return PosixFilePermissionsFormat.format(permissions);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Sets permissions of specified remote file.
     *
     * @param remoteFile the pathname for which permissions should be set, must not be {@code null}
     * @param permissions the permissions to set
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, any I/O error occurs,
     *                               or parsing of specified permissions failed
     */
    public synchronized void setFilePermissions(String remoteFile, int permissions) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            PosixFilePermissions filePermissions = PosixFilePermissionsFormat.parse(permissions);
            service.permissions(remotePath, filePermissions);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Checks if checksum of file specified by local path is equal to checksum of file specified by remote path.
     *
     * @param localFile  the local file, must exist
     * @param remoteFile the remote file for which hash is to be calculated, must exist
     * @return {@code true} if the file checksums are equal, {@code false} otherwise
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized boolean sameChecksum(File localFile, String remoteFile) throws SftpException {
        InputStream localIn = null;
        try {
            localIn = Files.newInputStream(localFile.toPath());
            // Both MD5 digests cover whole files: the local one the full local length, the remote
            // one the full remote size as reported now.
            byte[] localFileHash = Checksum.MD5.of(localIn, localFile.length(), 0);
            String remotePath = resolveRemotePathFor(remoteFile);
            byte[] remoteFileHash = service.hashOf(remotePath, 0, getFilesize(remoteFile), 0, Checksum.MD5.code).hash;
            return Arrays.equals(localFileHash, remoteFileHash);
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            // The local stream is closed on every path.
            IOTools.close(localIn);
        }
    }

    /**
     * Creates symbolic link. Remote file pointed to by the symbolic link does not have must exist.
     *
     * @param remoteLinkFile   the pathname of link to be created, must not be {@code null}
     * @param remoteTargetFile the pathname of file to be pointed to by the symbolic link, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname already exist, any I/O error occurs,
     *                               or server does not support creating links to remote files that does not exist
     */
    public synchronized void createSymbolicLink(String remoteLinkFile, String remoteTargetFile) throws SftpException {
        assertConnected();
        try {
            String linkPath = resolveRemotePathFor(remoteLinkFile);
            String targetPath = resolveRemotePathFor(remoteTargetFile);
            service.createSymbolicLink(linkPath, targetPath);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Renames the file.
     *
     * @param sourceRemoteFile      the pathname of file to be renamed, must not be {@code null}
     * @param destinationRemoteFile the new pathname, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, file of specified new pathname already exist,
     *                               or any I/O error occurs
     */
    public synchronized void renameFile(String sourceRemoteFile, String destinationRemoteFile) throws SftpException {
        assertConnected();
        try {
            String sourcePath = resolveRemotePathFor(sourceRemoteFile);
            String destinationPath = resolveRemotePathFor(destinationRemoteFile);
            service.rename(sourcePath, destinationPath);
            raiseEvent(new SftpRenameFileEvent(this, sourcePath, destinationPath, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Deletes specified file if it exists.
     *
     * @param remoteFile the pathname of file to be deleted, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname is a directory, or any I/O error occurs
     */
    public synchronized void deleteFile(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // A missing file is not an error: nothing is removed, yet the delete event is still
            // raised.
            if (service.exists(remotePath)) {
                service.removeFile(remotePath);
            }
            raiseEvent(new SftpDeleteFileEvent(this, remotePath, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Deletes files and directories (recursively) in current remote directory whose names match the specified
     * regular expression. For example:
     * <pre>
     *     mdelete(".*\\.txt"); // Deletes entries with .txt extension in current remote directory.
     * </pre>
     *
     * @param regex the regular expression that should be applied to filenames of entries to delete
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void mdelete(String regex) throws SftpException {
        Enumeration entries = getDirListing(regex);
        while (entries.hasMoreElements()) {
            SftpFile entry = (SftpFile) entries.nextElement();
            if (entry.isDirectory()) {
                // Matching directories are removed together with all their contents.
                deleteDir(entry.getFilename(), true);
            } else {
                deleteFile(entry.getFilename());
            }
        }
    }

    /**
     * Downloads specified remote file from its beginning.
     *
     * @param out              the output stream, must not be {@code null}
     * @param remoteFile       the pathname of file to be downloaded, must not be {@code null}
     * @param remoteFileOffset the number of bytes subtracted from remote file size when reporting progress
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public synchronized void download(OutputStream out, String remoteFile, long remoteFileOffset) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // Reading always starts at position 0. The offset only reduces the progress total,
            // e.g. a 1_000-byte file with offset 200 reports against 800.
            long remoteFileSize = getFilesize(remotePath) - remoteFileOffset;
            CountingOutputStream countingOut = new CountingOutputStream(out);
            FileService.TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, "",
                    0, remoteFileSize);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                // Only ASCII mode asks for text conversion; AUTO is passed the same way as BINARY.
                service.readFile(remotePath, 0, countingOut, (mode == Sftp.ASCII), listener, executorService);
            } else {
                service.readFile(remotePath, 0, countingOut, (mode == Sftp.ASCII), listener);
            }
            raiseDownloadEvent(remoteFile, "", countingOut.writtenBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseDownloadErrorEvent(remoteFile, "");
            throw wrap(e);
        }
    }

    /**
     * Downloads specified remote file to specified output stream.
     *
     * @param out        the output stream, must not be {@code null}
     * @param remoteFile the pathname of file to be downloaded, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public synchronized void download(OutputStream out, String remoteFile) throws SftpException {
        download(out, remoteFile, 0);
    }

    /**
     * Downloads specified remote file into specified local file. If local directory does not exist, it will be
     * created together with all necessary parent directories.
     * Equivalent to: {@code resumeDownload(localFile, remoteFile, 0)}.
     *
     * @param localFile  the local destination pathname, must not be {@code null}
     * @param remoteFile the remote source pathname of file to be downloaded, must not be {@code null}
     * @return file into which data was downloaded
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public synchronized File download(String localFile, String remoteFile) throws SftpException {
        return resumeDownload(localFile, remoteFile, 0);
    }

    /**
     * Downloads specified remote file into local file of the same pathname. If local directory does not exist,
     * it will be created together with all necessary parent directories.
     * Equivalent to: {@code download(remoteFile, remoteFile)}.
     *
     * @param remoteFile the pathname of file to be downloaded, must not be {@code null}
     * @return file into which data was downloaded
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public synchronized File download(String remoteFile) throws SftpException {
        return download(remoteFile, remoteFile);
    }

    /**
     * Resumes download of specified remote file into specified local file. If local directory does not exist, it will be
     * created together with all necessary parent directories.
     * Remote file must have bigger size than local file.
     *
     * <b>Note:</b> Using this method, it is reasonable to set the transfer type set at this time for the localFile being over-written to the same transfer type as what it was at the time the localFile was last downloaded using the setAscii(), setBinary(), setAuto() method call.
     *
     * @param localFile        the local destination pathname, must not be {@code null}
     * @param remoteFile       the remote source pathname of file to be downloaded, must not be {@code null}
     * @param remoteFileOffset the position from which download should be resumed within the remote file
     * @return file into which data was downloaded
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public synchronized File resumeDownload(String localFile, String remoteFile, long remoteFileOffset) throws SftpException {
        CountingOutputStream out = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // The progress total is the remaining part while progress positions start at the
            // offset, e.g. size 1_000 resumed from 600 gives a total of 400 and positions from
            // 600.
            long fileSize = getFilesize(remotePath) - remoteFileOffset;
            // A relative local name resolves against the current local directory; an absolute one
            // is used as given, per Path.resolve.
            File localPath = resolveLocalPathFor(localFile);
            File parentPath = localPath.getParentFile();
            // Missing parent directories are created. The mkdirs result is not checked, so a
            // failure surfaces when the output stream is opened.
            if (parentPath != null && !parentPath.exists()) {
                parentPath.mkdirs();
            }
            out = new CountingOutputStream(FileOutputStream.streamFor(localPath, remoteFileOffset, true));
            FileService.TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, localPath.getAbsolutePath(),
                    remoteFileOffset, fileSize);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.readFile(remotePath, remoteFileOffset, out, (mode == Sftp.ASCII), listener, executorService);
            } else {
                service.readFile(remotePath, remoteFileOffset, out, (mode == Sftp.ASCII), listener);
            }
            raiseDownloadEvent(remoteFile, localPath.getAbsolutePath(), out.writtenBytes(), Clock.elapsedSince(startTime));
            return localPath;
        } catch (Exception e) {
            // The error event carries the local name as passed, not the resolved absolute path
            // that the success event uses.
            raiseDownloadErrorEvent(remoteFile, localFile);
            throw wrap(e);
        } finally {
            // The local file is closed whether the transfer succeeded or not.
            IOTools.close(out);
        }
    }

    /**
     * Resumes download of specified remote file into specified output stream.
     * Remote file must have bigger size than local file.
     *
     * @param out              the output stream, must not be {@code null}
     * @param remoteFile       the pathname of file to be downloaded, must not be {@code null}
     * @param remoteFileOffset the position from which download should be resumed within the remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public void resumeDownload(OutputStream out, String remoteFile, long remoteFileOffset) throws SftpException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long length = getFilesize(remotePath) - remoteFileOffset;
            CountingOutputStream countingOut = new CountingOutputStream(out);
            FileService.TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, "",
                    remoteFileOffset, length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.readFile(remotePath, remoteFileOffset, countingOut, (mode == Sftp.ASCII), listener, executorService);
            } else {
                service.readFile(remotePath, remoteFileOffset, countingOut, (mode == Sftp.ASCII), listener);
            }
            raiseDownloadEvent(remoteFile, "", countingOut.writtenBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseDownloadErrorEvent(remoteFile, "");
            throw wrap(e);
        }
    }

    /**
     * Resumes download of specified remote file into specified local file. If local directory does not exist, it will be
     * created together with all necessary parent directories.
     * Remote file must have bigger size than local file.
     *
     * <b>Note:</b> Using this method, it is reasonable to set the transfer type set at this time for the localFile being
     * over-written to the same transfer type as what it was at the time the localFile was last downloaded using the
     * setAscii(), setBinary(), setAuto() method call.
     *
     * @param remoteFile       the pathname of file to be downloaded, must not be {@code null}
     * @param remoteFileOffset the position from which download should be resumed within the remote file
     * @return file into which data was downloaded
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, is a directory or any I/O error occurs
     */
    public synchronized File resumeDownload(String remoteFile, long remoteFileOffset) throws SftpException {
        return resumeDownload(remoteFile, remoteFile, remoteFileOffset);
    }

    /**
     * Downloads specified files (does not download directories).
     *
     * @param remoteFiles the iterator of files to download, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void mdownload(Enumeration remoteFiles) throws SftpException {
        // The interrupt flag is checked only between files. The flag stays set until reset() is
        // called, so later mdownload or mupload calls stop at once.
        while (remoteFiles.hasMoreElements() && !interrupted) {
            String remoteFile = (String) remoteFiles.nextElement();
            download(remoteFile);
        }
    }

    /**
     * Downloads files specified by regular expression. (does not download directories)
     *
     * @param regex the regular expression that should be applied to filenames of files to be downloaded
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void mdownload(String regex) throws SftpException {
        Enumeration entries = getDirListing(regex);
        // Directories in the listing are skipped, not descended into.
        while (entries.hasMoreElements() && !interrupted) {
            SftpFile entry = (SftpFile) entries.nextElement();
            if (!entry.isDirectory()) {
                download(entry.getFilename());
            }
        }
    }

    /**
     * Downloads specified remote directory with all its files into a new local directory with
     * the same name inside current local directory.
     *
     * @param remoteDirectory the remote directory, must not be {@code null}
     * @param retryAttempts   the number of retries for each file transfer
     * @param retryInterval   the period between transfer attempts, in seconds
     * @param threadCount     maximum number of threads to apply to transfer, 0 or less to use no threads
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void downloadDir(String remoteDirectory, int retryAttempts, int retryInterval,
                                         int threadCount)
            throws SftpException {
        // retryAttempts counts retries, so the total is retryAttempts + 1 with a floor of 1, e.g.
        // 2 gives 3 attempts and -5 gives 1. A threadCount of 0 or less becomes null, which runs
        // the files one by one on this client. The operation is kept in a field so
        // abortDownloadThreads can reach it from another thread.
        downloadDirectoryOperation = new DownloadDirectoryOperation(resolveRemotePathFor(remoteDirectory),
                false, Math.max(retryAttempts + 1, 1),
                Time.seconds(retryInterval), FILE_SEPARATOR, (threadCount > 0) ? threadCount : null);
        downloadDirectoryOperation.applyTo(this);
    }

    /**
     * Downloads specified remote directory with all its files into current local directory.
     *
     * @param remoteDirectory the remote directory, must not be {@code null}
     * @param retryAttempts   the number of retries for each file transfer
     * @param retryInterval   the period between transfer attempts, in seconds
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void downloadDir(String remoteDirectory, int retryAttempts, int retryInterval) throws SftpException {
        downloadDir(remoteDirectory, retryAttempts, retryInterval, 0);
    }

    /**
     * Downloads specified remote directory with all its files into current local directory.
     *
     * @param remoteDirectory the remote directory, must not be {@code null}
     * @param retryAttempts   the number of retries for each file transfer
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void downloadDir(String remoteDirectory, int retryAttempts) throws SftpException {
        downloadDir(remoteDirectory, retryAttempts, 0);
    }

    /**
     * Downloads specified remote directory with all its files into current local directory.
     *
     * @param remoteDirectory the remote directory, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void downloadDir(String remoteDirectory) throws SftpException {
        downloadDir(remoteDirectory, 0);
    }

    /**
     * Uploads from specified input stream to specified remote file.
     *
     * @param in           the input stream, must not be {@code null}
     * @param remoteFile   the pathname of file to be uploaded, must not be {@code null}
     * @param shouldAppend the append mode value: if {@code true} input stream will be uploaded to remote file
     *                     by appending its content to the end of file, otherwise file will be overwritten
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void upload(InputStream in, String remoteFile, boolean shouldAppend) throws SftpException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            CountingInputStream countingIn = new CountingInputStream(in);
            // Under version 3, append is done by writing from the current remote size, e.g. new
            // data for an existing 500-byte file starts at position 500; a missing file starts at
            // 0. Under version 4 the offset stays 0 and appendFile is used below.
            long remoteFileOffset = (shouldAppend && (version == 3) && exists(remoteFile)) ? getFilesize(remoteFile) : 0L;
            // The stream length is unknown, so the progress total is 0.
            FileService.TransferListener listener = uploadListener(remoteFile, currentRemoteDirectory, "", 0, 0);
            long startTime = Clock.now();
            // Only versions above 3 use the service's append call; version 3 always takes the
            // offset write below.
            if (shouldAppend && version > 3) {
                if (pipelinedTransferEnabled) {
                    service.appendFile(countingIn, remotePath, (mode == Sftp.ASCII), listener, executorService);
                } else {
                    service.appendFile(countingIn, remotePath, (mode == Sftp.ASCII), listener);
                }
            } else {
                if (pipelinedTransferEnabled) {
                    service.writeFile(countingIn, remotePath, remoteFileOffset, (mode == Sftp.ASCII), listener, executorService);
                } else {
                    service.writeFile(countingIn, remotePath, remoteFileOffset, (mode == Sftp.ASCII), listener);
                }
            }
            raiseUploadEvent("", remoteFile, countingIn.readBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseUploadErrorEvent("", remoteFile);
            throw wrap(e);
        }
    }

    /**
     * Uploads from specified input stream to specified remote file.
     *
     * @param input      the input stream , must not be {@code null}
     * @param remoteFile the pathname of file to be uploaded, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void upload(InputStream input, String remoteFile) throws SftpException {
        upload(input, remoteFile, false);
    }

    /**
     * Uploads data from specified byte array to specified remote file.
     *
     * @param data         the byte array, must not be {@code null}
     * @param remoteFile   the pathname of file to be uploaded, must not be {@code null}
     * @param shouldAppend the append mode value: if {@code true} data from byte array will be uploaded to remote file
     *                     by appending the data to the end of file, otherwise file will be overwritten
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void upload(byte[] data, String remoteFile, boolean shouldAppend) throws SftpException {
        upload(new ByteArrayInputStream(data), remoteFile, shouldAppend);
    }

    /**
     * Uploads from byte data to specified remote file.
     *
     * @param data       the byte array, must not be {@code null}
     * @param remoteFile the pathname of file to be uploaded, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void upload(byte[] data, String remoteFile) throws SftpException {
        upload(data, remoteFile, false);
    }

    /**
     * Uploads specified local file to specified remote file.
     *
     * @param localFile    the local pathname of file, must not be {@code null}
     * @param remoteFile   the remote pathname of file to be uploaded, must not be {@code null}
     * @param shouldAppend the append mode value: if {@code true} local file will be uploaded to remote file
     *                     by appending its content to the end of file, otherwise file will be overwritten;
     *                     <b>Note</b>: when data of local file is appended to the end of remote file
     *                     existing data at the remote file might get corrupted when upload fails.
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(File localFile, String remoteFile, boolean shouldAppend) throws SftpException {
        CountingInputStream in = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long localFileSize = localFile.length();
            // Same append rule as the stream upload: the offset is the remote size only under
            // version 3 when the file exists.
            long remoteFileOffset = (shouldAppend && (version == 3) && exists(remoteFile)) ? getFilesize(remoteFile) : 0L;
            in = new CountingInputStream(FileInputStream.streamFor(localFile, 0L));
            FileService.TransferListener listener = uploadListener(remoteFile, currentRemoteDirectory,
                    localFile.getAbsolutePath(), 0, localFileSize);
            long startTime = Clock.now();
            if (shouldAppend && version > 3) {
                if (pipelinedTransferEnabled) {
                    service.appendFile(in, remotePath, (mode == Sftp.ASCII), listener, executorService);
                } else {
                    service.appendFile(in, remotePath, (mode == Sftp.ASCII), listener);
                }
            } else {
                if (pipelinedTransferEnabled) {
                    service.writeFile(in, remotePath, remoteFileOffset, (mode == Sftp.ASCII), listener, executorService);
                } else {
                    service.writeFile(in, remotePath, remoteFileOffset, (mode == Sftp.ASCII), listener);
                }
            }
            raiseUploadEvent(localFile.getAbsolutePath(), remoteFile, in.readBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseUploadErrorEvent(localFile.getAbsolutePath(), remoteFile);
            throw wrap(e);
        } finally {
            IOTools.close(in);
        }
    }

    /**
     * Uploads specified local file to specified remote file.
     *
     * @param localFile  the local pathname of file, must not be {@code null}
     * @param remoteFile the remote pathname of file to be uploaded, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(File localFile, String remoteFile) throws SftpException {
        upload(localFile, remoteFile, false);
    }

    /**
     * Uploads specified local file to current remote directory. Uploaded file will have same name as local file.
     * Equivalent to: {@code upload(localFile, localFile.getName(), shouldAppend)}.
     *
     * @param localFile    the local pathname of file, must not be {@code null}
     * @param shouldAppend the append mode value: if {@code true} local file will be uploaded to remote file
     *                     by appending its content to the end of file, otherwise file will be overwritten;
     *                     <b>Note</b>: when data of local file is appended to the end of remote file
     *                     existing data at the remote file might get corrupted when upload fails.
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(File localFile, boolean shouldAppend) throws SftpException {
        upload(localFile, localFile.getName(), shouldAppend);
    }

    /**
     * Uploads specified local file to current remote directory. Uploaded file will have same name as local file.
     * Equivalent to: {@code upload(localFile, localFile.getName())}.
     *
     * @param localFile the local pathname of file, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(File localFile) throws SftpException {
        upload(localFile, false);
    }

    /**
     * Uploads file with temporary name, and then renames file to its original name.
     *
     * @param tempFileExtension file extension for temporary file
     * @param localFile         the local pathname of file, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(String tempFileExtension, File localFile) throws SftpException {
        // The extension is appended as given, with no dot added, e.g. "report.csv" with "_part"
        // gives "report.csv_part". The rename runs only after the upload returned without error.
        String remoteFile = localFile.getName() + tempFileExtension;
        upload(localFile, remoteFile);
        renameFile(remoteFile, localFile.getName());
    }

    /**
     * Uploads specified local file to specified remote file.
     *
     * @param localFile    the local pathname of file, must not be {@code null}
     * @param remoteFile   the remote pathname of file to be uploaded, must not be {@code null}
     * @param shouldAppend the append mode value: if {@code true} local file will be uploaded to remote file
     *                     by appending its content to the end of file, otherwise file will be overwritten;
     *                     <b>Note</b>: when data of local file is appended to the end of remote file
     *                     existing data at the remote file might get corrupted when upload fails.
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(String localFile, String remoteFile, boolean shouldAppend) throws SftpException {
        File source = resolveLocalPathFor(localFile);
        upload(source, remoteFile, shouldAppend);
    }

    /**
     * Uploads specified local file to specified remote file.
     *
     * @param localFile  the local pathname of file, must not be {@code null}
     * @param remoteFile the remote pathname of file to be uploaded, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(String localFile, String remoteFile) throws SftpException {
        upload(localFile, remoteFile, false);
    }

    /**
     * Uploads specified local file to current remote directory. Uploaded file will have same name as local file.
     *
     * @param localFile    the local pathname of file, must not be {@code null}
     * @param shouldAppend the append mode value: if {@code true} local file will be uploaded to remote file
     *                     by appending its content to the end of file, otherwise file will be overwritten;
     *                     <b>Note</b>: when data of local file is appended to the end of remote file
     *                     existing data at the remote file might get corrupted when upload fails.
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(String localFile, boolean shouldAppend) throws SftpException {
        File source = resolveLocalPathFor(localFile);
        upload(source, source.getName(), shouldAppend);
    }

    /**
     * Uploads specified local file to current remote directory. Uploaded file will have same name as local file.
     *
     * @param localFile the local pathname of file, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified local file does not exist or any I/O error occurs
     */
    public synchronized void upload(String localFile) throws SftpException {
        upload(localFile, false);
    }

    /**
     * Resumes upload of specified local file to specified remote file. Specified remote file must exist and
     * must have smaller size than local file.
     *
     * <b>Note:</b> Using this method, it is reasonable to set the transfer type set at this time for the localFile being over-written to the same transfer type as what it was at the time the localFile was last uploaded using the setAscii(), setBinary(), setAuto() method call.
     *
     * @param localFile        the local pathname of file, must not be {@code null}
     * @param remoteFile       the remote pathname of file to be uploaded, must not be {@code null}
     * @param localFileOffset  the position from which upload should be resumed within the local file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized void resumeUpload(File localFile, String remoteFile, long localFileOffset) throws SftpException {
        CountingInputStream in = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            // The same offset is used on both sides: the local file is read from it and the remote
            // file is written at it. This assumes the remote file already holds exactly the first
            // offset bytes, e.g. offset 2_048 of a 10_000-byte file sends 7_952 bytes written from
            // 2_048.
            long localFileSize = localFile.length() - localFileOffset;
            in = new CountingInputStream(FileInputStream.streamFor(localFile, localFileOffset));
            FileService.TransferListener listener = uploadListener(localFile.getName(), currentRemoteDirectory,
                    localFile.getAbsolutePath(), localFileOffset, localFileSize);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.writeFile(in, remotePath, localFileOffset, (mode == Sftp.ASCII), listener, executorService);
            } else {
                service.writeFile(in, remotePath, localFileOffset, (mode == Sftp.ASCII), listener);
            }
            raiseUploadEvent(localFile.getAbsolutePath(), remoteFile, in.readBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseUploadErrorEvent(localFile.getAbsolutePath(), remoteFile);
            throw wrap(e);
        } finally {
            IOTools.close(in);
        }
    }

    /**
     * Resumes upload from input stream to specified remote file. Specified remote file must exist and
     * must have smaller size than input stream.
     *
     * @param in         the input stream, must not be {@code null}
     * @param length     the number of data bytes
     * @param remoteFile the pathname of file to be uploaded, must not be {@code null}
     * @param offset     the position from which upload should be resumed within the destination file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public void resumeUpload(InputStream in, long length, String remoteFile, long offset) throws SftpException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            CountingInputStream countingIn = new CountingInputStream(in);
            // The given length only sets the progress total; data is read until the stream ends.
            FileService.TransferListener listener = uploadListener(remoteFile, currentRemoteDirectory, "",
                    offset, length);
            long startTime = Clock.now();
            if (pipelinedTransferEnabled) {
                service.writeFile(countingIn, remotePath, offset, (mode == Sftp.ASCII), listener, executorService);
            } else {
                service.writeFile(countingIn, remotePath, offset, (mode == Sftp.ASCII), listener);
            }
            raiseUploadEvent("", remoteFile, countingIn.readBytes(), Clock.elapsedSince(startTime));
        } catch (Exception e) {
            raiseUploadErrorEvent("", remoteFile);
            throw wrap(e);
        }
    }

    /**
     * Resumes upload of specified local file to current remote directory. Remote file must exist in
     * current remote directory and must have smaller size than local file. Uploaded file will have same
     * name as local file.
     *
     * @param localFile        the local pathname of file, must not be {@code null}
     * @param localFileOffset  the position from which upload should be resumed within the local file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized void resumeUpload(File localFile, long localFileOffset) throws SftpException {
        resumeUpload(localFile, localFile.getName(), localFileOffset);
    }

    /**
     * Resumes upload of specified local file to specified remote file.
     *
     * @param localFile        the local pathname of file, must not be {@code null}
     * @param remoteFile       the remote pathname of file to be uploaded, must not be {@code null}
     * @param localFileOffset  the position from which upload should be resumed within the local file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized void resumeUpload(String localFile, String remoteFile, long localFileOffset) throws SftpException {
        File source = resolveLocalPathFor(localFile);
        resumeUpload(source, remoteFile, localFileOffset);
    }

    /**
     * Resumes upload of specified local file to current remote directory. Remote file must exist in
     * current remote directory and must have smaller size than local file. Uploaded file will have same
     * name as local file.
     *
     * @param localFile        the local pathname of file, must not be {@code null}
     * @param localFileOffset  the position from which upload should be resumed within the local file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist or any I/O error occurs
     */
    public synchronized void resumeUpload(String localFile, long localFileOffset) throws SftpException {
        File source = resolveLocalPathFor(localFile);
        resumeUpload(source, localFileOffset);
    }

    /**
     * Uploads specified files (does not upload directories).
     *
     * @param localFiles the iterator of files to upload, must not be {@code null}
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void mupload(Enumeration localFiles) throws SftpException {
        // Each element must be a String; it is resolved against the current local directory. The
        // interrupt flag is checked only between files.
        while (localFiles.hasMoreElements() && !interrupted) {
            String filename = (String) localFiles.nextElement();
            upload(filename);
        }
    }

    /**
     * Uploads files specified by regular expression. (does not upload directories)
     *
     * @param regex the regular expression that should be applied to filenames of files to upload
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if any I/O error occurs
     */
    public synchronized void mupload(String regex) throws SftpException {
        Enumeration entries = getLocalDirListing(regex);
        while (entries.hasMoreElements() && !interrupted) {
            File entry = (File) entries.nextElement();
            // Local subdirectories are skipped.
            if (!entry.isDirectory()) {
                upload(entry);
            }
        }
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory    the local pathname of directory, must not be {@code null}, must refer to directory
     * @param retryAttempts     the number of retries for each file upload
     * @param retryInterval     the period between attempts in seconds
     * @param tempFileExtension file extension of temporary files used for uploading
     * @param threadCount       maximum number of threads to apply to transfer, 0 or less to use no threads
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, int retryInterval,
                                       String tempFileExtension,
                                       int threadCount)
            throws SftpException {

        // Same attempt rule as downloadDir: retryAttempts + 1 with a floor of 1. A threadCount of
        // 0 or less becomes null, meaning no worker threads. The field lets abortUploadThreads
        // reach the running operation.
        uploadDirectoryOperation = new UploadDirectoryOperation(localDirectory,
                tempFileExtension,
                false,
                Math.max(retryAttempts + 1, 1),
                Time.seconds(retryInterval),
                (threadCount > 0) ? threadCount : null);
        uploadDirectoryOperation.applyTo(this);
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory    the local pathname of directory, must not be {@code null}, must refer to directory
     * @param retryAttempts     the number of retries for each file upload
     * @param retryInterval     the period between attempts in seconds
     * @param tempFileExtension file extension of temporary files used for uploading
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, int retryInterval,
                                       String tempFileExtension) throws SftpException {
        uploadDir(localDirectory, retryAttempts, retryInterval, tempFileExtension, 0);
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory    the local pathname of directory, must not be {@code null}, must refer to directory
     * @param retryAttempts     the number of retries for each file upload
     * @param tempFileExtension file extension of temporary files used for uploading
     * @param threadCount       maximum number of threads to apply to transfer, 0 or less to use no threads
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, String tempFileExtension,
                                       int threadCount) throws SftpException {
        uploadDir(localDirectory, retryAttempts, 0, tempFileExtension, threadCount);
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory    the local pathname of directory, must not be {@code null}, must refer to directory
     * @param retryAttempts     the number of retries for each file upload
     * @param tempFileExtension file extension of temporary files used for uploading
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, String tempFileExtension)
            throws SftpException {
        uploadDir(localDirectory, retryAttempts, tempFileExtension, 0);
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory the local pathname of directory, must not be {@code null}, must refer to directory
     * @param retryAttempts  the number of retries for each file upload
     * @param threadCount    maximum number of threads to apply to transfer, 0 or less to use no threads
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, int threadCount)
            throws SftpException {
        // A null extension uploads each file under its own name, with no rename step.
        uploadDir(localDirectory, retryAttempts, null, threadCount);
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory the local pathname of directory, must not be {@code null}, must refer to directory
     * @param retryAttempts  the number of retries for each file upload
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts) throws SftpException {
        uploadDir(localDirectory, retryAttempts, 0);
    }

    /**
     * Uploads specified local directory to current remote directory. Uploaded directory will have same name as local directory.
     *
     * @param localDirectory the local pathname of directory, must not be {@code null}, must refer to directory
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if specified pathname does not exist, does not refers to directory,
     *                               or any I/O error occurs
     */
    public synchronized void uploadDir(File localDirectory) throws SftpException {
        uploadDir(localDirectory, 0);
    }

    /**
     * Returns input stream for reading data from specified remote file.
     *
     * <p><b>Note:</b> The data is read asynchronously by a background task of this client.
     *
     * @param remoteFile       the pathname of file to be downloaded, must not be {@code null}, must refer to file
     * @param remoteFileOffset the position from which data should be read within the source file
     * @return input stream for reading data from specified remote file
     * @throws SftpException if any error occurs while creating the stream
     */
    public InputStream getInputStream(String remoteFile, long remoteFileOffset) throws SftpException {
        try {
            SftpPipedInputStream in = SftpPipedInputStream.streamFor(this, remoteFile, remoteFileOffset);
            // The download runs as a task in the transfer pool and writes into a pipe that this
            // stream reads from. The pool exists only while connected.
            executorService.submit(in);
            return in;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Returns output stream for writing data to specified remote file.
     *
     * <p><b>Note:</b> The data is uploaded asynchronously by a background task of this client. Flushing or closing
     * the stream waits until the upload is completed.
     *
     * @param remoteFile       the pathname of file to be uploaded, must not be {@code null}
     * @param remoteFileOffset the position from which data should be written within the destination file
     * @param append           the append mode value: if {@code true} data will be uploaded to remote file
     *                         by appending it to the end of file, otherwise it is written at the specified offset;
     *                         <b>Note</b>: when data is appended to the end of remote file
     *                         existing data at the remote file might get corrupted when upload fails.
     *                         Upload will fail when remote file does not exist
     * @return output stream for writing data to specified remote file
     * @throws IllegalStateException if this client currently is not connected
     * @throws SftpException         if I/O error occurs
     */
    public OutputStream getOutputStream(String remoteFile, long remoteFileOffset, boolean append) throws SftpException {
        if (append) {
            // In append mode the given offset is ignored and the current remote size is used, e.g.
            // data for a 4_096-byte remote file is written from position 4_096.
            remoteFileOffset = getFilesize(remoteFile);
        }
        try {
            // The length 0 only sets the progress total; the upload reads until the stream is
            // closed.
            SftpPipedOutputStream out = SftpPipedOutputStream.streamFor(this, remoteFile, remoteFileOffset, 0L);
            executorService.submit(out);
            return out;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * interrupts the mupload() or mdownload() transfer operation.
     */
    public void interrupt() {
        interrupted = true;
    }

    /**
     * Tests if the mupload() or mdownload() transfer operation is interrupted.
     *
     * @return {@code true}, if the mupload() or mdownload() transfer operation is interrupted, {@code false} - otherwise
     */
    public boolean interrupted() {
        return interrupted;
    }

    /**
     * resets the mupload() or mdownload() transfer operation interrupted flag.
     *
     * @see #interrupt()
     * @see #interrupted()
     */
    public void reset() {
        interrupted = false;
    }

    /**
     * interrupts the execution of downloadDir() threads if downloadDir() operation has been started.
     */
    public void abortDownloadThreads() {
        // The volatile field is read once into a local, so a concurrent replacement cannot turn it
        // null between the check and the call.
        DownloadDirectoryOperation operation = this.downloadDirectoryOperation;
        if (operation != null) {
            operation.cancel();
        }
    }

    /**
     * interrupts the execution of downloadDir() thread responsible for downloading the specified file.
     *
     * @param remoteFile the full remote pathname of the file
     */
    public void abortDownloadThread(String remoteFile) {
        DownloadDirectoryOperation operation = downloadDirectoryOperation;
        if (operation != null) {
            operation.cancel(remoteFile);
        }
    }

    /**
     * interrupts the execution of uploadDir() threads if uploadDir() operation has been started.
     */
    public void abortUploadThreads() {
        UploadDirectoryOperation operation = uploadDirectoryOperation;
        if (operation != null) {
            operation.cancel();
        }
    }

    /**
     * interrupts the execution of uploadDir() thread responsible for uploading the specified file.
     *
     * @param localFile the local file
     */
    public void abortUploadThread(String localFile) {
        UploadDirectoryOperation operation = uploadDirectoryOperation;
        if (operation != null) {
            operation.cancel(new File(localFile));
        }
    }

    /**
     * Produces an unconnected client that shares the same parameters, configuration and logger
     * objects and has the same version, directories and mode. Listeners, host keys, the pipelining
     * flag, the line terminator and the upload block size are not carried over; the download block
     * size becomes the buffer size for both directions.
     */
    public Sftp copy() {
        Sftp that = new Sftp(this.parameters, this.configuration, this.version, this.currentLocalDirectory.toFile(),
                this.currentRemoteDirectory,
                this.downloadBufferSizeBytes, this.pipelineWindowSize, this.logger);
        that.mode = this.mode;
        return that;
    }

    private void assertLicenseValid() {

    }

    /**
     * Starts the service at the configured version. If the server replies that it speaks only
     * version 3 and automatic lowering is on, the start is retried once at version 3. Any other
     * start failure, or a version-3 reply with lowering off, is rethrown for connect() to wrap.
     */
    private void startService() throws Exception {
        try {
            initService();
            service.start(null);
        } catch (Service.ServiceException e) {
            if (unsupportedVersionError(e) && automaticVersionLoweringEnabled) {
                startService3();
            } else {
                throw e;
            }
        }
    }

    /**
     * Only a server version of exactly 3 counts here; a mismatch with any other server version is
     * not retried.
     */
    private boolean unsupportedVersionError(Service.ServiceException e) {
        return (e instanceof FileService.UnsupportedVersionException)
                && ((FileService.UnsupportedVersionException) e).serverVersion == 3;
    }

    private void startService3() throws Exception {
        // The field is changed before initService because initService picks the service class from
        // it. The lowered value stays after this connect, so later connects and the append
        // handling in upload() behave as version 3.
        version = 3;
        initService();
        service.start(null);
    }

    /**
     * Builds a new, unstarted service from the current parameters and configuration. Changes to
     * hostname, timeouts, proxy, buffer sizes or line terminator therefore take effect at the next
     * connect, not on an open session.
     */
    private void initService() throws Exception {
        Connector<SyncRawConnection> rawConnector = rawConnector();
        ClientAuthentication authentication = authentication();
        Connector<SessionConnection> connector = new SessionConnector(rawConnector,
                configuration.sshConfiguration.identificationString,
                configuration.sshConfiguration.keyExchangeFactory,
                configuration.sshConfiguration.encryptionFactory,
                configuration.sshConfiguration.macFactory,
                configuration.sshConfiguration.compressionFactory,
                parameters.getHostKeyVerifier(),
                authentication,
                configuration.sshConfiguration.initialWindowSize,
                configuration.sshConfiguration.maxPacketSize,
                logger);
        // Both service classes take a single buffer size, so the larger of the upload and download
        // block sizes is used, e.g. 32_750 and 65_536 give 65_536.
        int bufferSize = Math.max(uploadBufferSizeBytes, downloadBufferSizeBytes);
        if (version == 4) {
            // Version 4 needs the line terminator as bytes. It uses the configured terminator if
            // StringTools.isValidString accepts it, otherwise the JVM's line.separator, or CRLF
            // when that property is absent; all are encoded as US-ASCII.
            byte[] systemEol = StringTools.isValidString(endOfLine) ? endOfLine.getBytes(StandardCharsets.US_ASCII) : System.getProperty("line.separator", "\r\n").getBytes(StandardCharsets.US_ASCII);
            service = new SftpFileService4(connector,
                    bufferSize,
                    configuration.subsystemResponseRequired,
                    systemEol,
                    pipelineWindowSize,
                    logger);
        } else {
            service = new SftpFileService3(connector,
                    bufferSize,
                    configuration.subsystemResponseRequired,
                    pipelineWindowSize,
                    logger);
        }
    }

    /**
     * Clearing the field makes isConnected and assertConnected report disconnected afterwards.
     */
    private void disposeService() {
        if (service != null) {
            service.dispose();
            service = null;
        }
    }

    /**
     * shutdownNow interrupts pipelined transfer and piped-stream tasks that are still running.
     */
    private void shutdownExecutorService() {
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * Built fresh on each connect from the parameters as they are at that moment.
     */
    private Connector<SyncRawConnection> rawConnector() {
        ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor(
                new TransportAddress(parameters.getHostname(), parameters.getPort()), parameters.getConnectionTimeout());
        // The reading timeout becomes the socket read timeout; setTimeout sets it to the same
        // value as the connect timeout.
        SocketParameters socketParameters = new SocketParameters(
                true,
                null,
                null,
                parameters.getSocketTrafficClass(),
                parameters.getTcpNoDelay(),
                null,
                null,
                Time.millis(parameters.getReadingTimeout()));
        // A proxy is used only when both a proxy type and a proxy host are set. Either one alone
        // is ignored and the socket connects directly.
        if (parameters.getProxyType() != null && parameters.getProxyHost() != null) {
            ProxyDescriptor proxyDescriptor = new ProxyDescriptor(parameters.getProxyHost(), parameters.getProxyPort(),
                    parameters.getProxyUsername(), parameters.getProxyPassword());
            ProxyService proxyService = Proxy.serviceFor(parameters.getProxyType());
            return new ProxySocketConnector(proxyDescriptor, proxyService, connectionDescriptor, socketParameters);
        }
        return new SocketConnector(connectionDescriptor, socketParameters);
    }

    /**
     * Picks the SSH authentication from the parameters in this priority: an explicit
     * ClientAuthentication; then password with key pair (public key, password,
     * keyboard-interactive); then password only (password, keyboard-interactive); then key pair
     * only; finally the "none" method.
     */
    private ClientAuthentication authentication() {
        if (parameters.getClientAuthentication() != null) {
            return parameters.getClientAuthentication();
        }
        // With a password, the keyboard-interactive step answers with that password any prompt
        // whose text contains "password" in any letter case.
        if (parameters.getPassword() != null && parameters.getKeyPair() != null) {
            return new ComponentClientAuthentication(
                    PublicKeyClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getKeyPair()),
                    PasswordClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getPassword()),
                    KeyboardInteractiveRegexClientAuthentication.defaultAuthentication(
                            parameters.getUsername(),
                            new KeyboardInteractiveRegexClientAuthentication.Entry(".*[pP][aA][sS][sS][wW][oO][rR][dD].*",
                                    parameters.getPassword())));
        }
        if (parameters.getPassword() != null) {
            return new ComponentClientAuthentication(
                    PasswordClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getPassword()),
                    KeyboardInteractiveRegexClientAuthentication.defaultAuthentication(
                            parameters.getUsername(),
                            new KeyboardInteractiveRegexClientAuthentication.Entry(".*[pP][aA][sS][sS][wW][oO][rR][dD].*",
                                    parameters.getPassword())));
        }
        if (parameters.getKeyPair() != null) {
            return PublicKeyClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getKeyPair());
        }
        return NoneClientAuthentication.defaultAuthentication(parameters.getUsername());
    }

    /**
     * Checks only that the service was started, not that it is still available; compare
     * isConnected().
     */
    private void assertConnected() {
        if (service != null && service.isStarted()) {
            return;
        }
        throw new IllegalStateException("SFTP is not connected.");
    }

    /**
     * Listeners run synchronously in the thread that raised the event. An exception from one
     * listener skips the rest and propagates into the operation that raised the event.
     */
    private void raiseEvent(SftpEvent event) {
        for (SftpListener listener : listeners) {
            event.accept(listener);
        }
    }

    private SftpFile fileFor(PathInfo entry) {
        return new SftpFile(entry.name, entry.type,
                entry.size, entry.owner, entry.group, entry.permissions,
                entry.accessTime, entry.modificationTime);
    }

    /**
     * The checks run in this order: version mismatch, then server status (directly or as the
     * immediate cause), then causes two levels deep for unknown host, refused connection and
     * rejected credentials. Anything else goes to the generic SftpException.wrap.
     */
    private SftpException wrap(Throwable e) {
        if (e instanceof FileService.UnsupportedVersionException) {
            return new BadVersionException(((FileService.UnsupportedVersionException) e).clientVersion,
                    ((FileService.UnsupportedVersionException) e).serverVersion);
        }
        if (e instanceof FileService.ServerException) {
            return wrap((FileService.ServerException) e);
        }
        if (e.getCause() instanceof FileService.ServerException) {
            return wrap((FileService.ServerException) e.getCause());
        }
        if (e.getCause() != null && e.getCause().getCause() instanceof UnknownHostException) {
            return new SftpUnknownHostException(e.getCause().getCause().getMessage());
        }
        if (e.getCause() != null && e.getCause().getCause() instanceof ConnectException) {
            return new SftpConnectionException(e.getCause().getCause().getMessage());
        }
        if (e.getCause() != null && e.getCause().getCause() instanceof ClientAuthentication.InvalidCredentialsException) {
            return new SftpAuthenticationException(parameters.getHostname(), parameters.getUsername());
        }
        return SftpException.wrap(e);
    }

    /**
     * Status codes 2 and 3 become their own exception types with an empty message. Every other
     * code keeps the server's code and message in a RequestException.
     */
    private SftpException wrap(FileService.ServerException e) {
        if (SSH_FX_NO_SUCH_FILE == e.code) {
            return new SftpFileNotFoundException("");
        }
        if (SSH_FX_PERMISSION_DENIED == e.code) {
            return new SftpPermissionDeniedException("");
        }
        return new RequestException(e.code, e.message);
    }

    private File resolveLocalPathFor(String path) {
        return currentLocalDirectory.resolve(path).toFile();
    }

    private String resolveRemotePathFor(String directory, String path) {
        return PathTools.resolve(directory, path);
    }

    private String resolveRemotePathFor(String path) {
        return resolveRemotePathFor(currentRemoteDirectory, path);
    }

    private FileService.TransferListener downloadListener(String fileName, String path, String localFilePath,
                                                          long startBytes, long totalBytes) {
        // Mode 1 marks download progress and 0 marks upload progress; the error events use the
        // same two values.
        return new TransferProgressListener(fileName, path, localFilePath, 1,
                startBytes, totalBytes);
    }

    private FileService.TransferListener uploadListener(String fileName, String path, String localFilePath,
                                                        long startBytes, long totalBytes) {
        return new TransferProgressListener(fileName, path, localFilePath, 0,
                startBytes, totalBytes);
    }

    private void raiseDownloadEvent(String remoteFile, String localPath, long transferredBytes, long takenTime) {
        raiseEvent(new SftpDownloadEvent(this, remoteFile, currentRemoteDirectory, localPath, transferredBytes,
                takenTime));
    }

    private void raiseDownloadErrorEvent(String remoteFile, String localPath) {
        raiseEvent(new SftpErrorEvent(this, remoteFile, currentRemoteDirectory, localPath,
                1));
    }

    private void raiseUploadEvent(String localPath, String remoteFile, long transferredBytes, long takenTime) {
        raiseEvent(new SftpUploadEvent(this, remoteFile, currentRemoteDirectory, localPath, transferredBytes,
                takenTime));
    }

    private void raiseUploadErrorEvent(String localPath, String remoteFile) {
        raiseEvent(new SftpErrorEvent(this, remoteFile, currentRemoteDirectory, localPath,
                0));
    }

    /**
     * Turns service progress callbacks into SftpProgressEvents. Names, direction and totals are
     * fixed per transfer.
     */
    private class TransferProgressListener implements FileService.TransferListener {

        private final String fileName;
        private final String path;
        private final String localFilePath;
        private final int mode;

        private final long startBytes;
        private final long totalBytes;

        private TransferProgressListener(String fileName, String path, String localFilePath, int mode,
                                         long startBytes, long totalBytes) {
            this.fileName = fileName;
            this.path = path;
            this.localFilePath = localFilePath;
            this.mode = mode;
            this.startBytes = startBytes;
            this.totalBytes = totalBytes;
        }

        @Override
        public void onTransferProgress(long transferredBytes) {
            // Progress is reported as an absolute position: startBytes plus what this transfer has
            // moved, e.g. a resume from 1_000 that has sent 250 bytes reports 1_250.
            raiseEvent(new SftpProgressEvent(Sftp.this, fileName, path, localFilePath, mode, totalBytes,
                    this.startBytes + transferredBytes));
        }

    }

    /**
     * Represents operation that will give list of all files contained in directory and
     * its subdirectories.
     */
    public static class RecursiveFileListOperation {

        private final String remoteDirectory;

        // args
        private Sftp transfer;

        // results
        private List<SftpFile> files;

        /**
         * Constructs RecursiveFileListOperation object.
         *
         * @param remoteDirectory the pathname of directory which file list should be returned, must not be {@code null}
         */
        public RecursiveFileListOperation(String remoteDirectory) {
            Parameters.assertNotNull(remoteDirectory);
            this.remoteDirectory = remoteDirectory;
        }

        /**
         * Applies the operation to specified SFTP client.
         *
         * @param transfer SFTP client, must not be {@code null}, must be connected
         * @return this object, for chained method calls
         * @throws IllegalStateException if specified SFTP client is not connected
         * @throws SftpException         if specified pathname does not exist or any I/O error occurs
         */
        public RecursiveFileListOperation applyTo(Sftp transfer) throws SftpException {
            Parameters.assertNotNull(transfer);

            this.transfer = transfer;
            // Each applyTo starts a fresh list, so reusing the object does not accumulate results.
            this.files = new LinkedList<SftpFile>();

            listRecursive(remoteDirectory);
            return this;
        }

        /**
         * Gets list of all files.
         *
         * @return the list of all files
         */
        public List<SftpFile> files() {
            return files;
        }

        @SuppressWarnings("unchecked")
        private void listRecursive(String remoteDirectory) throws SftpException {
            // Walks by changing the client's current remote directory: each subdirectory is
            // entered by name, and the saved directory is restored after its entries.
            String currentDirectory = transfer.getDir();
            transfer.setDir(remoteDirectory);

            Enumeration entries = transfer.getDirListing();
            while (entries.hasMoreElements()) {
                SftpFile entry = (SftpFile) entries.nextElement();
                String filename = entry.getFilename();
                if (entry.isDirectory()) {
                    // "." and ".." are listed as directories; descending into them would never
                    // end.
                    if ("..".equals(filename) || ".".equals(filename)) {
                        continue;
                    }
                    // The name is relative to the directory just entered.
                    listRecursive(filename);
                } else {
                    files.add(entry);
                }
            }

            transfer.setDir(currentDirectory);
        }

    }

    /**
     * Represents operation that will recursively delete all directories and files in specified directory.
     */
    public static class RecursiveDeleteOperation {

        private final String remoteDirectory;

        // args
        private Sftp transfer;

        /**
         * Constructs RecursiveDeleteOperation object.
         *
         * @param remoteDirectory the remote directory to be deleted, must not be {@code null}
         */
        public RecursiveDeleteOperation(String remoteDirectory) {
            Parameters.assertNotNull(remoteDirectory);
            this.remoteDirectory = remoteDirectory;
        }

        /**
         * Applies the operation to specified SFTP client.
         *
         * @param transfer SFTP client, must not be {@code null}, must be connected
         * @return this object, for chained method calls
         * @throws IllegalStateException if specified SFTP client is not connected
         * @throws SftpException         if specified pathname does not exist or any I/O error occurs
         */
        public RecursiveDeleteOperation applyTo(Sftp transfer) throws SftpException {
            Parameters.assertNotNull(transfer);

            this.transfer = transfer;
            deleteRecursive(remoteDirectory);
            return this;
        }

        /**
         * Children are removed first. The walk then steps back to the parent and removes the
         * now-empty directory by the same name it was entered with.
         */
        private void deleteRecursive(String remoteDirectory) throws SftpException {
            String currentDirectory = transfer.getDir();
            transfer.setDir(remoteDirectory);

            Enumeration entries = transfer.getDirListing();
            while (entries.hasMoreElements()) {
                SftpFile entry = (SftpFile) entries.nextElement();
                String filename = entry.getFilename();
                if (entry.isDirectory()) {
                    if ("..".equals(filename) || ".".equals(filename)) {
                        continue;
                    }
                    deleteRecursive(filename);
                } else {
                    transfer.deleteFile(filename);
                }
            }

            transfer.setDir(currentDirectory);
            // This non-recursive delete needs the directory to be empty by now.
            transfer.deleteDir(remoteDirectory);
        }

    }

    /**
     * Represents abstract remote directory which can be applied to SFTP client.
     */
    public static interface RemoteDirectory {

        /**
         * Applies abstract directory to specified SFTP client.
         *
         * @param transfer SFTP client, must not be {@code null}, must be connected
         * @return this object, for chained method calls
         * @throws SftpException if specified pathname does not exist or any I/O error occurs
         */
        RemoteDirectory applyTo(Sftp transfer) throws SftpException;

        /**
         * Represents current directory.
         */
        @SuppressObfuscation
        static class CurrentDirectory implements RemoteDirectory {

            /**
             * Leaves the current remote directory unchanged.
             */
            public RemoteDirectory applyTo(Sftp transfer) throws SftpException {
                return this;
            }
        }

        /**
         * Represents absolute or relative path to directory.
         */
        @SuppressObfuscation
        static class PathDirectory implements RemoteDirectory {

            private final String path;

            /**
             * Constructs PathDirectory object.
             *
             * @param path absolute or relative path
             */
            public PathDirectory(String path) {
                this.path = path;
            }

            public RemoteDirectory applyTo(Sftp transfer) throws SftpException {
                transfer.setDir(path);
                return this;
            }

            @Override
            public String toString() {
                return "PathDirectory {" +
                        "path='" + path + '\'' +
                        '}';
            }
        }

        /**
         * Represents relative path to directory represented by sequence of individual directory names.
         */
        @SuppressObfuscation
        static class PathElementsDirectory implements RemoteDirectory {

            private final List<String> pathElements;

            /**
             * Constructs PathElementsDirectory object.
             *
             * @param pathElements list of directories, must not be {@code null}
             */
            public PathElementsDirectory(List<String> pathElements) {
                Parameters.assertNotNull(pathElements);
                this.pathElements = pathElements;
            }

            /**
             * Each element is applied with setDir in turn, so relative elements resolve against
             * the previous one. The directory operations put a starting directory first, so the
             * chain starts there.
             */
            public PathElementsDirectory applyTo(Sftp transfer) throws SftpException {
                for (String element : pathElements) {
                    transfer.setDir(element);
                }
                return this;
            }

            @Override
            public String toString() {
                return "PathElementsDirectory {" +
                        "pathElements=" + pathElements +
                        '}';
            }
        }

    }

    /**
     * Provides information about local and remote directories.
     */
    public static class DirectoryService {

        /**
         * Gets the directory tree out of specified local directory.
         *
         * @param directory the directory to be traversed, must not be {@code null}, must refer to directory
         * @return the directory tree of File objects
         */
        public static Tree<Directory<File>> asTree(File directory) {
            // The root node holds the directory and its direct files; subdirectories become leaves
            // recursively.
            Parameters.assertTrue(directory.isDirectory(), "Specified pathname is not a directory.");

            DirectoryEntries<File> entries = list(directory);
            Tree<Directory<File>> directoryTree = Tree.treeFor(new Directory<File>(directory, entries.files));
            addSubDirectories(entries.directories, directoryTree);
            return directoryTree;
        }

        /**
         * Gets the directory tree out of specified remote directory.
         *
         * @param directoryPath the pathname of directory to be traversed, must not be {@code null}, must refer to directory
         * @param transfer      SFTP client, must be connected
         * @return the directory tree of SftpFile objects
         */
        public static Tree<Directory<SftpFile>> asTree(String directoryPath, Sftp transfer) throws SftpException {
            // Walks by changing the client's current remote directory and restores the saved one
            // at the end.
            String currentDirectory = transfer.getDir();
            transfer.setDir(directoryPath);

            DirectoryEntries<SftpFile> entries = list(transfer);
            // The root entry is built locally rather than fetched. Only its name comes from the
            // path; size, owner and group are blank, permissions are owner defaults and the time
            // is now.
            SftpFile directory = new SftpFile(PathTools.nameOf(directoryPath), UnixFileType.DIRECTORY, 0L, "", "",
                    PosixFilePermissions.ownerDirectoryPermissions(), 0L, Clock.now());
            Tree<Directory<SftpFile>> directoryTree = Tree.treeFor(new Directory<SftpFile>(directory, entries.files));
            addSubDirectories(entries.directories, directoryTree, transfer);

            transfer.setDir(currentDirectory);
            return directoryTree;
        }

        private static DirectoryEntries<File> list(File directory) {
            Collection<File> directories = new LinkedList<File>();
            Collection<File> files = new LinkedList<File>();

            File[] entries = directory.listFiles();
            // A directory that cannot be read is treated as empty. Entries that are neither
            // directories nor regular files are left out.
            entries = (entries != null) ? entries : new File[0];
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    directories.add(entry);
                } else if (entry.isFile()) {
                    files.add(entry);
                }
            }

            return new DirectoryEntries<File>(directories, files);
        }

        private static DirectoryEntries<SftpFile> list(Sftp transfer) throws SftpException {
            Collection<SftpFile> directories = new LinkedList<SftpFile>();
            Collection<SftpFile> files = new LinkedList<SftpFile>();

            Enumeration e = transfer.getDirListing();
            while (e.hasMoreElements()) {
                SftpFile entry = (SftpFile) e.nextElement();
                if (entry.isDirectory()) {
                    // On the remote side, every entry that is not a directory counts as a file.
                    directories.add(entry);
                } else {
                    files.add(entry);
                }
            }

            return new DirectoryEntries<SftpFile>(directories, files);
        }

        private static void addSubDirectories(Collection<File> subDirectories, Tree<Directory<File>> directoryTree) {
            for (File subDirectory : subDirectories) {
                DirectoryEntries<File> entries = list(subDirectory);
                Tree<Directory<File>> leaf = directoryTree.addLeaf(new Directory<File>(subDirectory, entries.files));
                addSubDirectories(entries.directories, leaf);
            }
        }

        private static void addSubDirectories(Collection<SftpFile> subDirectories,
                                              Tree<Directory<SftpFile>> directoryTree, Sftp transfer) throws SftpException {
            for (SftpFile subDirectory : subDirectories) {
                // Enters by name and returns with setDirUp, so the name must be a direct child of
                // the current directory.
                transfer.setDir(subDirectory.getFilename());
                DirectoryEntries<SftpFile> entries = list(transfer);
                Tree<Directory<SftpFile>> leaf = directoryTree.addLeaf(new Directory<SftpFile>(subDirectory, entries.files));
                addSubDirectories(entries.directories, leaf, transfer);
                transfer.setDirUp();
            }
        }

        private DirectoryService() {
        }

        private static class DirectoryEntries<T> {

            public final Collection<T> directories;
            public final Collection<T> files;

            private DirectoryEntries(Collection<T> directories, Collection<T> files) {
                this.directories = directories;
                this.files = files;
            }

            @Override
            public String toString() {
                return "DirectoryEntries {" +
                        "directories=" + directories +
                        ", files=" + files +
                        '}';
            }
        }

        public static class Directory<T> {

            public final T path;
            public final Collection<T> files;

            public Directory(T path, Collection<T> files) {
                this.path = path;
                this.files = files;
            }

            @Override
            public String toString() {
                return "Directory {" +
                        "path=" + path +
                        ", files=" + files +
                        '}';
            }
        }

    }

    /**
     * Downloads remote file.
     */
    public static class DownloadFileOperation {

        private final RemoteDirectory remoteDirectory;
        private final String remoteFile;
        private final File localFile;
        private final TransferStrategy transferStrategy;
        private final boolean fileTimestampPreservingRequired;
        private final int maxAttempts;
        private final Time attemptPeriod;
        private final boolean deleteRemoteFile;
        private final Listener listener;

        // args
        private boolean disconnectRequired;

        // state
        private Sftp transfer;
        private String currentRemoteDirectory;

        private int attempts;
        private boolean success;
        private Exception error;

        private volatile boolean cancelled;

        /**
         * DownloadFileOperation Constructor.
         *
         * @param remoteDirectory                 the remote directory object, must not be {@code null}
         * @param remoteFile                      the pathname of file to be downloaded; if {@code null} or empty,
         *                                        the name of the local file is used
         * @param localFile                       the local pathname of file, must not be {@code null}
         * @param transferStrategy                the transfer strategy, must not be {@code null}
         * @param fileTimestampPreservingRequired indicates if downloaded file timestamp should be the same as
         *                                        remote file timestamp
         * @param maxAttempts                     the maximum number of attempts to download file, must be greater than 0
         * @param attemptPeriod                   the period between attempts, must not be {@code null}
         * @param deleteRemoteFile                indicates if remote file should be deleted after download
         * @param listener                        the listener, must not be {@code null}
         */
        public DownloadFileOperation(RemoteDirectory remoteDirectory, String remoteFile, File localFile,
                                     TransferStrategy transferStrategy,
                                     boolean fileTimestampPreservingRequired, int maxAttempts, Time attemptPeriod,
                                     boolean deleteRemoteFile,
                                     Listener listener) {
            Parameters.assertNotNull(remoteDirectory);
            this.remoteDirectory = remoteDirectory;
            // A null or empty remote name falls back to the local file's name.
            this.remoteFile = (remoteFile != null && !remoteFile.isEmpty()) ? remoteFile : localFile.getName();
            Parameters.assertNotNull(localFile);
            this.localFile = localFile;
            Parameters.assertNotNull(transferStrategy);
            this.transferStrategy = transferStrategy;
            this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
            Parameters.assertGreater(maxAttempts, 0, "Bad max attempts value.");
            this.maxAttempts = maxAttempts;
            Parameters.assertNotNull(attemptPeriod);
            this.attemptPeriod = attemptPeriod;
            this.deleteRemoteFile = deleteRemoteFile;
            Parameters.assertNotNull(listener);
            this.listener = listener;
        }

        /**
         * Sets disconnect required flag.
         *
         * @param value the value to set for disconnect required flag
         */
        public void disconnectRequired(boolean value) {
            this.disconnectRequired = value;
        }

        /**
         * Applies download operation.
         *
         * @param transfer SFTP client, must not be {@code null}
         * @return download operation object
         * @throws SftpException if any I/O error occurs. In order to check cause of problems check the actual
         *                       {@link com.elrorio.inet.sftp.Sftp} or {@link #toString()} method of this class.
         */
        public DownloadFileOperation applyTo(Sftp transfer) throws SftpException {
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
            try {
                // Attempts stop at the first success, after maxAttempts failures, or on cancel.
                // attempts counts failures only.
                while (shouldAttempt()) {
                    nextAttempt();
                }

                // Cancellation is reported ahead of any stored error.
                assertNotCancelled();
                assertNoErrors();

                return this;
            } catch (Exception e) {
                throw this.transfer.wrap(e);
            } finally {
                // The listener is told exactly once per applyTo, on success and failure alike;
                // DownloadDirectoryOperation counts its latch down here.
                listener.onOperationCompleted(this);
            }
        }

        /**
         * Cancels the download operation.
         */
        public void cancel() {
            // Also sets the client's interrupt flag, which stops mdownload and mupload loops on
            // that client until reset() is called.
            this.cancelled = true;
            Sftp transfer = this.transfer;
            if (transfer != null) {
                transfer.interrupt();
            }
        }

        @Override
        public String toString() {
            return "DownloadFileOperation {" +
                    "remoteDirectory=" + remoteDirectory +
                    ", remoteFile='" + remoteFile + '\'' +
                    ", localFile=" + localFile +
                    ", transferStrategy=" + transferStrategy +
                    ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                    ", maxAttempts=" + maxAttempts +
                    ", attemptPeriod=" + attemptPeriod +
                    ", deleteRemoteFile=" + deleteRemoteFile +
                    ", attempts=" + attempts +
                    ", success=" + success +
                    ", error=" + error +
                    ", cancelled=" + cancelled +
                    '}';
        }

        private boolean shouldAttempt() {
            return !success && attempts < maxAttempts && !cancelled;
        }

        private void nextAttempt() {
            // The error is cleared at the start of each attempt, so after the loop it holds only
            // the last attempt's failure.
            initAttempt();
            // Waits only before retries, never before the first attempt.
            awaitAttemptPeriod();
            if (cancelled) {
                return;
            }
            try {
                initTransfer();
                transferFile();
                // The timestamp, delete and directory-restore steps swallow their own errors. Only
                // connecting, changing directory and the transfer itself can fail an attempt.
                preserveFileTimestamp();
                deleteRemoteFile();
                restoreCurrentDir();
                attemptSucceeded();
            } catch (Exception e) {
                attemptFailed(e);
            } finally {
                // With disconnectRequired set, the client is closed after every attempt, so each
                // retry reconnects in initTransfer.
                cleanup();
            }
        }

        private void assertNotCancelled() throws Exception {
            if (cancelled) {
                throw new SftpException("Transfer cancelled.");
            }
        }

        private void assertNoErrors() throws Exception {
            if (error != null) {
                throw error;
            }
        }

        private void initAttempt() {
            success = false;
            error = null;
        }

        private void awaitAttemptPeriod() {
            if (attempts > 0) {
                Clock.await(attemptPeriod.toMillis());
            }
        }

        private void initTransfer() throws Exception {
            // connect
            if (!transfer.isConnected()) {
                transfer.connect();
            }

            // set remote dir
            this.currentRemoteDirectory = transfer.getDir();
            remoteDirectory.applyTo(transfer);

            // set local dir
            File localDir = localFile.getParentFile();
            // The local directory is set to the file's parent because the strategies download by
            // bare file name; a file with no parent uses ".". The client keeps this setting after
            // the operation ends.
            transfer.setLocalDir((localDir != null) ? localDir : new File("."));
        }

        private void transferFile() throws Exception {
            transferStrategy.apply(this);
        }

        private void preserveFileTimestamp() {
            if (!fileTimestampPreservingRequired) {
                return;
            }
            try {
                Date lastModified = transfer.getFileTimestamp(remoteFile);
                // The setLastModified result is ignored.
                localFile.setLastModified(lastModified.getTime());
            } catch (Exception ignore) {
            }
        }

        private void deleteRemoteFile() {
            if (!deleteRemoteFile) {
                return;
            }
            try {
                transfer.deleteFile(remoteFile);
            } catch (Exception ignore) {
            }
        }

        private void restoreCurrentDir() {
            try {
                transfer.setDir(currentRemoteDirectory);
            } catch (Exception ignore) {
            }
        }

        private void attemptSucceeded() {
            success = true;
        }

        private void attemptFailed(Exception e) {
            error = e;
            attempts++;
        }

        private void cleanup() {
            if (!disconnectRequired) {
                return;
            }
            try {
                transfer.disconnect();
            } catch (Exception ignore) {
            }
        }

        /**
         * Represents transfer strategy, that can be used by the operation to restart file transfer.
         */
        public enum TransferStrategy {

            /**
             * Always start transfer from scratch.
             */
            FROM_SCRATCH {
                public void apply(DownloadFileOperation operation) throws Exception {
                    // Downloads into the bare local name under the local directory set in
                    // initTransfer.
                    operation.transfer.download(operation.localFile.getName(), operation.remoteFile);
                }
            },
            /**
             * Always start transfer by resuming previous transfer (or from scratch, when resuming fails).
             */
            ALWAYS_RESUME {
                public void apply(DownloadFileOperation operation) throws Exception {
                    try {
                        // The local length becomes the remote offset; a missing local file gives
                        // 0. Any exception from the resume falls back to a full download within
                        // the same attempt.
                        long offset = operation.localFile.length();
                        operation.transfer.resumeDownload(operation.remoteFile, offset);
                    } catch (Exception e) {
                        FROM_SCRATCH.apply(operation);
                    }
                }
            },
            /**
             * Start from scratch at the first attempt and always resume afterward.
             */
            RESUME_AFTER_FIRST_ATTEMPT {
                public void apply(DownloadFileOperation operation) throws Exception {
                    // attempts counts failed attempts, so a nonzero value means an earlier try
                    // failed and may have left partial data.
                    if (operation.attempts > 0) {
                        ALWAYS_RESUME.apply(operation);
                    } else {
                        FROM_SCRATCH.apply(operation);
                    }
                }
            };

            public abstract void apply(DownloadFileOperation operation) throws Exception;

        }

        /**
         * Signals completion of download operation.
         */
        public interface Listener {

            /**
             * Called when download operation is completed.
             *
             * @param operation download operation
             */
            void onOperationCompleted(DownloadFileOperation operation);

        }

        /**
         * Dummy implementation of listener.
         */
        public static class NullListener implements Listener {

            public void onOperationCompleted(DownloadFileOperation operation) {
            }

        }

    }

    /**
     * Downloads all files in specified remote directory recursively. This class recreates the remote directory
     * structure on local system and downloads all files into it.
     */
    public class DownloadDirectoryOperation implements DownloadFileOperation.Listener {

        private final String remoteDirectory;
        private final boolean fileTimestampPreservingRequired;
        private final int maxAttempts;
        private final Time attemptPeriod;
        private final String fileSeparator;
        private final Integer threadCount;

        // state
        private Sftp transfer;
        private volatile Map<String, DownloadFileOperation> fileOperations;

        private ExecutorService executorService;
        private Tree<DirectoryService.Directory<SftpFile>> remoteDirectoryTree;

        private CountDownLatch doneSignal;
        private volatile boolean cancelled;

        /**
         * Constructs DownloadDirectoryOperation object.
         *
         * @param remoteDirectory                 the remote directory, must not be {@code null}, must refer to directory
         * @param fileTimestampPreservingRequired indicates if downloaded file timestamp should be the same as
         *                                        remote file timestamp
         * @param maxAttempts                     the maximum number of attempts to download file, must be greater than 0
         * @param attemptPeriod                   the period between attempts, must not be {@code null}
         * @param fileSeparator                   the file separator character, must not be {@code null}
         * @param threadCount                     the number of threads, can be {@code null}, must be greater than 0
         */
        public DownloadDirectoryOperation(String remoteDirectory,
                                          boolean fileTimestampPreservingRequired,
                                          int maxAttempts,
                                          Time attemptPeriod,
                                          String fileSeparator,
                                          Integer threadCount) {
            Parameters.assertNotNull(remoteDirectory);
            this.remoteDirectory = remoteDirectory;
            this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
            Parameters.assertGreater(maxAttempts, 0, "Bad max attempts value.");
            this.maxAttempts = maxAttempts;
            Parameters.assertNotNull(attemptPeriod);
            this.attemptPeriod = attemptPeriod;
            Parameters.assertNotNull(fileSeparator);
            this.fileSeparator = fileSeparator;
            // null means sequential, on the given client.
            Parameters.assertTrue((threadCount == null) || (threadCount > 0), "Bad thread count value.");
            this.threadCount = threadCount;
        }

        /**
         * Applies download operation to specified SFTP client.
         *
         * @param transfer SFTP client, must not be {@code null}
         * @return this object for chained method calls
         * @throws SftpException if any I/O error occurs
         */
        public DownloadDirectoryOperation applyTo(Sftp transfer) throws SftpException {
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
            // Reset so the same object can be applied again after a cancel.
            this.cancelled = false;
            try {
                // Order matters. The remote tree is read first, then local directories are made,
                // then one file operation is built per remote file, and the latch is sized from
                // that count. With no files the latch starts at zero and the wait returns at once.
                initTransfer();
                initRemoteDirectoryTree();
                createLocalDirectoryTree();
                initFileOperations();
                initDoneSignal();

                if (useThreads()) {
                    startFileOperations();
                } else {
                    runFileOperations();
                }

                // In sequential mode every operation has already counted down, so this returns
                // immediately.
                awaitOperationsDone();
                assertNotCancelled();
                assertNoErrors();

                return this;
            } catch (Exception e) {
                throw this.transfer.wrap(e);
            } finally {
                cleanup();
            }
        }

        /**
         * Cancels the download directory operation.
         */
        public void cancel() {
            this.cancelled = true;
            Map<String, DownloadFileOperation> operations = this.fileOperations;
            if (operations != null) {
                for (DownloadFileOperation operation : operations.values()) {
                    operation.cancel();
                }
            }
        }

        /**
         * Cancels transfer operation for specified file.
         *
         * @param file the file which transfer operation should be cancelled
         */
        public void cancel(String file) {
            DownloadFileOperation operation = findOperationFor(file);
            if (operation != null) {
                operation.cancel();
            }
        }

        /**
         * Gets number of file download operations.
         *
         * @return number of file download operations
         */
        public int fileCount() {
            return fileOperations.size();
        }

        /**
         * Called upon completion of a file download operation.
         *
         * @param operation the operation that completes
         */
        public void onOperationCompleted(DownloadFileOperation operation) {
            // Called once per file operation from its applyTo, possibly on pool threads.
            this.doneSignal.countDown();
        }

        @Override
        public String toString() {
            return "DownloadDirectoryOperation {" +
                    "remoteDirectory='" + remoteDirectory + '\'' +
                    ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                    ", maxAttempts=" + maxAttempts +
                    ", attemptPeriod=" + attemptPeriod +
                    ", fileSeparator='" + fileSeparator + '\'' +
                    ", threadCount=" + threadCount +
                    ", remoteDirectoryTree=" + remoteDirectoryTree +
                    ", cancelled=" + cancelled +
                    '}';
        }

        private void initTransfer() throws Exception {
            // connect
            if (!transfer.isConnected()) {
                transfer.connect();
            }
        }

        private void initRemoteDirectoryTree() throws Exception {
            this.remoteDirectoryTree = DirectoryService.asTree(remoteDirectory, transfer);
        }

        private void createLocalDirectoryTree() throws Exception {
            createLocalDirectoryTree(transfer.getLocalDir(), remoteDirectoryTree);
        }

        private void initFileOperations() throws Exception {
            this.fileOperations = new ConcurrentHashMap<String, DownloadFileOperation>();
            LinkedList<String> remoteDirectoryPath = currentRemotePath();
            initFileOperations(remoteDirectoryPath, remoteDirectoryTree, transfer.getLocalDir());
        }

        private LinkedList<String> currentRemotePath() throws Exception {
            LinkedList<String> path = new LinkedList<String>();
            // The first path element is the parent of the resolved remote directory when that
            // path ends with the tree root's name, else the client's current remote directory; the
            // tree root's name is appended after it.
            String directory = transfer.resolveRemotePathFor(remoteDirectory);
            String name = remoteDirectoryTree.value().path.getFilename();
            path.add(directory.endsWith(fileSeparator + name)
                    ? directory.substring(0, directory.length() - name.length()) : transfer.getDir());
            return path;
        }

        private void initFileOperations(List<String> remoteDirectoryPath, Tree<DirectoryService.Directory<SftpFile>> tree,
                                        File parentLocalDirectory) {
            String directoryName = tree.value().path.getFilename();
            // The list is extended in place for this directory's files and copied for each leaf,
            // so sibling subtrees do not share elements.
            remoteDirectoryPath.add(directoryName);
            File localDirectory = new File(parentLocalDirectory, directoryName);
            initFileOperations(remoteDirectoryPath, tree.value().files, localDirectory);
            for (Tree<DirectoryService.Directory<SftpFile>> leaf : tree.leafs()) {
                initFileOperations(new LinkedList<String>(remoteDirectoryPath), leaf, localDirectory);
            }
        }

        private void initDoneSignal() {
            this.doneSignal = new CountDownLatch(fileOperations.size());
        }

        private void createLocalDirectoryTree(File localDirectory, Tree<DirectoryService.Directory<SftpFile>> tree) throws Exception {
            String directoryName = tree.value().path.getFilename();
            File subDirectory = new File(localDirectory, directoryName);
            FileTools.createDirectory(subDirectory);
            for (Tree<DirectoryService.Directory<SftpFile>> leaf : tree.leafs()) {
                // Rejects child names that normalize to the directory itself or leave it, such as
                // "." or "..", so names listed by the server cannot place anything outside the
                // target tree.
                assertInside(subDirectory, new File(subDirectory, leaf.value().path.getFilename()));
                createLocalDirectoryTree(subDirectory, leaf);
            }
        }

        private void assertInside(File directory, File file) {
            // Example: directory /tmp/d with name "../x" normalizes to /tmp/x, which is outside
            // /tmp/d and fails; "sub" gives /tmp/d/sub and passes.
            Path directoryPath = directory.toPath().toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            Parameters.assertTrue(!filePath.equals(directoryPath) && filePath.startsWith(directoryPath),
                    "Bad file name: " + file.getName());
        }

        private void initFileOperations(List<String> remoteDirectoryPath, Collection<SftpFile> files,
                                        File localDirectory) {
            RemoteDirectory remoteDirectory = new RemoteDirectory.PathElementsDirectory(remoteDirectoryPath);
            for (SftpFile file : files) {
                String filename = file.getFilename();
                File localFile = new File(localDirectory, filename);
                assertInside(localDirectory, localFile);
                DownloadFileOperation operation = newOperationFor(remoteDirectory, localFile);
                // Keyed by full remote path, the form cancel(String) expects, e.g. "/home/u",
                // "docs" and "a.txt" give "/home/u/docs/a.txt". A separator is not doubled after
                // an element that already ends with one, so "/", "docs" gives "/docs/a.txt".
                fileOperations.put(fullRemotePathFor(remoteDirectoryPath, filename), operation);
            }
        }

        private String fullRemotePathFor(List<String> remoteDirectory, String filename) {
            StringBuilder buffer = new StringBuilder();
            for (String element : remoteDirectory) {
                buffer.append(element);
                if (!element.endsWith(fileSeparator)) {
                    buffer.append(fileSeparator);
                }
            }
            buffer.append(filename);
            return buffer.toString();
        }

        private boolean useThreads() {
            return threadCount != null;
        }

        private void startFileOperations() {
            // Each file operation gets its own client from copy(), because one client holds only
            // one current remote directory. Copies start unconnected and connect in their first
            // attempt.
            executorService = Executors.newFixedThreadPool(threadCount);
            for (final DownloadFileOperation operation : fileOperations.values()) {
                final Sftp transfer = useThreads() ? this.transfer.copy() : this.transfer;
                operation.disconnectRequired(true);
                executorService.submit(new Callable<Object>() {
                    public Object call() throws Exception {
                        operation.applyTo(transfer);
                        return null;
                    }
                });
            }
        }

        /**
         * An interrupt ends the wait early; it is kept on the thread and handled as a cancel, so
         * the cancellation check follows.
         */
        private void awaitOperationsDone() {
            try {
                doneSignal.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cancel();
            }
        }

        private void assertNotCancelled() throws Exception {
            if (cancelled) {
                throw new SftpException("Transfer cancelled.");
            }
        }

        /**
         * shutdownNow interrupts workers that are still running. fileOperations is kept, so
         * fileCount and cancel still work after applyTo returns.
         */
        private void cleanup() {
            if (executorService != null) {
                executorService.shutdownNow();
                executorService = null;
            }

            this.remoteDirectoryTree = null;
            this.doneSignal = null;
        }

        private DownloadFileOperation findOperationFor(String file) {
            return fileOperations.get(file);
        }

        private void assertNoErrors() throws Exception {
            for (DownloadFileOperation operation : fileOperations.values()) {
                if (operation.error != null) {
                    throw operation.error;
                }
            }
        }

        private DownloadFileOperation newOperationFor(RemoteDirectory remoteDirectory, File file) {
            // The remote name is null, so it defaults to the local name. The first try starts from
            // scratch and retries resume; remote files are never deleted.
            return new DownloadFileOperation(remoteDirectory, null, file,
                    DownloadFileOperation.TransferStrategy.RESUME_AFTER_FIRST_ATTEMPT,
                    fileTimestampPreservingRequired, maxAttempts, attemptPeriod, false, this);
        }

        private void runFileOperations() throws Exception {
            // Files run in map order, not directory order. A file that still fails after all
            // attempts throws out of this loop, so later files are not tried.
            for (DownloadFileOperation operation : fileOperations.values()) {
                run(operation);
            }
        }

        private void run(DownloadFileOperation operation) throws Exception {
            // Reached only when threadCount is null, so this is always the shared client, and it
            // is not disconnected between attempts.
            Sftp transfer = useThreads() ? this.transfer.copy() : this.transfer;
            operation.disconnectRequired(useThreads());
            operation.applyTo(transfer);
        }

    }

    /**
     * Uploads file to remote host.
     */
    public static class UploadFileOperation {

        private final File localFile;
        private final RemoteDirectory remoteDirectory;
        private final String remoteFile;
        private final TransferStrategy transferStrategy;
        private final boolean renameRemoteFileRequired;
        private final boolean fileTimestampPreservingRequired;
        private final int maxAttempts;
        private final Time attemptPeriod;
        private final boolean deleteLocalFileRequired;
        private final Listener listener;

        // args
        private boolean disconnectRequired;

        // state
        private Sftp transfer;
        private String currentRemoteDirectory;

        private int attempts;
        private boolean succeeded;
        private Exception error;

        private volatile boolean cancelled;

        /**
         * Constructs UploadFileOperation.
         *
         * @param localFile                       the local source file, must not be {@code null}, must refer to file
         * @param remoteDirectory                 the remote directory object, must not be {@code null}
         * @param tempFileExtension               the temporary file extension
         * @param transferStrategy                the transfer strategy, must not be {@code null}
         * @param fileTimestampPreservingRequired indicates if uploaded file timestamp should be the same as
         *                                        local file timestamp
         * @param maxAttempts                     the maximum number of attempts to upload file, must be greater than 0
         * @param attemptPeriod                   the period between attempts, must not be {@code null}
         * @param deleteLocalFileRequired         indicates whether local file should be deleted after successful completion
         * @param listener                        the listener, must not be {@code null}
         */
        public UploadFileOperation(File localFile, RemoteDirectory remoteDirectory, String tempFileExtension,
                                   TransferStrategy transferStrategy,
                                   boolean fileTimestampPreservingRequired, int maxAttempts, Time attemptPeriod,
                                   boolean deleteLocalFileRequired,
                                   Listener listener) {
            Parameters.assertNotNull(remoteDirectory);
            this.remoteDirectory = remoteDirectory;
            // localFile must be an existing regular file at construction time.
            Parameters.assertTrue(localFile.isFile(), "Specified pathname is not a file.");
            this.localFile = localFile;
            // The extension gets a leading dot if it lacks one, e.g. "tmp" with "a.txt" gives
            // remote "a.txt.tmp". An extension that StringTools.isValidString rejects gives none.
            String remoteFileExtension = StringTools.isValidString(tempFileExtension) ?
                    ((tempFileExtension.startsWith(".")) ? tempFileExtension : "." + tempFileExtension) : "";
            this.remoteFile = localFile.getName() + remoteFileExtension;
            Parameters.assertNotNull(transferStrategy);
            this.transferStrategy = transferStrategy;
            // The rename to the final name happens only when a temporary extension was applied.
            this.renameRemoteFileRequired = remoteFileExtension.length() > 0;
            this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
            Parameters.assertGreater(maxAttempts, 0, "Bad max attempts value.");
            this.maxAttempts = maxAttempts;
            Parameters.assertNotNull(attemptPeriod);
            this.attemptPeriod = attemptPeriod;
            this.deleteLocalFileRequired = deleteLocalFileRequired;
            Parameters.assertNotNull(listener);
            this.listener = listener;
        }

        /**
         * Sets disconnect required flag.
         *
         * @param value the value to set for disconnect required flag
         */
        public void disconnectRequired(boolean value) {
            this.disconnectRequired = value;
        }

        /**
         * Applies upload operation to specified SFTP client, attempting upload until success or
         * maximum number of attempts reached.
         *
         * @param transfer SFTP client, must not be {@code null}
         * @return upload operation object
         * @throws SftpException if any I/O error occurs. In order to check cause of problems check the actual
         *                       {@link com.elrorio.inet.sftp.Sftp} or {@link #toString()} method of this class.
         */
        public UploadFileOperation applyTo(Sftp transfer) throws SftpException {
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
            try {
                while (shouldAttempt()) {
                    nextAttempt();
                }

                assertNotCancelled();
                assertNoErrors();

                return this;
            } catch (Exception e) {
                throw this.transfer.wrap(e);
            } finally {
                listener.onOperationCompleted(this);
            }
        }

        /**
         * Cancels the upload operation.
         */
        public void cancel() {
            this.cancelled = true;
            Sftp transfer = this.transfer;
            if (transfer != null) {
                transfer.interrupt();
            }
        }

        @Override
        public String toString() {
            return "UploadFileOperation {" +
                    "localFile=" + localFile +
                    ", remoteDirectory=" + remoteDirectory +
                    ", remoteFile='" + remoteFile + '\'' +
                    ", transferStrategy=" + transferStrategy +
                    ", renameRemoteFileRequired=" + renameRemoteFileRequired +
                    ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                    ", maxAttempts=" + maxAttempts +
                    ", attemptPeriod=" + attemptPeriod +
                    ", deleteLocalFileRequired=" + deleteLocalFileRequired +
                    ", attempts=" + attempts +
                    ", succeeded=" + succeeded +
                    ", error=" + error +
                    ", cancelled=" + cancelled +
                    '}';
        }

        private boolean shouldAttempt() {
            return !succeeded && attempts < maxAttempts && !cancelled;
        }

        private void nextAttempt() {
            initAttempt();
            awaitAttemptPeriod();
            if (cancelled) {
                return;
            }
            try {
                initTransfer();
                transferFile();
                // The rename is part of the attempt: a failed rename fails the attempt and
                // triggers a retry.
                completeTransfer();
                preserveFileTimestamp();
                deleteLocalFile();
                restoreCurrentDir();
                attemptSucceeded();
            } catch (Exception e) {
                attemptFailed(e);
            } finally {
                cleanup();
            }
        }

        private void assertNotCancelled() throws Exception {
            if (cancelled) {
                throw new SftpException("Transfer cancelled.");
            }
        }


        private void assertNoErrors() throws Exception {
            if (error != null) {
                throw error;
            }
        }

        private void initAttempt() {
            succeeded = false;
            error = null;
        }

        private void awaitAttemptPeriod() {
            if (attempts > 0) {
                Clock.await(attemptPeriod.toMillis());
            }
        }

        private void initTransfer() throws Exception {
            // connect
            if (!transfer.isConnected()) {
                transfer.connect();
            }

            // set remote dir
            this.currentRemoteDirectory = transfer.getDir();
            remoteDirectory.applyTo(transfer);
        }

        private void transferFile() throws Exception {
            transferStrategy.apply(this);
        }

        private void completeTransfer() throws Exception {
            if (renameRemoteFileRequired) {
                transfer.renameFile(remoteFile, localFile.getName());
            }
        }

        private void preserveFileTimestamp() {
            if (!fileTimestampPreservingRequired) {
                return;
            }
            try {
                transfer.setFileTimestamp(localFile.getName(), new Date(localFile.lastModified()));
            } catch (Exception ignore) {
            }
        }

        private void deleteLocalFile() {
            if (!deleteLocalFileRequired) {
                return;
            }
            try {
                // The delete() result is ignored; a file that cannot be deleted stays.
                localFile.delete();
            } catch (Exception ignore) {
            }
        }

        private void restoreCurrentDir() {
            try {
                transfer.setDir(currentRemoteDirectory);
            } catch (Exception ignore) {
            }
        }

        private void attemptSucceeded() {
            succeeded = true;
        }

        private void attemptFailed(Exception e) {
            error = e;
            attempts++;
        }

        private void cleanup() {
            if (!disconnectRequired) {
                return;
            }
            try {
                transfer.disconnect();
            } catch (Exception ignore) {
            }
        }

        /**
         * Represents transfer strategy, that can be used by the operation to restart file transfer.
         */
        public enum TransferStrategy {

            /**
             * Always start transfer from scratch.
             */
            FROM_SCRATCH {
                public void apply(UploadFileOperation operation) throws Exception {
                    // Uploads under remoteFile, which carries the temporary extension when one is
                    // set.
                    operation.transfer.upload(operation.localFile, operation.remoteFile);
                }
            },
            /**
             * Always start transfer by resuming previous transfer (or from scratch, when resuming fails).
             */
            ALWAYS_RESUME {
                public void apply(UploadFileOperation operation) throws Exception {
                    try {
                        // The remote size becomes the point in the local file to resume from. Any
                        // exception falls back to a full upload within the same attempt.
                        long offset = operation.transfer.getFilesize(operation.remoteFile);
                        operation.transfer.resumeUpload(operation.localFile, operation.remoteFile, offset);
                    } catch (Exception e) {
                        FROM_SCRATCH.apply(operation);
                    }
                }
            },
            /**
             * Start from scratch at the first attempt and always resume afterward.
             */
            RESUME_AFTER_FIRST_ATTEMPT {
                public void apply(UploadFileOperation operation) throws Exception {
                    if (operation.attempts > 0) {
                        ALWAYS_RESUME.apply(operation);
                    } else {
                        FROM_SCRATCH.apply(operation);
                    }
                }
            };

            public abstract void apply(UploadFileOperation operation) throws Exception;

        }

        /**
         * Signals completion of upload operation.
         */
        public interface Listener {

            /**
             * Called when upload operation is completed.
             *
             * @param operation upload operation
             */
            void onOperationCompleted(UploadFileOperation operation);

        }

        /**
         * Dummy implementation of listener.
         */
        public static class NullListener implements Listener {

            public void onOperationCompleted(UploadFileOperation operation) {
            }

        }

    }

    /**
     * Uploads all files in specified local directory recursively. This class recreates the local directory
     * structure on server (creates all directories) and uploads all files into it.
     */
    public static class UploadDirectoryOperation implements UploadFileOperation.Listener {

        private final File localDirectory;
        private final String tempFileExtension;
        private final boolean fileTimestampPreservingRequired;
        private final int maxAttempts;
        private final Time attemptPeriod;
        private final Integer threadCount;

        // state
        private Sftp transfer;
        private volatile Map<File, UploadFileOperation> fileOperations;

        private ExecutorService executorService;
        private Tree<DirectoryService.Directory<File>> localDirectoryTree;

        private CountDownLatch doneSignal;
        private volatile boolean cancelled;

        /**
         * Constructs UploadDirectoryOperation object.
         *
         * @param localDirectory                  the local directory, must not be {@code null}, must refer to directory
         * @param tempFileExtension               the temporary file extension
         * @param fileTimestampPreservingRequired indicates if uploaded file timestamp should be the same as
         *                                        local file timestamp
         * @param maxAttempts                     the maximum number of attempts to upload file, must be greater than 0
         * @param attemptPeriod                   the period between attempts, must not be {@code null}
         * @param threadCount                     the number of threads, can be {@code null}, must be greater than 0
         */
        public UploadDirectoryOperation(File localDirectory, String tempFileExtension,
                                        boolean fileTimestampPreservingRequired, int maxAttempts,
                                        Time attemptPeriod, Integer threadCount) {
            // The directory must exist at construction time.
            Parameters.assertTrue(localDirectory.isDirectory(), "Specified pathname is not a directory.");
            this.localDirectory = localDirectory;
            this.tempFileExtension = tempFileExtension;
            this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
            Parameters.assertGreater(maxAttempts, 0, "Bad max attempts value.");
            this.maxAttempts = maxAttempts;
            Parameters.assertNotNull(attemptPeriod);
            this.attemptPeriod = attemptPeriod;
            Parameters.assertTrue((threadCount == null) || (threadCount > 0), "Bad thread count value.");
            this.threadCount = threadCount;
        }

        /**
         * Applies upload operation to specified SFTP client.
         *
         * @param transfer SFTP client, must not be {@code null}
         * @return this object, for chained method calls
         * @throws SftpException if any I/O error occurs
         */
        public UploadDirectoryOperation applyTo(Sftp transfer) throws SftpException {
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
            this.cancelled = false;
            try {
                // Order: connect, scan the local tree, create the remote directories, then build
                // one operation per file with a latch of that size. An empty tree gives a zero
                // latch and no wait.
                initTransfer();
                initLocalDirectoryTree();
                createRemoteDirectoryTree();
                initFileOperations();
                initDoneSignal();

                if (useThreads()) {
                    startFileOperations();
                } else {
                    runFileOperations();
                }

                awaitOperationsDone();
                assertNotCancelled();
                assertNoErrors();

                return this;
            } catch (Exception e) {
                throw this.transfer.wrap(e);
            } finally {
                cleanup();
            }
        }

        /**
         * Cancels the directory upload operation.
         */
        public void cancel() {
            this.cancelled = true;
            Map<File, UploadFileOperation> operations = this.fileOperations;
            if (operations != null) {
                for (UploadFileOperation operation : operations.values()) {
                    operation.cancel();
                }
            }
        }

        /**
         * Cancels transfer operation for specified file.
         *
         * @param file the file which transfer operation should be cancelled
         */
        public void cancel(File file) {
            UploadFileOperation operation = findOperationFor(file);
            if (operation != null) {
                operation.cancel();
            }
        }

        /**
         * Gets number of file upload operations.
         *
         * @return number of file upload operations
         */
        public int fileCount() {
            return fileOperations.size();
        }

        /**
         * Called upon completion of a file upload operation.
         *
         * @param operation the operation that completes
         */
        public void onOperationCompleted(UploadFileOperation operation) {
            this.doneSignal.countDown();
        }

        @Override
        public String toString() {
            return "UploadDirectoryOperation {" +
                    "localDirectory=" + localDirectory +
                    ", tempFileExtension='" + tempFileExtension + '\'' +
                    ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                    ", maxAttempts=" + maxAttempts +
                    ", attemptPeriod=" + attemptPeriod +
                    ", threadCount=" + threadCount +
                    ", localDirectoryTree=" + localDirectoryTree +
                    ", cancelled=" + cancelled +
                    '}';
        }

        private void initTransfer() throws Exception {
            // connect
            if (!transfer.isConnected()) {
                transfer.connect();
            }
        }

        private void initLocalDirectoryTree() {
            this.localDirectoryTree = DirectoryService.asTree(localDirectory);
        }

        private void createRemoteDirectoryTree() throws Exception {
            createRemoteDirectoryTree(localDirectoryTree);
        }

        private void initFileOperations() throws Exception {
            this.fileOperations = new ConcurrentHashMap<File, UploadFileOperation>();
            List<String> remoteDirectoryPath = currentRemoteDirectoryPath();
            initFileOperations(localDirectoryTree, remoteDirectoryPath);
        }

        private void initDoneSignal() {
            this.doneSignal = new CountDownLatch(fileOperations.size());
        }

        private boolean useThreads() {
            return threadCount != null;
        }

        private void startFileOperations() {
            executorService = Executors.newFixedThreadPool(threadCount);
            for (final UploadFileOperation operation : fileOperations.values()) {
                final Sftp transfer = useThreads() ? this.transfer.copy() : this.transfer;
                operation.disconnectRequired(true);
                executorService.submit(new Callable<Object>() {
                    public Object call() throws Exception {
                        operation.applyTo(transfer);
                        return null;
                    }
                });
            }
        }

        private void awaitOperationsDone() {
            try {
                doneSignal.await();
            } catch (InterruptedException e) {
                // Kept on the thread and handled as a cancel, so unfinished uploads are not
                // reported as done.
                Thread.currentThread().interrupt();
                cancel();
            }
        }

        private void assertNotCancelled() throws Exception {
            if (cancelled) {
                throw new SftpException("Transfer cancelled.");
            }
        }

        private void cleanup() {
            if (executorService != null) {
                executorService.shutdownNow();
                executorService = null;
            }

            this.localDirectoryTree = null;
            this.doneSignal = null;
        }

        /**
         * Creates the directory only if missing, enters it, handles its subdirectories and steps
         * back up, so on success the client ends where it started.
         */
        private void createRemoteDirectoryTree(Tree<DirectoryService.Directory<File>> localTree) throws Exception {
            String directoryName = localTree.value().path.getName();

            if (!transfer.exists(directoryName)) {
                transfer.makeDir(directoryName);
            }

            transfer.setDir(directoryName);

            for (Tree<DirectoryService.Directory<File>> leaf : localTree.leafs()) {
                createRemoteDirectoryTree(leaf);
            }

            transfer.setDirUp();
        }

        private List<String> currentRemoteDirectoryPath() throws Exception {
            LinkedList<String> path = new LinkedList<String>();
            path.add(transfer.getDir());
            return path;
        }

        private void initFileOperations(Tree<DirectoryService.Directory<File>> localTree, List<String> remoteDirectoryPath) {
            // The remote path mirrors local directory names, starting from the client's current
            // remote directory.
            remoteDirectoryPath.add(localTree.value().path.getName());
            initFileOperations(localTree.value().files, new RemoteDirectory.PathElementsDirectory(remoteDirectoryPath));
            for (Tree<DirectoryService.Directory<File>> leaf : localTree.leafs()) {
                initFileOperations(leaf, new LinkedList<String>(remoteDirectoryPath));
            }
        }

        private void initFileOperations(Collection<File> files, RemoteDirectory remoteDirectory) {
            for (File file : files) {
                UploadFileOperation operation = newOperationFor(file, remoteDirectory);
                // Keyed by the File from the local scan. cancel(File) matches only a File whose
                // path equals the scanned one; abortUploadThread builds its File from the given
                // string.
                fileOperations.put(file, operation);
            }
        }

        private UploadFileOperation findOperationFor(File file) {
            return fileOperations.get(file);
        }

        private void assertNoErrors() throws Exception {
            for (UploadFileOperation operation : fileOperations.values()) {
                if (operation.error != null) {
                    throw operation.error;
                }
            }
        }

        private UploadFileOperation newOperationFor(File file, RemoteDirectory remoteDirectory) {
            // Directory upload never deletes local files; retries resume after the first attempt.
            return new UploadFileOperation(file, remoteDirectory, tempFileExtension,
                    UploadFileOperation.TransferStrategy.RESUME_AFTER_FIRST_ATTEMPT,
                    fileTimestampPreservingRequired, maxAttempts, attemptPeriod, false, this);
        }

        private void runFileOperations() throws Exception {
            for (UploadFileOperation operation : fileOperations.values()) {
                run(operation);
            }
        }

        private void run(UploadFileOperation operation) throws Exception {
            // Reached only when threadCount is null, so the shared client is used and stays
            // connected between attempts.
            Sftp transfer = useThreads() ? this.transfer.copy() : this.transfer;
            operation.disconnectRequired(useThreads());
            operation.applyTo(transfer);
        }

    }

    /**
     * Represents input stream that downloads data via SFTP client, that can be used in multi-threaded manner.
     */
    public static class SftpPipedInputStream extends PipedInputStream implements Runnable {

        private final Sftp transfer;
        private final String remoteFile;
        private final long offset;

        // args
        private final PipedOutputStream out;

        private volatile Exception error;

        /**
         * Factory method.
         *
         * @param transfer         SFTP client used to perform download
         * @param remoteFile       the path to file to download
         * @param remoteFileOffset the position from which download should be resumed within the remote file
         * @return SftpPipedInputStream object
         * @throws Exception if any error occurs
         */
        public static SftpPipedInputStream streamFor(Sftp transfer, String remoteFile, long remoteFileOffset) throws Exception {
            // The pipe is connected before the stream is returned, so the background task can
            // write as soon as it runs.
            PipedOutputStream out = new PipedOutputStream();
            SftpPipedInputStream in = new SftpPipedInputStream(transfer, remoteFile, remoteFileOffset, out);
            out.connect(in);
            return in;
        }

        // Use only via factory
        private SftpPipedInputStream(Sftp transfer, String remoteFile, long offset, PipedOutputStream out) {
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
            Parameters.assertNotNull(remoteFile);
            this.remoteFile = remoteFile;
            this.offset = offset;
            Parameters.assertNotNull(out);
            this.out = out;
        }

        /**
         * Runs on a pool thread; reading must happen on another thread, since one thread both
         * filling and draining a pipe can block forever. Closing out in finally ends the stream
         * for the reader after success and failure alike; after a failure the reader gets the error.
         */
        public void run() {
            try {
                transfer.resumeDownload(out, remoteFile, offset);
            } catch (Exception e) {
                // The error is stored before the pipe is closed. A read that starts afterwards, or
                // one that reaches end of stream, throws it.
                this.error = e;
            } finally {
                IOTools.close(out);
            }
        }

        @Override
        public synchronized int read() throws IOException {
            // Errors are checked before each read and at end of stream, so a failure surfaces on
            // the next call or in place of end of stream.
            assertNoErrors();
            int data = super.read();
            if (data < 0) {
                assertNoErrors();
            }
            return data;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            assertNoErrors();
            int count = super.read(buffer, offset, length);
            if (count < 0) {
                assertNoErrors();
            }
            return count;
        }

        private void assertNoErrors() throws IOException {
            if (error != null) {
                throw IOTools.ioException(error);
            }
        }

    }

    /**
     * Represents output stream that uploads data via SFTP client, that can be used in multi-threaded manner.
     */
    public static class SftpPipedOutputStream extends PipedOutputStream implements Runnable {

        private final Sftp transfer;
        private final String remoteFile;
        private final long offset;
        private final long length;

        // args
        private final PipedInputStream in;

        // state
        private final Lock lock;
        private final Condition completedCondition;

        private boolean completed;

        private volatile Exception error;

        /**
         * Factory method.
         *
         * @param transfer         SFTP client used to perform upload
         * @param remoteFile       the path to file to upload
         * @param remoteFileOffset the position from which upload should be resumed within the remote file
         * @param length           number of bytes to be uploaded
         * @return SftpPipedOutputStream object
         * @throws Exception if any error occurs
         */
        public static SftpPipedOutputStream streamFor(Sftp transfer, String remoteFile, long remoteFileOffset, long length) throws Exception {
            PipedInputStream in = new PipedInputStream();
            SftpPipedOutputStream out = new SftpPipedOutputStream(transfer, remoteFile, remoteFileOffset, length, in);
            out.connect(in);
            return out;
        }

        // Use only via factory
        private SftpPipedOutputStream(Sftp transfer, String remoteFile, long offset, long length, PipedInputStream in) {
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
            Parameters.assertNotNull(remoteFile);
            this.remoteFile = remoteFile;
            this.offset = offset;
            this.length = length;
            Parameters.assertNotNull(in);
            this.in = in;
            this.lock = new ReentrantLock();
            this.completedCondition = lock.newCondition();
        }

        public void run() {
            // The lock is held for the whole upload. awaitDataUploaded cannot pass lock() until
            // the upload ends, unless it got in first and is waiting on the condition.
            lock.lock();
            try {
                transfer.resumeUpload(in, length, remoteFile, offset);
            } catch (Exception e) {
                this.error = e;
                IOTools.close(in);
            } finally {
                // completed is set in finally, so waiters are released after a failure too.
                completed = true;
                completedCondition.signalAll();
                lock.unlock();
            }
        }

        @Override
        public void write(int data) throws IOException {
            // Data goes into the pipe first; an upload failure is reported on the first write
            // after it was recorded.
            super.write(data);
            assertNoErrors();
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            super.write(data, offset, length);
            assertNoErrors();
        }

        @Override
        public synchronized void flush() throws IOException {
            // flush closes the write side: it marks the end of data and waits for the upload, and
            // no further writes can follow.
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

        private void awaitDataUploaded() {
            lock.lock();
            try {
                while (!completed) {
                    try {
                        // Polls every millisecond and ignores interrupts, so the caller waits
                        // until the upload task finishes, however long that takes.
                        completedCondition.await(1, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        private void assertNoErrors() throws IOException {
            if (error != null) {
                throw IOTools.ioException(error);
            }
        }

    }

}
