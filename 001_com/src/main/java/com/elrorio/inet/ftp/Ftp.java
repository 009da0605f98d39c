package com.elrorio.inet.ftp;

import com.elrorio.util.DiskIterator;
import com.elrorio.util.FileTools;
import com.elrorio.util.StringTools;
import com.elrorio.util.regex.JDKMatcherFactory;
import com.elrorio.util.regex.Matcher;
import com.elrorio.util.regex.MatcherFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Ftp class provides methods for performing file transfers to and from remote
 * hosts using the FTP protocol. Ftp also provides many utility functions for
 * working with remote hosts, including file and directory management. A simple
 * constructor is provided which sets up a fully standard FTP connection. Users
 * who wish to tweak performance and functionality of the Ftp engine can do so
 * by modifying parameters such as buffer sizes and timeouts.
 *
 * @see FtpImplementation
 */
public class Ftp implements AutoCloseable{
    /**
     * Determine transfer mode automatically
     */
    public static final int AUTO = 0;

    /**
     * ASCII mode
     */
    public static final int ASCII = 1;

    /**
     * Binary mode
     */
    public static final int BINARY = 2;

    /**
     * Current Directory shortcut
     */
    public static final String CURRENT_DIR = ".";

    /**
     * Parent Directory shortcut
     */
    public static final String UP_DIR = "..";

    private static final MatcherFactory REGEX_FACTORY = new JDKMatcherFactory();

    private File localDir = null;
    private FtpFileParser fileParser = null;
    private FtpImplementation impl = null;

    /**
     * Constructs a new Ftp object using the specified FtpImplementation object.
     * Exposing the underlying engine allows fine tuning of FTP for rare or
     * unique uses.
     *
     * @param impl a reference to an FtpImplementation object
     */
    public Ftp(FtpImplementation impl) {
        // Every constructor chains here, so the engine is linked back to this object before any
        // other setting is applied.
        this.impl = impl;
        this.impl.setFtp(this);
    }

    /**
     * Constructs a new Ftp object using an FtpBaseImplementation object as the
     * underlying engine.
     */
    public Ftp() {
        this(new FtpBaseImplementation());
    }

    /**
     * Constructs a new Ftp object using the specified FtpImplementation object
     * and the specified hostname, username, and password.
     *
     * @param host the hostname of the remote server
     * @param user the username for authenticating on the remote server
     * @param pwd  the password for authenticating on the remote server
     * @param impl a reference to an FtpImplementation object
     */
    public Ftp(String host, String user, String pwd, FtpImplementation impl) {
        this(impl);
        this.impl.setHost(host);
        this.impl.setUser(user);
        this.impl.setPassword(pwd);
    }

    /**
     * Constructs a new Ftp object using the specified FtpImplementation object
     * and the specified hostname, username, password, and port
     *
     * @param host the hostname of the remote server
     * @param user the username for authenticating on the remote server
     * @param pwd  the password for authenticating on the remote server
     * @param port the port over which FTP is to run
     * @param impl a reference to an FtpImplementation object
     */
    public Ftp(String host, String user, String pwd, int port, FtpImplementation impl) {
        this(host, user, pwd, impl);
        this.impl.setPort(port);
    }

    /**
     * Constructs a new Ftp object using the specified FtpImplementation object
     * and the specified hostname, username, password, and local directory
     *
     * @param host           the hostname of the remote server
     * @param user           the username for authenticating on the remote server
     * @param pwd            the password for authenticating on the remote server
     * @param localDirectory the local directory in which files will be downloaded
     * @param impl           a reference to an FtpImplementation object
     */
    public Ftp(String host, String user, String pwd, File localDirectory, FtpImplementation impl) {
        this(host, user, pwd, impl);
        // Stored without the existence check that setLocalDir makes, so a missing directory is
        // accepted here.
        this.localDir = localDirectory;
    }

    /**
     * Constructs a new Ftp object using the specified hostname, username, and
     * password. The FtpBaseImplementation object is used as the underlying
     * engine.
     *
     * @param host the hostname of the remote server
     * @param user the username for authenticating on the remote server
     * @param pwd  the password for authenticating on the remote server
     */
    public Ftp(String host, String user, String pwd) {
        this(host, user, pwd, new FtpBaseImplementation());
    }

    /**
     * Constructs a new Ftp object using the specified hostname, username,
     * password and account information (if required). The FtpBaseImplementation object is
     * used as the underlying engine.
     *
     * @param host    the hostname of the remote server
     * @param user    the username for authenticating on the remote server
     * @param pwd     the password for authenticating on the remote server
     * @param account the account information supplied if needed
     */
    public Ftp(String host, String user, String pwd, String account) {
        this(host, user, pwd, new FtpBaseImplementation());
        setAccount(account);
    }

    /**
     * Constructs a new Ftp object using the specified hostname, username,
     * password, and port. The FtpBaseImplementation object is used as the
     * underlying engine.
     *
     * @param host the hostname of the remote server
     * @param user the username for authenticating on the remote server
     * @param pwd  the password for authenticating on the remote server
     * @param port the port over which FTP is to run
     */
    public Ftp(String host, String user, String pwd, int port) {
        this(host, user, pwd, port, new FtpBaseImplementation());
    }

    /**
     * Constructs a new Ftp object using the specified hostname, username,
     * password and local directory. The FtpBaseImplementation object is used as the
     * underlying engine.
     *
     * @param host           the hostname of the remote server
     * @param user           the username for authenticating on the remote server
     * @param pwd            the password for authenticating on the remote server
     * @param localDirectory the local directory in which files will be downloaded
     */
    public Ftp(String host, String user, String pwd, File localDirectory) {
        this(host, user, pwd, localDirectory, new FtpBaseImplementation());
    }

    /**
     * Sets the timezone of the remote machine
     * <p/>
     * This option allows a specific TimeZone to be set as the remote machine's
     * timezone. One use is to control setting and reporting of the date/time value for
     * a remote file.
     *
     * @param timeZone the replacement TimeZone
     */
    synchronized public void setTimezone(TimeZone timeZone) {
        impl.setTimezone(timeZone);
    }

    /**
     * Returns the timezone
     *
     * @return the TimeZone of the remote machine
     */
    synchronized public TimeZone getTimeZone() {
        return impl.getTimeZone();
    }

    /**
     * Sets the preserving timestamp option for downloaded items
     * <p/>
     * When this option is set to true, the timestamp (date & time) of a downloaded
     * item will be changed to that of the remote item.
     *
     * @param value when value is true, allows downloaded files/dirs to maintain the timestamp of the originating
     *              remote file/dir. when value is false, they will have the timestamp of the time of download.
     */
    synchronized public void setPreserveDownloadTimestamp(boolean value) {
        this.impl.setPreserveDownloadTimestamp(value);
    }

    /**
     * Returns whether downloaded items timestamp will be preserved or not
     *
     * @return true if preserving timestamp is enabled
     */
    synchronized public boolean getPreserveDownloadTimestamp() {
        return impl.getPreserveDownloadTimestamp();
    }

    /**
     * Returns whether uploaded items timestamp will be preserved or not
     *
     * @return true if preserving timestamp is enabled
     */
    synchronized public boolean getPreserveUploadTimestamp() {
        return impl.getPreserveUploadTimestamp();
    }

    /**
     * Sets the preserving timestamp option for uploaded items
     * <p/>
     * When this option is set to true, the timestamp of an uploaded item on the
     * server will be set to that of the local item.
     *
     * @param value true if timestamp of the local file will be preserved
     */
    synchronized public void setPreserveUploadTimestamp(boolean value) {
        this.impl.setPreserveUploadTimestamp(value);
    }

    /**
     * Turns auto-detect of IPv6 address at runtime on and off
     * <p/>
     * This option allows the local address to be auto-detected so that it is IPv6
     * if the host machine is using the IPv6 stack.
     *
     * @param autoDetectIpv6 true to turn the auto-detect option on; false to turn it off
     */
    public synchronized void setAutoDetectIpv6(boolean autoDetectIpv6) {
        impl.setAutoDetectIpv6(autoDetectIpv6);
    }

    /**
     * Returns whether auto-detect of IPv6 address is on
     *
     * @return true if autodetect is on; false if it is off
     * @see #setAutoDetectIpv6(boolean)
     */
    public synchronized boolean getAutoDetectIpv6() {
        return impl.getAutoDetectIpv6();
    }

    /**
     * Sets the proxy authentication for this session/connection. Only applies if connecting
     * through a proxy server.
     *
     * @param proxyUsername the username to the proxy server
     * @param proxyPassword the password to the proxy server
     * @see #setProxyHost
     * @see #setProxyType
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        impl.setProxyAuthentication(proxyUsername, proxyPassword);
    }

    /**
     * Sets the hostname and port of a proxy host for this session/connection. Both
     * are required to connect through a proxy server.
     *
     * @param proxyHostname the hostname of the proxy server
     * @param proxyPort     the port for which the proxy server is listening
     * @see #setProxyAuthentication
     * @see #setProxyType
     */
    public void setProxyHost(String proxyHostname, int proxyPort) {
        impl.setProxyHost(proxyHostname, proxyPort);
    }

    /**
     * Sets the proxy type.
     *
     * @param proxyType the proxy type
     * @see #setProxyHost
     * @see #setProxyAuthentication
     */
    public void setProxyType(String proxyType) {
        impl.setProxyType(proxyType);
    }

    /**
     * Clears all proxy host settings.
     */
    public void clearProxySettings() {
        impl.clearProxySettings();
    }

    /**
     * Attempts to enter ASCII transfer mode
     *
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public void setAscii() throws FtpException {
        impl.setTransferMode(ASCII);
    }

    /**
     * Attempts to enter auto transfer mode
     */
    synchronized public void setAuto(boolean auto) {
        impl.setAuto(auto);
    }

    /**
     * Attempts to enter Binary transfer mode
     *
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public void setBinary() throws FtpException {
        impl.setTransferMode(BINARY);
    }

    /**
     * Sets the block transfer size is bytes which controls the number of bytes
     * are sent/received in one SendableSocket write/read.
     *
     * @param blocksize the block transfer size
     */
    synchronized public void setBlockTransferSize(int blocksize) {
        impl.setBlockTransferSize(blocksize);
    }

    /**
     * Gets the block transfer size
     *
     * @return the block transfer size is bytes which controls the number of
     *         bytes which are sent/received in one SendableSocket write/read
     */
    synchronized public int getBlockTransferSize() {
        return impl.getBlockTransferSize();
    }

    /**
     * Sets the character encoding scheme used in working with paths.
     *
     * @param encoding the character encoding scheme
     */
    synchronized public void setCharacterEncoding(String encoding) {
        impl.setEncoding(encoding);
    }

    /**
     * Gets the character encoding scheme used in working with paths.
     *
     * @return the character encoding scheme
     */
    synchronized public String getCharacterEncoding() {
        return impl.getEncoding();
    }

    /**
     * Sets the connectBeforeCommand property
     * <p/>
     * When true, before each Ftp method is issued a check is made to see whether a connection
     * exists or not.  Then if the connection does not exist it will attempt to connect before
     * continuing with the method.
     *
     * @param value true to initiate a connection before a command is executed if an FTP
     *              connection is not already open.
     */
    synchronized public void setConnectBeforeCommand(boolean value) {
        impl.setConnectBeforeCommand(value);
    }

    /**
     * Returns the connectBeforeCommand property
     *
     * @return value true if a connection is requested before a command is executed if an FTP
     *         connection is not already open.
     */
    synchronized public boolean getConnectBeforeCommand() {
        return impl.getConnectBeforeCommand();
    }

    synchronized public boolean isConnected() {
        return impl.isConnected();
    }

    /**
     * Sets a single port for the ServerSocket when binding a data socket
     *
     * @param dataPort the value to use as start and end of the port range
     * @see #setDataPortRange
     */
    public void setDataPort(int dataPort) {
        // The same port is used as both start and end. Errors are printed to standard error and
        // not rethrown.
        try {
            impl.setDataPortStart(dataPort);
            impl.setDataPortEnd(dataPort);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

    }

    /**
     * Returns the data port
     *
     * @return the port for the data socket
     */
    public int getDataPort() {
        return impl.getDataPort();
    }

    /**
     * Returns the end port value of the data port range
     *
     * @return the ending port for the data socket
     */
    synchronized public int getDataPortEnd() {
        return impl.getDataPortEnd();
    }

    /**
     * Sets a range of ports to try for the ServerSocket when binding a data
     * socket
     *
     * @param dataPortStart the start of the port range
     * @param dataPortEnd   the end of the port range
     */
    synchronized public void setDataPortRange(int dataPortStart, int dataPortEnd) {
        impl.setDataPortEnd(dataPortEnd);
        impl.setDataPortStart(dataPortStart);
    }

    /**
     * Returns the starting port value of the data port range
     *
     * @return the starting port for the data socket
     */
    synchronized public int getDataPortStart() {
        return impl.getDataPortStart();
    }

    /**
     * Use to enable or disable tracing
     * <p/>
     * When on, traffic between the client and the FTP server for control
     * connections will be recorded and posted to the debugging stream.
     * This is useful for debugging purposes.
     *
     * @param debug use true to turn debug on.
     */
    synchronized public void setDebug(boolean debug) {
        impl.setDebug(debug);
    }

    /**
     * Reports whether debug mode is set
     *
     * @return true if debug mode is set.
     */
    synchronized public boolean getDebug() {
        return impl.getDebug();
    }

    /**
     * Sets the debugging stream where messages are sent if debug mode is set.
     *
     * @param debugStream the stream to use for debugging
     */
    synchronized public void setDebugStream(PrintStream debugStream) {
        impl.setDebugStream(debugStream);
    }

    /**
     * Gets the debugging stream where messages are sent if debug mode is set.
     *
     * @return the PrintStream where debugging information is to be sent
     */
    public synchronized PrintStream getDebugStream() {
        return impl.getDebugStream();
    }

    /**
     * Attempts to change the remote directory
     *
     * @param remoteDirectory the remote directory
     * @throws FtpException if a communications error occurs with
     *                      the remote server
     */
    synchronized public void setDir(String remoteDirectory) throws FtpException {
        impl.setDir(remoteDirectory);
    }

    /**
     * Returns the name of this directory
     *
     * @return the name of the current directory
     * @throws FtpException if a communication error occurs with the remote
     *                      server or if the current directory could not be determined
     */
    synchronized public String getDir() throws FtpException {
        return impl.getDir();
    }

    /**
     * Returns an Enumeration containing FtpFiles present in the current remote
     * directory
     *
     * @param filter a String containing optional flags to pass to the LIST
     *               command
     * @return an enumeration of FtpFile objects
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    synchronized public Enumeration getDirListing(String filter) throws FtpException {
        return impl.getDirListing(filter).elements();
    }

    /**
     * Returns an Enumeration containing FtpFiles present in the current remote
     * directory
     *
     * @return an enumeration of FtpFile objects
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    synchronized public Enumeration getDirListing() throws FtpException {
        return getDirListing("");
    }

    /**
     * Gets the directory listing as a String
     *
     * @return a String listing present in the current remote directory
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    synchronized public String getDirListingAsString(String filter) throws FtpException {
        return impl.getDirListingAsString(filter);
    }

    /**
     * Gets the directory listing as a String
     *
     * @return a String listing present in the current remote directory
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    synchronized public String getDirListingAsString() throws FtpException {
        return getDirListingAsString("");
    }

    /**
     * Returns an Enumeration containing FtpFiles present in the current remote
     * directory that pass through the filter.
     *
     * @param filter String describing regular expression filter
     * @return an enumeration of FtpFile objects
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    public synchronized Enumeration getDirListingRegex(String filter) throws FtpException {
        // Always lists with no LIST flags and filters the file names on this side.
        Matcher regex = createRegex(filter);
        Vector ret = new Vector();
        Enumeration e = impl.getDirListing("").elements();
        while (e.hasMoreElements()) {
            FtpFile file = (FtpFile) e.nextElement();
            if (regex.matches(file.getFilename()))
                ret.add(file);
        }
        return ret.elements();
    }

    /**
     * Returns a String containing FtpFiles present in the current remote
     * directory that pass through the filter.
     *
     * @param filter String describing regular expression filter
     * @return a String containing directory listing
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    public synchronized String getDirListingRegexAsString(String filter) throws FtpException {
        StringBuilder buffer = new StringBuilder();
        Enumeration e = getDirListingRegex(filter);
        while (e.hasMoreElements()) {
            FtpFile file = (FtpFile) e.nextElement();
            // Each entry ends in CRLF; no matches give an empty string.
            buffer.append(file.toString()).append("\r\n");
        }
        return buffer.toString();
    }

    /**
     * Attempts to change the remote directory up one level
     *
     * @throws FtpException if a communications error occurs with
     *                      the remote server
     */
    synchronized public void setDirUp() throws FtpException {
        impl.dirUp();
    }

    /**
     * Controls whether an Exception is thrown if the SIZE command is not
     * supported
     *
     * @param error true to throw an FtpException when the SIZE command is not
     *              supported by the server
     */
    public void setErrorOnSizeCommand(boolean error) {
        impl.setErrorOnSizeCommand(error);
    }

    /**
     * Returns whether an Exception is thrown if the SIZE command is not
     * supported
     *
     * @return value true if the Error is thrown when the SIZE command is not
     *         supported by the server.
     */
    public boolean getErrorOnSizeCommand() {
        return impl.getErrorOnSizeCommand();
    }

    /**
     * Checks if feature is supported.
     *
     * @return true if feature is supported.
     * @throws FtpException
     */
    public boolean isFeatureSupported(String command) throws FtpException {
        return impl.isFeatureSupported(command);
    }

    /**
     * Gets the feature strings.
     *
     * @return an Enumeration containing feature strings.
     * @throws FtpException
     */
    public Enumeration getFeatures() throws FtpException {
        return impl.getFeatures().elements();
    }

    /**
     * Sets the time/date of the remote file
     *
     * @param remoteFile the name of the remote file
     * @param date       the date to associate with the file
     * @throws FtpException if a communication error occurs with the remote
     *                      server or could not get or set the time
     */
    synchronized public void setFileTimestamp(String remoteFile, Date date) throws FtpException {
        impl.setFileModificationTime(remoteFile, date);
    }

    /**
     * Gets the time/date of the remote file
     *
     * @param remoteFile the remote file
     * @return the Date corresponding to the remote file
     * @throws FtpException if a communication error occurs with the remote
     *                      server or could not get or set the time
     */
    synchronized public Date getFileTimestamp(String remoteFile) throws FtpException {
        return impl.getFileTimeStamp(remoteFile);
    }

    /**
     * Sets the creation datetime portion of a file
     *
     * @param remoteName the remote filename
     * @param date       the creation date/time
     * @throws FtpException thrown if an error occurs with the remote server
     *                      connection or in communicating with the remote server
     */
    synchronized public void setFileCreationTime(String remoteName, Date date) throws FtpException {
        impl.setFileCreationTime(remoteName, date);
    }

    public synchronized void setFileModificationTime(String remoteName, Date date) throws FtpException {
        impl.setFileModificationTime(remoteName, date);
    }

    /**
     * @param remoteFile the name of the remote file
     * @return the size of the remote file in bytes
     * @throws FtpException if a communication error occurs or error is
     *                      thrown when the SIZE command is not supported by the server
     */
    public synchronized long getFilesize(String remoteFile) throws FtpException {
        return impl.getFileSize(remoteFile);
    }

    /**
     * Allows the user to specify the FtpFileParser used when receiving directory
     * listings.
     * <p/>
     * Custom implementations can be made by extending the FtpFileParser as well.
     *
     * @param parser the associated FtpFileParser
     */
    synchronized public void setFtpFileParser(FtpFileParser parser) {
        // Held only on this object; the worker sessions of the threaded transfers copy it.
        fileParser = parser;
    }

    /**
     * Returns the current FtpFileParser.
     *
     * @return the current FtpFileParser
     * @see #setFtpFileParser
     */
    public FtpFileParser getFtpFileParser() {
        return fileParser;
    }

    /**
     * Set the hostname of an FTP server
     *
     * @param host the ftp server hostname
     */
    synchronized public void setHostname(String host) {
        impl.setHost(host);
    }

    /**
     * Sets the account for this session
     *
     * @param account the FTP account
     */
    synchronized public void setAccount(String account) {
        impl.setAccount(account);
    }

    /**
     * Returns the account currently in use
     *
     * @return the account being used
     */
    synchronized public String getAccount() {
        return impl.getAccount();
    }

    /**
     * @return the hostname for this session
     */
    synchronized public String getHostname() {
        return impl.getHost();
    }

    /**
     * Gets an InputStream given the name of a remote file. To control the
     * transfer mode, use setAscii, setBinary or setAuto
     *
     * @param remoteFile the name of the remote file
     * @param pos        the position in the remote file to start reading at
     * @return the InputStream of the remote file
     * @throws FtpException if a communication error occurs, if the remote file
     *                      is not found or could not be retrieved, or the transfer mode is not set
     */
    synchronized public InputStream getInputStream(String remoteFile, long pos) throws FtpException {
        return impl.getInputStream(remoteFile, pos);
    }

    /**
     * Linger time for FTP SendableSockets Linger time is set in milliseconds.
     *
     * @param linger the amount of time to linger
     */
    synchronized public void setLinger(int linger) {
        impl.setLinger(linger);
    }

    /**
     * Returns the linger time of this Ftp object
     *
     * @return the linger time
     */
    synchronized public int getLinger() {
        return impl.getLinger();
    }

    /**
     * Sets the local directory for the Ftp object
     *
     * @param localDirectory the local directory
     */
    synchronized public void setLocalDir(File localDirectory) {
        // The directory must already exist. A missing one, or one that is a regular file, throws
        // IllegalArgumentException.
        if (localDirectory.exists() && localDirectory.isDirectory()) {
            this.localDir = localDirectory;
        } else {
            throw new IllegalArgumentException("local directory does not exist: " + localDirectory.toString());
        }
    }

    /**
     * Gets the local directory for the Ftp object
     *
     * @return the local directory
     */
    synchronized public File getLocalDir() {
        // On first use, defaults to the canonical working directory of the process.
        if (localDir == null) {
            initLocalDir();
        }
        return localDir;
    }

    /**
     * Returns an Enumeration containing Files present in the current local
     * directory
     *
     * @return an enumeration of Files present in the current local directory
     */
    synchronized public Enumeration getLocalDirListing() {
        return new DiskIterator(getLocalDir().toString(), "*", false, true, false);
    }

    /**
     * Returns an Enumeration containing MachineFtpFile objects of files in the specified
     * directory.
     *
     * @param dirname The directory to list.
     * @return The MachineFtpFile objects.
     * @throws FtpException Thrown if an error occurs.
     */
    public Enumeration getMachineDirListing(String dirname) throws FtpException {
        return impl.getMachineDirListing(dirname).elements();
    }

    /**
     * Returns an Enumeration containing MachineFtpFile objects of files in the specified
     * directory.
     *
     * @param dirname The directory to list.
     * @param regex regular expression to filter directory entry
     * @return The MachineFtpFile objects.
     * @throws FtpException Thrown if an error occurs.
     */
     public Enumeration getMachineDirListing(String dirname, String regex) throws FtpException {
        return impl.getMachineDirListing(dirname, regex).elements();
    }

    /**
     * Returns an ftpFile object for a file in a specified directory.
     *
     * @param filename The file or directory to list.
     * @return The MachineFtpFile object.
     * @throws FtpException Thrown if an error occurs.
     */
    public FtpFile getMachineFileListing(String filename) throws FtpException {
        return impl.getMachineFileListing(filename);
    }

    /**
     * Gets the current transfer mode of this Ftp
     *
     * @return the transfer mode
     */
    synchronized public int getMode() {
        return impl.getTransferMode();
    }

    /**
     * Returns an Enumeration containing the names present in the current remote
     * directory
     * <p/>
     * The returned Enumeration can be iterated over using a "while (e.hasMoreElements())
     * { ..." construct.
     *
     * @return an enumeration representing the current remote directory listing
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    synchronized public Enumeration getNameListing(String filter) throws FtpException {
        Vector files = impl.getNameListing(filter);
        return files.elements();
    }

    /**
     * Returns an Enumeration containing the names present in the current remote
     * directory
     *
     * @return an enumeration representing the current remote directory listing
     * @throws FtpException if a communication error occurs or if the directory
     *                      listing could not be obtained.
     */
    synchronized public Enumeration getNameListing() throws FtpException {
        return getNameListing("");
    }

    /**
     * Gets an OutputStream given the name of a remote file. To control the
     * transfer mode, use setAscii, setBinary or setAuto
     *
     * @param fileName the name of the remote file
     * @param off      the offset of the remote file
     * @param append   true of false whether to use APPE FTP server command
     * @return the OutputStream of the remote file
     * @throws FtpException if a communication error occurs, if the remote file
     *                      is not found or could not be retrieved, or the transfer mode is not set
     */
    synchronized public OutputStream getOutputStream(String fileName, long off, boolean append) throws FtpException {
        return impl.getOutputStream(fileName, append, off);
    }

    /**
     * Controls compression attempts for in and out streams.
     * <p/>
     * Compression must set before an InputStream or OuputStream is created.
     *
     * @param compression use true to turn compression on.
     */
    synchronized public void setCompression(boolean compression) {
        impl.setCompression(compression);
    }

    /**
     * Returns whether this Ftp supports compression attempts for in and out
     * streams.
     *
     * @return true if this Ftp supports compression
     */
    synchronized public boolean getCompression() {
        return impl.getCompression();
    }

    /**
     * Sets the NAT address and related settings for FTP.
     *
     * @param ipAddress an IPv4/IPv6 address.
     * @throws FtpException thrown if setNATAddress fails.
     */
    public void setNATAddress(String ipAddress) throws FtpException {
        impl.setNATAddress(ipAddress);
    }

    /**
     * Gets the NAT address
     *
     * @return the NAT address
     */
    public String getNATAddress() {
        return impl.getNATAddress();
    }

    /**
     * Use to enable or disable PASV mode in FTP data connections
     * <p/>
     * When PASV is on, passive FTP is completed using the PASV command, which
     * results in the remote host being the one who binds to a port to listen.
     *
     * @param passive use true to turn passive FTP on.
     */
    synchronized public void setPassive(boolean passive) {
        impl.setPassive(passive);
    }

    /**
     * Reports whether PASV mode is set
     *
     * @return true if passive FTP is set.
     */
    synchronized public boolean getPassive() {
        return impl.isPassive();
    }

    /**
     * Sets the password for this session
     *
     * @param password the password
     */
    synchronized public void setPassword(String password) {
        impl.setPassword(password);
    }

    /**
     * Returns the password of this FTP connection
     *
     * @return the password of this session
     */
    synchronized public String getPassword() {
        return impl.getPassword();
    }

    /**
     * Sets the port for this session
     *
     * @param port the port number for this session
     */
    synchronized public void setPort(int port) {
        impl.setPort(port);
    }

    /**
     * Returns the port currently in use with this FTP connection
     *
     * @return the port currently in use
     */
    synchronized public int getPort() {
        return impl.getPort();
    }

    /**
     * Sets the ip address to use when sending a PORT or LPRT command to the
     * server
     *
     * @param string the new port address of this FTP session
     */
    public void setPortAddress(String string) {
        impl.setPortAddress(string);
    }

    /**
     * reports the port address of this FTP session
     *
     * @return the port address
     */
    public String getPortAddress() {
        return impl.getPortAddress();
    }

    /**
     * Gets the most recent numeric response from the remote server
     *
     * @return the status code generated from the last server response
     */
    synchronized public int getResponseCode() {
        return impl.getResponseCode();
    }

    /**
     * Gets the host operating system type
     *
     * @return the host operating system type
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public String getSystemType() throws FtpException {
        return impl.getSystemType();
    }

    /**
     * Sets the buffer size for the client send buffer
     *
     * @param sendBufferSize the size of the client send buffer in bytes
     */
    synchronized public void setSendBufferSize(int sendBufferSize) {
        impl.setSendBufferSize(sendBufferSize);
    }

    /**
     * Sets the buffer size for the client receive buffer
     *
     * @param receiveBufferSize the size of the client buffer in bytes
     */
    synchronized public void setReceiveBufferSize(int receiveBufferSize) {
        impl.setReceiveBufferSize(receiveBufferSize);
    }

    /**
     * Sets a timeout for the FTP server connection idle connections over this
     * value will throw an exception when an attempt is made to write out.
     *
     * @param timeout the maximum time for connection idle connections
     */
    synchronized public void setTimeout(int timeout) {
        impl.setTimeout(timeout);
    }

    /**
     * Returns the time out value for connection idle
     *
     * @return the time out value for connection idle
     */
    synchronized public int getTimeout() {
        return impl.getTimeout();
    }

    /**
     * Allows Ftp to send Keep Alive messages to the server.
     *
     * @param keepAlive true to send keep alive ping to the server; false to not send ping
     */
    synchronized public void setKeepAlive(boolean keepAlive) {
        impl.setKeepAlive(keepAlive);
    }

    /**
     * Returns value of setKeepAlive.
     *
     * @param keepAlive true if the FTP connection using keep alive ping.
     * @return boolean true when FTP uses keep alive scanner to maintain connection.
     */
    synchronized public boolean getKeepAlive(boolean keepAlive) {
        return impl.getKeepAlive(keepAlive);
    }

    /**
     * Sets the username for this session.
     *
     * @param user the username for the session.
     */
    synchronized public void setUsername(String user) {
        impl.setUser(user);
    }

    /**
     * Sets whether to use EPSV (Extended Passive) to connect using PASV mode
     *
     * @param useEPSV true to enable use of EPSV
     */
    synchronized public void setUseEPSV(boolean useEPSV) {
        impl.setUseEPSV(useEPSV);
    }

    /**
     * Return whether to use EPRT (Extended PORT) to connect using PORT mode
     *
     * @return true if the FTP client and host allow EPRT command
     */
    synchronized public boolean getUseEPRT() {
        return impl.getUseEPRT();
    }

    /**
     * Sets whether to use EPRT command to connect in PORT mode
     *
     * @param value true to turn on EPRT; false to turn off EPRT
     */
    synchronized public void setUseEPRT(boolean value) {
        impl.setUseEPRT(value);
    }

    /**
     * Return whether to use EPSV (Extended Passive) to connect using PASV mode
     *
     * @return true if the FTP client and host allow EPSV command
     */
    synchronized public boolean getUseEPSV() {
        return impl.getUseEPSV();
    }

    /**
     * Gets the username used for this session.
     *
     * @return the username for the session.
     */
    synchronized public String getUsername() {
        return impl.getUser();
    }

    /**
     * Sets the wire encoding scheme used in sending commands across the wire.
     *
     * @param encoding the wire encoding scheme used
     */
    synchronized public void setWireEncoding(String encoding) {
        impl.setWireEncoding(encoding);
    }

    /**
     * Gets the wire encoding scheme used in sending commands across the wire.
     *
     * @return the return wire encoding scheme used
     */
    synchronized public String getWireEncoding() {
        return impl.getWireEncoding();
    }

    /**
     * Adds an FtpListener to receive Ftp process events.
     *
     * @param listener the FtpListener object to add
     * @see #removeFtpListener
     */
    synchronized public void addFtpListener(FtpListener listener) {
        impl.addListener(listener);
    }

    /**
     * Changes the current password for the current user, using the given old
     * and new password.
     *
     * @param oldPassword the old user password
     * @param newPassword the new user password
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public void changePassword(String oldPassword, String newPassword) throws FtpException {
        impl.changePassword(oldPassword, newPassword);
    }

    /**
     * Checks whether a given local file matches a remote file
     *
     * @param localfile  the local File to check
     * @param remoteFile the name of the remote file
     * @return true if the local file matches a remote file
     * @throws FtpException if a communication error occurs with the remote
     *                      host or if the XCRC command is not supported
     */
    synchronized public boolean checksum(File localfile, String remoteFile) throws FtpException {
        // try-with-resources closes the local stream, even when the remote checksum call throws.
        try (InputStream in = Files.newInputStream(localfile.toPath())) {
            return checksum(in, remoteFile);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Checks whether a byte array of a local file matches the bytes of remote file
     *
     * @param data       a byte array representing the local File
     * @param remoteFile the name of the remote file
     * @return true if the local file matches a remote file
     * @throws FtpException if a communication error occurs with the remote
     *                      host or if the XCRC command is not supported
     */
    synchronized public boolean checksum(byte[] data, String remoteFile) throws FtpException {
        return checksum(new ByteArrayInputStream(data), remoteFile);
    }

    /**
     * Connects to the host associated with this Ftp object and authenticates
     * with the FTP username and password
     *
     * @return a reference to self
     * @throws FtpException if a communication error occurs or if the password,
     *                      username or host is incorrect
     */
    synchronized public Ftp connect() throws FtpException {
        impl.connect();
        return this;
    }

    /**
     * Connects to the host associated with this Ftp object and if param is
     * true authenticates with the FTP username and password
     *
     * @param login if true connect and login. If false connect only.
     * @return a reference to self
     * @throws FtpException if a communication error occurs or if the password,
     *                      username or host is incorrect
     */
    synchronized public Ftp connect(boolean login) throws FtpException {
        impl.connect(login);
        return this;
    }

    /**
     * Tries to delete a remote directory
     *
     * @param remoteDirectory the name of the remote directory
     * @param recurse         delete the directory regardless of whether there are FTP objects
     *                        in it
     * @throws FtpException if a communication error occurs with the remote
     *                      server or the remote directory could not be deleted
     */
    synchronized public void deleteDir(String remoteDirectory, boolean recurse) throws FtpException {
        impl.deleteDir(remoteDirectory, recurse);
    }

    /**
     * Tries to delete a remote directory without recursing into it
     *
     * @param remoteDirectory the name of a remote directory
     * @throws FtpException if a communication error occurs with the remote
     *                      server or the result could not be parsed
     */
    synchronized public void deleteDir(String remoteDirectory) throws FtpException {
        deleteDir(remoteDirectory, false);
    }

    /**
     * Deletes a remote file
     *
     * @param remoteFile the name of the remote file
     * @throws FtpException if a communication error occurs with the remote
     *                      server or the remote file could not be deleted
     */
    synchronized public void deleteFile(String remoteFile) throws FtpException {
        impl.deleteFile(remoteFile);
    }

    /**
     * Disconnects this Ftp connection
     */
    synchronized public void disconnect() {
        impl.disconnect();
    }

    /**
     * Disconnects this Ftp connection
     */
    @Override
    public void close() {
        // Lets an Ftp be used in try-with-resources; closing is the same as disconnect().
        disconnect();
    }

    /**
     * Downloads to an OutputStream the contents of a remote file
     *
     * @param out        the output stream to use when downloading
     * @param remoteFile the remote file to write to the OutputStream
     * @throws FtpException if a communication error occurs with the remote
     *                      server, the remote file was not found, or the transfer mode was not
     *                      specified
     */
    synchronized public void download(OutputStream out, String remoteFile) throws FtpException {
        // The target file is set only for the duration of the transfer and cleared even when it
        // fails. Offset 0 downloads the whole file.
        impl.setTargetFile(remoteFile);
        try {
            impl.download(out, remoteFile, 0);
        } finally {
            impl.setTargetFile(null);
        }
    }

    /**
     * Downloads a remote file to a local file, using a new name for the local
     * file
     *
     * @param localFile  the name of the local file
     * @param remoteFile the name of the remote file
     * @return the downloaded file
     * @throws FtpException if a communication error occurs with the remote
     *                      server, the remote file was not found, or the transfer mode was not
     *                      specified
     */
    synchronized public File download(String localFile, String remoteFile) throws FtpException {
        File result = new File(getLocalDir(), localFile);
        FtpException error = null;
        createDirectoryStructure(result);
        // The local file is opened, and so created or truncated, before the transfer starts. The
        // error path below therefore has a file to clean up.
        OutputStream out = Ftp.getOutputStream(result);
        impl.setTargetPath(result.getAbsolutePath());
        // Captured before the transfer, so that after a dropped connection the session can return
        // to the same directory, where the relative remoteFile name still resolves.
        String remoteDirectory = currentRemoteDirectory();
        try {
            download(out, remoteFile);
        } catch (FtpException e) {
            error = e;
            throw e;
        } finally {
            impl.setTargetPath(null);
            closeOutputStream(out);
            if (error == null) {
                // The timestamp is applied only after a complete, uninterrupted transfer.
                if (getPreserveDownloadTimestamp() && !impl.interrupted()) {
                    // The transfer may have closed the control connection, so reconnect, reset and
                    // go back to the saved directory before asking for the remote timestamp.
                    if (!impl.isConnected()) {
                        impl.connect();
                        impl.reset();
                        impl.setDir(remoteDirectory);
                    }
                    // A false result from setLastModified is only logged. An FtpException from
                    // getFileTimestamp, however, leaves this finally block and reaches the caller
                    // even though the file itself arrived.
                    boolean success = result.setLastModified(getFileTimestamp(remoteFile).getTime());
                    if (success && impl.getDebug()) {
                        impl.getDebugStream().println("Timestamp of local file " + result.getAbsolutePath() + " changed successfully. [" + new java.util.Date(result.lastModified()) + "]");
                    } else if (impl.getDebug()) {
                        impl.getDebugStream().println("Timestamp of local file " + result.getAbsolutePath() + " count not be changed.");
                    }
                }
            }
            if (error != null) {
                // On failure, a zero-length local file is deleted; a partly written file is kept.
                if (result.length() == 0) {
                    result.delete();
                }
                throw error;
            }
        }
        return result;
    }


    private String currentRemoteDirectory() {
        try {
            return getDir();
        } catch (Exception e) {
            // When the current directory cannot be read, "." is used, so a later setDir stays
            // where the session already is.
            return CURRENT_DIR;
        }
    }

    /**
     * Downloads a remote file without changing the name of the file
     *
     * @param remoteFile the name of the remote file
     * @return the downloaded file
     * @throws FtpException if a communication error occurs with the remote
     *                      server, the remote file was not found, or the transfer mode was not
     *                      specified
     * @see #download(String, String)
     */
    synchronized public File download(String remoteFile) throws FtpException {
        return download(remoteFile, remoteFile);
    }

    /**
     * Downloads a remote directory to a subdirectory in the current local
     * directory
     * <p/>
     * The downloaded directory will be created as a subdirectory of this Ftp
     * object's current local directory, and the contents of the remote
     * directory will be copied there
     *
     * @param remoteDir the name of the remote directory
     * @throws FtpException if a communication error occurs with the remote
     *                      server, the remote directory does not exist, or the transfer mode was not
     *                      specified
     */
    synchronized public void downloadDir(String remoteDir) throws FtpException {
        String curRemoteDir = getDir();
        setDir(remoteDir);
        File curLocalDir = getLocalDir();
        try {
            // A remote path whose last segment is ".." makes no new local subdirectory; its
            // contents go into the current local directory.
            String dirName = getDirectoryName(remoteDir);
            if (!dirName.equals(UP_DIR)) {
                setLocalDir(makeLocalDir(dirName));
            }
            Enumeration files = getDirListing();
            while (files.hasMoreElements() && !impl.interrupted()) {
                FtpFile file = (FtpFile) files.nextElement();
                if (!file.isDirectory()) {
                    // Names come from the server listing, so each one is checked to stay inside
                    // the local directory before anything is written.
                    checkLocalPath(getLocalDir(), file.getFilename());
                    download(file.getFilename());
                } else {
                    // "." and ".." are skipped, so the recursion never re-enters the same
                    // directory or climbs to its parent.
                    if (!isCurrentOrParentDir(file)) {
                        checkLocalPath(getLocalDir(), file.getFilename());
                        downloadDir(file.getFilename());
                    }
                }
            }
        }

        finally {
            // Both directories are restored whether the listing loop finished or threw.
            setDir(curRemoteDir);
            setLocalDir(curLocalDir);
            // Joins the remoteDir argument as given, not just its last segment, to the saved local
            // directory.
            String filename = curLocalDir + File.separator + remoteDir;
            try {
                // Failures while setting the directory timestamp are written only to the debug
                // stream and never thrown.
                if (!this.interrupted()) {
                    if (getPreserveDownloadTimestamp()) {
                        try {
                            if (!isConnected()) {
                                connect();
                                reset();
                            }
                            File localFileToUpdate = new java.io.File(filename);
                            localFileToUpdate.setLastModified(getFileTimestamp(remoteDir).getTime());
                            if (impl.getDebug()) {
                                impl.getDebugStream().println("Timestamp for local directory " + localFileToUpdate.getAbsolutePath() + " changed successfully.");
                            }
                        } catch (FtpException fe) {
                            if (impl.getDebug()) {
                                impl.getDebugStream().println("Timestamp for local directory " + filename + " could not be changed");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (impl.getDebug()) {
                    impl.getDebugStream().println("Timestamp of local directory " + filename + " could not be changed");
                }
            }
        }
    }


    /**
     * Recursively downloads a selected remote directory
     *
     * @param remoteDir       the name of a remote directory for this Ftp object
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param performChecksum flag that turns on/off checksum during download
     * @param threadCount     number of threads to perform the download operation
     * @throws FtpException
     */
    public void downloadDir(String remoteDir, int retryLimit, boolean performChecksum, int threadCount) throws FtpException {
        downloadDir(remoteDir, retryLimit, 0, performChecksum, threadCount);
    }

    /**
     * Recursively downloads a selected remote directory
     *
     * @param remoteDir      the name of a remote directory for this Ftp object
     * @param retryLimit     maximum number of retry attempts on connection fail
     * @param retryInterval  number of seconds before each connection retry
     * @param performChecksum flag that turns on/off checksum during download
     * @param threadCount    number of threads to perform the download operation
     * @throws FtpException
     */
    synchronized public void downloadDir(String remoteDir, int retryLimit, int retryInterval, boolean performChecksum, int threadCount) throws FtpException {
        // A thread count of 0 or 1 takes the single-session path, which resumes from the remaining
        // files on each retry. Negative counts are rejected.
        if ((threadCount == 0) || (threadCount == 1)) {
            downloadDir(remoteDir, retryLimit, retryInterval, performChecksum);
            return;
        } else if (threadCount < 0) {
            throw new FtpException("Illegal thread count value : " + threadCount + ". Must be greather than zero.");
        }
        String lastCurrentRemoteDir = getDir();
        setDir(remoteDir);
        File lastLocalDir = getLocalDir();
        boolean success = false;
        String dirName = getDirectoryName(remoteDir);
        if (!dirName.equals(UP_DIR)) {
            setLocalDir(makeLocalDir(dirName));
        }
        // The file list and the empty directories are gathered once, before any attempt. Only
        // files go into fileList, so empty remote directories are created locally here or they
        // would not appear at all.
        Vector fileList = getRemoteFileList(remoteDir);
        Vector remoteEmptyDirs = getRemoteEmptyDirList(remoteDir);
        makeEmptyLocalDirs(remoteEmptyDirs, new File(remoteDir));
        String currentRemoteDir = getDir();
        File currentLocalDir = getLocalDir();
        // Makes up to retryLimit + 1 attempts and stops early on an interrupt. Workers never
        // shrink fileList, so every retry hands out the whole list again.
        for (int i = 0; i <= retryLimit && !impl.interrupted(); i++) {
            try {
                downloadDir(currentRemoteDir, currentLocalDir, performChecksum, fileList, threadCount);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // All workers are cancelled before the wait and the reconnect, so no old session
                // is still writing when the next attempt starts.
                abortDownloadThreads();
                if (i < retryLimit) {
                    try {
                        // retryInterval is in seconds; for example, 5 gives a 5000 ms pause.
                        Thread.sleep((retryInterval * 1000));
                    } catch (InterruptedException ie) {
                    }
                    disconnect();
                    connect();
                } else if (i >= retryLimit) {
                    // Only the message of the last failure is carried into the thrown exception.
                    throw new FtpException(e.getMessage());
                }
            }
            // The previous remote and local directories are restored only after a successful
            // attempt. If retries run out or the transfer is interrupted, both stay inside
            // remoteDir.
            if (success) {
                setDir(lastCurrentRemoteDir);
                setLocalDir(lastLocalDir);
                break;
            }
        }

    }

    private void downloadDir(String currentRemoteDir, File currentLocalDir, boolean performChecksum, Vector fileList, int threadCount) throws IOException, FtpException {
        // The item list and map are instance fields, cleared at the start of each run, so
        // abortDownloadThread only reaches workers of the current run.
        downloadItems.clear();
        downloadHashMap.clear();
        int totalFiles = fileList.size();
        int totalThreads = threadCount;
        Vector threadMap = new Vector();
        for (int i = 0; i < totalThreads; i++) {
            threadMap.add(new Vector());
        }
        int j = 0;
        // Deals files to the threads round robin. For example, 7 files and 3 threads give thread 0
        // files 0, 3 and 6, thread 1 files 1 and 4, and thread 2 files 2 and 5. When there are
        // fewer files than threads, the extra buckets stay empty and get no worker.
        for (int i = 0; i < totalFiles; i++) {
            if (j >= threadMap.size()) {
                j = 0;
            }
            Vector thread = (Vector) threadMap.get(j);
            thread.add(fileList.get(i));
            threadMap.setElementAt(thread, j++);
        }
        for (int i = 0; i < threadMap.size(); i++) {
            Vector files = (Vector) threadMap.get(i);
            if (!(files.size() == 0)) {
                FtpDownloadItem item = new FtpDownloadItem(this, files, performChecksum, currentRemoteDir, localDir);
                downloadItems.add(item);
                for (int index = 0; index < files.size(); index++) {
                    // Keyed by the full remote path from getRemoteFileList, so abortDownloadThread
                    // must be given exactly that string.
                    downloadHashMap.put(files.get(index).toString(), item);
                }
            }
        }
        for (int i = 0; i < downloadItems.size(); i++) {
            ((FtpDownloadItem) downloadItems.get(i)).start();
        }
        boolean error = false;
        String errorMsg = null;
        // Waits for every worker in turn by polling it every 100 ms; the i-- repeats the same
        // index until that worker reports it is no longer connected. The error flag is read on
        // every poll, so if several workers fail, the message of the last one seen is the one
        // thrown.
        for (int i = 0; i < downloadItems.size(); i++) {
            FtpDownloadItem item = (FtpDownloadItem) downloadItems.get(i);
            if (item.error()) {
                error = true;
                errorMsg = item.getErrorMessage();
            }
            if (interrupted()) {
                abortDownloadThreads();
                break;
            }
            if (item.getConnected()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                i--;
            }
        }
        if (error) {
            throw new FtpException(errorMsg);
        }
    }

    private Vector downloadItems = new Vector();
    private HashMap<String, FtpDownloadItem>downloadHashMap = new HashMap<String, FtpDownloadItem>();

    public void abortDownloadThread(String file) {
        // An unknown path has no entry in the map, so get returns null and the call throws
        // NullPointerException.
        downloadHashMap.get(file).interruptTransfer();
    }

    public void abortDownloadThreads() {
        for (int i = 0; i < downloadItems.size(); i++) {
            ((FtpDownloadItem) downloadItems.get(i)).cancelTransfer();
        }
    }

    /**
     * Each worker owns a separate Ftp session with its own connection, built from the parent's
     * settings. Files can then move in parallel, while each session still runs one command at a
     * time under its own lock.
     */
    private class FtpDownloadItem extends Thread {
        private Ftp parent = null;
        private Ftp ftp = null;
        private Vector files = null;
        private boolean performChecksum = false;
        private String currentRemoteDir = null;
        private File currentLocalDir = null;
        /**
         * Starts true so that the wait loop treats a worker that has been started but not yet run
         * as busy, and does not pass over it.
         */
        private boolean connected = true;
        private boolean abortAll = false;
        private boolean error = false;
        private String errorMsg = null;

        private FtpDownloadItem(Ftp source, Vector files, boolean performChecksum, String currentRemoteDir, File currentLocalDir) {
            this.parent = source;
            this.files = files;
            this.performChecksum = performChecksum;
            this.currentRemoteDir = currentRemoteDir;
            this.currentLocalDir = currentLocalDir;
            this.ftp = new Ftp(source.getHostname(), source.getUsername(), source.getPassword());
            ftp.setTimezone(source.getTimeZone());
            ftp.setPreserveDownloadTimestamp(source.getPreserveDownloadTimestamp());
            ftp.setPreserveUploadTimestamp(source.getPreserveUploadTimestamp());
            ftp.setPassive(source.getPassive());
            ftp.setPort(source.getPort());
            ftp.setConnectBeforeCommand(source.getConnectBeforeCommand());
            ftp.setBlockTransferSize(source.getBlockTransferSize());
            ftp.setCompression(source.getCompression());
            ftp.setDataPortRange(source.getDataPortStart(), source.getDataPortEnd());
            ftp.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
            ftp.setFtpFileParser(source.getFtpFileParser());
            // setLocalDir throws IllegalArgumentException unless the parent's local directory
            // exists, so building a worker fails the same way.
            ftp.setLocalDir(source.getLocalDir());
            ftp.setLinger(source.getLinger());
            ftp.setDebug(source.getDebug());
            ftp.setDebugStream(source.getDebugStream());
            // A NAT address the new session rejects is ignored, and the worker carries on without
            // one.
            try {
                ftp.setNATAddress(source.getNATAddress());
            } catch (Exception e) {
            }
            ftp.setPortAddress(source.getPortAddress());
            ftp.setProxyAuthentication(source.impl.getProxyUsername(), source.impl.getProxyPassword());
            ftp.setProxyHost(source.impl.getProxyHostname(), source.impl.getProxyPort());
            ftp.setProxyType(source.impl.getProxyType());
            ftp.setTimeout(source.getTimeout());
            ftp.setUseEPRT(source.getUseEPRT());
            ftp.setUseEPSV(source.getUseEPSV());
            // The worker shares the parent's listener list, so its transfer events reach the
            // listeners registered on the parent.
            ftp.impl.setListeners(source.impl.getListeners());
        }

        public boolean getConnected() {
            return this.connected;
        }


        /**
         * Interrupts only the file now in transfer. The loop in run() then goes on to the next
         * file, because abortAll stays false.
         */
        public void interruptTransfer() {
            try {
                this.ftp.interrupt();
            } catch (Exception e) {
            }
        }


        /**
         * abortAll stops the file loop after the current file, and the interrupt cuts that file
         * short. connected is cleared at once, so the parent's wait loop stops waiting on this
         * worker.
         */
        public void cancelTransfer() {
            try {
                this.abortAll = true;
                this.ftp.interrupt();
            } catch (Exception e) {

            } finally {
                connected = false;
            }
        }


        public boolean error() {
            return error;
        }


        public String getErrorMessage() {
            return errorMsg;
        }


        @Override
        public void run() {
            try {
                this.ftp.connect();
                this.connected = true;
                // The mode is read from the parent session. The parent holds its own lock while it
                // waits for the workers, so its implementation is asked directly.
                if (parent.impl.getTransferMode() == ASCII) {
                    this.ftp.setAscii();
                } else if (parent.impl.getTransferMode() == BINARY) {
                    this.ftp.setBinary();
                } else if (parent.impl.getTransferMode() == AUTO) {
                    this.ftp.setAuto(true);
                }
                Enumeration elements = files.elements();
                while (elements.hasMoreElements() && !abortAll) {
                    // Each file starts again from the base remote and local directories, because
                    // the previous file may have left the session in a subdirectory.
                    this.ftp.reset();
                    this.ftp.setDir(currentRemoteDir);
                    this.ftp.setLocalDir(currentLocalDir);
                    String fileName = (String) elements.nextElement();
                    File tempFile = new File(fileName);
                    String relativePath = FileTools.getRelativePath(new File(currentRemoteDir), tempFile);
                    // A null or empty relative path is treated as a file sitting directly in
                    // currentRemoteDir, so no change of directory is made.
                    if (!(relativePath == null || relativePath.equals(""))) {
                        checkLocalPath(currentLocalDir, relativePath);
                        this.ftp.setDir(relativePath);
                        this.ftp.setLocalDir(this.ftp.makeLocalDir(relativePath));
                    }
                    try {
                        checkLocalPath(this.ftp.getLocalDir(), tempFile.getName());
                        this.ftp.download(tempFile.getName());
                        File fileDownloaded = new File(this.ftp.getLocalDir() + "/" + tempFile.getName());
                        // The checksum is skipped for zero-length files, and when the parent
                        // session does not list XCRC as supported.
                        if (fileDownloaded.length() > 0 && performChecksum && parent.isFeatureSupported("XCRC")) {
                            String fileDir = this.ftp.getDir();
                            if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                                fileDir += "/";
                            }
                            if (!this.ftp.checksum(fileDownloaded, fileDir + tempFile.getName())) {
                                throw new FtpException("Checksum returned false");
                            }
                        }
                    } catch (FtpException fe) {
                        // Failures of an interrupted transfer are neither recorded nor reported.
                        // In either case the loop goes on with the next file.
                        if (!this.ftp.interrupted()) {
                            error = true;
                            errorMsg = fe.getMessage();
                            // notify any FtpErrorListeners
                            Iterator i = impl.getListeners().iterator();
                            while (i.hasNext()) {
                                FtpListener listener = (FtpListener) i.next();
                                if (listener instanceof FtpErrorListener)
                                    ((FtpErrorListener) listener).error(new FtpErrorEvent(this, tempFile.getName(), currentRemoteDir + "/" + relativePath, currentLocalDir + File.separator + relativePath + File.separator + tempFile.getName(), 1));
                            }
                            fe.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                error = true;
                errorMsg = e.getMessage();
            } finally {
                // Always disconnects and clears connected, which is the signal the parent's wait
                // loop is polling for.
                this.ftp.disconnect();
                connected = false;
            }
        }
    }


    /**
     * Recursively downloads a selected remote directory
     * <p/>
     * This is the version of downloadDir that takes number of retries as a parameter to
     * auto-resume after a transfer error occurs with the FTP connection.
     * The downloadDir method will try to download the subdirectory up to retryLimit more times,
     * continuing with the files not yet downloaded on each consecutive attempt.
     *
     * @param remoteDir       the name of a remote directory for this Ftp object
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param retryInterval   number of second before each connection retry
     * @param performChecksum flag that turns on/off checksum during download
     * @throws FtpException throws an FtpException on errors
     */
    synchronized public void downloadDir(String remoteDir, int retryLimit, int retryInterval, boolean performChecksum) throws FtpException {
        String lastCurrentRemoteDir = getDir();
        setDir(remoteDir);
        File lastLocalDir = getLocalDir();
        boolean success = false;
        String dirName = getDirectoryName(remoteDir);
        if (!dirName.equals(UP_DIR)) {
            setLocalDir(makeLocalDir(dirName));
        }
        Vector fileList = getRemoteFileList(remoteDir);
        Vector remoteEmptyDirs = getRemoteEmptyDirList(remoteDir);
        makeEmptyLocalDirs(remoteEmptyDirs, new File(remoteDir));
        String currentRemoteDir = getDir();
        File currentLocalDir = getLocalDir();
        // Makes up to retryLimit + 1 attempts. fileList is shared across attempts and trimmed as
        // files finish, so a retry resumes with the files not yet done. For example, if the 4th of
        // 10 files fails, the next attempt starts with that 4th file.
        for (int i = 0; i <= retryLimit && !impl.interrupted(); i++) {
            try {
                downloadDir(currentRemoteDir, currentLocalDir, performChecksum, fileList);
                success = true;
            } catch (Exception e) {
                if (i < retryLimit) {
                    try {
                        Thread.sleep((retryInterval * 1000));
                    } catch (InterruptedException ie) {
                    }
                    disconnect();
                    connect();
                } else if (i >= retryLimit) {
                    throw new FtpException(e.getMessage());
                }
            }
            if (success) {
                setDir(lastCurrentRemoteDir);
                setLocalDir(lastLocalDir);
                break;
            }
        }
    }

    /**
     * Recursively downloads a selected remote directory
     *
     * @param remoteDir       the name of a remote directory for this Ftp object
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param performChecksum flag that turns on/off checksum during download
     * @throws FtpException thrown if downloadDir fails
     */
    synchronized public void downloadDir(String remoteDir, int retryLimit, boolean performChecksum) throws FtpException {
        downloadDir(remoteDir, retryLimit, 0, performChecksum);
    }

    /**
     * Helper method.  Does the actual work for downloadDir methods.
     *
     * @param currentRemoteDir     the remote directory
     * @param currentLocalDir      the local
     * @param performChecksum      flag that turns on/off checksum during download
     * @param fileList             a list of files to download
     * @throws IOException  thrown if IO error occurs
     * @throws FtpException thrown if download attempt fails
     */
    private void downloadDir(String currentRemoteDir, File currentLocalDir, boolean performChecksum, Vector fileList) throws IOException, FtpException {
        java.io.File parent = new java.io.File(currentRemoteDir);
        while (fileList.size() > 0 && !impl.interrupted()) {
            // Both directories are reset before every file, because the previous file may have
            // changed into a subdirectory.
            setDir(currentRemoteDir);
            setLocalDir(currentLocalDir);
            String fileName = (String) fileList.elementAt(0);
            File tempFile = new File(fileName);
            String relativePath = FileTools.getRelativePath(parent, tempFile);
            if (relativePath != null && !relativePath.equals("")) {
                checkLocalPath(currentLocalDir, relativePath);
                setDir(relativePath);
                setLocalDir(makeLocalDir(relativePath));
            }
            checkLocalPath(getLocalDir(), tempFile.getName());
            download(tempFile.getName());
            File fileDownloaded = new File(getLocalDir() + "/" + tempFile.getName());
            if (fileDownloaded.length() > 0 && performChecksum && isFeatureSupported("XCRC")) {
                String fileDir = getDir();
                if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                    fileDir += "/";
                }
                if (!checksum(fileDownloaded, fileDir + tempFile.getName()))
                    throw new FtpException("Checksum returned false");
            }
            // A file is removed only after its download and checksum both succeed, so the file
            // that failed stays at the head of the list for the next attempt.
            fileList.remove(0);
        }
    }

    /**
     * Interrupt FTP communication
     */
    public void interrupt() {
        // Not synchronized, so another thread can interrupt a transfer that is holding this
        // object's lock.
        impl.interrupt();
    }

    /**
     * Indicates whether FTP communication has been interrupted
     *
     * @return true FTP has been interrupted.
     */
    public boolean interrupted() {
        return impl.interrupted();
    }

    /**
     * Issues an FTP command directly to the remote host
     * <p/>
     * Use of this method is generally not recommended, calling Ftp methods
     * should always be attempted first when possible
     *
     * @param cmd the FTP command to issue
     * @return the response from the remote server
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public String issueCommand(String cmd) throws FtpException {
        return impl.issueCommand(cmd);
    }

    /**
     * Issues an FTP command directly to the remote host which enforces positive
     * response of codes 2xx or 3xx
     * <p/>
     * Use of this method is generally not recommended, calling Ftp methods
     * should always be attempted first when possible
     *
     * @param cmd the FTP command to issue
     * @return the response from the remote server
     * @throws FtpException
     */
    synchronized public String issueCommandCheck(String cmd) throws FtpException {
        return impl.issueCommandCheck(cmd);
    }

    /**
     * Attempts to log on to the remote host
     * <p/>
     * Use of this method is generally not recommended, calling Ftp methods
     * should always be attempted first when possible
     *
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public void login() throws FtpException {
        impl.login();
    }

    /**
     * Attempts to create a remote directory
     *
     * @param newDirectory the name of the new directory
     * @throws FtpException if a communication error occurs with the remote
     *                      server and the directory could not be made
     */
    synchronized public void makeDir(String newDirectory) throws FtpException {
        impl.makeDir(newDirectory);
    }

    /**
     * Attempts to create a remote directory structure. First saves
     * the current remote directory and moves relative to that directory.
     *
     * @param newDirectory the name of the new directory
     * @throws FtpException if a communication error occurs with the remote
     *                      server and the directory could not be made
     */
    synchronized public void makeDirRecursive(String newDirectory) throws FtpException {
        String currentDir = getDir();
        // Strips the current directory when newDirectory starts with it, so the rest is built
        // relative to it. For example, current "/home/u" and "/home/u/a/b" leave "/a/b", which is
        // walked as "a" then "b". Any other absolute path is also tokenized without its leading
        // slash, so it is built under the current directory.
        if (newDirectory.indexOf(currentDir) == 0) {
            newDirectory = newDirectory.substring(currentDir.length());
        }
        StringTokenizer st = new StringTokenizer(newDirectory, "/");
        while (st.hasMoreElements()) {
            String path = (String) st.nextElement();
            try {
                // Tries to enter each segment first and creates it only if that fails, so
                // directories that already exist are reused.
                setDir(path);
            } catch (FtpException sd) {
                try {
                    makeDir(path);
                    setDir(path);
                } catch (FtpException md) {
                    throw md;
                }
            }
        }
        // The starting directory is restored only when every segment succeeds; on failure the
        // session stays in the deepest directory reached.
        setDir(currentDir);
    }

    /**
     * Creates a directory in the current local directory
     *
     * @param directoryName the name of the local directory
     * @return a File corresponding to the created directory
     */
    synchronized public File makeLocalDir(String directoryName) {
        // Missing ancestors are created first, then the directory itself if it is not there yet.
        File dir = new File(getLocalDir(), directoryName);
        createDirectoryStructure(dir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Deletes remote files matching the regular expression pattern filter
     *
     * @param filter a regular expression pattern to use for determining which files to delete
     * @throws FtpException if a communication error occurs with the remote
     *                      server or the files could not be deleted
     */
    synchronized public void mdelete(String filter) throws FtpException {
        Matcher regex = createRegex(filter);
        FtpFile file;
        String filename;
        Enumeration e = getDirListing();
        while (e.hasMoreElements() && !impl.interrupted()) {
            file = (FtpFile) e.nextElement();
            filename = file.getFilename();
            if (regex.matches(filename)) {
                // Directories are removed without recursion, so a directory that still has entries
                // makes deleteDir throw and stops the loop.
                if (file.isDirectory()) {
                    deleteDir(filename);
                } else {
                    deleteFile(filename);
                }
            }
        }
    }

    /**
     * Downloads to the current local directory a list of remote files
     *
     * @param fileNames an Enumeration of remote filenames (Strings)
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the result could not be parsed
     */
    synchronized public void mdownload(Enumeration fileNames) throws FtpException {
        String file;
        while (fileNames.hasMoreElements() && !impl.interrupted()) {
            file = fileNames.nextElement().toString();
            if (file != null) {
                download(file);
            }
        }
    }

    /**
     * Downloads remote files to the current local directory if they match the
     * regular expression pattern specified
     *
     * @param filter a regular expression pattern to use for determining which files to download
     * @throws FtpException if a communication error occurs with the remote
     *                      server or the result could not be parsed
     */
    synchronized public void mdownload(String filter) throws FtpException {
        Matcher regex = createRegex(filter);
        FtpFile file;
        String filename;
        Enumeration fileNames = getDirListing();
        while (fileNames.hasMoreElements() && !impl.interrupted()) {
            file = (FtpFile) fileNames.nextElement();
            filename = file.getFilename();
            // Directories are skipped, and every matching name is checked to stay inside the local
            // directory.
            if (!file.isDirectory() && regex.matches(filename)) {
                checkLocalPath(getLocalDir(), filename);
                download(filename);
            }
        }
    }

    /**
     * Uploads a list of files from the current local directory to the current
     * remote directory
     *
     * @param fileNames an Enumeration of string filenames
     * @throws FtpException if a communications error occurs with the remote
     *                      server
     */
    synchronized public void mupload(Enumeration fileNames) throws FtpException {
        String file;
        while (fileNames.hasMoreElements() && !impl.interrupted()) {
            file = (String) fileNames.nextElement();
            if (file != null) {
                upload(file);
            }
        }
    }

    /**
     * Uploads to the current remote directory files present in the current
     * local directory that match a specified regular expression
     *
     * @param filter a regular expression pattern to use for determining which files to upload
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public void mupload(String filter) throws FtpException {
        Matcher regex = createRegex(filter);
        // Directories that match are passed to upload(File), which sends them through uploadDir.
        File[] files = getLocalDir().listFiles();
        for (int index = 0; index < files.length && !impl.interrupted(); index++) {
            if (regex.matches(files[index].getName())) {
                upload(files[index]);
            }
        }
    }

    /**
     * NoOp keeps the connection alive
     * <p/>
     * Use of this method is generally not recommended, calling Ftp methods
     * should always be attempted first when possible
     *
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public String noop() throws FtpException {
        return impl.noop();
    }

    /**
     * Reads a response from the remote host
     * <p/>
     * Use of this method is generally not recommended, calling Ftp methods
     * should always be attempted first when possible
     *
     * @throws FtpException if a communication error occurs with the remote
     *                      server
     */
    synchronized public void readResponse() throws FtpException {
        impl.readResponse();
    }

    /**
     * Removes a registered FtpListener from receiving Ftp events.
     *
     * @param listener the listener to remove
     * @see #addFtpListener
     */
    synchronized public void removeFtpListener(FtpListener listener) {
        impl.removeListener(listener);
    }

    /**
     * Renames a remote file
     *
     * @param remoteFile the current remote filename
     * @param newFile    the new name of the file
     * @throws FtpException if a communications error occurs with the remote
     *                      server
     */
    synchronized public void renameFile(String remoteFile, String newFile) throws FtpException {
        impl.renameFile(remoteFile, newFile);
    }

    /**
     * Resets the Ftp connection
     * <p/>
     * Use of this method is generally not recommended, calling Ftp methods
     * should always be attempted first when possible
     */
    public void reset() {
        // Not synchronized, like interrupt, so it can be called while another method holds the
        // lock.
        impl.reset();
    }

    /**
     * Resumes a download of a file at the specified offset. The remaining data
     * is first downloaded into a temporary file and then written into the local
     * file starting at the offset.
     *
     * @param remoteFile the remote file
     * @param off        the offset for the remote file
     * @return the file downloaded
     * @throws FtpException if a communications error occurs with the remote
     *                      server
     */
    synchronized public File resumeDownload(String remoteFile, long off) throws FtpException {
        return resumeDownload(remoteFile, remoteFile, off);
    }

    public synchronized File resumeDownload(String localFile, String remoteFile, long off) throws FtpException {
        // An offset of 0 is an ordinary full download.
        if (off == 0) {
            return download(localFile, remoteFile);
        }
        File result = new File(getLocalDir(), localFile);
        // The temporary file sits in the local directory and is named after the current time in
        // milliseconds, for example 1700000000000.tmp.
        File tmp = new File(getLocalDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".tmp");
        FileOutputStream out = null;
        RandomAccessFile raf = null;
        BufferedInputStream bin = null;
        try {
            out = new FileOutputStream(tmp);
            impl.setTargetPath(result.getAbsolutePath());
            impl.setTargetFile(remoteFile);
            try {
                impl.download(out, remoteFile, off);
            } catch (FtpException e) {
                throw e;
            }

            // Writes the received bytes over the local file starting at off, without truncating
            // it. For example, off = 1000 with 500 bytes received rewrites bytes 1000 to 1499, and
            // anything after that is left as it was.
            raf = new RandomAccessFile(result, "rw");
            raf.seek(off);
            bin = new BufferedInputStream(new FileInputStream(tmp));
            byte[] buffer = new byte[30 * 1024];
            int bytesRead = -1;
            while ((bytesRead = bin.read(buffer)) != -1) {
                raf.write(buffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            throw new FtpException(ioe.getMessage(), ioe);
        } finally {
            impl.setTargetPath(null);
            impl.setTargetFile(null);
            closeOutputStream(out);
            closeInputStream(bin);
            closeRandomFile(raf);
            // The temporary file is deleted whether the splice worked or not.
            tmp.delete();
        }
        return result;
    }

    /**
     * Resumes an upload of a file at the specified offset. The remote file is
     * written to from the offset position onward.
     *
     * @param localFile the name of the local file
     * @param off       the offset for the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void resumeUpload(File localFile, long off) throws FtpException {
        resumeUpload(localFile, localFile.getName(), off);
    }

    /**
     * Resumes an upload of a file at the specified offset. The remote file is
     * written to from the offset position onward.
     *
     * @param localFile  the name of the local file
     * @param remoteFile the name of the remote file
     * @param off        the offset for the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    public synchronized void resumeUpload(File localFile, String remoteFile, long off) throws FtpException {
        // Opened before any state is set, so a missing local file fails with FtpException and
        // leaves the target path untouched.
        InputStream in = getInputStream(localFile);
        impl.setTargetPath(localFile.getAbsolutePath());
        impl.setTargetFile(remoteFile);
        boolean error = false;
        try {
            // off is where the upload resumes, and the full local length is still passed as the
            // total size.
            impl.upload(in, remoteFile, false, off, localFile.length(), false);
        } catch (FtpException e) {
            error = true;
            throw e;
        } finally {
            impl.setTargetPath(null);
            impl.setTargetFile(null);
            closeInputStream(in);
            try {
                if (!error) {
                    if (getPreserveUploadTimestamp() && !impl.interrupted()) {
                        if (!impl.isConnected()) {
                            impl.connect();
                            impl.reset();
                        }
                        java.util.Date date = new java.util.Date(localFile.lastModified());
                        setFileTimestamp(remoteFile, date);
                        if (impl.getDebug()) {
                            impl.getDebugStream().println("Timestamp of remote file " + remoteFile + " changed successfully. [" + date.toString() + "]");
                        }
                    }
                }
            } catch (FtpException fe) {
                if (impl.getDebug()) {
                    impl.getDebugStream().println("Timestamp of remote file " + remoteFile + " could not be changed.");
                }
            }
        }

    }

    /**
     * Resumes an upload of a file at the specified offset. The remote file is
     * written to from the offset position onward.
     *
     * @param localFile the name of the local file
     * @param off       the offset for the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void resumeUpload(String localFile, long off) throws FtpException {
        resumeUpload(localFile, localFile, off);
    }

    /**
     * Resumes an upload of a file at the specified offset. The remote file is
     * written to from the offset position onward.
     *
     * @param localFile  the name of the local file
     * @param remoteFile the name of the remote file
     * @param off        the offset for the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void resumeUpload(String localFile, String remoteFile, long off) throws FtpException {
        resumeUpload(new File(getLocalDir(), localFile), remoteFile, off);
    }

    /**
     * Uploads a local file to the remote host, appending the data if desired.
     *
     * @param localFile  the local file to upload
     * @param remoteFile the name of the remote file
     * @param append     use true to append the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(File localFile, String remoteFile, boolean append) throws FtpException {
        boolean error = false;
        // Anything that is not a regular file is treated as a directory and handed to uploadDir;
        // remoteFile and append are then ignored.
        if (!localFile.isFile()) {
            uploadDir(localFile);
        } else {
            InputStream in = getInputStream(localFile);
            impl.setTargetPath(localFile.getAbsolutePath());
            impl.setTargetFile(remoteFile);
            // Captured before the upload so that a reconnect can return to it, where the relative
            // remoteFile name still resolves.
            String remoteDirectory = impl.getDir();
            try {
                impl.upload(in, remoteFile, append, 0, localFile.length(), false);
            } catch (FtpException e) {
                error = true;
                throw e;
            } finally {
                impl.setTargetPath(null);
                impl.setTargetFile(null);
                closeInputStream(in);
                try {
                    if (!error) {
                        if (impl.getPreserveUploadTimestamp() && !impl.interrupted()) {
                            if (!impl.isConnected()) {
                                impl.connect();
                                impl.reset();
                                impl.setDir(remoteDirectory);
                            }
                            java.util.Date date = new java.util.Date(localFile.lastModified());
                            impl.setFileModificationTime(remoteFile, date);
                            if (impl.getDebug()) {
                                impl.getDebugStream().println("Timestamp of remote file " + remoteFile + " changed successfully. [" + date.toString() + "]");
                            }
                        }
                    }
                } catch (FtpException fe) {
                    // If the first timestamp attempt throws, one more try is made without
                    // reconnecting; a second failure is only logged.
                    try {
                        java.util.Date date = new java.util.Date(localFile.lastModified());
                        impl.setFileModificationTime(remoteFile, date);
                        if (impl.getDebug())
                            impl.getDebugStream().println("Timestamp of remote file " + remoteFile + " changed successfully. [" + date.toString() + "]");
                    }
                    catch (FtpException ie) {
                        if (impl.getDebug())
                            impl.getDebugStream().println("Timestamp of remote file " + remoteFile + " could not be changed.");
                    }
                }
            }
        }
    }

    /**
     * Uploads an InputStream to the remote host, appending the data if desired.
     * Note that the remote directory is not set--it is important that you set
     * the remote directory in advance.
     *
     * @param remoteFile the name of the remote file
     * @param input      the input file to upload
     * @param append     to append the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(InputStream input, String remoteFile, boolean append) throws FtpException {
        impl.setTargetPath(null);
        impl.setTargetFile(remoteFile);
        int available = -1;
        try {
            // available() is used as the size hint; -1 means unknown. This method does not close
            // input, so the caller still owns it.
            available = input.available();
        } catch (IOException ioe) {
            available = -1;
        }
        try {
            impl.upload(input, remoteFile, append, 0, available, false);
        } finally {
            impl.setTargetPath(null);
            impl.setTargetFile(null);
        }
    }

    /**
     * Uploads an InputStream to the remote host. Note that the remote directory
     * is not set--it is important that you set the remote directory in advance.
     *
     * @param remoteFile the name of the remote file
     * @param input      the input file to upload
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(InputStream input, String remoteFile) throws FtpException {
        upload(input, remoteFile, false);
    }

    /**
     * Uploads a local file to the remote host, appending the data if desired.
     * The remote file is assumed to have the same name as the local file which
     * is supplied as a File object.
     *
     * @param localFile the local file to upload
     * @param append    use true to append the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(File localFile, boolean append) throws FtpException {
        upload(localFile, localFile.getName(), append);
    }

    /**
     * Uploads a local file to the remote host.
     *
     * @param localFile  the local file to upload
     * @param remoteFile the name of the remote file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(File localFile, String remoteFile) throws FtpException {
        upload(localFile, remoteFile, false);
    }

    /**
     * Uploads a local file to the remote host. The destination file is
     * assumed to have the same name. Any existing remote file will be
     * overwritten.
     *
     * @param localFile the local file to upload
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(File localFile) throws FtpException {
        upload(localFile, false);
    }

    /**
     * Uploads a local file to the remote host. The destination file is
     * assumed to have the same name. Uploads to a temporary file with the given
     * extension, then deletes the remote file of the original name if it exists
     * and renames the uploaded temp file to that name.
     *
     * @param extension a temporary extension for uploading a file so that
     *                  clients do not read a partial upload.
     * @param localFile the local file to upload
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(String extension, File localFile) throws FtpException {
        // A leading dot on the extension is optional: "tmp" and ".tmp" both make "report.txt"
        // upload as "report.txt.tmp". An invalid extension falls back to a plain upload under the
        // real name.
        if (StringTools.isValidString(extension)) {
            String remoteFileName;
            if (extension.startsWith(".")) {
                remoteFileName = localFile.getName() + extension;
            } else {
                remoteFileName = localFile.getName() + "." + extension;
            }
            // Saved before the upload so that a dropped connection can be resumed in the same
            // directory before the delete and rename.
            String remoteDirectory = this.getDir();
            upload(localFile, remoteFileName);
            if (!isConnected()) {
                connect();
                reset();
                setDir(remoteDirectory);
            }
            // After an interrupt, the file stays under its temporary name.
            if (!impl.interrupted()) {
                String newFileName = localFile.getName();
                try {
                    // Delete errors are ignored, since usually no file of that name exists yet. A
                    // failed rename is passed to the caller.
                    deleteFile(newFileName);
                } catch (FtpException fe) {
                }
                try {
                    renameFile(remoteFileName, newFileName);
                } catch (FtpException fe) {
                    throw fe;
                }
            }
        } else {
            upload(localFile, false);
        }
    }

    /**
     * Uploads a local file to the remote host. The local file is assumed to
     * reside in the current local directory
     *
     * @param localFile  the local file to upload
     * @param remoteFile the name of the destination file
     * @param append     use true to append the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(String localFile, String remoteFile, boolean append) throws FtpException {
        upload(new File(getLocalDir(), localFile), remoteFile, append);
    }

    /**
     * Uploads a local file to the remote host. The local file is assumed to
     * reside in the current local directory
     *
     * @param localFile  the local file to upload
     * @param remoteFile the name of the destination file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    public synchronized void upload(String localFile, String remoteFile) throws FtpException {
        upload(localFile, remoteFile, false);
    }

    /**
     * Uploads a local file to the remote host. The local file is assumed to
     * reside in the current local directory and the destination is assumed to
     * have the same name.
     *
     * @param localFile the local file to upload
     * @param append    use true to append the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(String localFile, boolean append) throws FtpException {
        upload(localFile, localFile, append);
    }

    /**
     * Uploads a local file to the remote host. The local file is assumed to
     * reside in the current local directory and the destination is assumed to
     * have the same name.
     *
     * @param localFile the local file to upload
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(String localFile) throws FtpException {
        upload(localFile, false);
    }

    /**
     * Uploads a raw byte[] (that represents a local file) to the remote host.
     *
     * @param data       the raw byte[] of file to upload
     * @param remoteFile the name of the remote file
     * @param append     use true to append the local file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(byte[] data, String remoteFile, boolean append) throws FtpException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        impl.setTargetFile(remoteFile);
        try {
            // The array length is the exact size. The stream is closed afterwards, although the
            // array remains the caller's.
            impl.upload(in, remoteFile, append, 0, data.length, false);
        } finally {
            impl.setTargetFile(null);
            closeInputStream(in);
        }
    }

    /**
     * Uploads a raw byte[] (that represents a local file) to the remote host.
     *
     * @param data       the raw byte[] of file to upload
     * @param remoteFile the name of the remote file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file does not exist
     */
    synchronized public void upload(byte[] data, String remoteFile) throws FtpException {
        upload(data, remoteFile, false);
    }

    /**
     * Uploads a local File to the remote host
     *
     * @param localDir a File containing the local directory being uploaded
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the directory cannot be created
     */
    synchronized public void uploadDir(File localDir) throws FtpException {
        uploadDir(localDir, null);
    }

    /**
     * Uploads a local File to the remote host
     *
     * @param localDir  a File containing the local directory being uploaded
     * @param extension a temporary extension for uploading a file so that clients do not read a partial upload.
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the directory cannot be created
     */
    synchronized public void uploadDir(File localDir, String extension) throws FtpException {
        FtpException error = null;
        String curRemoteDir = getDir();
        if (!localDir.exists()) {
            throw new FtpException("Local file or directory " + localDir.getAbsolutePath() + " does not exist.");
        }
        try {
            // Failure is ignored so that an existing remote directory of the same name is reused;
            // the setDir below fails if it really cannot be entered.
            makeDir(localDir.getName());
        } catch (FtpException e) {
            // ignore
        }
        setDir(localDir.getName());
        File curLocalDir = getLocalDir();
        // From here on, files are listed from and resolved against the directory being uploaded.
        setLocalDir(localDir);
        try {
            Enumeration files = getLocalDirListing();
            while (files.hasMoreElements() && !impl.interrupted()) {
                File file = (File) files.nextElement();
                if (file.isFile()) {
                    upload(extension, file);
                } else {
                    if (!isCurrentOrParentDir(file)) {
                        uploadDir(file, extension);
                    }
                }
            }
        } catch (FtpException fe) {
            error = fe;
            throw fe;
        } finally {
            setDir(curRemoteDir);
            setLocalDir(curLocalDir);
            try {
                // The remote directory's timestamp is set by name after returning to its parent.
                // Failures are only logged.
                if (getPreserveUploadTimestamp() && !interrupted()) {
                    if (!isConnected()) {
                        connect();
                        reset();
                    }
                    java.util.Date date = new java.util.Date(localDir.lastModified());
                    setFileTimestamp(localDir.getName(), date);
                    if (impl.getDebug()) {
                        impl.getDebugStream().println("Timestamp of remote directory " + localDir.getName() + " changed successfully. [" + date.toString() + "]");
                    }
                }
            } catch (Exception e) {
                if (impl.getDebug()) {
                    impl.getDebugStream().println("Timestamp of remote directory " + localDir.getName() + " could not be changed");
                }
            }
        }
    }


    /**
     * Recursively uploads a selected local directory to the remote host.
     * <p/>
     * This is the method for resuming and retrying transfer errors.
     * The uploadDir method will try to upload the directory up to retryLimit more times,
     * continuing with the files not yet uploaded on each consecutive attempt.
     * If uploadDir throws an FtpException, retry limit has been reached.
     *
     * @param localDir        a file representing the local directory
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param performChecksum flag that turns on/off checksum during upload
     * @throws FtpException if a communications error occurs with the remote server
     */
    synchronized public void uploadDir(File localDir, int retryLimit, boolean performChecksum) throws FtpException {
        uploadDir(localDir, retryLimit, 0, performChecksum, null);
    }

    /**
     * Recursively uploads a selected local directory to the remote host.
     * <p/>
     * This is the method for resuming and retrying transfer errors.
     * The uploadDir method will try to upload the directory up to retryLimit more times,
     * continuing with the files not yet uploaded on each consecutive attempt.
     * If uploadDir throws an FtpException, retry limit has been reached.
     *
     * @param localDir        a file representing the local directory
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param retryInterval   number of seconds before each connection retry
     * @param performChecksum flag that turns on/off checksum during upload
     * @param extension       a temporary extension for uploading a file so that clients do not read a partial upload.
     * @throws FtpException if a communications error occurs with the remote server
     */

    synchronized public void uploadDir(File localDir, int retryLimit, int retryInterval, boolean performChecksum, String extension) throws FtpException {
        String lastCurrentDir = getDir();
        if (!localDir.exists()) {
            throw new FtpException("Local file or directory " + localDir.getAbsolutePath() + " does not exist.");
        }
        boolean success = false;
        try {
            makeDir(localDir.getName());
        } catch (FtpException fe) {
            // ignore
        }
        setDir(localDir.getName());
        File lastLocalDir = getLocalDir();
        setLocalDir(localDir);
        // fileList holds every file under localDir, and the empty directories are mirrored
        // separately, since a file list alone would not create them.
        Vector fileList = FileTools.listFiles(localDir);
        String currentRemoteDir = getDir();
        Vector emptyDirList = FileTools.getEmptyDirList(localDir);
        makeEmptyDir(emptyDirList, localDir);
        // Same retry rule as downloadDir: up to retryLimit + 1 attempts. The helper removes each
        // file once it is uploaded, so an attempt continues where the last one stopped. The limit
        // is checked before the sleep, so the final failure throws at once.
        for (int i = 0; i <= retryLimit && !impl.interrupted(); i++) {
            try {
                uploadDir(currentRemoteDir, performChecksum, extension, fileList, localDir);
                success = true;
            } catch (Exception e) {
                if (i >= retryLimit) {
                    throw new FtpException(e.getMessage());
                }
                try {
                    Thread.sleep((retryInterval * 1000));
                } catch (InterruptedException ie) {
                }
                disconnect();
                connect();
            }
            if (success) {
                setDir(lastCurrentDir);
                setLocalDir(lastLocalDir);
                break;
            }
        }
    }

    /**
     * Recursively uploads a selected local directory to the remote host.
     * This is the method for resuming and retrying transfer errors.
     *
     * @param localDir        a file representing the local directory
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param performChecksum flag that turns on/off checksum during upload
     * @param extension       a temporary extension for uploading a file so that clients do not read a partial upload.
     * @param threadCount     a number of threads to simultaneously upload files
     * @throws FtpException
     */
    synchronized public void uploadDir(File localDir, int retryLimit, boolean performChecksum, String extension, int threadCount) throws FtpException {
        uploadDir(localDir, retryLimit, 0, performChecksum, extension, threadCount);
    }

    /**
     * Recursively uploads a selected local directory to the remote host.
     * This is the method for resuming and retrying transfer errors.
     *
     * @param localDir        a file representing the local directory
     * @param retryLimit      maximum number of retry attempts on connection fail
     * @param retryInterval   number of seconds before each connection retry
     * @param performChecksum flag that turns on/off checksum during upload
     * @param extension       a temporary extension for uploading a file so that clients do not read a partial upload.
     * @param threadCount     a number of threads to simultaneously upload files
     * @throws FtpException
     */
    synchronized public void uploadDir(File localDir, int retryLimit, int retryInterval, boolean performChecksum, String extension, int threadCount) throws FtpException {
        if ((threadCount == 0) || (threadCount == 1)) {
            uploadDir(localDir, retryLimit, retryInterval, performChecksum, extension);
            return;
        } else if (threadCount < 0) {
            throw new FtpException("Illegal thread count value : " + threadCount + ". Must be greather than zero.");
        }
        String lastCurrentDir = getDir();
        if (!localDir.exists()) {
            throw new FtpException("Local file or directory " + localDir.getAbsolutePath() + " does not exist.");
        }
        boolean success = false;
        try {
            makeDir(localDir.getName());
        } catch (FtpException fe) {
            // ignore
        }
        setDir(localDir.getName());
        File lastLocalDir = getLocalDir();
        setLocalDir(localDir);
        Vector fileList = FileTools.listFiles(localDir);
        String currentRemoteDir = getDir();
        Vector emptyDirList = FileTools.getEmptyDirList(localDir);
        makeEmptyDir(emptyDirList, localDir);
        // Workers do not remove entries from fileList, so each retry uploads every file again.
        for (int i = 0; i <= retryLimit && !impl.interrupted(); i++) {
            try {
                uploadDir(currentRemoteDir, performChecksum, extension, fileList, localDir, threadCount);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Workers are cancelled before the reconnect so that no old session keeps
                // uploading into the next attempt.
                abortUploadThreads();
                if (i >= retryLimit) {
                    throw new FtpException(e.getMessage());
                }
                try {
                    Thread.sleep((retryInterval * 1000));
                } catch (InterruptedException ie) {
                }
                disconnect();
                connect();
            }
            if (success) {
                setDir(lastCurrentDir);
                setLocalDir(lastLocalDir);
                break;
            }
        }
    }

    /**
     * Helper method. Does the actual work for the multi-threaded uploadDir method.
     *
     * @param currentRemoteDir current remote directory
     * @param extension        filename extension
     * @param fileList         list of files that are going to be uploaded
     * @throws FtpException Thrown if an Ftp error occurs during upload
     * @see #uploadDir(File)
     */
    private void uploadDir(String currentRemoteDir, boolean performChecksum, String extension, Vector fileList, File localDir, int threadCount) throws FtpException, IOException {
        // Cleared at the start of each run, so abortUploadThread only reaches workers of the
        // current run.
        uploadItems.clear();
        uploadHashMap.clear();
        int totalFiles = fileList.size();
        int totalThreads = threadCount;
        Vector threadMap = new Vector();
        for (int i = 0; i < totalThreads; i++) {
            threadMap.add(new Vector());
        }
        int j = 0;
        // Same round-robin split as in the download helper; for example, 5 files and 2 threads
        // give 3 files and 2 files.
        for (int i = 0; i < totalFiles; i++) {
            if (j >= threadMap.size()) {
                j = 0;
            }
            Vector thread = (Vector) threadMap.get(j);
            thread.add(fileList.get(i));
            threadMap.setElementAt(thread, j++);
        }
        for (int i = 0; i < threadMap.size(); i++) {
            Vector files = (Vector) threadMap.get(i);
            if (!(files.size() == 0)) {
                FtpUploadItem item = new FtpUploadItem(this, extension, files, currentRemoteDir, localDir, performChecksum);
                uploadItems.add(item);
                for (int index = 0; index < files.size(); index++) {
                    uploadHashMap.put(files.get(index).toString(), item);
                }
            }
        }
        for (int i = 0; i < uploadItems.size(); i++) {
            ((FtpUploadItem) uploadItems.get(i)).start();
        }
        boolean error = false;
        String errorMsg = null;
        // Polls each worker every 100 ms until it is no longer connected; an interrupt of this
        // session cancels all of them.
        for (int i = 0; i < uploadItems.size(); i++) {
            FtpUploadItem item = (FtpUploadItem) uploadItems.get(i);
            if (item.error()) {
                error = true;
                errorMsg = item.getErrorMessage();
            }
            if (interrupted()) {
                abortUploadThreads();
                break;
            }
            if (item.getConnected()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                i--;
            }
        }
        if (error) {
            throw new FtpException(errorMsg);
        }

    }

    private Vector uploadItems = new Vector();
    private HashMap<String, FtpUploadItem> uploadHashMap = new HashMap<String, FtpUploadItem>();

    public void abortUploadThread(String file) {
        // The key is the local path string as listed by FileTools.listFiles. An unknown key has no
        // entry, so get returns null and the call throws NullPointerException.
        uploadHashMap.get(file).interruptTransfer();
    }

    public void abortUploadThreads() {
        for (int i = 0; i < uploadItems.size(); i++) {
            ((FtpUploadItem) uploadItems.get(i)).cancelTransfer();
        }
    }


    private class FtpUploadItem extends Thread {
        private Ftp parent = null;
        private Ftp ftp = null;
        private String extension = null;
        private Vector files = null;
        private String currentRemoteDir = null;
        /**
         * Starts true so that the parent waits for a worker that has not yet run. cancelTransfer
         * leaves it true here, so the parent keeps waiting until run() finishes.
         */
        private boolean connected = true;
        private File currentFile = null;
        private File localDir = null;
        private boolean performChecksum = false;
        private boolean abortAll = false;
        private boolean error = false;
        private String errorMsg = null;

        private FtpUploadItem(Ftp source, String extension, Vector files, String remoteDir, File localDir, boolean performChecksum) {
            this.parent = source;
            this.extension = extension;
            this.files = files;
            this.currentRemoteDir = remoteDir;
            this.localDir = localDir;
            this.performChecksum = performChecksum;
            this.ftp = new Ftp(source.getHostname(), source.getUsername(), source.getPassword());
            ftp.setTimezone(source.getTimeZone());
            ftp.setPreserveUploadTimestamp(source.getPreserveUploadTimestamp());
            ftp.setPreserveDownloadTimestamp(source.getPreserveDownloadTimestamp());
            ftp.setPassive(source.getPassive());
            ftp.setPort(source.getPort());
            ftp.setConnectBeforeCommand(source.getConnectBeforeCommand());
            ftp.setBlockTransferSize(source.getBlockTransferSize());
            ftp.setCompression(source.getCompression());
            ftp.setDataPortRange(source.getDataPortStart(), source.getDataPortEnd());
            ftp.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
            ftp.setFtpFileParser(source.getFtpFileParser());
            ftp.setLocalDir(source.getLocalDir());
            ftp.setLinger(source.getLinger());
            try {
                ftp.setNATAddress(source.getNATAddress());
            } catch (Exception e) {
                // ignore
            }
            ftp.setPortAddress(source.getPortAddress());
            ftp.setProxyAuthentication(source.impl.getProxyUsername(), source.impl.getProxyPassword());
            ftp.setProxyHost(source.impl.getProxyHostname(), source.impl.getProxyPort());
            ftp.setProxyType(source.impl.getProxyType());
            ftp.setTimeout(source.getTimeout());
            ftp.setUseEPRT(source.getUseEPRT());
            ftp.setUseEPSV(source.getUseEPSV());
            ftp.impl.setListeners(source.impl.getListeners());
        }

        public boolean getConnected() {
            return this.connected;
        }

        public void interruptTransfer() {
            try {
                this.ftp.interrupt();
            } catch (Exception e) {

            }
        }


        public void cancelTransfer() {
            try {
                this.abortAll = true;
                this.ftp.interrupt();
            } catch (Exception e) {

            }
        }


        public boolean error() {
            return error;
        }


        public String getErrorMessage() {
            return errorMsg;
        }

        @Override
        public void run() {
            try {
                this.ftp.connect();
                connected = true;
                if (this.ftp.getMode() == ASCII) {
                    this.ftp.setAscii();
                } else if (this.ftp.getMode() == BINARY) {
                    this.ftp.setBinary();
                } else if (this.ftp.getMode() == AUTO) {
                    this.ftp.setAuto(true);
                }
                Enumeration elements = files.elements();
                while (elements.hasMoreElements() && !abortAll) {
                    // Returns to the base remote directory before every file, because makePath
                    // leaves the session inside the file's subdirectory.
                    this.ftp.reset();
                    this.ftp.setDir(currentRemoteDir);
                    String fileName = (String) elements.nextElement();
                    currentFile = new File(fileName);
                    String relativePath = "";
                    relativePath = FileTools.getRelativePath(localDir, currentFile);
                    if (!(relativePath == null || relativePath.equals(""))) {
                        // Creates any missing remote subdirectories for the relative path and
                        // changes into them, so the upload lands in the matching remote folder.
                        this.ftp.makePath(relativePath);
                    } else {
                        relativePath = currentRemoteDir;
                    }
                    // Only regular files are sent; directory entries are skipped.
                    if (currentFile.isFile()) {
                        try {
                            this.ftp.upload(extension, currentFile);
                            if (currentFile.length() > 0 && performChecksum && parent.isFeatureSupported("XCRC")) {
                                String fileDir = this.ftp.getDir();
                                if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                                    fileDir += "/";
                                }
                                if (!this.ftp.checksum(currentFile, fileDir + currentFile.getName())) {
                                    throw new FtpException("Checksum returned false");
                                }
                            }
                        } catch (FtpException fe) {
                            // As in the download worker, failures caused by an interrupt are not
                            // reported, and the loop goes on with the next file.
                            if (!this.ftp.interrupted()) {
                                error = true;
                                errorMsg = fe.getMessage();
                                // notify any FtpErrorListeners
                                Iterator i = impl.getListeners().iterator();
                                while (i.hasNext()) {
                                    FtpListener listener = (FtpListener) i.next();
                                    if (listener instanceof FtpErrorListener)
                                        ((FtpErrorListener) listener).error(new FtpErrorEvent(this, currentFile.getName(), this.ftp.getDir(), currentFile.getPath(), 0));
                                }
                                fe.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                error = true;
                errorMsg = e.getMessage();
            } finally {
                this.ftp.disconnect();
                connected = false;
            }
        }
    }

    private void uploadDir(String currentRemoteDir, boolean performChecksum, String extension, Vector fileList, File localDir) throws FtpException, IOException {
        while (fileList.size() > 0 && !impl.interrupted()) {
            // Goes back to the base remote directory for each file, since makePath changes into
            // the file's subdirectory.
            setDir(currentRemoteDir);
            String fileName = (String) fileList.elementAt(0);
            File file = new File(fileName);
            String relativePath = "";
            relativePath = FileTools.getRelativePath(localDir, file);
            if (!(relativePath == null || relativePath.equals(""))) {
                makePath(relativePath);
            } else {
                relativePath = currentRemoteDir;
            }
            if (file.isFile()) {
                upload(extension, file);
                if (file.length() > 0 && performChecksum && isFeatureSupported("XCRC")) {
                    String fileDir = getDir();
                    if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                        fileDir += "/";
                    }
                    if (!checksum(file, fileDir + file.getName())) {
                        throw new FtpException("Checksum returned false");
                    }
                }
            }
            // Removed only after the upload and checksum succeed, so a retry begins with the file
            // that failed.
            fileList.remove(fileName);
        }
    }

    /**
     * Uploads a file to the remote host under a unique name. A unique name
     * does not overwrite an existing file.
     *
     * @param fileName the local file name
     * @return the unique remote name of the uploaded file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file could not be uploaded
     */
    synchronized public String uploadUnique(String fileName) throws FtpException {
        return uploadUnique(fileName, true);
    }

    /**
     * Uploads a file to the remote host under a unique name. A unique name
     * does not overwrite an existing file.
     *
     * @param fileName          the local file name
     * @param useFilenameAsSeed true to pass the local file name to the server
     *                          as the seed for the unique name
     * @return the unique remote name of the uploaded file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file could not be uploaded
     */
    synchronized public String uploadUnique(String fileName, boolean useFilenameAsSeed) throws FtpException {
        return uploadUnique(new File(fileName), useFilenameAsSeed);
    }

    /**
     * Uploads a file to the remote host under a unique name. A unique name
     * does not overwrite an existing file.
     *
     * @param file the local file
     * @return the unique remote name of the uploaded file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file could not be uploaded
     */
    synchronized public String uploadUnique(File file) throws FtpException {
        return uploadUnique(file, true);
    }

    /**
     * Uploads a file to the remote host under a unique name. A unique name
     * does not overwrite an existing file.
     *
     * @param file              the local file
     * @param useFilenameAsSeed true to pass the local file name to the server
     *                          as the seed for the unique name
     * @return the unique remote name of the uploaded file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file could not be uploaded
     */
    synchronized public String uploadUnique(File file, boolean useFilenameAsSeed) throws FtpException {
        InputStream in = getInputStream(file);
        // A null seed lets the server choose the name unaided. The stream opened here is closed by
        // the InputStream overload.
        if (useFilenameAsSeed) {
            return uploadUnique(in, file.getName());
        } else {
            return uploadUnique(in, null);
        }
    }

    /**
     * Uploads an InputStream to the remote host under a unique name. A unique
     * name does not overwrite an existing file. The stream is closed afterwards.
     *
     * @param in       the input stream
     * @param fileName the name used as the seed for the unique name, may be null
     * @return the unique remote name of the uploaded file
     * @throws FtpException if a communications error occurs with the remote
     *                      server or the file could not be uploaded
     */
    synchronized public String uploadUnique(InputStream in, String fileName) throws FtpException {
        impl.setTargetFile(fileName);
        try {
            return impl.uploadUnique(in, fileName);
        } finally {
            // The stream is closed even when the upload fails.
            closeInputStream(in);
            impl.setTargetFile(null);
        }
    }

    /**
     * Tells us whether the file is a Current or Parent directory symbol.
     *
     * @param file FtpFile
     * @return true if file represents a Current or Parent directory symbol
     */
    private static boolean isCurrentOrParentDir(FtpFile file) {
        String name = file.getFilename();
        if (name.equals(CURRENT_DIR) || name.equals(UP_DIR)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells us whether the file is a Current or Parent directory symbol.
     *
     * @param file File
     * @return true if file represents a Current or Parent directory symbol
     */
    private static boolean isCurrentOrParentDir(File file) {
        String name = file.getName();
        if (name.equals(CURRENT_DIR) || name.equals(UP_DIR)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Gets the last segment of a filesystem path notion
     *
     * @param path the filesystem path
     * @return the directory name at the end of the filesystem path notion
     */
    private static String getDirectoryName(String path) {
        // Returns the last path segment, ignoring one trailing separator. For example,
        // "/pub/data/" gives "data", "C:\\x\\y" gives "y", and "/" or "\\" is returned as it is. A
        // path containing "/" is split only on "/", so "a/b\\c" gives "b\\c".
        path = path.trim();
        if (path.equals("/") || path.equals("\\")) {
            return path;
        }
        if (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.indexOf("/") != -1) {
            return path.substring(path.lastIndexOf("/") + 1);
        }
        if (path.indexOf("\\") != -1) {
            return path.substring(path.lastIndexOf("\\") + 1);
        }
        return path;
    }

    /**
     * Returns an InputStream for a file.
     *
     * @param f the File
     * @return the InputStream
     * @throws FtpException if an error occurs
     */
    private static InputStream getInputStream(File f) throws FtpException {
        try {
            return Files.newInputStream(f.toPath());
        } catch (Exception e) {
            throw new FtpException(e);
        }
    }

    /**
     * Checks if a remote directory is empty.
     *
     * @param file The FtpFile object to check.
     * @return True if the directory is empty, false otherwise.
     * @throws FtpException Thrown if an error occurs.
     */
    private boolean isEmptyDir(FtpFile file) throws FtpException {
        boolean empty = true;
        // Changes into the directory to list it and changes back. A failure in between leaves the
        // session inside the directory.
        String lastDir = getDir();
        setDir(file.getFilename());
        Enumeration e = getDirListing();
        while (e.hasMoreElements()) {
            FtpFile current = (FtpFile) e.nextElement();
            if (!isCurrentOrParentDir(current)) {
                empty = false;
                break;
            }
        }
        setDir(lastDir);
        return empty;
    }

    /**
     * Returns an OutputStream to a file.
     *
     * @param f the File
     * @return the OutputStream
     * @throws FtpException if an error occurs
     */
    private static OutputStream getOutputStream(File f) throws FtpException {
        try {
            return new FileOutputStream(f);
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Retrieves a list of remote empty directories names under the specified directory
     *
     * @param remoteDir the remote directory
     * @return a Vector containing a list of empty directory names
     * @throws FtpException
     */
    private Vector getRemoteEmptyDirList(String remoteDir) throws FtpException {
        Vector vector = new Vector();
        Enumeration e = getDirListing();
        // Must be called while the current directory is remoteDir; paths are built from the
        // argument. For example, "pub" with an empty "x" inside "a" gives "pub/a/x".
        if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
            remoteDir += "/";
        }
        while (e.hasMoreElements()) {
            FtpFile file = (FtpFile) e.nextElement();
            if (file.isDirectory() && !isCurrentOrParentDir(file)) {
                if (isEmptyDir(file)) {
                    vector.add(remoteDir + file.getFilename());
                } else {
                    String lastDir = getDir();
                    setDir(file.getFilename());
                    vector.addAll(getRemoteEmptyDirList(remoteDir + file.getFilename()));
                    setDir(lastDir);
                }
            }
        }
        return vector;
    }

    /**
     * Retrieves the recursive number of files for a remote directory
     * Returns 0 if number of files could not be obtained.
     *
     * @param directory directory to calculate files
     */
    public synchronized int getRecursiveDirectoryFileCount(String directory) {
        // Returns 0 on any FtpException. A failure after setDir leaves the session in that
        // directory.
        int count = 0;
        try {
            String oldCurrentDir = getDir();
            setDir(directory);
            count = getRemoteFileList("").size();
            setDir(oldCurrentDir);
        } catch (FtpException se) {
        }
        return count;
    }

    /**
     * Retrieves the recursive file size for a remote directory
     * Returns the size summed up so far if an error occurs.
     *
     * @param directory directory to calculate size
     */
    public synchronized long getRecursiveDirectorySize(String directory) {
        // On failure, returns the sum counted so far and leaves the session where the failure
        // happened.
        long size = 0;
        try {
            String oldCurrentDir = getDir();
            setDir(directory);
            Vector listing = getRemoteFileList("");
            for (int i = 0; i < listing.size(); i++)
                size += getFilesize(listing.elementAt(i).toString());
            setDir(oldCurrentDir);
        } catch (FtpException se) {
        }
        return size;
    }

    /**
     * Retrieves a Vector containing a list of remote files under the current remote directory
     *
     * @param remoteDir ignored, the current remote directory is used
     * @return a Vector containing a list of full filenames (from current remote dir)
     * @throws FtpException
     */
    synchronized public Vector getRemoteFileList(String remoteDir) throws FtpException {
        // The remoteDir argument is replaced by the current directory as the server reports it, so
        // entries are full paths. For example, in "/pub", a.txt and sub/b.txt come back as
        // "/pub/a.txt" and "/pub/sub/b.txt". Directories are entered and left again during the
        // walk.
        Enumeration e = getDirListing();
        Vector vector = new Vector();
        remoteDir = getDir();
        if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
            remoteDir += "/";
        }
        while (e.hasMoreElements()) {
            FtpFile file = (FtpFile) e.nextElement();
            if (file.isDirectory()) {
                if (!isCurrentOrParentDir(file)) {
                    String lastDirectory = getDir();
                    setDir(file.getFilename());
                    vector.addAll(getRemoteFileList(remoteDir));
                    setDir(lastDirectory);
                }
            } else {
                vector.add(remoteDir + file.getFilename());
            }
        }
        return vector;
    }

    /**
     * Retrieves a Vector containing the FtpFile objects of remote files under the current remote directory
     *
     * @param remoteDir ignored, the current remote directory is used
     * @return a Vector containing the FtpFile objects of all files found recursively
     * @throws FtpException
     */
    synchronized public Vector<FtpFile> getRemoteFileObjectList(String remoteDir) throws FtpException {
        // Same walk as getRemoteFileList, collecting FtpFile objects instead of path strings.
        Enumeration e = getDirListing();
        Vector vector = new Vector();
        remoteDir = getDir();
        if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
            remoteDir += "/";
        }
        while (e.hasMoreElements()) {
            FtpFile file = (FtpFile) e.nextElement();
            if (file.isDirectory()) {
                if (!isCurrentOrParentDir(file)) {
                    String lastDirectory = getDir();
                    setDir(file.getFilename());
                    vector.addAll(getRemoteFileObjectList(remoteDir));
                    setDir(lastDirectory);
                }
            } else {
                vector.add(file);
            }
        }
        return vector;
    }


    /**
     * Closes an input stream
     *
     * @param in the input stream to close
     */
    private static void closeInputStream(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Closes an output stream
     *
     * @param out the output stream to close
     */
    private static void closeOutputStream(OutputStream out) {
        if (out == null)
            return;
        try {
            out.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Closes a random access file
     *
     * @param file the random file to close
     */
    private static void closeRandomFile(RandomAccessFile file) {
        if (file == null)
            return;
        try {
            file.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Creates empty directories on the remote server corresponding to empty local directories
     *
     * @param emptyDirList a list of empty local directories
     * @param home         the local directory the paths are made relative to
     * @throws FtpException
     */
    private void makeEmptyDir(Vector emptyDirList, File home) throws FtpException {
        try {
            Enumeration e = emptyDirList.elements();
            // After each empty directory is built, the session returns to the starting directory,
            // because makePath leaves it inside the new path.
            String currentPath = getDir();
            if (!currentPath.endsWith("/") && !currentPath.endsWith("\\")) {
                currentPath += "/";
            }
            while (e.hasMoreElements()) {
                String dirName = (String) e.nextElement();
                File file = new File(dirName);
                String relative = FileTools.getRelativePath(home, file, false);
                makePath(relative);
                setDir(currentPath);
            }
        } catch (IOException exception) {
            throw new FtpException(exception.getMessage());
        }
    }

    /**
     * Creates empty local directories in the current local working directory corresponding to the passed in empty remote directories
     *
     * @param emptyDirs a list of empty remote directories
     * @param localDir  the directory the paths are made relative to
     * @throws FtpException
     */
    private void makeEmptyLocalDirs(Vector emptyDirs, File localDir) throws FtpException {
        Enumeration e = emptyDirs.elements();
        while (e.hasMoreElements()) {
            String dirName = (String) e.nextElement();
            java.io.File directory = new java.io.File(dirName);
            String relative = "";
            try {
                relative = FileTools.getRelativePath(localDir, directory, false);
            } catch (IOException ex) {
                throw new FtpException(ex.getMessage());
            }
            // An empty relative path means the directory itself, which already exists, so nothing
            // is created.
            if (!(relative == null || relative.equals(""))) {
                checkLocalPath(getLocalDir(), relative);
                makeLocalDir(relative);
            }
        }
    }

    /**
     * Build directory path recursively
     *
     * @param path path to build
     * @throws FtpException
     */
    private void makePath(String path) throws FtpException {
        // Builds parents first, then the last segment. makeDir errors are ignored so that existing
        // directories are reused, and the session ends inside the full path. For example, "a/b"
        // creates and enters a, then a/b.
        File current = new File(path);
        if (current.getParent() != null) {
            makePath(current.getParent());
        }
        String name = current.getName();
        try {
            if (!(name == null || name.equals(""))) {
                makeDir(name);
            }
        } catch (FtpException e) {
        }
        setDir(name);
    }

    /**
     * Gets the checksum for a local stream
     *
     * @param in the stream to compute the checksum of
     * @return the checksum for the stream
     * @throws FtpException
     */
    private String getLocalChecksum(InputStream in) throws FtpException {
        try {
            // in.available() is used as the number of bytes to read, which for a freshly opened
            // file stream is the rest of the file. Long.toHexString gives lowercase hex with no
            // leading zeros.
            return Long.toHexString(new CRCComputer().compute(in, in.available()));
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Gets the checksum for a local file
     *
     * @param localFile the local file
     * @return the checksum for the local file
     */
    public String getLocalChecksum(File localFile) throws FtpException {
        try (InputStream in = Files.newInputStream(localFile.toPath())) {
            return getLocalChecksum(in);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Sends XCRC with the bare name first. If that is refused and the name contains a space, it
     * tries once more with the name in quotes: "XCRC my file.txt" becomes "XCRC \"my file.txt\"".
     */
    public String getRemoteFileChecksum(String remoteFile) throws FtpException {
        if (isFeatureSupported("XCRC")) {
            String command = "XCRC " + remoteFile;
            String response = "";
            try {
                response = issueCommandCheck(command);
            } catch (FtpException e) {
                int index = command.indexOf(" ");
                String fileName = command.substring(index + 1, command.length());
                if (fileName.indexOf(" ") != -1) {
                    command = command.substring(0, index + 1) + "\"" + command.substring(index + 1, command.length());
                    command += "\"";
                    response = issueCommandCheck(command);
                } else {
                    throw e;
                }
            }
            // The checksum is taken as the second whitespace-separated token of the reply; the
            // first token is the reply code.
            StringTokenizer st = new StringTokenizer(response);
            st.nextToken();
            return st.nextToken();
        } else {
            throw new FtpException("Command XCRC is not supported");
        }
    }

    /**
     * Gets the local/remote checksums are matched
     *
     * @param in         the local data
     * @param remoteFile the remote file
     * @return true if the local/remote checksums are matched
     * @throws FtpException
     */
    private boolean checksum(InputStream in, String remoteFile) throws FtpException {
        // The stream is not closed here; the caller that opened it closes it.
        try {
            String localSum = getLocalChecksum(in);
            String remotesSum = getRemoteFileChecksum(remoteFile);
            // Compared ignoring case, because the local sum is lowercase hex and the server may
            // reply in uppercase.
            return localSum.equalsIgnoreCase(remotesSum);
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }


    /**
     * Creates all directories necessary for a file to be created
     *
     * @param file the File containing the path to create
     */
    private void createDirectoryStructure(File file) {
        // Creates the missing ancestors from the top down, so each mkdir has an existing parent.
        String parentPath = file.getParent();
        File parent = new File(parentPath);
        if (!parent.exists()) {
            createDirectoryStructure(parent);
            parent.mkdir();
        }
    }

    /**
     * Ensures that a name received from the server resolves inside a local directory
     *
     * @param base the local directory
     * @param name the name to resolve against the local directory
     * @throws FtpException if the name resolves outside the local directory
     */
    private static void checkLocalPath(File base, String name) throws FtpException {
        try {
            // Both sides are normalized before the check. Path.startsWith compares whole name
            // elements, so "/data2" does not count as inside "/data". For example, with base
            // "/data", the name "../etc/x" resolves to "/etc/x" and is rejected, and "sub/../a"
            // resolves to "/data/a" and is accepted. An absolute name resolves to itself, so it is
            // rejected unless it lies under the base.
            java.nio.file.Path basePath = base.getAbsoluteFile().toPath().normalize();
            java.nio.file.Path target = basePath.resolve(name).normalize();
            if (!target.startsWith(basePath)) {
                throw new FtpException("Invalid local path: " + name);
            }
        } catch (java.nio.file.InvalidPathException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Initializes localDir to current user directory
     */
    private void initLocalDir() {
        synchronized (this) {
            File curDir = new File(CURRENT_DIR);
            String path = CURRENT_DIR;
            try {
                // Backslashes become forward slashes. If the canonical path cannot be read, "." is
                // kept.
                path = curDir.getCanonicalPath();
                path = path.replace('\\', '/');
            } catch (IOException ioe) {
                // ignore
            }
            localDir = new File(path);
        }
    }

    private Matcher createRegex(String filter) throws FtpException {
        try {
            // A filter StringTools.isValidString rejects, such as null, matches every name. A bad
            // pattern is wrapped in FtpException.
            return StringTools.isValidString(filter) ? REGEX_FACTORY.matcherFor(filter) : Matcher.POSITIVE;
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

}
