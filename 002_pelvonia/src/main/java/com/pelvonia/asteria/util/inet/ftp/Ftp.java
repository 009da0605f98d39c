package com.pelvonia.asteria.util.inet.ftp;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.inet.util.socket.ServerSocketUtil;

import jakarta.activation.MimeType;
import jakarta.activation.MimetypesFileTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Wraps a lot of interactions with an FTP server.
 *
 * Mode, connect, disconnect, dir and getDirListing operations are all
 * synchronized.
 */
public class Ftp implements AutoCloseable{
    public static final int AUTO = 0;
    public static final int ASCII = 1;
    public static final int BINARY = 2;
    public static final String CURRENT_DIR = ".";
    public static final String UP_DIR = "..";

    /**
     * Byte lengths of IP4 and IP6 addresses
     */
    private static final int IP4_PACKET_LENGTH = 4;
    private static final int IP6_PACKET_LENGTH = 16;

    /**
     * Response starting with this character require more reading
     */
    private static final String FTP_REPLY_PENDING = "1";

    /**
     * Response starting with this character indicate temprorary error in processing the request
     */
    private static final String FTP_TRY_AGAIN = "4";

    /**
     * Response starting with this character indicates processing error
     */
    private static final String FTP_ERROR = "5";

    /**
     * Line terminator of FTP commands and replies
     */
    private static final String CRLF = "\r\n";

    /**
     * The default data port range
     */
    private static final int DEFAULT_DATA_PORT = 0;

    /**
     * The command to issue to request server features
     */
    private static final String FEATURE_COMMAND = "FEAT";

    /**
     * Line marker indicating end of feature response
     */
    private static final String FEATUURE_REQ_END_LINE = "211 end";

    /**
     * FTP connection related vars
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final boolean DEFAULT_KEEPALIVE = false;
    private static final int DEFAULT_FTP_PORT = 21;

    /**
     * Block size used when transferring data
     */
    private static final int TRANSFER_BLOCK_SIZE = 8192;

    /**
     * Default values for proxy default values
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

    private List<FtpDownloadItem> _downloadItems = new ArrayList<FtpDownloadItem>();
    private HashMap<String, FtpDownloadItem> _downloadHashMap = new HashMap<String, FtpDownloadItem>();

    private List<FtpUploadItem> _uploadItems = new ArrayList<FtpUploadItem>();
    private HashMap<String, FtpUploadItem> _uploadHashMap = new HashMap<String, FtpUploadItem>();

    private File _localDir = null;
    private FtpFileParser _fileParser = null;
    private boolean _passive = true;
    private String _response = "";
    private int _mode = ASCII;
    private ServerSocketUtil.PortRange _dataPortRange = new ServerSocketUtil.PortRange(DEFAULT_DATA_PORT, DEFAULT_DATA_PORT);

    private FtpSocketConnection _cmdConnection;
    private FtpSocketConnection _dataConnection;
    private BufferedReader _cmdReader;
    private BufferedWriter _cmdWriter;
    private String _serverHost;
    private String _path;

    // Use this when substituting host for 
    // server ip backed by this ftp obj
    private String _ipNATAddress = null;

    // Flag indicating if epsv command should be used if supported
    private boolean _useEPSV = false;

    // Flag indicating if eprt command should be used if supported
    private boolean _useEPRT = false;

    // flag indicated if compression should be used
    private boolean _compression = false;

    private List<String> _serverFeatures;

    // listeners
    private ConcurrentLinkedQueue<FtpListener> _listeners = new ConcurrentLinkedQueue<FtpListener>();

    // connection state vars
    private int _timeout = DEFAULT_TIMEOUT;
    private boolean _keepAlive = DEFAULT_KEEPALIVE;    
    private int _linger = -1;

    // login state vars
    private String _host = null;
    private String _portAddress = null;
    private int _port = DEFAULT_FTP_PORT;
    private String _user = null;
    private String _password = null;
    private String _account = null;

    // Flag set to stop long running downloads or uploads.
    private volatile boolean _interrupted = false;

    private boolean _debug = false;
    private PrintStream _debugStream = System.out;

    private boolean _autoMode = false;

    // used for internationalization
    private String _encodingWire = null;

    private boolean _autoDetectIpv6 = false;

    // Proxy Settings
    private String _proxyUsername = null;
    private String _proxyPassword = null;
    private String _proxyHostname = null;
    private int _proxyPort = DEFAULT_PROXY_PORT;
    private String _proxyType = DEFAULT_PROXY_TYPE;

    private TimeZone _timeZone = TimeZone.getTimeZone("GMT");

    private Ftp(String host, String user, String pwd) {
        _host = host;
        _user = user;
        _password = pwd;
        _port = DEFAULT_FTP_PORT;
        _cmdConnection = new FtpSocketConnection();
        _dataConnection = new FtpSocketConnection();
        _serverFeatures = new ArrayList<String>();
    }

    /**
     * Creates an object with the given host name, username and password
     * and port.  To connect to the server, the connect method must be
     * invoked.
     *
     * @param host the host name
     * @param user the username
     * @param pwd the password
     * @param port the server port
     */
    public Ftp(String host, String user, String pwd, int port) {
        this(host, user, pwd);
        _port = port;
    }

    /**
     * Configures the auto-detect IPv6 support flag
     *
     * @param value true if IPv6 should be used if Ipv6 hostname can be automatically detected,
     *         false if Ipv6 should never be auto-detected.
     */
    public synchronized void setAutoDetectIpv6(boolean value){
        _autoDetectIpv6 = value;
    }

    /**
     * Returns the IPv6 support flag value
     *
     * @return the auto-detect Ipv6 support flag value
     */
    public synchronized boolean getAutoDetectIpv6(){
        return _autoDetectIpv6;
    }

    /**
     * Configure the proxy server authentication information for the FTP objects proxy settings
     *
     * @param proxyUsername String username used for the proxy server authentication process
     * @param proxyPassword String password used for the proxy server authentication process
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword){
        _proxyUsername = proxyUsername;
        _proxyPassword = proxyPassword;
    }

    /**
     * Configure the proxy server hostname and port number for the FTP object proxy settings
     *
     * @param proxyHostname String hostname for the proxy server
     * @param proxyPort int port number for the proxy server
     */
    public void setProxyHost(String proxyHostname, int proxyPort){
        _proxyHostname = proxyHostname;
        _proxyPort = proxyPort;
    }

    /**
     * Configure the proxy server type for the FTP object proxy settings
     *
     * @param proxyType proxy server type
     */
    public void setProxyType(String proxyType){
        _proxyType = proxyType;
    }

    /**
     * Clear the FTP object proxy settings.  Sets all proxy settings to default
     * or null values
     */
    public void clearProxySettings(){
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    /**
     * Set the transfer mode to ASCII (ie., add CR to every LF ).
     * The client must already be connected.
     */
    public synchronized void setAscii() throws FtpException {
        setTransferMode(ASCII);
    }

    /**
     * Sets whether to auto-detect the transfer mode.  If you modify this property during an
     * existing connection or a connection is made by calling connect, a TYPE command will not
     * be sent until the next upload or download invocation is made.
     *
     * @param auto true for auto-transfer mode, false for explicit transfer mode.
     */
    public synchronized void setAuto(boolean auto) {
        _autoMode = auto;
    }

    /**
     * Set the transfer mode to binary (ie., do not translate).
     * The client must already be connected.
     */
    public synchronized void setBinary() throws FtpException {
        setTransferMode(BINARY);
    }

    /**
     * Tuns debug print statements on and off.
     */
    public synchronized void setDebug(boolean debug) {
        _debug = debug;
    }

    /**
     * Returns whether debug print statements are enabled
     */
    public synchronized boolean getDebug() {
        return _debug;
    }

    /**
     * Used to set output default output for debug print statements
     *
     * @param debugStream The OutputStream to print debug statements.
     */
    public synchronized void setDebugStream(PrintStream debugStream) {
        _debugStream = debugStream;
    }

    /**
     * Returns the current debug output stream
     *
     * @return PrintStream the debug output stream
     */
    public synchronized PrintStream getDebugStream() {
        return _debugStream;
    }

    /**
     * Set the timezone
     *
     * @param timeZone - the timezone to use for date time parsing
     */
    private synchronized void setTimezone(TimeZone timeZone) {
        _timeZone = timeZone;
    }

    /**
     * Returns the timezone
     *
     * @return TimeZone the timezone to use for date time parsing
     */
    private synchronized TimeZone getTimeZone() {
        return _timeZone;
    }

    /**
     * Gets the collection of listeners as a collection
     */
    private synchronized ConcurrentLinkedQueue<FtpListener> getListeners() {
        return _listeners;
    }

    /**
     * Sets the collection of listeners as a collection
     */
    private synchronized void setListeners(ConcurrentLinkedQueue<FtpListener> listeners)  {
        _listeners = listeners;
    }

    /**
     * set the host
     */
    public synchronized void setHostname(String host) {
        _host = host;
    }

    /**
     * Can be used to set the account string to send to
     * the server upon connect.
     */
    public synchronized void setAccount(String account) {
        _account = account;
    }

    /**
     * Can be used to get the account string.
     */
    public synchronized String getAccount() {
        return _account;
    }

    /**
     * get the host
     */
    public synchronized String getHostname() {
        return _host;
    }

    /**
     * Set the linger value to use on the connections.
     *
     * @param linger Amount of time to wait on socket close for all data to be transferred
     */
    public synchronized void setLinger(int linger) {
        _linger = linger;
    }

    /**
     * Returns the currently configured linger value for the connection sockets
     *
     * @return The amount of time to wait on socket close to ensure all data has transferred
     */
    public synchronized int getLinger() {
        return _linger;
    }

    /**
     * Set the current local directory.
     *
     * @param localDirectory the new current directory
     */
    public synchronized void setLocalDir(File localDirectory) {
        if (localDirectory.exists() && localDirectory.isDirectory()) {
            _localDir = localDirectory;
        } else {
            throw new IllegalArgumentException("local directory does not exist: " + localDirectory.toString());
        }
    }

    /**
     * Return the current local directory.
     *
     * @return the current directory
     */
    public synchronized File getLocalDir() {
        if (_localDir == null) {
            initLocalDir();
        }
        return _localDir;
    }

    /**
     * Returns the file transfer mode.
     *
     * @return ASCII, BINARY, or AUTO
     */
    public synchronized int getMode() {
        if (_autoMode == true) {
            return AUTO;
        }
        return _mode;
    }

    /**
     * Set the passive mode status.
     * @param passive The passive mode status to set
     */
    public synchronized void setPassive(boolean passive) {
        _passive = passive;
    }

    /**
     * @return The passive mode status.
     */
    public synchronized boolean getPassive() {
        return _passive;
    }

    /**
     * Set the password
     */
    public synchronized void setPassword(String password) {
        _password = password;
    }

    /**
     * get the password
     */
    public synchronized String getPassword() {
        return _password;
    }

    /**
     * set the port
     */
    public synchronized void setPort(int port) {
        _port = port;
    }

    /**
     * Retrieves the server port
     *
     * @return int The server port
     */
    public synchronized int getPort() {
        return _port;
    }

    /**
     * Set the data buffer send size.
     * @param sendBufferSize the new send buffer size
     */
    public synchronized void setSendBufferSize(int sendBufferSize) {
        _dataConnection.setSendBufferSize(sendBufferSize);
    }

    /**
     * Set the data buffer receive size.
     * @param receiveBufferSize the new receive buffer size
     */
    public synchronized void setReceiveBufferSize(int receiveBufferSize) {
        _dataConnection.setReceiveBufferSize(receiveBufferSize);
    }

    /**
     * Set timeout in milleseconds.
     * When set, operations will block for this many milleseconds
     * prior to be declaring the operation timed out
     *
     * @param timeout - the new timeout value (defaulted to 30000)
     */
    public synchronized void setTimeout(int timeout) {
        this._timeout = timeout > 0 ? timeout : 0;
    }

    /**
     * get timeout in milleseconds.
     *
     * @return timeout
     */
    public synchronized int getTimeout() {
        return this._timeout;
    }

    /**
     * Set keep alive
     *
     * @param keepAlive - the keep alive value (true/false)
     */
    public synchronized void setKeepAlive(boolean keepAlive) {
        this._keepAlive = keepAlive;
    }

    /**
     * get keep alive value
     *
     * @param keepAlive - ignored
     */
    public synchronized boolean getKeepAlive(boolean keepAlive) {
        return this._keepAlive;
    }

    /**
     * set the user name
     */
    public synchronized void setUsername(String user) {
        _user = user;
    }

    /**
     * get the user name
     */
    public synchronized String getUsername() {
        return _user;
    }

    /**
     * Used to set encoding at the FTP command level (i.e. controlling the data connection internationalization)
     *
     * @param encoding the encoding to use
     */
    public synchronized void setWireEncoding(String encoding) {
        _encodingWire = encoding;
    }

    /**
     * Used to return the FTP command level (i.e. controlling the data connection internationalization) encoding
     *
     * @return the data connection encoding
     */
    public synchronized String getWireEncoding() {
        return _encodingWire;
    }

    /**
     * Set the transfer mode to ASCII, BINARY, or AUTO.
     *
     * @param mode the new transfer mode
     */
    private synchronized void setTransferMode(int mode) throws FtpException {
        ensureConnected();

        switch (mode) {
            case AUTO :
                break;
            case ASCII :
                sendCommandAndCheck("TYPE A");
                break;
            case BINARY :
                sendCommandAndCheck("TYPE I");
                break;
            default :
                throw new FtpException("wrong mode passed: " + mode);
        }
        _mode = mode;
    }

    /**
     * Set the FTP File Parser object 
     *
     * @param parser the new FtpFileParser object
     */
    private synchronized void setFtpFileParser(FtpFileParser parser) {
        _fileParser = parser;
    }

    /**
     * Retrieves the FTP File Parser object used by the protocol to parse file information
     *
     * @return the protocol current FtpFileParser object
     */
    private FtpFileParser getFtpFileParser() {
        return _fileParser;
    }

    /**
     * Set  the remote directory.
     *
     * @param remoteDirectory the new current directory
     */
    public synchronized void setDir(String remoteDirectory) throws FtpException {
        sendCommandAndCheck("CWD " + remoteDirectory);
        _path = getDir();

        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().changeDir(_path);
        }
    }

    /**
     * Return the current remote directory.
     *
     * @return the current directory
     */
    public synchronized String getDir() throws FtpException {
        sendCommandAndCheck("PWD");
        try {
            return CurrentDirectoryFormat.parse(_response);
        } catch (Exception e) {
            throw new FtpException("Unable to retrieve remote directory path", e);
        }
    }

    /**
     * Used to change the password after initial login
     *
     * @param oldPassword the old password
     * @param newPassword the new password
     */
    public synchronized void changePassword (String oldPassword, String newPassword) throws FtpException {
        sendCommandAndCheck("SITE PSWD \"" + oldPassword + "\" \"" + newPassword + "\"");
    }

    /**
     * Returns the list of features supported by the server
     *
     * @return a collection of feature strings a returned by the FEAT command
     */
    public List<String> getFeatures() throws FtpException{
        sendCommand(FEATURE_COMMAND);
        readResponse();

        // if feature command fails, an exception is thrown
        if (_response.startsWith(FTP_TRY_AGAIN) || _response.startsWith(FTP_ERROR)) {
            throw new FtpException(_response);
        }

        // parse the response and pull out the feature list
        BufferedReader reader = new BufferedReader(new StringReader(_response));
        List<String> features = new ArrayList<String>();
        try {
            // read the response
            reader.readLine(); // read the first line in response "211- Features"
            String line;
            while ((line = reader.readLine()) != null) {
                // read until end of feature list reached
                if (line.toLowerCase().startsWith(FEATUURE_REQ_END_LINE)) {
                    break;
                } else {
                    features.add(line);
                }
            }
            return features;
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Will send the MODE Z command to the FTP server if the server supports it.
     * Marks the data connection as compressed if the command is supported
     *
     */
    private void sendModeZCommand () throws FtpException {
        if (isFeatureSupported("MODE Z")) {
            // send the mode z command
            sendCommand("MODE Z");
            checkResponse();

            //successful execution of mode Z command sets the data connection
            //compression flag to true
            _dataConnection.setCompression(true);

        } else {
            //compression is not supported, do not enable compression
            _dataConnection.setCompression(false);
        }
    }

    /**
     * Get the directory listing for the current directory.  Sends the
     * LIST command, parses the output, and returns a collection of
     * FtpFile objects.  If passive = true, will send the PASV command, open the
     * returned port, and grab data. Otherwise, creates a ServerSocket and sends
     * the random port to the server via the PORT command.
     *
     * @param filter optional argument of the LIST command
     * @return a collection of FtpFile objects for this directory
     */
    public synchronized List<FtpFile> getDirListing(String filter) throws FtpException {
        String command = "LIST";
        command += (filter != null && filter.length() > 0) ? (" " + filter) : "";
        try {
            openDataConnection(command);
            InputStreamReader in = getInputStreamReader(_dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            FtpFileParser parser = getFtpFileParser();
            List<FtpFile> files = parser.parse(reader);
            raiseFileListingEvent(files);
            return files;
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        finally  {
            _dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }
    /**
     * Get the directory listing for the current directory.  Sends the
     * LIST command, parses the output, and returns a collection of
     * FtpFile objects.  If passive = true, will send the PASV command, open the
     * returned port, and grab data. Otherwise, creates a ServerSocket and sends
     * the random port to the server via the PORT command.
     *
     * @return a collection of FtpFile objects for this directory
     */
    public synchronized List<FtpFile> getDirListing() throws FtpException {
        return getDirListing("");
    }

    /**
     * Get the directory listing for the current directory.  Sends the
     * LIST command and returns the raw output.  If passive = true, will send the PASV
     * command, open the returned port, and grab data. Otherwise, creates a ServerSocket
     * and sends the random port to the server via the PORT command.
     *
     * @param filter optional argument of the LIST command
     * @return the directory listing as a string
     */
    public synchronized String getDirListingAsString(String filter) throws FtpException {
        String command = "LIST";
        command += (filter != null && filter.length() > 0) ? (" " + filter) : "";
        StringBuffer results = new StringBuffer();
        try {
            openDataConnection(command);
            InputStreamReader in = getInputStreamReader(_dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            String line = null;
            while ((line = reader.readLine()) != null) {
                results.append(line).append(Ftp.CRLF);
            }
            return results.toString();
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        finally  {
            _dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }

    /**
     * Get the directory listing for the current directory.  Sends the
     * LIST command and returns the raw output.  If passive = true, will send the PASV
     * command, open the returned port, and grab data. Otherwise, creates a ServerSocket
     * and sends the random port to the server via the PORT command.
     *
     * @return the directory listing as a string
     */
    public synchronized String getDirListingAsString() throws FtpException {
        return getDirListingAsString("");
    }

    /**
     * Set the current directory to the parent of the current
     * directory.
     */
    public synchronized void setDirUp() throws FtpException {
        sendCommandAndCheck("CDUP");
        _path = getDir();

        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().changeDir(_path);
        }
    }

    /**
     * Determines if a feature is supported by the FTP server
     *
     * @param command the ftp command to check if supported
     * @return true if command is supported
     */
    public boolean isFeatureSupported(String command) throws FtpException {
        command = command.trim();
        // check the feature list to see if it contains the command supplied
        for (int i = 0; i < _serverFeatures.size(); i++) {
            String currentFeature = _serverFeatures.get(i).toString().trim();
            if (currentFeature.startsWith(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines the timestamp of a remote file.
     *
     * @param remoteFile the name of the remote file
     * @return the timestamp of <code>remoteFile</code>
     */
    public synchronized Date getFileTimestamp(String remoteFile) throws FtpException {
        sendCommandAndCheck("MDTM " + remoteFile);
        StringTokenizer st = new StringTokenizer(_response);
        // ignore code
        st.nextToken();
        // timestamp
        String timestamp = st.nextToken();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(getTimeZone());

        try {
            return format.parse(timestamp);
        }
        catch (ParseException pe) {
            throw new FtpException("unrecognized date format returned: " + timestamp);
        }
    }

    /**
     * Returns the size of a remote file.
     *
     * @param remoteFile the name of the remote file
     * @return the size of <code>remoteFile</code>
     */
    public synchronized long getFilesize(String remoteFile) throws FtpException
    {
        sendCommandAndCheck("SIZE " + remoteFile);
        StringTokenizer st = new StringTokenizer(_response);
        // ignore code
        st.nextToken();
        // size
        String result = st.nextToken();

        try {
            return Long.parseLong(result);
        }
        catch (NumberFormatException ex) {
            throw new FtpException("unrecognized file size returned: " + result);
        }
    }

    /**
     * Returns the local directory listing for the current directory.
     *
     * @return the current directory listing
     */
    public synchronized File[] getLocalDirListing() {
        File dir;

        try {
            dir = getLocalDir().getCanonicalFile();
        } catch (Exception e) {
            // if getCanonicalFile() fails, use getAbsoluteFile()
            System.err.println("getCanonicalPath caused problem in DiskIterator, using getPath");
            dir = getLocalDir().getAbsoluteFile();
        }

        return dir.listFiles();
    }

    /**
     * Get the name listing for the current directory.
     * Only file names are parsed and returned in the
     * collection.
     * 
     * Use this to retrieve large amounts of files faster
     *
     * @param filter optional argument of the NLST command
     * @return the name listing
     */
    public synchronized List<String> getNameListing(String filter) throws FtpException {
        String command = "NLST";
        command += (filter != null && filter.length() > 0) ? (" " + filter) : "";
        try {
            openDataConnection(command);
            InputStreamReader in = getInputStreamReader(_dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            List<String> files = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                files.add(line);
            }
            raiseNameListingEvent(files);
            return files;
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        finally  {
            _dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }
    /**
     * Get the name listing for the current directory.
     * Only file names are parsed and returned in the
     * collection.
     * 
     * Use this to retrieve large amounts of files faster
     * 
     * @return the name listing
     */
    public synchronized List<String> getNameListing() throws FtpException {
        return getNameListing("");
    }

    /**
     * Turn compression on for data connections or turn compression off for data connections.
     * Will not turn on compression if the FTP server does not support MODE Z compression.
     * Has no effect on the command (control) connection.
     *
     * @param compression true = turn compression on (if supported), false = turn compression off if currently on
     */
    public synchronized void setCompression(boolean compression) {
        _compression = compression;
    }

    /**
     * Return the current compression connection status
     *
     * @return the current compression status (true = compression on, false = compression off)
     */
    public synchronized boolean getCompression() {
        return _compression;
    }

    /**
     * Sets the NAT IP address for the passive connection.
     *
     * @param  ipAddress   the IP address
     * @throws FtpException if the address format is invalid
     */
    public void setNATAddress(String ipAddress) throws FtpException {
        // verify ip address format
        if (isValidFormatIP(ipAddress)) {
            _ipNATAddress = ipAddress;
        } else {
            throw new FtpException("Invalid NAT IP address format");
        }
    }

    /**
     * Returns the NAT ip address
     *
     * @return   The NATAddress
     */
    public String getNATAddress() {
        return _ipNATAddress;
    }

    /**
     * Sets the specific IP address, Host, or Interface to be used in the FTP Active connection port command.
     *
     * @param  string Ip Address, Host, or Interface
     */
    public void setPortAddress(String string) {
        _portAddress = string;
    }

    /**
     * Retrieves the port address of this object
     *
     * @return The port address
     */
    public String getPortAddress() {
        return _portAddress;
    }

    /**
     * Return the response code.
     *
     * @return the code of the last reply
     */
    public synchronized int getResponseCode() {
        try {
            return Integer.parseInt(_response.substring(0, 3));
        } catch (Exception se) {
            return -1;
        }
    }

    /**
     * Return the system type from the server.
     */
    public synchronized String getSystemType() throws FtpException {
        sendCommandAndCheck("SYST");
        return _response.substring(_response.indexOf(" ")).trim();
    }

    /**
     * Set flag for enabling EPSV command usage. If the useEPSV flag is
     * set to true and addcomittant FTP server supports EPSV, will use
     * the EPSV command for passive mode connections
     * 
     * Use method setPassive() to indicate passive mode.
     * 
     * The default is false, i.e. use standard pasv command.
     */
    public synchronized void setUseEPSV(boolean useEPSV) {
        _useEPSV = useEPSV;
    }

    /**
     * @return true if EPSV command usage will be
     * attempted for an EPSV connection
     */
    public synchronized boolean getUseEPSV() {
        return _useEPSV;
    }

    /**
     * Configures whether eprt command usage is enabled, i.e. whether the extended PORT command will
     * be used or the standard PORT command will always be used
     *
     * @param value true eprt usage is enabled, false if it is disabled
     */
    public synchronized void setUseEPRT(boolean value){
        _useEPRT = value;
    }

    /**
     * Returns whether the extended ftp PORT command is enabled or not
     *
     * @return The current state of the extended PORT command
     */
    public synchronized boolean getUseEPRT(){
        return _useEPRT;
    }

    /**
     * Compares the checksum of a local file with a remotely returned checksum to determine if a
     * file is the same
     *
     * @param localfile the local file to checksum
     * @param remoteFile the remote file to obtain checksum for
     */
    public synchronized boolean checksum(File localfile, String remoteFile) throws FtpException {
        try (InputStream in = Files.newInputStream(localfile.toPath())){
            return checksum(in, remoteFile);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Compares the checksum of local data with a remotely returned checksum to determine if a
     * file is the same
     *
     * @param data the local data to checksum
     * @param remoteFile the remote file to obtain checksum for
     */
    public synchronized boolean checksum(byte[] data, String remoteFile) throws FtpException {
        return checksum(new ByteArrayInputStream(data), remoteFile);
    }

    /**
     * Connect to the server and login
     * using the userid and password provided in the constructor.
     *
     * @return a connected Ftp object
     */
    public synchronized Ftp connect() throws FtpException {
        return connect(true);
    }

    /**
     * Connect to the server and optionally login
     * using the userid and password provided in the constructor.
     *
     * @param login - set to true if automated login is desired
     *
     * @return a connected Ftp object
     */
    public synchronized Ftp connect(boolean login) throws FtpException {
        _serverHost = null;

        if (isConnected()) {
            disconnect();
        }

        debugPrint("Connecting to [" + _host + "] at port " + _port);

        if (_proxyHostname == null) {
            // no proxy configured
            _cmdConnection.openOutgoing(_host, _port, _timeout, _linger, _keepAlive);
        }
        else {
            // proxy configured
            _cmdConnection.openOutgoing(_host, _port, _timeout, _keepAlive, _linger, _proxyHostname, _proxyPort, _proxyUsername, _proxyPassword, _proxyType);
        }

        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().connected(_host);
        }

        initCommandStreams();

        checkResponse();
        if (replyPending()) {
            checkResponse();
        }

        if (login) {
            login();
        }

        // initialize the list of server features
        initializeServerFeatureList();

        try {
            _path = getDir();
        } catch(Exception e) { /* best effort */ };

        // if compression set, use MODE Z
        if (_compression) {
            sendModeZCommand();
        } else {
            _dataConnection.setCompression(false);
        }

        return this;
    }

    /**
     * Prepares and opens the data connection
     *
     */
    private void openDataConnection(String command) throws FtpException {
        if (_passive) {
            try {
                sendPassiveCommandAndCheck();
            }
            catch (FtpException fe) {
                _passive = false;
            }
        }

        if (_passive) {
            String[] hostData = parseHostData(_response);
            Socket s = _cmdConnection.getSocket();
            InetAddress address = s.getInetAddress();
            String hostAddress = address.getHostAddress();
            try {
                // Try to create as outgoing data connection using hostname
                // provided in hostData
                if (_proxyHostname == null) {
                    // outgoing connection no proxy configured
                    _dataConnection.openOutgoing(_serverHost != null ? _serverHost : getHost(hostData), getPort(hostData), _timeout, _linger, _keepAlive);
                }
                else {
                    // outgoing connection proxy configured
                    _dataConnection.openOutgoing(_serverHost != null ? _serverHost : getHost(hostData), getPort(hostData), _timeout, _keepAlive, _linger, _proxyHostname, _proxyPort, _proxyUsername, _proxyPassword , _proxyType);
                }
                sendCommandAndCheck(command);
            }
            catch (Exception ez) {
                // if the server IP equals the data connection host, 
                // then return exception thrown 
                if (hostAddress.equals(getHost(hostData))) {
                    throw new FtpException("Unable to connect to host " + getHost(hostData), ez);    
                }

                // else, try using the IP address which the server 
                // responded from
                _serverHost = hostAddress;
                debugPrint("Unable to connect to host " + getHost(hostData) + ". Substituting server address " + hostAddress);
                if (_dataConnection.isOpen()) {
                    _dataConnection.close();
                }
                _dataConnection.openOutgoing(hostAddress, getPort(hostData), _timeout, _linger, _keepAlive);
                sendCommandAndCheck(command);
            }
        }
        else {
            _dataConnection.prepareIncoming(_dataPortRange, _timeout);
            useActiveFtpMode();
            sendCommandAndCheck(command);
            _dataConnection.openIncoming(_timeout, _linger);
        }
    }

    /**
     * Return true if and only if already connected to the FTP server
     */
    public synchronized boolean isConnected() {
        boolean open = _cmdConnection.isOpen();
        boolean available = false;

        if (open) {
            try {
                noop();
                available = true;
            }
            catch (FtpException e) {
                // an error reply still means the server answered
                if (e.getMessage().startsWith(FTP_ERROR)) {
                   available = true;
                }
            }
        }

        if (open && !available) {
            Iterator<FtpListener> i = getListeners().iterator();
            while (i.hasNext()) {
                i.next().connectionLost(_host);
            }
        }
        return open && available;
    }

    /**
     * Deletes the specified remote directory.
     *
     * @param remoteDirectory the remote directory
     * @param recurse true to delete its contents as well
     * @throws FtpException
     */
    public synchronized void deleteDir(String remoteDirectory, boolean recurse) throws FtpException {
        if (recurse) {
            deleteDirRecursive(remoteDirectory);
        }
        else {
            sendCommandAndCheck("RMD " + remoteDirectory);
            Iterator<FtpListener> i = getListeners().iterator();
            while (i.hasNext()) {
                i.next().deleteDir(remoteDirectory, _path);
            }
        }
    }

    /**
     * Deletes the specified remote directory.  Cannot delete children
     *
     * @param remoteDirectory
     * @throws FtpException
     */
    public synchronized void deleteDir(String remoteDirectory) throws FtpException {
        deleteDir(remoteDirectory, false);
    }

    /**
     * Deletes a remote directory and all files and directories below it.
     *
     * @param remoteName The name of the remote directory to recursively delete
     */
    private synchronized void deleteDirRecursive(String remoteName) throws FtpException {
        String curDir = getDir();
        setDir(remoteName);

        try {
            List<FtpFile> files = getDirListing("");
            for (FtpFile file : files) {
                String name = file.getFilename();

                if (!file.isDirectory()) {
                    deleteFile(name);
                } else {
                    if (!name.equals(CURRENT_DIR) && !name.equals(UP_DIR)) {
                        deleteDir(name, true);
                    }
                }
            }
        }
        finally {
            setDir(curDir);
        }

        if (!remoteName.equals(CURRENT_DIR) && !remoteName.equals(UP_DIR)) {
            deleteDir(remoteName, false);
        }
    }

    /**
     * Deletes the specified remote file.
     *
     * @param remoteFile
     * @throws FtpException
     */
    public synchronized void deleteFile(String remoteFile) throws FtpException {
        sendCommandAndCheck("DELE " + remoteFile);
        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().deleteFile(remoteFile, _path);
        }
    }

    /**
     * Close the connection, sending the QUIT command, but ignoring any exceptions.
     */
    public synchronized void disconnect() {
        // close data connection
        if (_dataConnection.isOpen()) {
            _dataConnection.close();
        }

        // close command connection
        if (_cmdConnection.isOpen()) {
            closeCmdConnection();
            Iterator<FtpListener> i = getListeners().iterator();
            while (i.hasNext()) {
                i.next().disconnected(_host);
            }
        }
    }

    /**
     * used in try with resources.
     */
    @Override
    public void close() {
        disconnect();
    }

    /**
     * private method for downloading.  Used to dry up code for
     * all the downloading methods.
     */
    private synchronized void download(OutputStream out, String remoteName, long off, String localPathName) throws FtpException {
        long total = -1;
        try {
            total = getFilesize(remoteName);
        }
        catch (FtpException e) {
            // do nothing but keep total set to -1
        }

        if (_autoMode) {
            setAutoTransferMode(remoteName);
        }

        try {
            if (off <= 0)  {
                openDataConnection("RETR " + remoteName);
            }
            else {
                openDataConnection("REST " + off);
                sendCommandAndCheck("RETR " + remoteName);
            }
            InputStream in = _dataConnection.getInputStream();
            long startTime = System.currentTimeMillis();
            // transfer direction 1 = download
            off = transmit(in, out, 1, off, total, remoteName, localPathName);
            long totalTime = System.currentTimeMillis() - startTime;
            Iterator<FtpListener> i = getListeners().iterator();
            while (i.hasNext()) {
                i.next().download(remoteName, _path, localPathName, off, totalTime);
            }

        }
        finally  {
            _dataConnection.close();

            if (replyPending()) {
                checkResponse();
            }
        }
    }

    /**
     * Downloads the remote file to the local directory.  If localFile does not exist, and is not an
     * absolute path, it will be created in the directory specified by getLocalDir().
     *
     * This is a blocking operation.
     *
     * @param localFile the local file name
     * @param remoteFile the remote file name
     * @return a File representing the download file.
     */
    public synchronized File download(String localFile, String remoteFile) throws FtpException {
        File result = new File(getLocalDir(), localFile);
        FtpException error = null;

        createDirectoryStructure(result);

        OutputStream out = getOutputStream(result);
        String localPathName = result.getAbsolutePath();
        try {
            download(out, remoteFile, 0, localPathName);
        }
        catch (FtpException e) {
            error = e;
            throw e;
        }
        finally  {
            closeOutputStream(out);
            if (error != null) {
                if (result.length() == 0) {
                    result.delete();
                }
                throw error;
            }
        }
        return result;
    }

    /**
     * Downloads the remote file and does not rename the file when saving it to
     * the current local directory.
     *
     * This is a blocking operation.
     *
     * @param remoteFile the remote file name
     * @return a File representing the download file.
     */
    public synchronized File download(String remoteFile) throws FtpException {
        return download(remoteFile, remoteFile);
    }

    /**
     * downloads all files and directories recursively from the
     * given remote directory
     */
    public synchronized void downloadDir(String remoteDir) throws FtpException {
        String curRemoteDir = getDir();
        setDir(remoteDir);
        File curLocalDir = getLocalDir();

        try {
            String dirName = getDirectoryName(remoteDir);
            if (!dirName.equals(UP_DIR)) {
                setLocalDir(makeLocalDir(dirName));
            }
            List<FtpFile> files = getDirListing();
            Iterator<FtpFile> fileIter = files.iterator();
            while (fileIter.hasNext() && !_interrupted) {
                FtpFile file = fileIter.next();
                if (!file.isDirectory()) {
                    ensureInsideLocalDir(new File(getLocalDir(), file.getFilename()));
                    download(file.getFilename());
                } else {
                    if (! isCurrentOrParentDir(file)) {
                        downloadDir(file.getFilename());
                    }
                }
            }
        }
        finally {
            setDir(curRemoteDir);
            setLocalDir(curLocalDir);
        }
    }

    /**
     * recursively downloads all files and directories from the remote directory
     * provided to the local directory specified by calling getLocalDir().
     * Will locally create any empty directories.
     *
     * @param remoteDir the remote server directory to copy to the local machine
     * @param retryLimit the number of times to retry each failed download before failing
     * @param retryInterval the number of seconds to wait between connection attempts after a failed download
     * @param performChecksum set to true to checksum files (if the server supports XCRC) after download
     * @param threadCount the number of simultaneous connections to use
     */
    public synchronized void downloadDir(String remoteDir, int retryLimit, int retryInterval, boolean performChecksum, int threadCount) throws FtpException {
        doDownloadDir(remoteDir, retryLimit, retryInterval, performChecksum, threadCount);
    }

    /**
     * recursively downloads all files and directories from the remote directory
     * provided to the local directory specified by calling getLocalDir().
     * Will locally create any empty directories.
     *
     * @param remoteDir the remote server directory to copy to the local machine
     * @param retryLimit the number of times to retry each failed download before failing
     * @param retryInterval the number of seconds to wait between connection attempts after a failed download
     * @param performChecksum set to true to checksum files (if the server supports XCRC) after download
     * @param threadCount the number of simultaneous connections to use
     */
    private synchronized void doDownloadDir(String remoteDir, int retryLimit, int retryInterval, boolean performChecksum, int threadCount) throws FtpException {
        if (threadCount < 0) {
            throw new FtpException("Illegal thread count value : " + threadCount + ". Must be greather than zero.");
        }

        // store current paths so they can be restored once the transfer
        // operation is completed
        String lastCurrentRemoteDir = getDir();
        setDir(remoteDir);

        File lastLocalDir = getLocalDir();

        boolean success = false;

        String dirName = getDirectoryName(remoteDir);
        if (!dirName.equals(UP_DIR)) {
            setLocalDir(makeLocalDir(dirName));
        }

        // collect the files and empty directories below the current directory
        List<String> fileList = getRemoteFileList(remoteDir);
        List<String> remoteEmptyDirs = getRemoteEmptyDirList(remoteDir);

        // create empty directories before downloading
        makeEmptyLocalDirs(remoteEmptyDirs, new File(remoteDir));

        String currentRemoteDir = getDir();
        File currentLocalDir = getLocalDir();

        // download directory listing with retries
        for (int i = 0; (i <= retryLimit && !_interrupted); i++) {
            try {
                if (threadCount > 1)  {
                    downloadDir(currentRemoteDir, currentLocalDir, performChecksum, fileList, threadCount);
                }
                else {
                    downloadDir(currentRemoteDir, currentLocalDir, performChecksum, fileList);
                }

                // If download completed without error restore original dir locations and exit retry loop
                success = true;
            }
            catch (Exception e) {
                if (threadCount > 1)  {
                    e.printStackTrace();
                    abortDownloadThreads();
                }

                // If retry limit reached throw new exception
                if (i >= retryLimit) {
                    throw new FtpException(e.getMessage());
                }

                // If retry limit not reached sleep for retry interval seconds and try again
                if (i < retryLimit) {
                    try {
                        Thread.sleep(retryInterval * 1000);
                    }
                    catch (InterruptedException e1) {
                        // do nothing here
                    }
                }

                // attempt to disconnect and reconnect
                disconnect();
                connect();
            }

            if (success) {
                setDir(lastCurrentRemoteDir);
                setLocalDir(lastLocalDir);
                break;
            }
        }
    }

    private void downloadDir(String currentRemoteDir, File currentLocalDir, boolean performChecksum, List<String> fileList, int threadCount) throws IOException, FtpException {
        _downloadItems.clear();
        _downloadHashMap.clear();

        int totalFiles = fileList.size();
        List<List<String>> threadMap = new ArrayList<List<String>>(threadCount);
        int j = 0;
        boolean init = true;

        for (int i = 0; i < totalFiles; i++) {
            if (j >= threadCount) {
                j = 0;
                init = false;
            }

            List<String> thread;
            if (init) {
                thread = new ArrayList<String>();
                threadMap.add(thread);
            }
            else {
                thread = threadMap.get(j);
            }

            thread.add(fileList.get(i));
            j++;
        }

        // Set up the threads to do the work.
        for (int i = 0; i < threadMap.size(); i++) {
            List<String> files = threadMap.get(i);
            FtpDownloadItem item = new FtpDownloadItem(this, files, performChecksum, currentRemoteDir, _localDir);
            _downloadItems.add(item);
            for (int index = 0; index < files.size(); index++) {
                _downloadHashMap.put(files.get(index).toString(), item);
            }
        }

        // Start the threads.
        for (int i = 0; i < _downloadItems.size(); i++) {
            _downloadItems.get(i).start();
        }

        // Loop and watch them complete.
        boolean error = false;
        String errorMsg = null;

        for (int i = 0; i < _downloadItems.size(); i++) {
            FtpDownloadItem item = _downloadItems.get(i);

            if (item.error()) {
                error = true;
                errorMsg = item.getErrorMessage();
            }

            if (interrupted()) {
                abortDownloadThreads();
                break;
            }

            if (item.getConnected())  {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) { /* Best effort */ }

                i--;
            }
        }

        if (error) {
            throw new FtpException(errorMsg);
        }
    }

    private void downloadDir(String currentRemoteDir, File currentLocalDir, boolean performChecksum, List<String> fileList) throws IOException, FtpException  {
        File parent = new File(currentRemoteDir);

        while ((fileList.size() > 0) && (!_interrupted)) {
            setDir(currentRemoteDir);
            setLocalDir(currentLocalDir);

            String fileName = fileList.get(0);
            File tempFile = new File(fileName);

            String relativePath = getRelativePath(parent, tempFile, true);

            if ((relativePath != null) && (!relativePath.equals(""))) {
                setDir(relativePath);
                setLocalDir(makeLocalSubDir(relativePath));
            }

            download(tempFile.getName());

            File fileDownloaded = new File(getLocalDir() + "/" + tempFile.getName());

            if ((fileDownloaded.length() > 0) && (performChecksum)) {
                if (isFeatureSupported("XCRC")) {
                    String fileDir = getDir();

                    if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                        fileDir = fileDir + "/";
                    }

                    if (!checksum(fileDownloaded, fileDir + tempFile.getName())) {
                        throw new FtpException("Checksum returned false");
                    }
                }
            }
            fileList.remove(0);
        }
    }

    /**
     * Interrupt transfers if they are happening on this file.
     */
    public void abortDownloadThread(String file) {
        _downloadHashMap.get(file).interruptTransfer();
    }

    /**
     * Interrupt transfers on all the threads.
     */
    public void abortDownloadThreads() {
        for (int i = 0; i < _downloadItems.size(); i++) {
            _downloadItems.get(i).cancelTransfer();
        }
    }

    /**
     * Here for the download directory threads.
    */
    private class FtpDownloadItem extends Thread {
        private Ftp _parent = null;
        private Ftp _ftp = null;
        private List<String> _files = null;
        private boolean  _performChecksum = false;
        private String _currentRemoteDir = null;
        private File _currentLocalDir = null;
        private boolean _connected = true;
        private boolean _abortAll = false;
        private boolean _error = false;
        private String _errorMsg = null;

        private FtpDownloadItem(Ftp ftp, List<String> files, boolean performChecksum, String currentRemoteDir, File currentLocalDir)   {
            _parent = ftp;

            _files = files;
            _performChecksum = performChecksum;
            _currentRemoteDir = currentRemoteDir;
            _currentLocalDir = currentLocalDir;

            _ftp = new Ftp(ftp.getHostname(), ftp.getUsername(), ftp.getPassword());
            _ftp.setTimezone(ftp.getTimeZone());
            _ftp.setPassive(ftp.getPassive());
            _ftp.setPort(ftp.getPort());
            _ftp.setCompression(ftp.getCompression());
            _ftp.setFtpFileParser(ftp.getFtpFileParser());
            _ftp.setLocalDir(ftp.getLocalDir());
            _ftp.setLinger(ftp.getLinger());
            _ftp.setDebug(ftp.getDebug());
            _ftp.setDebugStream(ftp.getDebugStream());
            try {
                _ftp.setNATAddress(ftp.getNATAddress());
            }
            catch (Exception ee) { }
            _ftp.setPortAddress(ftp.getPortAddress());
            _ftp.setProxyAuthentication(ftp._proxyUsername, ftp._proxyPassword);
            _ftp.setProxyHost(ftp._proxyHostname, ftp._proxyPort);
            _ftp.setProxyType(ftp._proxyType);
            _ftp.setTimeout(ftp.getTimeout());
            _ftp.setUseEPRT(ftp.getUseEPRT());
            _ftp.setUseEPSV(ftp.getUseEPSV());
            _ftp.setListeners(ftp.getListeners());
        }

        public boolean getConnected() {
            return this._connected;
        }

        public void interruptTransfer() {
            try {
                _ftp.interrupt();
            }
            catch (Exception e) { /* Best effort */ }
        }

        public void cancelTransfer() {
            try {
                _abortAll = true;
                _ftp.interrupt();
            }
            catch (Exception e) { /* Best effort */ }
            finally {
                _connected = false;
            }
        }

        public boolean error()  {
            return _error;
        }

        public String getErrorMessage() {
            return _errorMsg;
        }

        @Override
        public void run() {
            try {
                _ftp.connect();
                _connected = true;

                // the parent holds its lock while it waits for the workers, so its mode is read directly
                int mode = _parent._autoMode ? Ftp.AUTO : _parent._mode;
                if (mode ==  Ftp.ASCII) {
                    _ftp.setAscii();
                }
                else if (mode ==  Ftp.BINARY) {
                    _ftp.setBinary();
                }
                else if (mode ==  Ftp.AUTO) {
                    _ftp.setAuto(true);
                }

                Iterator<String> iter = this._files.iterator();

                while (iter.hasNext() && !_abortAll) {
                    _ftp.reset();
                    _ftp.setDir(_currentRemoteDir);
                    _ftp.setLocalDir(_currentLocalDir);

                    String fileName = iter.next();
                    File tempFile = new File(fileName);

                    String relativePath = getRelativePath(new File(_currentRemoteDir), tempFile, true);
                    if ((relativePath != null) && (!relativePath.equals(""))) {
                        _ftp.setDir(relativePath);
                        _ftp.setLocalDir(_ftp.makeLocalSubDir(relativePath));
                    }

                    try {
                        _ftp.download(tempFile.getName());

                        File fileDownloaded = new File((_ftp.getLocalDir() + "/" + tempFile.getName()));

                        if ((fileDownloaded.length() > 0) && (_performChecksum)) {
                            if (_parent.isFeatureSupported("XCRC")) {
                                String fileDir = _ftp.getDir();

                                if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                                    fileDir = fileDir + "/";
                                }

                                if (!_ftp.checksum(fileDownloaded, fileDir + tempFile.getName())) {
                                    throw new FtpException("Checksum returned false");
                                }
                            }
                        }
                    }
                    catch (FtpException fe) {
                        // If the thread was stopped, don't report the exception.
                        if (_ftp.interrupted()) {
                            continue;
                        }

                        _error = true;
                        _errorMsg = fe.getMessage();

                        Iterator<FtpListener> i = getListeners().iterator();

                        while (i.hasNext()) {
                            FtpListener listener = i.next();

                            if (listener instanceof FtpErrorListener) {
                                // transfer direction 1 = download
                                ((FtpErrorListener)listener).error(tempFile.getName(), _currentRemoteDir + "/" + relativePath, _currentLocalDir + File.separator + relativePath + File.separator + tempFile.getName(), 1);
                            }
                        }
                        fe.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                _error = true;
                _errorMsg = e.getMessage();
            }

            finally {
                _ftp.disconnect();
                _connected = false;
            }
        }
    }


    /**
     * Set flag to tell operations to stop.
     */
    public void interrupt() {
        _interrupted = true;
    }

    /**
     * Tell if this operation was interrupted.
     *
     * @return interrupted tells whether the FTP process was interrupted
     */
    public boolean interrupted() {
        return _interrupted;
    }

    /**
     * Issue a command to the server, return the response.
     */
    public synchronized String issueCommand(String cmd) throws FtpException {
        sendCommand(cmd);
        readResponse();

        if (replyPending()) {
            readResponse();
        }
        return _response;
    }

    /**
     * Issue a command to the server, throw an FtpException
     * if the response isn't appropriate.
     * If the response is a 4xx or 5xx reply, an exception
     * will be thrown.
     */
    public synchronized String issueCommandCheck(String cmd) throws FtpException {
        sendCommandAndCheck(cmd);
        if (replyPending()) {
            checkResponse();
        }
        return _response;
    }

    /**
     * Login using the password provided in the constructor.
     * cmdReader and cmdWriter should be instantiated prior
     * to calling this method.
     */
    public synchronized void login() throws FtpException  {
        authenticate();
        FtpFileParser parser = getFtpFileParser();

        // if the parser is null try to use SYST command
        // if SYST command is not supported use defaulted Unix parser
        if (parser == null) {
            try {
                String systemTypeResponse = issueCommandCheck("SYST");
                StringTokenizer st = new StringTokenizer(systemTypeResponse);
                // ignore first token
                st.nextToken();
                // second token is the system type
                String systemType = st.nextToken();
                if (systemType.equalsIgnoreCase("UNIX")) {
                    setFtpFileParser(new UnixParser());
                }
                else if (systemType.equalsIgnoreCase("Windows_NT")) {
                    setFtpFileParser(new NTParser());
                }
                else if (systemType.equalsIgnoreCase("VMS")) {
                    setFtpFileParser(new VMSParser());
                }
                else if (systemType.equalsIgnoreCase("OS/400")) {
                    setFtpFileParser(new AS400Parser());
                }
                else {
                    setFtpFileParser(new UnixParser());
                }
            } catch (Exception e) {
                setFtpFileParser(new UnixParser());
            }
        }
        // Send type command by default
        sendCommandAndCheck("TYPE I");
        _mode = BINARY;
    }

    /**
     * Create the remote directory.
     *
     * @param newDirectory the new directory to create
     */
    public synchronized void makeDir(String newDirectory) throws FtpException {
        sendCommandAndCheck("MKD " + newDirectory);
        Iterator<FtpListener>i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().createDir(newDirectory, _path);
        }
    }

    /**
     * creates a directory tree remotely at the ftp server
     *
     * @param newDirectory the new directory name to create.  Must be a full path structure
     * @exception FtpException Thrown if command cannot be performed
     */
    public synchronized void makeDirRecursive(String newDirectory) throws FtpException {
        String currentDir = getDir();

        if (newDirectory.indexOf(currentDir) == 0) {
            newDirectory = newDirectory.substring(currentDir.length());
        }

        StringTokenizer st = new StringTokenizer(newDirectory, "/");
        while (st.hasMoreElements()) {
            String path = (String)st.nextElement();

            // verify that this directory exists
            try {
                setDir(path);
            } catch(FtpException sd) {
                try {
                    //If the directory does not exist, attempt to make it
                    makeDir(path);
                    setDir(path);
                }catch (FtpException md) {
                    throw md;
                }
            }
        }

        setDir(currentDir);
    }

    /**
     * Create a local directory relative to the current directory.  <code>directoryName</code>
     * can be an absolute file path
     *
     * @param directoryName the new local directory
     * @return File representing the new local directory
     */
    public synchronized File makeLocalDir(String directoryName) {
        File dir = new File(getLocalDir(), directoryName);
        createDirectoryStructure(dir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Creates a local directory below the current local directory, refusing
     * paths that resolve outside of it.
     */
    private File makeLocalSubDir(String directoryName) throws FtpException {
        ensureInsideLocalDir(new File(getLocalDir(), directoryName));
        return makeLocalDir(directoryName);
    }

    /**
     * Verifies that the given local file resolves to a location inside the current local directory.
     */
    private void ensureInsideLocalDir(File file) throws FtpException {
        try {
            String base = getLocalDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.equals(base) && !target.startsWith(prefix)) {
                throw new FtpException("Local path " + file.getPath() + " is outside of the local directory");
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * NOOP method.  Currently used by isConnected()
     *
     * @return the completion response message
     */
    public synchronized String noop() throws FtpException {
        sendCommandAndCheck("NOOP");
        return _response;
    }

    /**
     * Populate the _response String with the next command result.
     */
    public synchronized void readResponse() throws FtpException  {
        _response = "";
        String line = null;
        StringBuffer buffer = new StringBuffer();
        try {
            line = _cmdReader.readLine();

            if ((line != null) && (line.trim().equals(""))) {
                do {
                    line = _cmdReader.readLine();
                } while ((line != null) && (line.equals("")));
            }
            debugPrint(line);

            if (line != null) {
                buffer.append(line).append(CRLF);
            }

            if (isMultilineResponse(line)) {
                readMultiLineResponse(buffer);
            }
        }  catch (IOException ex) {
            throw new FtpConnectionLostException(ex.getMessage(), ex);
        }
        _response = buffer.toString();
        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().responseReceived(_response);
        }
    }

    /**
     * Removes the FTP Listener
     *
     * @param listener The FTP Listener to remove
     */
    public void removeFtpListener(FtpListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Adds the FTP Listener
     *
     * @param listener The FTP Listener to add
     */
    public void addFtpListener(FtpListener listener) {
        _listeners.add(listener);
    }

    /**
     * Rename the remote file.
     *
     * @param remoteFile the old remote file name
     * @param newFile the new remote file name
     */
    public synchronized void renameFile(String remoteFile, String newFile) throws FtpException {
        sendCommandAndCheck("RNFR " + remoteFile);
        sendCommandAndCheck("RNTO " + newFile);
        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().renameFile(remoteFile, newFile, _path);
        }
    }

    /**
     * Reset the interrupted flag to allow the client to be used again.
     */
    public void reset() {
        _interrupted = false;
    }

    /**
     * Resumes a download of an remote file at a given file offset to the local directory.  If localFile does not exist, and
     * is not an absolute path, it will be created  in the directory specified by getLocalDir().
     *
     * This is a blocking operation.
     *
     * @param remoteFile the remote file name
     * @param off remote offset
     * @return a File representing the download file.
     */
    public synchronized File resumeDownload(String remoteFile, long off) throws FtpException {
        return resumeDownload(remoteFile, remoteFile, off);
    }


    /**
     * Resumes a download of an remote file at a given file offset to the local directory.  If localFile does not exist, and
     * is not an absolute path, it will be created  in the directory specified by getLocalDir().
     *
     * This is a blocking operation.
     *
     * @param localFile the local file name
     * @param remoteFile the remote file name
     * @param off the offset to resume at
     * @return a File representing the download file.
     */
    public synchronized File resumeDownload(String localFile, String remoteFile, long off) throws FtpException {
        if (off == 0)  {
            return download(localFile, remoteFile);
        } else  {
            File result = new File(getLocalDir(), localFile);
            File tmp = new File(getLocalDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".tmp");

            FileOutputStream out = null;
            RandomAccessFile raf = null;
            BufferedInputStream bin = null;

            try {
                out = new FileOutputStream(tmp);
                String localPathName = result.getAbsolutePath();
				
				try  {
					download(out, remoteFile, off, localPathName);
				} catch (FtpException e) {
					throw e;
				}
                raf = new RandomAccessFile(result, "rw");
                raf.seek(off);

                bin = new BufferedInputStream(new FileInputStream(tmp));
                byte[] buffer = new byte[30720];

                int b = -1;
                while((b = bin.read(buffer)) != -1)  {
                    raf.write(buffer, 0, b);
                }
            } catch (IOException ioe) {
                throw new FtpException(ioe.getMessage(), ioe);
            }
            finally {
                closeOutputStream(out);
                closeInputStream(bin);
                closeRandomFile(raf);

                tmp.delete();
            }
            return result;
        }
    }

    /**
     * Resumes upload of a local file to a remote destination at a given file offset.
     *
     * This is a blocking operation.
     *
     * @param localFile the local file to upload
     * @param remoteFile the remote file name - must be valid
     * @param off file offset to resume from
     */
    public synchronized void resumeUpload(File localFile, String remoteFile, long off) throws FtpException {
        InputStream in = getInputStream(localFile);
        String localPathName = localFile.getAbsolutePath();
         
		try  {
			upload(in, remoteFile, false, off, localFile.length(), false, localPathName);
		} catch (FtpException e) { 
			throw e;
		} finally  {
			closeInputStream(in);
		}
    }

    /**
     * private method for uploading.  Used to dry up code for
     * all the uploading methods.
     *
     * @param in file stream to upload
     * @param remoteName destination file name
     * @param append true to append data
     * @param off offset to resume from on transfer
     * @param total file size
     * @param unique true for unique file name
     * @return the remote file name.
     */
    private synchronized String upload(InputStream in, String remoteName, boolean append, long off, long total, boolean unique, String localPathName) throws FtpException {
        String responseFileName = "";

        skip(in, off);

        if (_autoMode) {
            setAutoTransferMode(remoteName);
        }

        try {
            // intiate unique transfer
            if(unique) {
                if (remoteName != null) {
                    openDataConnection("STOU " + remoteName);
                } else {
                    openDataConnection("STOU");
                }

                responseFileName = searchFileUniqueName(_response, remoteName);
            }
            // intiate store or append transfer
            else if (off <= 0) {
                openDataConnection((append ? "APPE " : "STOR ") + remoteName);
            }
            // intiate resume transfer
            else {
                openDataConnection("REST " + off);
                //continue writing the file at the offset
                sendCommandAndCheck("STOR " + remoteName);
            }

            // begin data transfer
            OutputStream out = _dataConnection.getOutputStream();
            long startTime = System.currentTimeMillis();
            // transfer direction 0 = upload
            off = transmit(in, out, 0, off, total, remoteName, localPathName);
            long totalTime = System.currentTimeMillis() - startTime;
            String notifyFileName = remoteName;

            if (notifyFileName == null) {
                notifyFileName = responseFileName;
            }

            Iterator<FtpListener> i = getListeners().iterator();
            while (i.hasNext()) {
                i.next().upload(notifyFileName, _path, localPathName, off, totalTime);
            }
        }
        finally {
            _dataConnection.close();

            if (replyPending()) {
                checkResponse();
            }
        }

        return responseFileName;
    }

    /**
     * Uploads a local file to a remote destination.  If localFile is not a file,
     * it is uploaded as a directory.
     *
     * This is a blocking operation.
     *
     * @param localFile the local file to upload
     * @param remoteFile the remote file name
     * @param append when <code>true</code>, appends <code>localFile</code> to
     * <code>remoteFile</code>, otherwise writes a new file.
     */
    public synchronized void upload(File localFile, String remoteFile, boolean append) throws FtpException {
        if (! localFile.isFile()) {
            uploadDir(localFile);
        }  else {
            InputStream in = getInputStream(localFile);
            String localPathName = localFile.getAbsolutePath();
            try  {
                upload(in, remoteFile, append, 0, localFile.length(), false, localPathName);
            } catch (FtpException e) { 
                throw e;
            }
            finally  {
                closeInputStream(in);
            }
        }
    }

    /**
     * Uploads a local file to a remote destination.
     *
     * This is a blocking operation.
     *
     * @param input the contents to upload
     * @param remoteFile the destination file name to use on the server
     * @param append when <code>true</code>, appends, otherwise writes a new file.
     */
    public synchronized void upload(InputStream input, String remoteFile, boolean append) throws FtpException {
        int available = -1;

        try {
            available = input.available();
        } catch(IOException ioe) {
            available = -1;
        }

        upload(input, remoteFile, append, 0, available, false, null);
    }

    public synchronized void upload(InputStream input, String remoteFile) throws FtpException {
        upload(input, remoteFile, false);
    }

    public synchronized void upload(File localFile, boolean append) throws FtpException {
        upload(localFile, localFile.getName(), append);
    }

    public synchronized void upload(File localFile, String remoteFile) throws FtpException {
        upload(localFile, remoteFile, false);
    }

    public synchronized void upload(File localFile) throws FtpException {
        upload(localFile, false);
    }

    /**
     * Uploads a local file under a name with the given extension first, and then
     * renames the remote file to the local file name.  This provides protection
     * against half-uploaded files.
     */
    public synchronized void upload(String extension, File localFile) throws FtpException {
        if (StringUtil.isEmpty(extension)) {
            upload(localFile, false);
            return;
        }

        String remoteFileName;

        if (extension.startsWith(".")) {
            remoteFileName = localFile.getName() + extension;
        } else {
            remoteFileName = localFile.getName() + "." + extension;
        }

        String remoteDirectory = getDir();
        upload(localFile, remoteFileName);

        if (!isConnected()) {
            connect();
            reset();
            setDir(remoteDirectory);
        }

        if (!_interrupted) {
            String newFileName = localFile.getName();

            try {
                deleteFile(newFileName);
            }
            catch (FtpException e) { }

            try {
                renameFile(remoteFileName, newFileName);
            }
            catch (FtpException e) {
                throw e;
            }
        }
    }

    public synchronized void upload(String localFile, String remoteFile, boolean append) throws FtpException {
        upload(new File(getLocalDir(), localFile), remoteFile, append);
    }

    public synchronized void upload(String localFile, String remoteFile) throws FtpException {
        upload(localFile, remoteFile, false);
    }

    public synchronized void upload(String localFile, boolean append) throws FtpException {
        upload(localFile, localFile, append);
    }

    public synchronized void upload(String localFile) throws FtpException {
        upload(localFile, false);
    }

    /**
     * Uploads a byte array to a remote destination.
     *
     * This is a blocking operation.
     *
     * @param data the content to upload
     * @param remoteFile the remote file name
     * @param append when <code>true</code>, appends <code>data</code> to
     * <code>remoteFile</code>, otherwise writes a new file.
     */
    public synchronized void upload(byte[] data, String remoteFile, boolean append) throws FtpException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
		
        try  {
            upload(in, remoteFile, append, 0, data.length, false, null);        
        } finally {
            closeInputStream(in);       
        }
    }

    public synchronized void upload(byte[] data, String remoteFile) throws FtpException {
        upload(data, remoteFile, false);
    }

    /**
     * uploads all local files and directories recursively to the current
     * remote directory
     */
    public synchronized void uploadDir(File localDir) throws FtpException {
        uploadDir(localDir, null);
    }

    /**
     * uploads all local files and directories recursively to the current
     * remote directory
     */
    public synchronized void uploadDir(File localDir, String extension) throws FtpException {
        String curRemoteDir = getDir();

        if (!localDir.exists()) {
            throw new FtpException("Local file or directory " + localDir.getAbsolutePath() + " does not exist.");
        }

        try {
            makeDir(localDir.getName());
        }
        catch (FtpException e) { }

        setDir(localDir.getName());

        File curLocalDir = getLocalDir();
        setLocalDir(localDir);

        try  {
            File[] files = getLocalDirListing();

            for (int i = 0; i < files.length && !_interrupted; i++) {
                File file = files[i];
                if (file.isFile()) {
                    upload(extension, file);
                } else {
                    if (! isCurrentOrParentDir(file)) {
                        uploadDir(file, extension);
                    }
                }
            }
        }
        finally {
            setDir(curRemoteDir);
            setLocalDir(curLocalDir);
        }
    }

    /**
     * recursively uploads all files and directories from the local directory provided to the
     * current remote directory.  Will remotely create any empty directories.
     *
     * @param localDir the local directory to copy to the remote server
     * @param retryLimit the number of times to retry each failed upload before failing
     * @param retryInterval the number of seconds to wait between connection attempts after a failed upload
     * @param performChecksum set to true to checksum files (if the server supports XCRC) after upload
     * @param extension An extension to append to files when uploading - this extension will be removed once upload completes
     * @param threadCount the number of simultaneous connections to use
     */
    public synchronized void uploadDir(File localDir, int retryLimit, int retryInterval, boolean performChecksum, String extension, int threadCount) throws FtpException {
        doUploadDir(localDir, retryLimit, retryInterval, performChecksum, extension, threadCount);
    }

    /**
     * recursively uploads all files and directories from the local directory provided to the
     * current remote directory.  Will remotely create any empty directories.
     *
     * @param localDir the local directory to copy to the remote server
     * @param retryLimit the number of times to retry each failed upload before failing
     * @param retryInterval the number of seconds to wait between connection attempts after a failed upload
     * @param performChecksum set to true to checksum files (if the server supports XCRC) after upload
     * @param extension An extension to append to files when uploading - this extension will be removed once upload completes
     * @param threadCount the number of simultaneous connections to use
     */
    private synchronized void doUploadDir(File localDir, int retryLimit, int retryInterval, boolean performChecksum, String extension, int threadCount) throws FtpException {
        if (threadCount < 0) {
            throw new FtpException("Illegal thread count value : " + threadCount + ". Must be greather than zero.");
        }

        // store current paths so they can be restored once the transfer
        // operation is completed
        String lastCurrentDir = getDir();

        if (!localDir.exists()) {
            throw new FtpException("Local file or directory " + localDir.getAbsolutePath() + " does not exist.");
        }

        // create directory representing this one on the other side
        boolean success = false;

        try {
            makeDir(localDir.getName());
        }
        catch (FtpException e) { /* best effort */ }

        setDir(localDir.getName());
        File lastLocalDir = getLocalDir();
        setLocalDir(localDir);

        // collect the files below the current directory
        List<String> fileList = new ArrayList<String>();
        try {
            if (localDir.isDirectory()) {
                Files.walk(localDir.toPath(), Integer.MAX_VALUE, new FileVisitOption[0])
                       .filter(path -> !Files.isDirectory(path))
                       .forEach(path ->fileList.add(path.toFile().getAbsolutePath()));
            }
        }
        catch (IOException e1) { /* best effort */ }

        String currentRemoteDir = getDir();
        List<String> emptyDirList = getEmptyDirList(localDir);
        makeEmptyDir(emptyDirList, localDir);

        // upload directory listing with retries
        for (int i = 0; (i <= retryLimit && !_interrupted); i++) {
            try {
                if (threadCount > 1) {
                    uploadDir(currentRemoteDir, performChecksum, extension, fileList, localDir, threadCount);
                }
                else {
                    uploadDir(currentRemoteDir, performChecksum, extension, fileList, localDir);
                }

                success = true;
            }
            catch (Exception e) {
                if (threadCount > 1) {
                    e.printStackTrace();
                    abortUploadThreads();
                }

                // If retry limit reached throw new exception
                if (i >= retryLimit) {
                    throw new FtpException(e.getMessage());
                }

                try {
                    Thread.sleep(retryInterval * 1000);
                }
                catch (InterruptedException e1) { /* best effort */ }

                // attempt to disconnect and reconnect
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

    private void uploadDir(String currentRemoteDir, boolean performChecksum, String extension, List<String> fileList, File localDir, int threadCount) throws FtpException, IOException {
        _uploadItems.clear();
        _uploadHashMap.clear();

        int totalFiles = fileList.size();
        List<List<String>> threadMap = new ArrayList<List<String>>();
        int j = 0;
        boolean init = true;

        for (int i = 0; i < totalFiles; i++) {
            if (j >= threadCount){
                j = 0;
                init = false;
            }

            List<String> thread;

            if (init) {
                thread = new ArrayList<String>();
                threadMap.add(thread);
            } else {
                thread = threadMap.get(j);
            }

            thread.add(fileList.get(i));
            j++;
        }

        // Set up the threads to do the work.
        for (int i = 0; i < threadMap.size(); i++) {
            List<String> files = threadMap.get(i);
            FtpUploadItem item = new FtpUploadItem(this, extension, files, currentRemoteDir, localDir, performChecksum);
            _uploadItems.add(item);
            for (int index = 0; index < files.size(); index++) {
                _uploadHashMap.put(files.get(index).toString(), item);
            }
        }

        // Start the threads.
        for (int i = 0; i < _uploadItems.size(); i++) {
            _uploadItems.get(i).start();
        }

        // Loop and watch them complete.
        boolean error = false;
        String errorMsg = null;

        for (int i = 0; i < _uploadItems.size(); i++) {
            FtpUploadItem item = _uploadItems.get(i);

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
                }
                catch (Exception e) { /* Best effort */ }

                i--;
            }
        }

        if (error) {
            throw new FtpException(errorMsg);
        }
    }

    private void uploadDir(String currentRemoteDir, boolean performChecksum, String extension, List<String> fileList, File localDir) throws FtpException, IOException  {
        while ((fileList.size() > 0) && (!_interrupted)) {
            setDir(currentRemoteDir);

            String fileName = fileList.get(0);
            File file = new File(fileName);
            String relativePath =  getRelativePath(localDir, file, true);

            if ((relativePath != null) && (!relativePath.equals(""))) {
                makePath(relativePath);
            }
            else {
                relativePath = currentRemoteDir;
            }

            if (file.isFile()) {
                upload(extension, file);

                if ((file.length() > 0) && (performChecksum))   {
                    if (isFeatureSupported("XCRC")) {
                        String fileDir = getDir();

                        if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                            fileDir = fileDir + "/";
                        }

                        if (!checksum(file, fileDir + file.getName())) {
                            throw new FtpException("Checksum returned false");
                        }
                    }
                }
            }

            fileList.remove(fileName);
        }
    }

    /**
     * Interrupt transfers if they are happening on this file.
     */
    public void abortUploadThread(String file) {
        _uploadHashMap.get(file).interruptTransfer();
    }

    /**
     * Interrupt transfers on all the threads.
     */
    public void abortUploadThreads() {
        for (int i = 0; i < _uploadItems.size(); i++) {
            _uploadItems.get(i).cancelTransfer();
        }
    }

    /**
     * Here for the upload directory threads.
    */
    private class FtpUploadItem extends Thread {
        private Ftp _parent = null;
        private Ftp _ftp = null;
        private String _extension = null;
        private List<String> _files = null;
        private String _currentRemoteDir = null;
        private boolean _connected = true;
        private File _currentFile = null;
        private File _localDir = null;
        private boolean _performChecksum  = false;
        private boolean _abortAll = false;
        private boolean _error = false;
        private String _errorMsg = null;

        private FtpUploadItem(Ftp ftp, String extension, List<String> files, String remoteDir, File localDir, boolean performChecksum) {
            _parent = ftp;

            _extension = extension;
            _files = files;
            _currentRemoteDir = remoteDir;
            _localDir = localDir;
            _performChecksum = performChecksum;

            _ftp = new Ftp(ftp.getHostname(), ftp.getUsername(), ftp.getPassword());
            _ftp.setTimezone(ftp.getTimeZone());
            _ftp.setPassive(ftp.getPassive());
            _ftp.setPort(ftp.getPort());
            _ftp.setCompression(ftp.getCompression());
            _ftp.setFtpFileParser(ftp.getFtpFileParser());
            _ftp.setLocalDir(ftp.getLocalDir());
            _ftp.setLinger(ftp.getLinger());
            try {
                _ftp.setNATAddress(ftp.getNATAddress());
            } catch (Exception ee) {
                // Best effort
            }
            _ftp.setPortAddress(ftp.getPortAddress());
            _ftp.setProxyAuthentication(ftp._proxyUsername,ftp._proxyPassword);
            _ftp.setProxyHost(ftp._proxyHostname,ftp._proxyPort);
            _ftp.setProxyType(ftp._proxyType);
            _ftp.setTimeout(ftp.getTimeout());
            _ftp.setUseEPRT(ftp.getUseEPRT());
            _ftp.setUseEPSV(ftp.getUseEPSV());
            _ftp.setListeners(ftp.getListeners());
        }

        public boolean getConnected() {
            return this._connected;
        }

        public void interruptTransfer() {
            try {
                _ftp.interrupt();
            }
            catch (Exception e) { /* Best effort */ }
        }

        public void cancelTransfer() {
            try {
                _abortAll = true;
                _ftp.interrupt();
            }
            catch (Exception e) { }
        }

        public boolean error() {
            return _error;
        }

        public String getErrorMessage() {
            return _errorMsg;
        }

        @Override
        public void run() {
            try {
                _ftp.connect();
                _connected = true;

                if (_ftp.getMode() == ASCII) {
                    _ftp.setAscii();
                } else if (_ftp.getMode() ==  Ftp.BINARY) {
                    _ftp.setBinary();
                } else if (_ftp.getMode() ==  Ftp.AUTO) {
                    _ftp.setAuto(true);
                }

                Iterator<String> filesIter = this._files.iterator();

                while (filesIter.hasNext() && !_abortAll) {
                    _ftp.reset();
                    _ftp.setDir(_currentRemoteDir);

                    String fileName = filesIter.next();
                    _currentFile = new File(fileName);

                    String relativePath = "";
                    relativePath = getRelativePath(_localDir, _currentFile, true);

                    if ((relativePath != null) && (!relativePath.equals(""))) {
                        _ftp.makePath(relativePath);
                    }
                    else {
                        relativePath = _currentRemoteDir;
                    }

                    if (_currentFile.isFile()) {
                        try   {
                            _ftp.upload(_extension, _currentFile);
                            if ((_currentFile.length() > 0) && (_performChecksum))  {
                                if (_parent.isFeatureSupported("XCRC")) {
                                    String fileDir = _ftp.getDir();

                                    if (!fileDir.endsWith("/") && !fileDir.endsWith("\\")) {
                                        fileDir = fileDir + "/";
                                    }

                                    if (!_ftp.checksum(_currentFile, fileDir + _currentFile.getName())) {
                                        throw new FtpException("Checksum returned false");
                                    }
                                }
                            }
                        }
                        catch (FtpException fe) {
                            // If the thread was stopped, don't report the exception.
                            if (_ftp.interrupted()) {
                                continue;
                            }

                            _error = true;
                            _errorMsg = fe.getMessage();

                            Iterator<FtpListener> i = getListeners().iterator();

                            while (i.hasNext()) {
                                FtpListener listener =i.next();

                                if (listener instanceof FtpErrorListener) {
                                    // transfer direction 0 = upload
                                    ((FtpErrorListener)listener).error(_currentFile.getName(), _ftp.getDir(), _currentFile.getPath(), 0);
                                }
                            }
                            fe.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e) {
                _error = true;
                _errorMsg = e.getMessage();
            }

            finally {
                _ftp.disconnect();
                _connected = false;
            }
        }
    }

    /**
     * This initiates a uniquely named file name to be stored at the ftp server
     *
     * @param fileName the full path of the local file
     * @exception FtpException Thrown if command cannot be performed
     * @return remoteFileName the remote file name
     */
    public synchronized String uploadUnique(String fileName) throws FtpException {
        return uploadUnique(fileName, true);
    }

    /**
     * This initiates a uniquely named file name to be stored at the ftp server
     *
     * @param fileName the full path of the local file
     * @param useFilenameAsSeed true to seed the unique name with the file name
     * @exception FtpException Thrown if command cannot be performed
     * @return remoteFileName the remote file name
     */
    public synchronized String uploadUnique(String fileName, boolean useFilenameAsSeed) throws FtpException {
        return uploadUnique(new File(fileName), useFilenameAsSeed);
    }

    /**
     * This initiates a uniquely named file name to be stored at the ftp server
     *
     * @param file the local File object
     * @exception FtpException Thrown if command cannot be performed
     * @return remoteFileName the remote file name
     */
    public synchronized String uploadUnique(File file) throws FtpException {
        return uploadUnique(file, true);
    }

    /**
     * This initiates a uniquely named file name to be stored at the ftp server
     *
     * @param file the local File object
     * @param useFilenameAsSeed true to seed the unique name with the file name
     * @exception FtpException Thrown if command cannot be performed
     * @return remoteFileName the remote file name
     */
    public synchronized String uploadUnique(File file, boolean useFilenameAsSeed) throws FtpException {
        InputStream in = getInputStream(file);

        if (useFilenameAsSeed) {
            return uploadUnique(in,file.getName());
        }

        return uploadUnique(in,null);
    }

    /**
     * This initiates a uniquely named file name to be stored at the ftp server
     *
     * @param in an InputStream to read bytes from
     * @param fileName the name to seed the unique file name
     * @return remoteFileName the name of the uniquely named file
     */
    public synchronized String uploadUnique(InputStream in, String fileName) throws FtpException {
        try {
            return upload(in, fileName, false, 0, 0, true, null);
        }
        finally  {
            closeInputStream(in);
        }
    }

    private void closeCmdConnection() {
        try {
            sendCommandAndCheck("QUIT");
        }
        catch (Exception e) { /* best effort */ }

        _cmdConnection.close();
        _cmdReader = null;
        _cmdWriter = null;
    }

    private synchronized void setAutoTransferMode(String remoteFileName) throws FtpException {
        MimetypesFileTypeMap map = new MimetypesFileTypeMap();
        String tmpContentType = map.getContentType(remoteFileName);

        try {
            MimeType type = new MimeType(tmpContentType);
            boolean isAscii = type.getPrimaryType().equals("text");
           
            if (isAscii && (_mode == BINARY)) {
                setTransferMode(ASCII);
            } else if (! isAscii && (_mode != BINARY)) {
                setTransferMode(BINARY);
            }
        } catch (Exception e) {
            throw new FtpException("Error setting transfer mode.", e);
        }
    }

    /**
     * Does the real work for uploading and downloading
     *
     * @param mode 0 for uploading, 1 for downloading
     */
    private long transmit(InputStream in, OutputStream out, int mode, long sent, long total, String remoteFileName, String localPathName) throws FtpException {
        BufferedInputStream bin = new BufferedInputStream(in);
        BufferedOutputStream bout = new BufferedOutputStream(out);

        try {
            return (_mode == BINARY ? transmitBinary(bin, bout, mode, sent, total, remoteFileName, localPathName) : transmitAscii(bin, bout, mode, sent, total, remoteFileName, localPathName));
        }
        catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private long transmitBinary(BufferedInputStream in, BufferedOutputStream out, int mode, long sent, long total, String remoteFileName, String localPathName) throws IOException {
        byte[] buf = new byte[TRANSFER_BLOCK_SIZE];
        int read = 0;

        if (total == 0) {
            Iterator<FtpListener> i = getListeners().iterator();

            while (i.hasNext()) {
                i.next().progress(remoteFileName, _path, localPathName, mode, sent, read, total);
            }
        }

        while (((read = in.read(buf)) != -1) && !_interrupted) {
            out.write(buf, 0, read);
            out.flush();
            sent += read;

            if (_listeners.size() > 0) {
                Iterator<FtpListener> i = getListeners().iterator();

                while (i.hasNext()) {
                    i.next().progress(remoteFileName, _path, localPathName, mode, sent, read, total);
                }
            }
        }
        return sent;
    }

    private long transmitAscii(BufferedInputStream in, BufferedOutputStream out, int mode, long sent, long total, String remoteFileName, String localPathName) throws IOException, FtpException {
        // need to handle ASCII files with CRLF issues.
        String localTerm = System.getProperties().getProperty("line.separator");
        byte[] termIn = null;
        byte[] termOut = null;

        // uploading converts local line ends to CRLF, downloading the reverse
        if (mode == 0) {
            termIn = localTerm.getBytes(StandardCharsets.US_ASCII);
            termOut = Ftp.CRLF.getBytes(StandardCharsets.US_ASCII);
        } else {
            termIn = Ftp.CRLF.getBytes(StandardCharsets.US_ASCII);
            termOut = localTerm.getBytes(StandardCharsets.US_ASCII);
        }

        if (total == 0) {
            Iterator<FtpListener> i = getListeners().iterator();

            while (i.hasNext()) {
                i.next().progress(remoteFileName, _path, localPathName, mode, sent, 0, total);
            }
        }

        int i = -1;
        int match = 0;
        long nextProgressEvent = sent + TRANSFER_BLOCK_SIZE;
        byte[] buf = new byte[TRANSFER_BLOCK_SIZE];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        while ((i = in.read(buf)) != -1 && !_interrupted) {
            for (int j = 0; j < i; j++) {
                if (buf[j] == termIn[match]) {
                    match++;

                    if (match == termIn.length) {
                        bout.write(termOut);
                        sent += termOut.length;
                        match = 0;
                    }
                } else {
                    if (match > 0) {
                        bout.write(termIn, 0, match);
                        sent += match;
                        match = 0;
                    }

                    bout.write(buf[j]);
                    sent++;
                }
            }

            if (sent >= nextProgressEvent) {
                byte[] bytes = bout.toByteArray();
                out.write(bytes);
                out.flush();
                bout.reset();

                if (_listeners.size() > 0) {
                    Iterator<FtpListener> li = getListeners().iterator();

                    while (li.hasNext()) {
                        li.next().progress(remoteFileName, _path, localPathName, mode, sent, bytes.length, total);
                    }

                    nextProgressEvent = sent + TRANSFER_BLOCK_SIZE;
                }
            }
        }

        byte[] remaining = bout.toByteArray();

        if (remaining != null && remaining.length > 0) {
            out.write(remaining);
            bout.reset();
        }

        out.flush();
        
        Iterator<FtpListener> li = getListeners().iterator();
        while (li.hasNext()) {
            li.next().progress(remoteFileName, _path, localPathName, mode, sent, remaining.length, total);
        }

        return sent;
    }

    /**
     * Send the userid and password information
     */
    private synchronized void authenticate() throws FtpException {
        sendCommandAndCheck("USER " + _user);

        int responseCode = 0;
        try
        {
            responseCode = getResponseCode();
        }
        catch (Exception e)
        {
            throw new FtpException("Unable to parse response code from server reply : " + _response);
        }

        if (responseCode != 230)
        {
            if (_password != null) {
                sendCommandAndCheck("PASS " + _password);
            }
        }

        if (_account != null) {
            sendCommandAndCheck("ACCT " + _account);
        }
    }

    private boolean isMultilineResponse(String line) {
        return (line != null && line.length() > 3 && line.charAt(3) == '-');
    }

    private void readMultiLineResponse(StringBuffer buffer) throws IOException  {
        String delim = buffer.toString().substring(0,3);

        // add a space to the end of the delim to make sure it isn't matched
        // to a numeral in the text
        delim += " ";

        String line = null;
        while ((line = _cmdReader.readLine()) != null) {
            debugPrint(line);
            buffer.append(line).append(CRLF);

            if (line.startsWith(delim)) {
                break;
            }
        }
    }

    private void skip(InputStream in, long off) throws FtpException {
        try {
            in.skip(off);
        } catch(IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * looks through the STOU command reply and finds the pathname of the returned
     * file name
     *
     * @param response the response to parse
     * @param fileName the original file name uploaded
     */
    private synchronized String searchFileUniqueName(String response, String fileName) {
        String remoteFile = "";

        if (response != null) {
            if (fileName != null) {
                // strip off any leading directories
                fileName = removePathFromFileName(fileName);
            }

            StringTokenizer st = new StringTokenizer(response);
            String lastToken = "";

            // go through the returned tokens, looking if the received token is
            // in the form of a file name
            while (st.hasMoreElements()) {
                lastToken = (String)st.nextElement();

                // verify that uploaded fileName is contained within the token
                if (fileName != null && lastToken.indexOf(fileName) != -1) {
                    remoteFile = lastToken;
                    break;
                }
            }

            // for some reason if the response message is not of suggested format we
            // return the last received token
            if (remoteFile.equals("")) {
                remoteFile = lastToken;
            }
        }

        if (remoteFile.endsWith(".")) {
            remoteFile = remoteFile.substring(0, remoteFile.length() - 1);
        }
        

        return remoteFile;
    }

    private synchronized String removePathFromFileName(String pathName) {
        int index = pathName.lastIndexOf('/', pathName.length() - 2);

        if (index == -1) {
            return pathName;
        }

        return pathName.substring(index + 1, pathName.length());
    }

    private static boolean isCurrentOrParentDir(FtpFile file) {
        String name = file.getFilename();
        return name.equals(CURRENT_DIR) || name.equals(UP_DIR);
    }

    private static boolean isCurrentOrParentDir(File file) {
        String name = file.getName();
        return name.equals(CURRENT_DIR) || name.equals(UP_DIR);
    }

    private static String getDirectoryName(String path) {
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
        else if (path.indexOf("\\") !=  -1) {
            return path.substring(path.lastIndexOf("\\") + 1);
        }
        else {
            return path;
        }
    }

    private static InputStream getInputStream(File f) throws FtpException {
        try {
            return Files.newInputStream(f.toPath());
        }
        catch (Exception e) {
            throw new FtpException(e);
        }
    }

    private boolean isEmptyDir(FtpFile file) throws FtpException {
        boolean empty = true;
        String lastDir = getDir();
        setDir(file.getFilename());

        List<?> e = getDirListing();
        Iterator<?> i = e.iterator();

        while (i.hasNext()) {
            FtpFile current = (FtpFile)i.next();

            if (! isCurrentOrParentDir(current)) {
                empty = false;
                break;
            }
        }

        setDir(lastDir);
        return empty;
    }

    private static OutputStream getOutputStream(File f) throws FtpException {
        try {
            return new FileOutputStream(f);
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private List<String> getRemoteEmptyDirList(String remoteDir) throws FtpException {
        List<String> list = new ArrayList<String>();
        List<?> e = getDirListing();
        Iterator<?> i = e.iterator();

        if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
            remoteDir = remoteDir + "/";
        }

        while (i.hasNext()) {
            FtpFile file = (FtpFile)i.next();

            if (file.isDirectory() && !isCurrentOrParentDir(file)) {
                if (isEmptyDir(file)) {
                    list.add(remoteDir + file.getFilename());
                }
                else {
                    String lastDir = getDir();
                    setDir(file.getFilename());
                    list.addAll(getRemoteEmptyDirList(remoteDir + file.getFilename()));
                    setDir(lastDir);
                }
            }
        }

        return list;
    }

    /**
     * Returns a total number of recursive files located in the the provided directory
     *
     * @param directory the directory to return total file count from
     * @return total number of files including files in sub directories
     */
    public synchronized int getRecursiveDirectoryFileCount(String directory) {
        int count = 0;
        try {
            String oldCurrentDir = getDir();
            setDir(directory);
            count = getRemoteFileList("").size();
            setDir(oldCurrentDir);
        } catch (FtpException se) { ; }

        return count;
    }

    /**
     * Returns the total size of the files located in the the provided directory.
     *
     * @param directory the directory to return total size for
     * @return total size of all files and files in sub directories
     */
    public synchronized long getRecursiveDirectorySize(String directory) {
        long size = 0;
        try {
            String oldCurrentDir = getDir();
            setDir(directory);
            List<String> listing = getRemoteFileList("");
            Iterator<String> i = listing.iterator();

            while (i.hasNext()) {
                String file = i.next();
                size += getFilesize(file);
            }
            setDir(oldCurrentDir);
        } catch (FtpException se) { ; }

        return size;
    }

    /**
     * returns a list of the absolute paths of the files below the current
     * remote directory.  The argument is replaced by the current directory.
     */
    public synchronized List<String> getRemoteFileList(String remoteDir) throws FtpException {
        List<?> e = getDirListing();
        List<String> list = new ArrayList<String>();
        remoteDir = getDir();

        if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
            remoteDir = remoteDir + "/";
        }

        for (Object obj : e) {
            FtpFile file = (FtpFile)obj;

            if (file.isDirectory()) {
                if (! isCurrentOrParentDir(file)) {
                    String lastDirectory = getDir();
                    setDir(file.getFilename());
                    list.addAll(getRemoteFileList(remoteDir));
                    setDir(lastDirectory);
                }
            }
            else {
                list.add(remoteDir + file.getFilename());
            }
        }

        return list;
    }

    /**
     * Returns a collection of the remote file objects below the current
     * remote directory.  The argument is replaced by the current directory.
     *
     * @return a list of FtpFile objects
     */
    public synchronized List<FtpFile> getRemoteFileObjectList(String remoteDir) throws FtpException {
        List<?> e = getDirListing();
        List<FtpFile> list = new ArrayList<FtpFile>();
        remoteDir = getDir();

        if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
            remoteDir = remoteDir + "/";
        }

        for (Object obj : e) {
            FtpFile file = (FtpFile)obj;

            if (file.isDirectory()) {
                if (! isCurrentOrParentDir(file)) {
                    String lastDirectory = getDir();
                    setDir(file.getFilename());
                    list.addAll(getRemoteFileObjectList(remoteDir));
                    setDir(lastDirectory);
                }
            }
            else {
                list.add(file);
            }
        }

        return list;
    }

    /**
     * Returns a checksum of the local <code>localFile</code>
     *
     * @param localFile A local file
     * @return A calculated checksum of the <code>localFile</code>
     */
    public String getLocalChecksum(File localFile) throws FtpException {
        try (InputStream in = Files.newInputStream(localFile.toPath())) {
            return getLocalChecksum(in);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Returns the checksum the server calculates for a remote file with the XCRC command
     *
     * @param remoteFile the remote file to obtain checksum for
     */
    public String getRemoteFileChecksum(String remoteFile) throws FtpException {
        if (isFeatureSupported("XCRC")) {
            String command = "XCRC " + remoteFile;
            String response = "";

            try {
                response = issueCommandCheck(command);
            }
            catch (FtpException e) {
                // Try again with escaped quotes if spaces are detected
                int index = command.indexOf(" ");
                String fileName = command.substring(index + 1, command.length());

                if (fileName.indexOf(" ") != -1) {
                    command = command.substring(0, index+1) + "\"" + command.substring(index + 1, command.length()) + "\"";
                }
                else {
                    throw e;
                }

                response = issueCommandCheck(command);
            }

            StringTokenizer st = new StringTokenizer(response);
            st.nextToken();

            return st.nextToken();
        } else {
            throw new FtpException("Command XCRC is not supported");
        }
    }

    private static void closeInputStream(InputStream in) {
        if (in == null) {
            return;
        }
        try  {
            in.close();
        }  catch (IOException e) { /* best effort */ }
    }

    /**
     * This closes outputstream
     *
     * @param out OutputStream
     */
    private static void closeOutputStream(OutputStream out) {
        if (out == null) {
            return;
        }
        try  {
            out.close();
        }  catch (IOException e) { /* best effort */ }
    }

    private static void closeRandomFile(RandomAccessFile file) {
        if (file == null) {
            return;
        }
        try  {
            file.close();
        }  catch(Exception e) { /* best effort */  }
    }
    /**
     * creates the given empty local directories remotely, relative to
     * the current remote directory
     *
     * @param  emptyDirList   the list of empty local directories
     * @param  home           The local home where ftp-upload takes place
     * @exception FtpException exception
     */
    private void makeEmptyDir(List<String> emptyDirList, File home) throws FtpException {
        try {
            String currentPath = getDir();
            if (!currentPath.endsWith("/") && !currentPath.endsWith("\\")) {
                currentPath = currentPath + "/";
            }

            for (String dirName : emptyDirList) {
                File file = new File(dirName);
                String relative = getRelativePath(home, file, false);
                makePath(relative);
                setDir(currentPath);
            }
        }
        catch (IOException exception) {
            throw new FtpException(exception.getMessage());
        }
    }

    private void makeEmptyLocalDirs(List<String> emptyDirs, File localDir) throws FtpException  {
        for (String dirName : emptyDirs) {
            File directory = new File(dirName);
            String relative = "";
            try {
                relative = getRelativePath(localDir, directory, false);
            }
            catch (IOException ex) {
                throw new FtpException(ex.getMessage());
            }

            if ((relative != null) && (!relative.equals(""))) {
                makeLocalSubDir(relative);
            }
        }
    }

    /**
     * Does as much as possible to create the path remotely
     * by checking to see if each nested folder exists.  If the folder does not,
     * a new one is made
     */
    private void makePath(String path) throws FtpException {
        File current = new File(path);

        // if this is null, we don't need to bother
        if (current.getParent()!=null) {
            makePath(current.getParent());
        }
        String name = current.getName();
        try {
            if (name!=null && !name.equals("")) {
                makeDir(name);
            }
        } catch(FtpException e) { ; }
        setDir(name);
    }

    /**
     * Returns the CRC32 checksum of the stream's contents.
     * To be used in comparison with the XCRC checksum of the server, to verify the integrity of a transferred file
     *
     * @param in the stream to read
     * @return A checksum
     */
    private String getLocalChecksum(InputStream in) throws FtpException {
        try {
            CheckedInputStream checkedIn = new CheckedInputStream(in, new CRC32());
            checkedIn.skip(in.available());
            long checkSum = checkedIn.getChecksum().getValue();
            return Long.toHexString(checkSum);
        }  catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private void ensureConnected() throws FtpException  {
        if (! _cmdConnection.isOpen())  {
            throw new FtpException("not connected to FTP server.  Must connect to FTP server prior.");
        }
    }

    private void sendCommandAndCheck(String command) throws FtpException {
        // send the command and check response
        sendCommand(command);
        checkResponse();
    }

    private void sendCommand(String command) throws FtpException  {
        ensureConnected();
        Iterator<FtpListener> i = getListeners().iterator();

        while (i.hasNext())  {
            i.next().commandSent(command);
        }

        try  {
            debugPrint(command);
            _cmdWriter.write(command + Ftp.CRLF);
            _cmdWriter.flush();
        }
        catch (IOException ex) {
            throw new FtpConnectionLostException(ex.getMessage(), ex);
        }
    }

    /*
    * Will print out debug statement if debug statements turned on
    */
    private synchronized void debugPrint(String msg) {
        if (_debug && msg != null && msg.trim().length() != 0) {
            // do not print out passwords to debug stream!
            if (msg.startsWith("PASS")) {
                _debugStream.println("PASS ******");
            } else if (msg.startsWith("SITE PSWD")) {
                _debugStream.println("SITE PSWD ******");
            } else {
                _debugStream.println(msg);
            }
        }
    }

    private void checkResponse() throws FtpException {
        readResponse();
        if (failure()) {
            throw new FtpException(_response);
        }
    }

    private boolean failure() {
        return _response.startsWith(FTP_TRY_AGAIN) || _response.startsWith(FTP_ERROR);
    }

    /**
     * Provides either PASV or EPSV command and check result
     */
    private void sendPassiveCommandAndCheck() throws FtpException {

        if (_useEPSV || _autoDetectIpv6) {

            boolean isIpv6Address = isIpv6Address(_host);
            boolean isIpv4Address = isValidFormatIP(_host);

            // resolve the host name if it is not a valid format ip address
            if (!isIpv6Address && !isIpv4Address) {
                try {
                    // start an asynchronous lookup so we don't block on the
                    // address resolution
                    AsyncReverseDNSLookup addrLookup = new AsyncReverseDNSLookup(_host);
                    long startTime = System.currentTimeMillis();

                    // we will block for a maximum of 1 second waiting for the
                    // address to be resolved
                    final long timeout = startTime + 1000;

                    addrLookup.start();

                    while (System.currentTimeMillis() <= timeout) {
                        Thread.sleep(1);

                        if (addrLookup._lookupComplete) {
                            // use the resolved IP address
                            _host = addrLookup._hostname;

                            // print out time taken for the lookup
                            debugPrint("Reverse DNS address lookup completed in " + (System.currentTimeMillis() - startTime) + " ms [" + _host + "]");

                            break;
                        }
                    }

                    if (!addrLookup._lookupComplete) {
                        String message = "Reverse DNS lookup unsuccessful ";

                        // Current time has exceeded our timeout value
                        if (System.currentTimeMillis() > timeout) {
                            message += "(timed out)";
                        }

                        debugPrint(message);
                    }
                    // check to see if the _host is in fact an ipv6 address
                    isIpv6Address = isIpv6Address(_host);
                } catch (Exception e) {
                    // best effort to get address information...if exception occurs with dns resolution,
                    // assume hostname is ip and continue
                }
            }

            _useEPSV = isIpv6Address || isFeatureSupported("EPSV");
        }

        if (_useEPSV) {
            sendEPSVCommandAndCheck();
        } else {
            sendPASVCommandAndCheck();
        }
    }

    /**
     * Overview    : Perform IPv6 address semantics vaidation
     *               Returns true if the address is IPv6
     *               Returns false if the address is not IPv6
     * @param address String IPv6 or IPv4 address
     * @return boolean true or false
     */
    private boolean isIpv6Address(String address) {
        // an ipv4 address prefixed with "::" counts as IPv6
        if ((address.startsWith("::") || address.startsWith("::FFFF:") || address.startsWith("::ffff:"))
                && address.indexOf(".") >= 3) {
            String ipv4Address = address.substring(address.indexOf(".") - 3);
            StringTokenizer ipTokenizer = new StringTokenizer(ipv4Address, ".");

            // if the number of tokenized pieces is == 4 it is an ip4 address prefixed with ::
            if (ipTokenizer.countTokens() == 4) {
                return true;
            }
        }

        // Perform check pattern to see if a IPV6 standard variation exists
        // variation 1 "::" substring will not appear more that 1 time
        // if "::" appears more than once invalid ipv6 address
        Pattern pattern = Pattern.compile("::");
        Matcher matcher = pattern.matcher(address);

        int doubleColons = 0;

        while (matcher.find()) {
            doubleColons++;
        }

        if (doubleColons > 1) {
            return false;
        }

        StringTokenizer tokenizer = new StringTokenizer(address, ":", false);
        List<String> parts = new ArrayList<String>();

        while (tokenizer.hasMoreElements()) {
            parts.add(tokenizer.nextToken());
        }
        
        // variation 2 if the there are no "::" characters then
        // there must be 8 parts deliminated with a colon ":"
        if ((doubleColons == 0) && (parts.size() != 8)) {
            return false;
        }

        // check each character of each part of the address against the pattern
        pattern = Pattern.compile("([a-fA-F]?)(\\d?)");

        for (int i = 0 ; i < parts.size(); i++) {
            String entry = parts.get(i);

            for (int count = 0; count < entry.length(); count++) {
                if (!pattern.matcher(Character.toString(entry.charAt(count))).find()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks the IP address format: four parts separated by dots.
     *
     * @param  ipAddress   the IP address
     * @return             true for an address of four parts
     */
    private boolean isValidFormatIP(String ipAddress) {
        boolean isValid = false;

        StringTokenizer tok = new StringTokenizer(ipAddress.substring(0, ipAddress.length()), ".");

        if (tok.countTokens()== 4) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Parses the host and port data of a PASV or EPSV reply.
     *
     * @param hostData the reply containing the host and port to use for
     * the data connection
     */
    private String[] parseHostData(String hostData) throws FtpException {
        // if using EPSV command then use the EPSV specific parsing,
        // otherwise tokenize the reply of the PASV command
        if (_useEPSV) {
            return parseEPSVResponse(hostData);
        }

        if (StringUtil.isEmpty(_ipNATAddress, true)) {
            int start = -1;
            int end = -1;

            // retrieve first occurance of "(" character
            // indicating beginning of the returned PASV data
            start = hostData.indexOf("(");

            StringTokenizer tok;

            // if no parenthesises exist in PASV response
            // search for alternate delimiter
            if (start == -1) {
                hostData = getFormatToParseHostData(hostData);

                // tokenize the reformatted data
                tok = new StringTokenizer(hostData, ",");
            }
            // else obtain the correct format to parse data
            else {
                end = hostData.indexOf(")", start);

                // delimit host data advancing sequential pointer by  1
                tok = new StringTokenizer(hostData.substring(start + 1, end), ",");
            }

            int size = tok.countTokens();

            if (size < 6) {
                throw new FtpException("wrong host & port for passive connection");
            }
            
            String[] result = new String[size];

            for (int i = 0; i < result.length; i++) {
                result[i] = tok.nextToken();
            }

            return result;
        }
        else {
            return parseNATAddress(hostData);
        }
    }

    /**
     * Parses the hostdata response from the EPSV command.  An EPSV
     * host data response does not contain the host of the data connection,
     * so the address of the command connection is used.
     *
     * @return an array of the host address parts followed by the port
     * @throws FtpException if hostData is an invalid format
     */
    private String[] parseEPSVResponse(String hostData) throws FtpException {
        int start = 0;
        int end = 0;

        // validate formating for EPSV data
        if (hostData.indexOf("(") != -1) {
            start = hostData.indexOf("(");
            end = hostData.indexOf(")");
        }
        else {
            if (hostData.indexOf("|") == -1) {
                throw new FtpException("Invalid EPSV response");
            }
            else {
                start = hostData.indexOf("|");
                end = hostData.length();
            }
        }

        // delimit the data to obtain the port
        // reponse string looks like: "229 Entering Extended Passive Mode (|||12345|)
        String responseData = hostData.substring(start + 1, end);
        StringTokenizer portToken = new StringTokenizer(responseData.substring(0, responseData.length()), "|");
        String port = portToken.nextToken();

        // use the remote address of the command connection as host
        Socket s = _cmdConnection.getSocket();
        InetAddress address = s.getInetAddress();
        String hostAddress  = address.getHostAddress();

        // setup a StringTokenizer to further delimit returned String from above
        StringTokenizer tok = new StringTokenizer(hostAddress.substring(0, hostAddress.length()), ".");

        // insert each tokenized pieces into array of strings to be sent
        // to the calling method
        int ipSize = tok.countTokens();
        String[] result = new String[ipSize + 1];

        // process each "." delimited segment of the IP
        int i = 0;
        for (i = 0; i < ipSize; i++) {
            result[i] = tok.nextToken();
        }

        // last element of the String[] will store the returned port value
        result[i] = port;

        // return string[] containing host information
        return result;
    }

    /**
     * Overview    :  For some ftp servers the PASV command responds
     *                with a hostData format without parentheses which must be
     *                parsed by using alternate tokenization.
     *                The responses may look like: "227 PASV ok (h1,h2,h3,h4,p1,p2)" or
     *                "227 PASV ok h1,h2,h3,h4,p1,p2"
     *
     * @param  hostData             PASV command response String
     * @return                      String containing "," delimited host data
     * @exception FtpException      exception
     */
    private String getFormatToParseHostData(String hostData) throws FtpException {
        StringTokenizer tok = new StringTokenizer(hostData, " ");

        if (tok.countTokens() == 2) {
            // discard the first token
            tok.nextToken();

            // return the host data
            return tok.nextToken();
        } else {
            throw new FtpException("Wrong host & port for passive connection");
        }
    }

    /**
     * Builds the host data from the NAT IP address and the port of a PASV reply.
     *
     * @param hostData the PASV reply containing the port to use for data transfer connections
     */
    private String[] parseNATAddress(String hostData ) throws FtpException {
        String[] portArray;

        // verify ip address format
        if (isValidFormatIP(_ipNATAddress)) {
            StringTokenizer tok = new StringTokenizer(_ipNATAddress.substring(0, _ipNATAddress.length()), ".");
            int start = hostData.indexOf("(");
            int end = hostData.indexOf(")");
            StringTokenizer portData = new StringTokenizer(hostData.substring(start + 1, end), ",");

            portArray = getPortDataFromStringTokenizer(portData);
            int ipSize = tok.countTokens();

            int i = 0;
            // create array of NAT Ip address inserting port data for last 2
            // elements of host data.
            String[] result = new String[ipSize + 2];
            for (i = 0; i < ipSize; i++) {
                result[i] = tok.nextToken();
            }

            // set the port data at the end of the array
            result[i] = portArray[portArray.length - 2];
            result[i + 1] = portArray[portArray.length - 1];

            return result;
        }
        else {
            throw new FtpException("Invalid NAT IP address format");
        }
    }

    /**
     * Store the tokenized portData string into an array of ports
     *
     * @param  portData   Port data
     * @return            string of port data
     */
    private String[] getPortDataFromStringTokenizer(StringTokenizer portData) {
        String[] port = new String[ portData.countTokens()];

        int i = 0;
        while (portData.hasMoreTokens()) {
            port[i++] = portData.nextToken();
        }

        return port;
    }

    /**
     * Send EPSV command.  Default to PASV on fail.
     *
     * @exception FtpException exception
     */
    private void sendEPSVCommandAndCheck() throws FtpException  {
        try {
            if (_useEPSV) {
                sendCommandAndCheck("EPSV");
            }
        } catch (FtpException e) {
            _useEPSV = false;
            sendPASVCommandAndCheck(); //send default
        }
    }

    /**
     * Send PASV command
     *
     * @exception FtpException exception
     */
    private void sendPASVCommandAndCheck() throws FtpException {
        sendCommandAndCheck("PASV");
    }


    /**
     * Send EPRT command
     *
     * @param hostData A String formatted for use with the FTP command string
     * @exception FtpException exception
     */
    private void sendEPRTCommandAndCheck(String hostData) throws FtpException {
        try {
            sendCommandAndCheck("EPRT " + hostData);
        }
        catch (FtpException e) {
            throw e;
        }
    }

    /**
     * Send PORT command
     *
     * @param hostData A String formatted for use with the FTP command string
     * @exception FtpException exception
     */
    private void sendPORTCommandAndCheck(String hostData) throws FtpException {
        try {
            sendCommandAndCheck("PORT " + hostData );
        }
        catch (FtpException e) {
            throw e;
        }
    }

    /**
     * Sends the PORT or EPRT command for an active mode data connection.
     * EPRT is used when enabled (or IPv6 is auto-detected), the server supports it
     * or the host is IPv6, and the command data is in EPRT format.
     */
    private void useActiveFtpMode() throws FtpException {
        ActiveModeData hostData = getHostData();

        if (_useEPRT || _autoDetectIpv6) {
            boolean isIpv6Address = isIpv6Address(hostData.getHostname());
            if (isIpv6Address) {
                debugPrint("Ipv6 hostname/IP detected : " + hostData.getHostname());
            }

            _useEPRT = (isIpv6Address || isFeatureSupported("EPRT")) && hostData.isEPRTRequired();
        }

        if (_useEPRT) {
            sendEPRTCommandAndCheck(hostData.getCommandData());
        } else {
            sendPORTCommandAndCheck(hostData.getCommandData());
        }
    }

    /**
     * Builds the active mode host and port data from the local address, in
     * PORT or EPRT format for IPv4 or IPv6.
     *
     * @return ActiveModeData
     */
    private ActiveModeData getHostData() throws FtpException {
        ActiveModeData ret  = null;

        byte[] nic = getLocalNICInterface();

        int length = nic.length;

        // an IPv6 local address requires the EPRT command
        if (length == IP6_PACKET_LENGTH && !_useEPRT) {
            throw new FtpException("Client is on an IPv6 network but EPRT command is not supported by server.");
        }

        if (length == IP6_PACKET_LENGTH && _useEPRT) {
            ret = getEPRTHostDataInIpv6Format(nic);
        }

        if (length == IP4_PACKET_LENGTH && _useEPRT) {
            ret = getEPRTHostDataInIpv4Format(nic);
        }

        if (length == IP4_PACKET_LENGTH && !_useEPRT) {
            ret = getPORTHostData(nic);
        }

        return ret;
    }

    /**
     * Returns the host of the data connection from the parsed passive command reply.
     *
     * @param hostData String[]
     * @return String host
     */
    private String getHost(String[] hostData) {
        boolean isIpv6 = false;

        isIpv6 = isIpv6Address(_host);

        if (isIpv6) {
            return hostData[0];
        }    

        return hostData[0] + "." + hostData[1] + "."  + hostData[2] + "." + hostData[3];
    }

    /**
     * Returns the port of the data connection from the parsed passive command reply.
     *
     * @param hostData String[]
     * @return int port number
     */
    private int getPort(String[] hostData) {
        // The last index of the hostData string array is the port data returned by the EPSV command.
        if (_useEPSV) {
            return Integer.parseInt(hostData[hostData.length -1]);
        }

        return Integer.parseInt(hostData[4]) * 256 + Integer.parseInt(hostData[5]);
    }

    /**
     * Returns the local address to announce for active mode: the configured
     * port address, or else the local address of the command connection.
     *
     * @return byte[] containing the IP address
     */
    private byte[] getLocalNICInterface() throws FtpException {
        byte[] addr = null;

        try {
            if (getPortAddress() != null) {
                addr = InetAddress.getByName(getPortAddress()).getAddress();
            } else {
                addr = _cmdConnection.getSocket().getLocalAddress().getAddress();
            }
        }
        catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }

        return addr;
    }

    /**
     * This returns a text formatted string of the host address of the
     * active port using a IPv6 format.
     * @param nic byte[] containing the addresses.
     * @return ActiveModeData
     */
    private ActiveModeData getEPRTHostDataInIpv6Format(byte[] nic) {
        String result = "";

        // 16 bytes on the nic is for the 8 portion address of the ip format.
        for (int i = 0; i < nic.length; i+=2) {
            String firstByte  = Integer.toString((nic[i] & 0xff) + 0x100, 16).substring(1);
            String secondByte = Integer.toString((nic[i + 1] & 0xff) + 0x100, 16).substring(1);

            result = result + firstByte + secondByte + ":";
        }

        String host = result.substring(0, result.length() - 1);

        result = "|2|" + host + "|" + getPortNumberFromSocketConnection() + "|";

        return new ActiveModeData(host, result);
    }

    /**
     * This returns a text formatted string of the host address of the
     * active port using a IPv4 format.
     *
     * @param nic byte[] containing the addresses.
     * @return ActiveModeData
     */
    private ActiveModeData getPORTHostData(byte[] nic) {
        String result = "";

        for (int i = 0; i < nic.length; i++) {
            result = result + ((nic[i] & 0xff)) + ",";
        }

        int port = _dataConnection.getServerSocket().getLocalPort();

        return new ActiveModeData(result, result +
                Integer.toString((port >> 8 & 0xff)) + "," +  // Hi byte
                Integer.toString((port & 0xff)));             // Low byte
    }

    /**
     * This returns a text formatted string of the host address of the
     * active port using a IPv4 format.
     *
     * @param nic byte[] containing the addresses.
     * @return ActiveModeData
     */
    private ActiveModeData getEPRTHostDataInIpv4Format(byte[] nic) {
        String result = "";

        for (int i = 0; i < nic.length; i++) {
            result = result + ((nic[i] & 0xff)) + ".";
        }

        String host = result.substring(0, result.length() - 1);

        return new ActiveModeData(host, "|1|" + host + "|" + getPortNumberFromSocketConnection() + "|");
    }

    /**
     * This returns the port number to be used on the active socket connection.
     *
     *
     * @return int
     */
    private int getPortNumberFromSocketConnection() {
        int port = _dataConnection.getServerSocket().getLocalPort();

        String highByte = Integer.toString((port >> 8 & 0xff)); // Hi byte
        String lowByte = Integer.toString((port & 0xff)); // Low byte

        return Integer.parseInt(highByte) * 256 + Integer.parseInt(lowByte);
    }

    /**
     * @param in the stream to read
     * @return an InputStreamReader using the wire encoding, or UTF-8 if none is set
     */
    private synchronized InputStreamReader getInputStreamReader(InputStream in) throws FtpException {
        try {
            return (_encodingWire != null && _encodingWire.length()>0) ?
                new InputStreamReader(in,_encodingWire) : new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        catch (Exception ex ) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private void raiseFileListingEvent(List<FtpFile> files) {
        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().listing(files);
        }
    }

    private void raiseNameListingEvent(List<String> files) {
        Iterator<FtpListener> i = getListeners().iterator();
        while (i.hasNext()) {
            i.next().nameListing(files);
        }
    }

    private boolean replyPending() {
        return _response.startsWith(FTP_REPLY_PENDING);
    }


    private void initCommandStreams() throws FtpException {
        try {
            InputStream in = _cmdConnection.getInputStream();
            OutputStream out = _cmdConnection.getOutputStream();
            if (_encodingWire != null && _encodingWire.length() > 0) {
                _cmdReader = new BufferedReader(new InputStreamReader(in,_encodingWire));
                _cmdWriter = new BufferedWriter(new OutputStreamWriter(out,_encodingWire));
            } else {
                _cmdReader = new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
                _cmdWriter = new BufferedWriter(new OutputStreamWriter(out,StandardCharsets.UTF_8));
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * This request the feature list from the server if the feature command is
     * supported it parses the retrieved feature list storing it for later reference
     */
    private void initializeServerFeatureList() {
        try {
            _serverFeatures = getFeatures();
        } catch (FtpException e) {
            _serverFeatures = new ArrayList<String>();
        }
    }

    /**
     * Compares the checksum of local data with a remotely returned checksum to determine if a
     * file is the same
     *
     * @param in the local data to checksum
     * @param remoteFile the remote file to obtain checksum for
     */
    private boolean checksum(InputStream in, String remoteFile) throws FtpException {
        try {
            String localSum = getLocalChecksum(in);
            String remotesSum = getRemoteFileChecksum(remoteFile);
            return localSum.equalsIgnoreCase(remotesSum);
        }  catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /*
    * Ensures that the parent path exists
    */
    private void createDirectoryStructure(File file) {
        String parentPath = file.getParent();
        File parent = new File(parentPath);
        if (!parent.exists()) {
            createDirectoryStructure(parent);
            parent.mkdir();
        }
    }

    private void initLocalDir() {
        synchronized(this) {
            File curDir = new File(".");
            String path = ".";
            try {
                path = curDir.getCanonicalPath().replace('\\', '/');
            } catch(IOException e) { ; }

            _localDir = new File(path);
        }
    }

    private String getRelativePath(File base, File file, boolean isFile) throws IOException {
        String relativePath;

        // verify relative directories
        try {
            if (base.getCanonicalFile().equals(file.getCanonicalFile())) {
                relativePath = "";
            }
            else if (isFile) {
                relativePath = FileUtil.getRelativePath(base.getCanonicalFile(), file.getCanonicalFile().getParentFile());
            } else {
                relativePath = FileUtil.getRelativePath(base.getCanonicalFile(), file.getCanonicalFile());
            }
        } catch(IllegalStateException e) {
            relativePath = file.getCanonicalPath();
        }

        return relativePath;
    }

    private static List<String> getEmptyDirList(File dir) {
        java.util.List<String> ret = new java.util.ArrayList<String>();
        File[] entries = dir.listFiles();

        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                File entry = entries[i];

                if (entry.isDirectory()) {
                    if (entry.listFiles().length == 0) {
                        String path = entry.getAbsolutePath();
                        ret.add(path);
                    }
                    else {
                        ret.addAll(getEmptyDirList(entry));
                    }
                }
            }
        }

        return ret;
    }

    private class AsyncReverseDNSLookup extends Thread {
        private String _hostname = null;
        private boolean _lookupComplete = false;

        private AsyncReverseDNSLookup(String hostname) {
            this._hostname = hostname;
        }

        @Override
        public void run() {
            boolean error = false;

            try {
                this._hostname = InetAddress.getByName(_hostname).getHostAddress();
            } catch (Exception e) {
                error = true;
                _lookupComplete = false;
            } finally {
                if (!error) {
                    _lookupComplete = true;
                }
            }
        }
    }

    private class ActiveModeData {
        private String _hostname = null;
        private String _commandData = null;

        private ActiveModeData(String hostname, String commandData) {
            _hostname = hostname;
            _commandData = commandData;
        }

        public String getHostname() {
            return _hostname;
        }

        public String getCommandData() {
            return _commandData;
        }

        /**
         * Returns true if the command data is in EPRT format.
         */
        public boolean isEPRTRequired() {
            return getCommandData().startsWith("|");
        }
    }
	/**
	 * A finder that parses the working-directory data
	 */
	public static class CurrentDirectoryFormat {

		private static final int REPLY_CODE_LENGTH = 3, FIRST_SPACE_LENGTH = 1;

		/**
		 * Parses the result of the command PWD and returns the current directory
		 * @param data current data related to the current path
		 */
		public static String parse(String data) {
			return data.contains("ID:") && data.contains("Current TR")
				? parseMainframe(data)
				: parseCommon(data);
		}

		/**
		 * Parses the result of the command like PWD on the IBM-MainFrame
		 */
		private static String parseMainframe(String data) {

			try(Scanner scanner = new Scanner(data).useDelimiter(",|\r\n")) {

				String id = "", directory = "";

				while(scanner.hasNext()) {
					String propertyData = scanner.next().trim();
					if(propertyData.startsWith("ID"))
						id = valueOf(propertyData);
					else if(propertyData.startsWith("Current TR"))
						directory =valueOf(propertyData);
				}

				return String.format("%s%%%%%s", directory, id);
			}
		}

		/** get value of data */
		private static String valueOf(String propertyData) {
			return propertyData.substring(propertyData.indexOf(':') + 1).trim();
		}

		/**
		 * Parses the result of the command PWD
		 */
		private static String parseCommon(String data) {
			String responseBody = data.substring(REPLY_CODE_LENGTH + FIRST_SPACE_LENGTH, data.length());
			int firstDoubleQuotationPosition = responseBody.indexOf("\"");
			int lastDoubleQuotationPosition = responseBody.lastIndexOf("\"");
			if((firstDoubleQuotationPosition != -1) && (firstDoubleQuotationPosition < lastDoubleQuotationPosition)) {
				String filePathAndMore = responseBody.substring(firstDoubleQuotationPosition + 1, lastDoubleQuotationPosition);
				return filePathAndMore.replaceAll("\"\"", "\"");
			}
			else
				return responseBody;
		}
	}
}
