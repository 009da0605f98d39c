package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.AS400Parser;
import com.elrorio.inet.ftp.CRCComputer;
import com.elrorio.inet.ftp.FeatRequest;
import com.elrorio.inet.ftp.FtpChangeDirEvent;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpCreateDirEvent;
import com.elrorio.inet.ftp.FtpDeleteDirEvent;
import com.elrorio.inet.ftp.FtpDeleteFileEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpRenameFileEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.ftp.MLSDParser;
import com.elrorio.inet.ftp.MLSTRequest;
import com.elrorio.inet.ftp.NTParser;
import com.elrorio.inet.ftp.UnixParser;
import com.elrorio.inet.ftp.VMSParser;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.Assert;
import com.elrorio.util.DiskIterator;
import com.elrorio.util.FileTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.StringTools;
import com.elrorio.util.log.DebugStreamLogger;
import com.elrorio.util.regex.JDKMatcherFactory;
import com.elrorio.util.regex.Matcher;
import com.elrorio.util.regex.MatcherFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

/**
 * A class that implements the File Transfer Protocol over SSL, with both passive
 * and active support.<br>
 * <br>
 * Normal usage would be to
 * 
 * 
 * <pre>
 * Ftps client = new Ftps(&quot;ftp.example&quot;, &quot;username&quot;, &quot;password&quot;);
 * client.setPort(21);
 * client.setDebug(true);
 * client.setConnectionType(Ftps.AUTH_SSL);
 * client.connect();
 * 
 * client.mdelete(&quot;*.notes.nsf&quot;);
 * client.mdownload(&quot;*.zip&quot;);
 * client.downloadDir(&quot;pub&quot;);
 * client.upload(new File(&quot;test.zip&quot;), true);
 * client.uploadDir(new File(&quot;uploads&quot;));
 * 
 * client.disconnect();
 * </pre>
 */
public class Ftps implements AutoCloseable {

  /**
   * A user-defined implicit SSL connection strategy.   
   */
  public static final ConnectionStrategy IMPLICIT_SSL = new ImplicitSslStrategy();
  
  
  /**
   * A user-defined Auth/TLS connection strategy.   
   */
  public static final ConnectionStrategy AUTH_TLS = new AuthTlsStrategy();
  
  /**
   * A user-defined Auth/SSL connection strategy.   
   */
  public static final ConnectionStrategy AUTH_SSL = new AuthSslStrategy();
  
  /**
   * An interface that represents a strategy to perform connection to FTP server,
   * authentication, thus allowing the {@link Ftps} class to specialize 
   * in different variants of FTPS protocol, such as FTPS implicit connection, 
   * explicit Auth/SSL, and explicit Auth/TLS connection.
   */
  public interface ConnectionStrategy
  {
    /**
     * Creates new instance of {@link FtpsClient}.
     * @param source a source ftps object.
     * @param connectionParameters the connection parameters to be used to 
     * establish FTP connection.
     * @param sslContext an instance of SSL context
     * @param enabledCiphers the ciphers enabled with this context. Might be 
     * <tt>null</tt>
     * @param logger the logger to be used
     * @return a new, connected instance of {@link FtpsClient}
     * @throws FtpException if error occurs
     */
    FtpsClient createClient(Ftps source, 
                            ConnectionParameters connectionParameters, 
                            SSLContext sslContext, 
                            String[] enabledCiphers, Logger logger
                            ) throws FtpException;
    
    /**
     * Authenticates the connected client
     * @param user the user name, can't be <tt>null</tt>.
     * @param password the user password, can be <tt>null</tt>.
     * @param account the account identifier, can be <tt>null</tt>.
     * @param client the opened client
     * @throws FtpException if authentication fails
     */
    void authenticate(FtpsClient client,
                      String user, 
                      String password, 
                      String account) throws FtpException;
  }
  
  /** The current directory indicator */
  public static final String CURRENT_DIR = ".";

  /** The up directory indicator */
  public static final String UP_DIR = "..";

  /** The auto transer file mode indicator */
  public static final int AUTO = 0;

  /** The ascii transfer file mode indicator */
  public static final int ASCII = 1;

  /** The binary transfer file mode indicator */
  public static final int BINARY = 2;

  private static final int DEFAULT_BLOCK_SIZE = 8 * 1024;

  private static final FtpFileParser MACHINE_PARSER = new MLSDParser();

  private static final MatcherFactory REGEX_FACTORY = new JDKMatcherFactory();
  
  private static final int DEFAULT_PROXY_PORT = 1080;
  private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
  
  private ContextFactory ctxFactory = new ContextFactory();

  // diskEncoding is What the local file is expected to be encoded as
  // wireEncoding is what the remote file is expected to be encoded as
  private String encodingDisk = null;

  private String encodingWire = null;

  // address of our firewall for active PORT command
  private String portAddress = null;

  private ConnectionStrategy connectionType = AUTH_TLS;
  private File localDir = null;

  private FtpFileParser fileParser = null;

  private FtpsClient client = null;

  private LinkedList listeners = new LinkedList();

  private FtpsCertificateVerifier certificateListener = null;

  private DebugStreamLogger logger = DebugStreamLogger.systemOutLogger(Level.OFF);

  private SSLContext context = null;

  private String encoding = StandardCharsets.US_ASCII.name();

  private String host = null;

  private String password = null;
  private String account = null;

  private String path;

  private String user = null;

  private TransferMode mode = new BinaryMode();

  private String[] enabledCiphers;

  private volatile boolean interrupted = false;

  private boolean passive = true;

  private boolean shutdownCCC = true;

  private int blockSize = DEFAULT_BLOCK_SIZE;

  private int dataPort = 0;

  private ServerSocketUtil.PortRange dataPortRange = new ServerSocketUtil.PortRange(0, 0);

  private int linger = 0;

  private int modeCode;

  private int port = 21;

  private int timeout = 30000;

  private boolean errorOnSizeCommand = false;

  private boolean compression = false;

  private boolean isModeZSupported = false;

  private DeflaterOutputStream deflaterOut = null;

  private InflaterInputStream inflaterIn = null;

  private String proxyUsername = null;

  private String proxyPassword = null;

  private String proxyHostname = null;

  private int proxyPort = DEFAULT_PROXY_PORT;

  private String proxyType = DEFAULT_PROXY_TYPE;

  private int sendBufferSize = -1;

  private int receiveBufferSize = -1;

  private Vector serverFeatures = null;

  private boolean serverFeaturesCommandSuccussful;

  private boolean useEPSV = false;

  private boolean useEPRT = false;

  private boolean useAutoDetectIpv6 = false;

  private boolean preserveUploadTimestamp = false;

  private boolean preserveDownloadTimestamp = false;

  private TimeZone timeZone = TimeZone.getTimeZone("GMT");

  // Used for transfer events
  private File targetFile = null;
  private HandshakeCompletedListener sslHandshakeCompletedListener;

  /**
   * Constructor
   */
  public Ftps()
  {
    this("", "", "");
  }

  /**
   * Constructor
   * 
   * @param host The hostname
   * @param user The user name
   * @param pwd The password
   */
  public Ftps(String host, String user, String pwd)
  {
    this(host, user, pwd, 21);
  }

  /**
   * Constructor
   * 
   * @param host The hostname
   * @param user The user name
   * @param pwd The password
   * @param account The account
   */
  public Ftps(String host, String user, String pwd, String account)
  {
    this(host, user, pwd, 21);
    setAccount(account);
  }

  /**
   * Constructor
   * 
   * @param host The hostname
   * @param user The user name
   * @param pwd The password
   * @param port the port to connect on
   */
  public Ftps(String host, String user, String pwd, int port)
  {
    this(host, port, user, pwd, new File("."));
  }

  /**
   * Constructor
   * 
   * @param host The hostname
   * @param user The user name
   * @param pwd The password
   * @param localDirectory The local directory
   */
  public Ftps(String host, String user, String pwd, File localDirectory)
  {
    this(host, 21, user, pwd, localDirectory);
  }

  /**
   * Constructor
   * 
   * @param host the hostname
   * @param port the port to connect on
   * @param user the user
   * @param pwd the password
   * @param localDirectory the path to the local directory
   */
  private Ftps(String host, int port, String user, String pwd, File localDirectory)
  {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = pwd;
    this.localDir = localDirectory;
  }

  /**
   * Sets the timezone setting of this ftp. If uploading or downloading files
   * while preserving last modified timestamps, times are interpreted with
   * respect to this timezone.
   *
   * @param timeZone the new timezone
   */
  public synchronized void setTimezone(TimeZone timeZone)
  {
    this.timeZone = timeZone;
  }

  /**
   * Gets the timezone setting of this object.<br>
   * @return the timezone setting of this object.
   * @see #setTimezone
   */
  public synchronized TimeZone getTimeZone()
  {
    return timeZone;
  }

  /**
   * Sets whether to preserve the created/downloaded file timestamp.<br>
   * @param x if <template>true</template> the downloaded file timestamp will
   * be the same as the one on the remote FTP site.
   * @see #getPreserveDownloadTimestamp
   */
  public synchronized void setPreserveDownloadTimestamp(boolean x)
  {
    preserveDownloadTimestamp = x;
  }

  /**
   * Gets whether to preserve the created/downloaded file timestamp.<br>
   * @return whether to preserve the created/downloaded file timestamp.<br>
   * @see #setPreserveDownloadTimestamp
   */
  public synchronized boolean getPreserveDownloadTimestamp()
  {
    return preserveDownloadTimestamp;
  }

  /**
   * Gets whether to preserve the uploaded file timestamp.<br>
   * @return preserve uploaded files timestamp.
   * @see #setPreserveUploadTimestamp
   */
  public synchronized boolean getPreserveUploadTimestamp()
  {
    return preserveUploadTimestamp;
  }

  /**
   * Sets whether to preserve the uploaded file timestamp.
   *
   * @param x if <template>true</template> the uploaded file timestamp will
   * be the same as the one on the local file.
   * @see #getPreserveUploadTimestamp
   */
  public synchronized void setPreserveUploadTimestamp(boolean x)
  {
    preserveUploadTimestamp = x;
  }

  /**
   * Sets the authentication to be used if firewall is in place.
   * @param username the proxy user name
   * @param password the proxy password
   */
  public synchronized void setProxyAuthentication(String username, String password)
  {
    this.proxyUsername = username;
    this.proxyPassword = password;
  }
  
  /**
   * Enables or disables the auto detect Ipv6 feature.
   * By default: Ipv4 resolution only.
   * @param useAutoDetectIpv6 true: enables Ipv6 auto detect
   */
  public synchronized void setAutoDetectIpv6(boolean useAutoDetectIpv6)
  {
    this.useAutoDetectIpv6 = useAutoDetectIpv6;
    if (client != null)
    {
      client.setAutoDetectIpv6(useAutoDetectIpv6);
    }
  }

  /**
   * Returns the value of the auto detect Ipv6 feature.
   * By default this feature is disabled.
   * @return true is Ipv6 auto detection is enabled, false otherwise
   */
  public synchronized boolean getAutoDetectIpv6()
  {
    return this.useAutoDetectIpv6;
  }

  /**
   * Returns the authentication username to be used by the firewall .
   * @return the firewall authentication username
   */
  public synchronized String getProxyUsername()
  {
    return proxyUsername;
  }

  /**
   * Returns the authentication password to be used by the firewall .
   * @return the firewall authentication password
   */
  public synchronized String getProxyPassword()
  {
    return proxyPassword;
  }

  /**
   * Returns the hostname address.
   * @return the hostname address if firewall is in place, or <tt>null</tt>
   * otherwise.
   */
  public synchronized String getProxyHostname()
  {
    return proxyHostname;

  }

  /**
   * Returns the port used to connect through firewall.
   * @return  the port used to connect to firewall.
   */
  public synchronized int getProxyPort()
  {
    return proxyPort;
  }

  /**
   * Sets the port and hostname of the firewall computer.
   * @param hostname the firewall hostname
   * @param port the port used for connection on firewall
   */
  public synchronized void setProxyHost(String hostname, int port)
  {
    this.proxyHostname = hostname;

    this.proxyPort = port;

  }

  /**
   * Sets the proxy protocol used to connect to firewall.
   * @param proxyType proxy protocol string, one of the following:
   * SOCKS5, SOCKS4, HTTP
   */
  public synchronized void setProxyType(String proxyType)
  {
    this.proxyType = proxyType;

  }

  /**
   * Returns the protocol used on firewall. SOCKS5, SOCKS4 or HTTP.
   * @return the protocol used on firewall.
   */
  public synchronized String getProxyType()
  {
    return proxyType;
  }

  /**
   * Clears all the proxy settings - default values are set.
   */
  public synchronized void clearProxySettings()
  {
    setProxyAuthentication(null, null);
    setProxyHost(null, DEFAULT_PROXY_PORT);
    setProxyType(DEFAULT_PROXY_TYPE);
  }

  /**
   * Sets the transfer mode to ascii.<br>
   * @throws FtpException on error
   */
  public synchronized void setAscii() throws FtpException
  {
    ensureConnected();

    setTransferMode(ASCII);

    mode = new TextMode();
  }

  /**
   * Sets the transfer mode to auto.
   * 
   * @param auto You may set this to 'true' if files could be any of either
   * ascii or binary. It lets the tool switch the transfer mode depending on the
   * file type.
   * @throws FtpException on error
   */
  public synchronized void setAuto(boolean auto) throws FtpException
  {
    if (auto)
    {
      mode = new AutoMode();
    }
    else
    {
      setBinary();
    }
  }

  /**
   * Sets the transfer mode to binary.<br>
   * @throws FtpException on error
   */
  public synchronized void setBinary() throws FtpException
  {
    ensureConnected();

    setTransferMode(BINARY);

    mode = new BinaryMode();
  }

  /**
   * Sets the block transfer size.
   *
   * @param blockSize number of bytes to send/receive at a time.
   */
  public synchronized void setBlockTransferSize(int blockSize)
  {
    Assert.greater(blockSize, 0L, "bad block size: " + blockSize);

    this.blockSize = blockSize;
  }

  /**
   * Gets the block transfer size.
   * @return the block transfer size.
   */
  public synchronized int getBlockTransferSize()
  {
    return blockSize;
  }

  /**
   * Sets the default character encoding.  This method has the effect of calling
   * both {@link #setDiskEncoding} and {@link #setWireEncoding}.
   * 
   * @param encoding One of the Java specific character encodings.
   */
  public synchronized void setCharacterEncoding(String encoding)
  {
    this.encoding = encoding;
    setDiskEncoding(encoding);
    setWireEncoding(encoding);
  }

  /**
   * Gets the default character encoding used by this object. This method is
   * most useful if the {@link #setCharacterEncoding} method was called.
   * @return the default character encoding used by this object.
   * @see #setCharacterEncoding
   */
  public synchronized String getCharacterEncoding()
  {
    return encoding;
  }

  /**
   * Sets whether compression is used when transferring data
   * @param x indicates whether compression should be used 
   */
  public synchronized void setCompression(boolean x)
  {
    this.compression = x;
  }

  /**
   * Gets whether compression is used when transferring data
   * @return indicates whether compression is used 
   */
  public synchronized boolean getCompression()
  {
    return compression;
  }

  /**
   * Sets the current client certificates.  Clients certificates are needed
   * by some security methods and are used in the client authentication 
   * portion of the SSL handshaking.  
   * 
   * @param keystore the keystore.  Note that this keystore must be 
   * valid (they check the time) with an unexpired, public/private key.
   * @param password the password that is used to gain access to the
   * key within the keystore.  
   * @throws FtpException on error
   */
  public void setClientCertificates(KeyStore keystore, String password)
      throws FtpException
  {
    ctxFactory.setKeys(keystore, password);
    context = null;
  }

  /**
   * Sets the current client certificates.  Clients certificates are needed
   * by some security methods and are used in the client authentication 
   * portion of the SSL handshaking.  
   * 
   * @param filename the filename that contains the certificate.  Note that
   * this must be a valid (they check the time) with an unexpired, public/
   * private key.
   * @param password the password that is used to gain access to the
   * key within the keystore.
   * @throws FtpException on error
   */
  public void setClientCertificates(String filename, String password)
      throws FtpException
  {
    ctxFactory.setKeys(filename, password);
    context = null;
  }

  /**
   * Sets the current client certificates.  Clients certificates are needed
   * by some security methods and are used in the client authentication 
   * portion of the SSL handshaking.  
   * 
   * @param filename the filename that contains the certificate.  Note that
   * this must be a valid (they check the time) with an unexpired, public/
   * private key.
   * @param password the password that is used to gain access to the
   * key within the keystore.  Note that they will specify the
   * certificate to use with a keystore alias.
   * @param storetype the certificate store type
   * @throws FtpException on error
   */
  public void setClientCertificates(
      String filename, String password, String storetype)
  throws FtpException
  {
    ctxFactory.setStoreType(storetype);
    setClientCertificates(filename, password);
  }
  
  
  
  /**
   * Sets whether or not to connect before attempting any commands.
   * @param x indicates whether or not to connect before attempting commands
   */
  public synchronized void setConnectBeforeCommand(boolean x)
  {
    client.setConnectBeforeCommand(x);
  }

  /**
   * Gets whether or not to connect before attempting commands.
   * @return indicates whether or not to connect before attempting commands.
   * @see #setConnectBeforeCommand
   */
  public synchronized boolean getConnectBeforeCommand()
  {
    return client.getConnectBeforeCommand();
  }

  /**
   * Whether the client is connected to the FTP server
   * @return <tt>true</tt> if currently connected to the FTP server
   */
  public synchronized boolean isConnected()
  {
    boolean open = client != null && !client.isClosed();

    boolean available = false;

    if (open)
    {
      try
      {
        noop();
        available = true;
      }
      catch (FtpException e)
      {
        if (e.getMessage().startsWith("5"))
        {
          // 5xx response, connection is still ok
          available = true;
        }
      }
    }

    if (open && !available)
    {
      // connection may have been lost
      fireEvent(new FtpConnectionLostEvent(this, this.host));
    }

    return open && available;
  }

  /**
   * Sets the connection type.  Unless the behavior of this method is overriden,
   * the connectionType determines whether an SSL connection is made implicity
   * or explicitly.
   * 
   * @param connectionType {@link #IMPLICIT_SSL}, {@link #AUTH_SSL} or
   * {@link #AUTH_TLS}. May not be <code>null</code>.
   */
  public synchronized void setConnectionType(ConnectionStrategy connectionType)
  {
    Assert.notNull(connectionType);
    this.connectionType = connectionType;
  }

  /**
   * Gets the connection type.
   * @return the connection type.
   * @see #setConnectionType
   */
  public synchronized ConnectionStrategy getConnectionType()
  {
    return connectionType;
  }

  /**
   * Sets the context that should be used.  For resuming SSL connections,
   * passing in the context of the previous connection through this
   * setter method should allow the server to resume its session (this may
   * not work with some servers).<br>
   *
   * @param context to use for this connection, if null default is used.
   */
  public synchronized void setContext(SSLContext context)
  {
    ensureNotConnected();
    this.context = context;
  }

  /**
   * Gets the list of {@link FtpListener} implementors for this object.
   * @return the set of {@link FtpListener} implementors for this object.
   * @see #addFtpListener
   * @see #removeFtpListener
   */
  public synchronized LinkedList getListeners()
  {
    return listeners;
  }

  /**
   * Sets the set of {@link FtpListener} implementors for this object.
   * @param listeners the new set of {@link FtpListener} implementors.
   * @see #addFtpListener
   * @see #removeFtpListener
   */
  public synchronized void setListeners(LinkedList listeners)
  {
    this.listeners = listeners;
  }

  /**
   * Sets the security protocol.  Examples of protocols are "TLSv1" and
   * "SSLv3".<br>
   *
   * @param protocol the protocol name
   */
  public void setProtocol(String protocol)
  {
    ctxFactory.setProtocol(protocol);
  }

  /**
   * Sets the message keystore provider of the security context this client
   * should use.
   * 
   * @param provider the keystore provider
   */
  public synchronized void setContextKeystoreProvider(String provider)
  {
    ctxFactory.setKeystoreProvider(provider);
  }

  /**
   * Sets the system provider of the security context this client should use.
   * @param provider the system provider
   */
  public synchronized void setContextProtocolProvider(String provider)
  {
    ctxFactory.setProtocolProvider(provider);
  }

  /**
   * Sets the algorithm provider of the security context this client should use.
   * 
   * @param provider the algorithm provider
   */
  public synchronized void setContextAlgorithmProvider(String provider)
  {
    ctxFactory.setAlgorithmProvider(provider);
  }

  /**
   * Gets the algorithm provider of the security context this client should use.
   * 
   * @return provider the algorithm provider
   */
  public synchronized String getContextAlgorithmProvider()
  {
    return ctxFactory.getAlgorithmProvider();
  }

  /**
   * Gets the message keystore provider of the security context this client
   * should use.
   * 
   * @return provider the keystore provider
   */
  public synchronized String getContextKeystoreProvider()
  {
    return ctxFactory.getKeystoreProvider();
  }

  /**
   * Gets the system provider of the security context this client should use.
   * @return provider the system provider
   */
  public synchronized String getContextProtocolProvider()
  {
    return ctxFactory.getProtocolProvider();
  }

  /**
   * Sets the security algorithm of the security context this client
   * should use.
   * 
   * @param provider the algorithm
   */
  public synchronized void setContextAlgorithm(String provider)
  {
    ctxFactory.setAlgorithm(provider);
  }

  /**
   * Gets the security algorithm of the security context this client
   * should use.
   * 
   * @return algorithm the algorithm
   */
  public synchronized String getContextAlgorithm()
  {
    return ctxFactory.getAlgorithm();
  }

  /**
   * Sets the protocol of the security context this client
   * should use.
   * 
   * @param protocol the protocol
   */
  public synchronized void setContextProtocol(String protocol)
  {
    ctxFactory.setProtocol(protocol);
  }

  /**
   * Gets the protocol of the security context this client
   * should use.
   * 
   * @return protocol the protocol
   */
  public synchronized String getContextProtocol()
  {
    return ctxFactory.getProtocol();
  }

  /**
   * Gets this object's security context.
   * @return this object's security context.
   * @see #setContext
   */
  public synchronized SSLContext getContext()
  {
    return context;
  }

  /**
   * Set the data port.  The default is 0. 
   * @param dataPort the dataPort to use during active data connection
   */
  public synchronized void setDataPort(int dataPort)
  {
    this.dataPort = dataPort;
    this.dataPortRange = new ServerSocketUtil.PortRange(dataPort, dataPort);
  }

  /**
   * Get the data port.  The default is 0. 
   * @return the dataPort to use during active data connection
   */
  public synchronized int getDataPort()
  {
    return dataPort;
  }

  /**
   * Get the current value for the end of the data port range
   * @return end of data port range
   */
  public synchronized int getDataPortEnd()
  {
    return dataPortRange.end;
  }

  /**
   * Sets the data port range to be used if required: both start data port and end
   * data port. The value 0 means to get a random data port.
   * @param start start of the range
   * @param end end of the range
   */
  public synchronized void setDataPortRange(int start, int end)
  {
    setDataPortEnd(end);

    setDataPortStart(start);
  }

  /**
   * Get the current value for the start of the data port range
   * @return start of data port range
   */
  public synchronized int getDataPortStart()
  {
    return dataPortRange.start;
  }

  /**
   * Sets whether debugging information is output.
   *
   * @param debug if true, the Ftps logger will be set to
   * {@link Level#FINEST} otherwise, it will be set to {@link Level#OFF}
   * @see #getDebug
   */
  public synchronized void setDebug(boolean debug)
  {
    logger.setLevel(debug ? Level.FINEST : Level.OFF);
  }

  /**
   * Gets whether debugging information is output.
   * 
   * @return true if the the Ftps logger level is equal to
   * {@link Level#FINEST} otherwise, false.
   */
  public synchronized boolean getDebug()
  {
    return logger.getLevel() == Level.FINEST;
  }

  /**
   * Sets the output destination for debugging information if the debug flag is
   * set.
   * @param debugStream  the output destination for debugging information.
   */
  public synchronized void setDebugStream(PrintStream debugStream)
  {
    logger.stream(debugStream);
  }

  /**
   * Gets the output destination for debugging information if the debug flag is
   * set.
   * @return the output destination for debugging information if the debug flag
   * is set.
   * @see #setDebugStream
   */
  public synchronized PrintStream getDebugStream()
  {
    return (PrintStream) logger.stream();
  }

  /**
   * Sets the current directory of the remote system.
   * @param remoteDirectory the new current directory
   * @throws FtpException on error
   */
  public synchronized void setDir(String remoteDirectory)
      throws FtpException
  {
    Assert.notNull(remoteDirectory);

    ensureConnected();

    client.changeWorkingDirectory(remoteDirectory);

    this.path = getDir();

    fireEvent(new FtpChangeDirEvent(this, this.path));
  }

  /**
   * Gets the current directory path of the remote system.<br>
   * @return the current directory path of the remote system.
   * @throws FtpException on error
   */
  public synchronized String getDir()
      throws FtpException
  {
    ensureConnected();

    String path = client.printWorkingDirectory();

    try
    {
      return path.substring(path.indexOf("\"") + 1, path.lastIndexOf("\""));
    }
    catch (Exception e)
    {
      throw new FtpException("Unable to retrieve remote directory path", e);
    }
  }

  /**
   * Gets the list of directory contents.
   * 
   * @param filter The filter for matching files, etc. e.g. specify "*.c" to
   * match all files whose extension is ".c". May be null.
   * @return the list of directory contents as an enumeration of the
   * directory contents.
   * @throws FtpException on error
   */
  public synchronized Enumeration getDirListing(String filter)
      throws FtpException
  {
    StringReader in = new StringReader(getDirListingAsString(filter));

    BufferedReader reader = new BufferedReader(in);

    Vector files = new Vector();

    try
    {
      Enumeration e = fileParser.parse(reader);

      while (e.hasMoreElements())
      {
        files.addElement(e.nextElement());
      }

      fireEvent(new FtpListingEvent(this, files.elements()));
    }
    catch (IOException e)
    {
      throw new FtpException(e.getMessage(), e);
    }

    return files.elements();
  }

  /**
   * Gets the list of directory contents.
   * @return the list of directory contents as an enumeration of the
   * directory contents.
   * @throws FtpException on error
   */
  public synchronized Enumeration getDirListing()
      throws FtpException
  {
    return getDirListing("");
  }

  /**
   * Gets the list of directory contents.
   * 
   * @param filter The filter for matching files, etc. e.g. specify "*.c" to
   * match all files whose extension is ".c". May be null.
   * @return the list of directory contents as a <tt>String</tt>
   * @throws FtpException on error
   */
  public synchronized String getDirListingAsString(String filter)
      throws FtpException
  {
    Assert.notNull(filter);

    ensureConnected();

    prepareDataConnection();

    Socket data = client.list(filter);

    Vector files = readFileList(data);

    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < files.size(); i++)
    {
      buffer.append(files.elementAt(i)).append("\r\n");
    }

    return buffer.toString();
  }

  /**
   * Returns the list of directory contents filtered by the specified regular
   * expression.
   * @param filter the file name filter, specified as a regular expression
   * @return an {@link Enumeration} of {@link FtpFile} implementors
   * @throws FtpException on error
   */
  public synchronized Enumeration getDirListingRegex(String filter)
      throws FtpException
  {
    Matcher regex = createRegex(filter);

    Vector listing = new Vector();

    Enumeration e = getDirListing();

    while (e.hasMoreElements())
    {
      FtpFile file = (FtpFile) e.nextElement();

      if (regex.matches(file.getFilename()))
      {
        listing.add(file);
      }
    }

    return listing.elements();
  }

  /**
   * Returns the list of directory contents filtered by the specified regular
   * expression as a <tt>String</tt>, one file entry per line.
   * @param filter the file name filter, specified as a regular expression
   * @return the matching entries, one per line.
   * @throws FtpException on error
   */
  public synchronized String getDirListingRegexAsString(String filter)
      throws FtpException
  {
    StringBuilder buffer = new StringBuilder();

    Enumeration e = getDirListingRegex(filter);

    while (e.hasMoreElements())
    {
      FtpFile file = (FtpFile) e.nextElement();

      buffer.append(file.toString()).append("\r\n");
    }

    return buffer.toString();
  }

  /**
   * Gets the list of directory contents.
   * 
   * @return the list of directory contents as a <tt>String</tt>
   * @throws FtpException on error
   */
  public synchronized String getDirListingAsString()
      throws FtpException
  {
    return getDirListingAsString("");
  }

  /**
   * Sets the current directory to be the parent of the current directory.
   * @throws FtpException on error
   */
  public synchronized void setDirUp()
      throws FtpException
  {
    ensureConnected();

    client.changeToParentDirectory();

    this.path = getDir();

    fireEvent(new FtpChangeDirEvent(this, this.path));
  }

  /**
   * Sets the character encoding used when saving files to disk.
   * 
   * @param encoding One of the Java specific character encodings.
   */
  public void setDiskEncoding(String encoding)
  {
    this.encodingDisk = encoding;
  }

  /**
   * Returns the character encoding used when saving files to disk.<br>
   * @return the character encoding used when saving files to disk.
   * @see #setDiskEncoding
   */
  public String getDiskEncoding()
  {
    return this.encodingDisk;
  }

  /**
   * Sets the enabled ciphers on the internal SSLContext.
   * 
   * @param enabledCiphers the current list of enabled ciphers. If
   * null, is that everything is returned.
   */
  public void setEnabledCiphers(String[] enabledCiphers)
  {
    this.enabledCiphers = enabledCiphers;
  }

  /**
   * Returns the current list of enabled ciphers.  If null, is that everything
   * is returned.
   * @return the current list of enabled ciphers 
   */
  public String[] getEnabledCiphers()
  {
    return this.enabledCiphers;
  }

  /**
   * Sets whether an exception is thrown if the SIZE command used is not
   * recognized by the server.<br>
   *
   * @param error If true, an exception will be thrown. Otherwise the program
   * simply continues.
   * @see #getErrorOnSizeCommand
   */
  public synchronized void setErrorOnSizeCommand(boolean error)
  {
    errorOnSizeCommand = error;
  }

  /**
   * Gets whether an exception is thrown if the SIZE command used is not
   * recognized by the server.<br>
   * @return whether an exception is thrown if the SIZE command used is not
   * recognized by the server
   * @see #setErrorOnSizeCommand(boolean)
   */
  public synchronized boolean getErrorOnSizeCommand()
  {
    return errorOnSizeCommand;
  }

  /**
   * Determines whether a feature is supported by the target FTP server.
   * 
   * @param command The feature to be examined
   * @return <tt>true</tt> if supported, <tt>false</tt> otherwise
   */
  public boolean isFeatureSupported(String command)
  {
    command = command.trim();

    for (int i = 0; i < this.serverFeatures.size(); i++)
    {
      String currentFeature = this.serverFeatures.get(i).toString().trim();

      if (currentFeature.startsWith(command))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The FEAT command will allow the server to hand off to the client a
   * list of additional FTP commands that are supported. By using this
   * feature the client will be able to communicate to the server a
   * whether or not an extended command is supported.
   * @return the list of supported FTP features
   * @throws FtpException is error occurs
   */
  public Enumeration getFeatures() throws FtpException
  {
    FeatRequest request = new FeatRequest();

    request.execute(new FtpsProtocolInterpreter(client));

    return new Vector<>(Arrays.asList(request.getFeatures())).elements();
  }

  /**
   * Sets the last modification time of the specified file to provided time.
   *
   * @param remoteName the remote file name
   * @param date the date to be updated to
   * @throws FtpException on error.
   */
  public synchronized void setFileModificationTime(String remoteName,
                                                   Date date)
      throws FtpException
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    format.setTimeZone(TimeZone.getTimeZone("UTC"));

    String dateString = format.format(date);

    issueCommandCheck("MFMT " + dateString + " " + remoteName);
  }

  /**
   * Sets the creation time of the specified file to provided time.
   *
   * @param remoteName the remote file name
   * @param date the date to be updated to
   * @throws FtpException on error.
   */
  public synchronized void setFileCreationTime(String remoteName, Date date)
      throws FtpException
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    String dateString = format.format(date);

    issueCommandCheck("MFCT " + dateString + " " + remoteName);
  }

  /**
   * Sets the last modification time of the specified file to provided time.
   *
   * @param remoteFile the remote file name
   * @param dateFile the date to be updated to
   * @throws FtpException on error.
   */
  public synchronized void setFileTimestamp(String remoteFile, Date dateFile)
      throws FtpException
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    format.setTimeZone(getTimeZone());

    issueCommandCheck("MDTM " + format.format(dateFile) + " " + remoteFile);
  }

  /**
   * Gets the last modified time of the specified file.
   * @param remoteFile The file to check
   * @return the last modified time of the specified file.
   * @throws FtpException on error.
   */
  public synchronized Date getFileTimestamp(String remoteFile)
      throws FtpException
  {
    Assert.notNull(remoteFile);

    ensureConnected();

    String response = issueCommandCheck("MDTM " + remoteFile);

    StringTokenizer st = new StringTokenizer(response);

    try
    {
      st.nextToken();

      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

      format.setTimeZone(getTimeZone());

      return format.parse(st.nextToken());
    }
    catch (Exception e)
    {
      throw new FtpException(response);
    }
  }

  /**
   * Returns the size of the specified file.  This will use the SIZE
   * command and throw an FtpException if it is not recognized by the server.<br>
   * @param remoteFile the file
   * @return the file size
   * @throws FtpException on error
   */
  public synchronized long getFilesize(String remoteFile)
      throws FtpException
  {
    Assert.notNull(remoteFile);

    ensureConnected();

    String response = issueCommandCheck("SIZE " + remoteFile);

    StringTokenizer st = new StringTokenizer(response);

    try
    {
      // 213 sizeInBytes
      st.nextToken();

      return Long.parseLong(st.nextToken());
    }
    catch (Exception e)
    {
      throw new FtpException(response);
    }
  }

  /**
   * Sets the FTP file parser to be used to extract file information when 
   * {@link #getDirListing} is called. This can be used to override the 
   * automatic determination of the remote system type.
   * 
   * @param parser the new FTP File parser
   */
  public synchronized void setFtpFileParser(FtpFileParser parser)
  {
    Assert.notNull(parser);
    fileParser = parser;
  }

  /**
   * Gets the current FTP file parser.<br>
   * @return the current FTP file parser.
   * @see #setFtpFileParser
   */
  public FtpFileParser getFtpFileParser()
  {
    return fileParser;
  }

  /**
   * Sets the hostname to be connected to. Must be called before the connection
   * is made.
   * @param host the new host name
   */
  public synchronized void setHostname(String host)
  {
    Assert.notNull(host);

    ensureNotConnected();

    this.host = host;
  }

  /**
   * Sets the hostname to be connected to.<br>
   * @param host the new host name
   * @param allowConnected if true, the host name may only be set while
   * disconnected
   * @see #setHostname
   */
  public synchronized void setHostname(String host, boolean allowConnected)
  {
    Assert.notNull(host);

    if (allowConnected)
    {
      ensureNotConnected();
    }

    this.host = host;
  }

  /**
   * Gets the hostname that this object will connect to.<br>
   * @return the hostname that this object will connect to.
   * @see #setHostname
   */
  public synchronized String getHostname()
  {
    return host;
  }

  /**
   * Gets an <tt>InputStream<tt> for the specified remote file.  
   * @param remoteFile the file you want to download.
   * @param offset the starting offset of the file.
   * @throws IOException on error
   */
  public synchronized InputStream getInputStream(String remoteFile, long offset)
      throws IOException
  {
    try
    {
      prepareDataConnection();

      if (offset > 0)
      {
        client.restart(Long.toString(offset));
      }

      Socket data = client.retrieve(remoteFile);

      return new DataConnectionInputStream(this, data);
    }
    catch (FtpException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Sets the socket linger time.  This should be set to 0 if multiple
   * simultaneous connections will be made.<br>
   *
   * @param linger the new linger time
   * @see #getLinger
   */
  public synchronized void setLinger(int linger)
  {
    Assert.greaterOrEqual(linger, 0L, "bad linger value: " + linger);

    ensureNotConnected();

    this.linger = linger;
  }

  /**
   * Gets the socket linger time. This should be set to 0 if multiple
   * simultaneous connections will be made.<br>
   *
   * @return the socket linger time
   * @see #setLinger(int)
   */
  public synchronized int getLinger()
  {
    return linger;
  }

  /**
   * Sets the local directory to be used for uploading and downloading.
   * @param localDirectory the new local directory
   */
  public synchronized void setLocalDir(File localDirectory)
  {
    Assert.notNull(localDirectory);
    Assert.isTrue(localDirectory.exists(), "bad directory: " + localDirectory);
    Assert.isTrue(localDirectory.isDirectory(), "bad directory: " + localDirectory);

    this.localDir = localDirectory;
  }

  /**
   * Gets the local directory that _will be used for uploading and downloading.
   * @return the local directory that _will be used for uploading and
   * downloading.
   * @see #setLocalDir
   */
  public synchronized File getLocalDir()
  {
    if (localDir == null)
    {
      initLocalDir();
    }

    return localDir;
  }

  /**
   * Get local directory listing as a <tt>java.util.Enumeration</tt> of
   * <tt>java.io.File</tt> objects.
   * 
   * @return the local directory listing.
   */
  public synchronized Enumeration getLocalDirListing()
  {
    return new DiskIterator(getLocalDir().toString(), "*", false, true, false);
  }

  /**
   * Returns the listing for a remote directory
   * @param dirname the directory name. Mandatory, can't be <tt>null</tt> nor
   * an empty String.
   * @param filter the names filter for retrieved files
   * @return an {@link Enumeration} of {@link FtpFile} implementors
   * @throws FtpException if error occurs
   */
  public Enumeration getMachineDirListing(String dirname, String filter)
      throws FtpException
  {
    Socket data = null;

    BufferedReader reader = null;

    Matcher regex = createRegex(filter);

    ensureConnected();

    prepareDataConnection();

    try 
    {
      data = client.mlsd(dirname);

      reader = new BufferedReader(getInputStreamReader(getSocketInputStream(data)));

      Vector files = new Vector();

      Enumeration e = MACHINE_PARSER.parse(reader);

      while (e.hasMoreElements())
      {
        FtpFile file = (FtpFile) e.nextElement();

        if (regex.matches(file.getFilename()))
        {
          files.addElement(file);
        }
      }

      fireEvent(new FtpListingEvent(this, files.elements()));

      return files.elements();
    }
    catch (Exception e)
    {
      throw new FtpException(e.getMessage(), e);
    }
    finally 
    {
      if (isCompressionAllowed() && this.inflaterIn != null)
      {
        closeInflaterStream();
      }

      IOTools.close(reader);

      IOTools.close(data);

      readLastResponse();
    }
  }

  /**
   * Returns the directory listing for the specified directory
   * @param dirname the name of the remote directory
   * @return an {@link Enumeration} of {@link FtpFile} implementors
   * @throws FtpException if error occurs
   */
  public Enumeration getMachineDirListing(String dirname) throws FtpException
  {
    return getMachineDirListing(dirname, null);
  }

  /**
   * Gets the file information for the specified file
   * @param filename the name of the remote file, including specified directory
   * @return the {@link FtpFile} describing the remote file
   * @throws FtpException if error occurs
   */
  public FtpFile getMachineFileListing(String filename) throws FtpException
  {
    MLSTRequest request = new MLSTRequest();

    request.setFilename(filename);

    request.execute(new FtpsProtocolInterpreter(client));

    return request.getFile();
  }

  /**
   * Gets the mode at which this object is transferring files.<br>
   * @return the mode at which this object is transferring files.
   * @see #setAuto
   * @see #setAscii
   * @see #setBinary
   */
  public synchronized int getMode()
  {
    return mode.getCode();
  }

  /**
   * Gets the list of files in the current directory as a Enumeration of
   * Strings. 
   * @param filter The filter for matching files, etc. e.g. specify "*.c" to
   * match all files whose extension is ".c". May be null.
   * @return the list of files in the current directory as a <tt>Enumeration</tt>
   * of <tt>String</tt>s. 
   * @throws FtpException on error
   */
  public synchronized Enumeration getNameListing(String filter)
      throws FtpException
  {
    Assert.notNull(filter);

    ensureConnected();

    prepareDataConnection();

    Socket data = client.nameList(filter);

    return readFileList(data).elements();
  }

  /**
   * Gets the list of files in the current directory.
   * 
   * @return the list of files in the current directory as a <tt>Enumeration</tt>
   * of <tt>String</tt>s. 
   * @throws FtpException on error
   */
  public synchronized Enumeration getNameListing()
      throws FtpException
  {
    return getNameListing("");
  }

  /**
   * Gets an <tt>OutputStream</tt> for the specified remote file.  
   *
   * @param fileName the file you want to upload.
   * @param off the offset or point to start appending to.
   * @param append if true the data outputted to this stream will be appended 
   * to the end of the remote file
   * @throws IOException on error
   */
  public synchronized OutputStream getOutputStream(String fileName, long off,
                                                   boolean append)
      throws IOException
  {
    try
    {
      prepareDataConnection();

      Socket data = append ? client.append(fileName) : client.store(fileName);

      return new DataConnectionOutputStream(this, data);
    }
    catch (FtpException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Sets the ip address to be placed in the PORT command used for active
   * file transfers. This only needs to be specified when connecting through a
   * firewall or a NAT.
   * @param ipAddress the address to announce
   * @throws FtpException on error
   */
  public void setNATAddress(String ipAddress) throws FtpException
  {
    if (client == null)
    {
      throw new FtpException("Must establish connection to FTP server before setting NAT address.");
    }

    this.client.setNATAddress(ipAddress);

  }

  /**
   * Gets the ip address to be placed in the PORT command used for active
   * file transfers.
   * @return NATAddress
   * @throws FtpException on error
   */
  public String getNATAddress() throws FtpException
  {

    if (client == null)
    {
      throw new FtpException("Must establish connection to FTP server before setting NAT address.");
    }

    return this.client.getNATAddress();
  }

  /**
   * Returns the listener notified when an SSL handshake is completed.
   * 
   * @return the user defined {@link HandshakeCompletedListener}, or null
   */
  public HandshakeCompletedListener getSslHandshakeCompletedListener()
  {
    return sslHandshakeCompletedListener;
  }

  /**
   * Sets the listener notified when an SSL handshake is completed.
   *
   * @param value an user defined instance of {@link HandshakeCompletedListener}
   */
  public void setSslHandshakeCompletedListener(HandshakeCompletedListener value)
  {
    this.sslHandshakeCompletedListener = value;

    if (this.client != null)
    {
      this.client.setSslHandshakeCompletedListener(value);
    }
  }

  /**
   * Asserts passive mode.  This must be done before a connect or transfer.
   *
   * @param passive if true passive mode is asserted
   * @see #getPassive
   */
  public synchronized void setPassive(boolean passive)
  {
    this.passive = passive;
  }

  /**
   * Determines if passive mode is asserted.<br>
   * @return if passive mode is asserted.
   * @see #setPassive
   */
  public synchronized boolean getPassive()
  {
    return passive;
  }

  /**
   * Sets the password used to log into the remote system.
   * 
   * @param password the password to use
   */
  public synchronized void setPassword(String password)
  {
    Assert.notNull(password);

    ensureNotConnected();

    this.password = password;
  }

  /**
   * Gets the password used to log into the remote system.<br>
   * @return the password used to log into the remote system.
   * @see #setPassword
   */
  public synchronized String getPassword()
  {
    return password;
  }

  /**
   * Set the port for connection to the FTP server.
   * @param port the port on which the FTP server awaits connection
   */
  public synchronized void setPort(int port)
  {
    ensureNotConnected();
    this.port = port;
  }

  /**
   * Gets the port on which this object will connect.<br>
   * @return the port on which this object will connect.
   */
  public synchronized int getPort()
  {
    return port;
  }

  /**
   * Sets the ip address to be placed in the PORT command used for active
   * file transfers. This only needs to be specified when connecting through a
   * firewall or a NAT.
   * @param string the address to announce
   */
  public void setPortAddress(String string)
  {
    this.portAddress = string;
    if (this.client != null)
    {
      this.client.setPortAddress(this.portAddress);
    }
  }

  /**
   * Gets the ip addreess to be placed in the PORT command used for active*
   * file transfers.
   * @return NATAddress
   */
  public String getPortAddress()
  {
    return this.portAddress;
  }

  /**
   * For these FTP_CONNECTION specifications, a server is required to support
   * the protection levels "C" (clear), "S" (safe) and "P" (private).  A server
   * may also have other levels not defined in this specification.  However, the
   * method by which a client negotiates a valid level with an FTP server is not
   * defined in this specification and should be considered an extension to the
   * normal FTP command protocol.
   * @param level the protection level character
   * @throws FtpException on error
   */
  public void setProtectionLevel(char level) throws FtpException
  {
    this.client.protectionLevel(level);
  }

  /**
   * Gets the response code from the last command. If none is found, -1 will be
   * returned.
   * @return the response code from the last command, or -1 if none was found.
   */
  public synchronized int getResponseCode()
  {
    try
    {
      return client.getLastResponse().getCode();
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   * Set send buffer size on sockets.  
   * @param sendBufferSize the send buffer size
   */
  public synchronized void setSendBufferSize(int sendBufferSize)
  {
    this.sendBufferSize = sendBufferSize;

    if (this.client != null)
    {
      this.client.setSendBufferSize(this.sendBufferSize);
    }
  }

  /**
   * Set receive buffer size on sockets.  
   * @param receiveBufferSize the receive buffer size
   */
  public synchronized void setReceiveBufferSize(int receiveBufferSize)
  {
    this.receiveBufferSize = receiveBufferSize;

    if (this.client != null)
    {
      this.client.setReceiveBufferSize(this.receiveBufferSize);
    }
  }

  /**
   * Sets the keystore that is used to hold server certificates.  If no
   * keystore is set, the default keystore imported during the JVM initizaltion (or 
   * dynamically from system.setProperty during runtime) is used.  This is 
   * usually included with the JVM properties and can be saved to the JRE root
   * directory.
   * 
   * @param keystore an instance of KeyStore containing valid Certificate Authority
   * certificates
   * @throws FtpException on error
   */
  public void setServerCertificates(KeyStore keystore)
      throws FtpException
  {
    ctxFactory.setCertificates(keystore);
    context = null;
  }

  /**
   * Sets the keystore that is used to hold server certificates.  If no
   * keystore is set, the default keystore imported during the JVM initizaltion (or 
   * dynamically from system.setProperty during runtime) is used.  This is 
   * usually included with the JVM properties and can be saved to the JRE root
   * directory.
   * 
   * @param filename the filename that contains the certificate.
   * @param password the password that is used to gain access to the
   * key within the keystore.
   * @throws FtpException on error
   */
  public void setServerCertificates(String filename, String password)
      throws FtpException
  {
    ctxFactory.setCertificates(filename, password);
    context = null;
  }

  /**
   * Sets the keystore that is used to hold server certificates.  If no
   * keystore is set, the default keystore imported during the JVM initizaltion (or 
   * dynamically from system.setProperty during runtime) is used.  This is 
   * usually included with the JVM properties and can be saved to the JRE root
   * directory.
   * 
   * @param filename the filename that contains the certificate.
   * @param password the password that is used to gain access to the
   * key within the keystore.
   * @param storetype the certificate store type
   * @throws FtpException on error
   */
  public void setServerCertificates(
      String filename, String password, String storetype)
  throws FtpException
  {
    ctxFactory.setStoreType(storetype);
    setServerCertificates(filename, password);
  }

  /**
   * Setthe flag indicating to send CCC command at end of session.
   * @param b set whether or not to send CCC command at end of session.
   */
  public void setShutdownCCC(boolean b)
  {
    shutdownCCC = b;

    if (this.client != null)
    {
      this.client.setShutdownCCC(shutdownCCC);
    }
  }

  /**
   * Get the flag indicating to send CCC command at end of session.
   * @return whether or not to send CCC command at end of session.
   */
  public boolean getShutdownCCC()
  {
    return shutdownCCC;
  }

  /**
   * Gets a string describing the remote system running this program.  The
   * system type information is needed by some clients to determine how to deal
   * with the system.
   * @return the string describing the remote system
   * @throws FtpException on error
   */
  public synchronized String getSystemType()
      throws FtpException
  {
    ensureConnected();

    return client.system();
  }

  /**
   * Sets the timeout value (in milliseconds) of the socket connecting to the
   * remote machine.<br>
   * @param timeout the new timeout value (in milliseconds) of the socket.
   * @see #getTimeout
   */
  public synchronized void setTimeout(int timeout)
  {
    Assert.greaterOrEqual(timeout, 0L, "bad timeout value: " + timeout);

    ensureNotConnected();

    this.timeout = timeout;
  }

  /**
   * Gets the timeout value (in milliseconds) of the socket connecting to the
   * remote machine.<br>
   * @return the timeout value (in milliseconds) of the socket connecting to the
   * remote machine.
   * @see #setTimeout
   */
  public synchronized int getTimeout()
  {
    return timeout;
  }

  /**
   * Sets the user to be used to log into the remote system.
   * 
   * @param user the user to be used to log into the remote system.
   */
  public synchronized void setUsername(String user)
  {
    Assert.notNull(user);

    ensureNotConnected();

    this.user = user;
  }

  /**
   * Gets the user to be used to log into the remote system.<br>
   * @return the user to be used to log into the remote system.
   * @see #setUsername
   */
  public synchronized String getUsername()
  {
    return user;
  }

  /**
   * Use EPSV for passive commands before trying PASV.<br>
   *
   * @param useEPSV true or false
   */
  public synchronized void setUseEPSV(boolean useEPSV)
  {
    this.useEPSV = useEPSV;
    if (this.client != null)
    {
      this.client.setUseEPSV(this.useEPSV);
    }
  }

  /** Determines whether EPSV is used.<br>
   * @return true indicates that the flag useEPSV is set.
   * @see #setUseEPSV
   */
  public synchronized boolean getUseEPSV()
  {
    return useEPSV;
  }

  /** Use EPRT instead of PORT.
   * @param useEPRT true or false
   */
  public synchronized void setUseEPRT(boolean useEPRT)
  {
    this.useEPRT = useEPRT;
    if (this.client != null)
    {
      this.client.setUseEPRT(this.useEPRT);
    }
  }

  /** Determines whether EPRT is used instead of PORT.
   * @return whether EPRT is used instead of PORT.
   */
  public synchronized boolean getUseEPRT()
  {
    return useEPRT;
  }

  /**
   * Sets the character encoding used when communicating with the 
   * remote system.
   * 
   * @param encoding One of the Java specific character encodings.
   */
  public void setWireEncoding(String encoding)
  {
    this.encodingWire = encoding;
  }

  /**
   * Returns the character encoding used when communicating with the 
   * remote system.
   * @return the character encoding used when communicating with the 
   * remote system.
   * @see #setWireEncoding
   */
  public String getWireEncoding()
  {
    return this.encodingWire;
  }

  /**
   * Sets the implementor of the {@link FtpsCertificateVerifier} interface.
   * <br>
   * 
   * @param listener the implementor
   * @see #setFtpsCertificateVerifier
   */
  public void addFtpsCertificateVerifier(FtpsCertificateVerifier listener)
  {
    setFtpsCertificateVerifier(listener);
  }

  /**
   * Sets the implementor of the {@link FtpsCertificateVerifier} interface.
   * <br>
   * 
   * @param listener the implementor
   * @see #getFtpsCertificateVerifier
   */
  public void setFtpsCertificateVerifier(FtpsCertificateVerifier listener)
  {
    Assert.notNull(listener);

    this.certificateListener = listener;
  }

  /**
   * Gets the implementor of the {@link FtpsCertificateVerifier} interface.
   * <br>
   * 
   * @return the implementor
   * @see #setFtpsCertificateVerifier
   */
  public FtpsCertificateVerifier getFtpsCertificateVerifier()
  {
    return this.certificateListener;
  }

  /**
   * Adds the implementor of the {@link FtpListener} interface. Note that 
   * multiple listeners may added and each will be notified when 
   * an event occurs.<br>
   * 
   * @param listener the implementor
   * @see #removeFtpListener
   */
  public void addFtpListener(FtpListener listener)
  {
    Assert.notNull(listener);

    LinkedList listeners = (LinkedList) this.listeners.clone();

    listeners.add(listener);

    synchronized (this)
    {
      this.listeners = listeners;
    }
  }

  /**
   * Changes the password in accordance with the command arguments.
   * 
   * @param oldPassword the original
   * @param newPassword the new
   * @throws FtpException on error
   */
  public synchronized void changePassword(String oldPassword,
                                          String newPassword)
      throws FtpException
  {
    issueCommandCheck("SITE PSWD \"" + oldPassword + "\" \"" + newPassword + "\"");
  }

  /**
   * Validates the upload of a file.
   * 
   * @param localfile The file that has been uploaded.
   * @param remoteFile The name of the file that was uploaded.
   * @return true if they file was uploaded successfully as defined by the
   * CRC algorithm, false otherwise.
   * @throws FtpException on error
   */
  public synchronized boolean checksum(File localfile, String remoteFile)
      throws FtpException
  {
    try (InputStream in = Files.newInputStream(localfile.toPath()))
    {
      return checksum(in, remoteFile);
    }
    catch (IOException e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  /**
   * Validates the upload of a file.
   * 
   * @param data the bytes of the file that has been uploaded.
   * @param remoteFile The name of the file that was uploaded.
   * @return true if they file was uploaded successfully as defined by the
   * CRC algorithm, false otherwise.
   * @throws FtpException on error
   */
  public synchronized boolean checksum(byte[] data, String remoteFile)
      throws FtpException
  {
    return checksum(new ByteArrayInputStream(data), remoteFile);
  }

  /**
   * Sets the CCC command to allow for further transactions in the clear.
   * @throws FtpException on error
   */
  public void clearCommandChannel()
      throws FtpException
  {
    ensureConnected();

    client.clear();
  }

  /**
   * Connects to the remote system using the default host and port (21), with
   * parameters contained in this object, then if logon is not deferred, logs
   * into the remote system using the user name and password contained in this
   * object as well.
   * 
   * @throws FtpException on error
   */
  public synchronized Ftps connect()
      throws FtpException
  {
    return connect(true);
  }

  /**
   * Connects to the remote system using the default host and port (21), with
   * parameters contained in this object, then if logon is not deferred, logs
   * into the remote system using the user name and password contained in this
   * object as well.
   * 
   * @param login tells whether to log into the remote system.
   * @throws FtpException on error
   */
  public synchronized Ftps connect(boolean login)
      throws FtpException
  {
    if (isConnected())
    {
      disconnect();
    }

    ConnectionParameters cp = null;

    if (this.proxyHostname == null)
    {
      cp = new ConnectionParameters(this.host, this.port, this.timeout);
    }
    else
    {
      cp = new ConnectionParameters(this.host,
                                    this.port,
                                    this.timeout,
                                    this.proxyHostname,
                                    this.proxyPort,
                                    this.proxyUsername,
                                    this.proxyPassword,
                                    this.proxyType);
    }

    logger.fine("Connecting to [" + host + "] at port " + port);

    SSLContext sslContext = (context != null) ? context : ctxFactory.getContext();

    client = connectionType.createClient(this, cp, sslContext, enabledCiphers, logger);

    client.setSendBufferSize(this.sendBufferSize);

    client.setReceiveBufferSize(this.receiveBufferSize);

    if (this.portAddress != null)
    {
      client.setPortAddress(this.portAddress);
    }

    fireEvent(new FtpConnectedEvent(this, host));

    if (login)
    {
      login();
    }

    initializeServerFeatureList();

    try
    {
      this.path = getDir();
    }
    catch (Exception e)
    {
      // OK if can't get path
    }

    if (compression)
    {
      sendModeZCommand();
    }
    else
    {
      isModeZSupported = false;
    }

    return this;
  }

  /**
   * The FEAT command will allow the server to hand off to the client a
   * list of additional FTP commands that are supported. By using this
   * feature the client will be able to communicate to the server a
   * whether or not an extended command is supported.
   * <br>
   * This method simply invokes the FEAT command ignoring if it has been 
   * succesuffly executed and storing the list of returned features.
   */
  private void initializeServerFeatureList() 
  {
    try
    {
      this.serverFeatures = new Vector();

      Enumeration e = getFeatures();

      while (e.hasMoreElements())
      {
        this.serverFeatures.add(e.nextElement().toString());
      }

      this.serverFeaturesCommandSuccussful = true;
    }
    catch (FtpException e)
    {
      this.serverFeaturesCommandSuccussful = false;
    }

  }
  
  /**
   * Returns whether the FEAT command was succesuffly sent to the server.
   * @return whether the FEAT command was executed succesuffly
   */
  public boolean getServerFeaturesCommandSuccessful()
  {
    return this.serverFeaturesCommandSuccussful;
  }
  
  /**
   * Deletes the specified remote directory.
   * @param remoteDirectory The directory to be deleted.
   * @param bRecurse If true, recurse down directory hierarchy and delete files.
   * @throws FtpException on error
   */
  public synchronized void deleteDir(String remoteDirectory, boolean bRecurse)
      throws FtpException
  {
    Assert.notNull(remoteDirectory);

    ensureConnected();

    if (bRecurse)
    {
      deleteDirRecursive(remoteDirectory);
    }
    else
    {
      client.removeDirectory(remoteDirectory);

      fireEvent(new FtpDeleteDirEvent(this, remoteDirectory, this.path));
    }
  }

  /**
   * Deletes the specified remote directory.
   * @param remoteDirectory The directory to be deleted.
   * @throws FtpException on error
   */
  public synchronized void deleteDir(String remoteDirectory)
      throws FtpException
  {
    deleteDir(remoteDirectory, false);
  }

  /**
   * Deletes the specified remote file.
   * @param remoteFile The file to be deleted.
   * @throws FtpException on error
   */
  public synchronized void deleteFile(String remoteFile)
      throws FtpException
  {
    Assert.notNull(remoteFile);

    ensureConnected();

    client.delete(remoteFile);

    fireEvent(new FtpDeleteFileEvent(this, remoteFile, this.path));
  }

  /**
   * Disconnects from the system the client logged into.  If an in-progress
   * transfer is occurring, the transfer is allowed to continue before the
   * client is disconnected.<br>
   */
  public synchronized void disconnect()
  {
    if (client != null && !client.isClosed())
    {
      // try to quit gracefully but can't fail

      safeQuit();

      client.close();

      fireEvent(new FtpDisconnectedEvent(this, this.host));
    }
  }

  @Override
  public void close()
  {
    disconnect();
  }

  /**
   * Downloads the specified remote file.
   * @param out The output stream which will be used to stream the downloaded
   * file. The caller is responsible for properly handling this stream.
   * @param remoteFile The file to download.
   * @throws FtpException on error
   */
  public synchronized void download(OutputStream out, String remoteFile)
      throws FtpException
  {
    download(out, remoteFile, 0);
  }

  /**
   * Downloads the specified remote file.
   * @param localFile The name you want to have when the file is downloaded.
   * @param remoteFile The file to download.
   * @return the downloaded file.
   * @throws FtpException on error
   */
  public synchronized File download(String localFile, String remoteFile)
      throws FtpException
  {
    File result = new File(getLocalDir(), localFile);

    OutputStream out = getOutputStream(result);

    try
    {
      targetFile = result;

      download(out, remoteFile);
    }
    catch (FtpException e)
    {
      if (result.length() == 0)
      {
        result.delete();
      }

      throw e;
    }
    finally
    {
      IOTools.close(out);

      if (getPreserveDownloadTimestamp())
      {
        boolean success = result.setLastModified(getFileTimestamp(remoteFile).getTime());

        if (success)
        {
          logger.fine("Timestamp of local file " + result.getAbsolutePath() + " changed successfully. [" + new Date(result.lastModified()) + "]");
        }
        else
        {
          logger.fine("Timestamp of local file " + result.getAbsolutePath() + " count not be changed.");
        }
      }
    }

    return result;
  }

  /**
   * Downloads the specified remote file.
   * @param remoteFile the file to download to the default local directory.
   * @return the downloaded file
   * @throws FtpException on error
   */
  public synchronized File download(String remoteFile)
      throws FtpException
  {
    return download(remoteFile, remoteFile);
  }

  /**
   * Downloads the specified remote directory.
   * 
   * @param remoteDir The directory you want to download. May be deeply nested.
   * @throws FtpException on error
   */
  public synchronized void downloadDir(String remoteDir)
      throws FtpException
  {
    Assert.notNull(remoteDir);

    ensureConnected();

    String curRemoteDir = this.path;

    setDir(remoteDir);

    File curLocalDir = getLocalDir();

    try
    {
      String dirName = getDirectoryName(remoteDir);

      // don't create local dir when reach top of remote tree

      if (!dirName.equals(UP_DIR))
      {
        checkLocalPath(getLocalDir(), dirName);
        setLocalDir(makeLocalDir(dirName));
      }

      Enumeration files = getDirListing();

      while (files.hasMoreElements() && !interrupted())
      {
        // download file or traverse subdirectory

        FtpFile file = (FtpFile) files.nextElement();

        if (!file.isDirectory())
        {
          checkLocalPath(getLocalDir(), file.getFilename());
          download(file.getFilename());
        }
        else if (!isCurrentOrParentDir(file))
        {
          downloadDir(file.getFilename());
        }
      }
    }
    finally
    {
      setDir(curRemoteDir);
      setLocalDir(curLocalDir);
    }
  }

  /**
   * The method performs all downloading actions before invoking the protected 
   * <tt>downloadDir()</tt>.
   * @param remoteDir The remote directory
   * @param retryLimit The maximum allowed number of transfer attempts to be performed
   * @param performChecksum <tt>true</tt> to perform checksum validation, <tt>false</tt>.
   * @throws FtpException on error
   * @see #downloadDir(String,File,boolean,Vector)
   */
  public synchronized void downloadDir(String remoteDir, int retryLimit, boolean performChecksum) throws FtpException
  {
    downloadDir(remoteDir, retryLimit, 0, performChecksum);
  }

  /**
   * The method performs all downloading actions before invoking the protected 
   * <tt>downloadDir()</tt>.
   * @param remoteDir The remote directory
   * @param retryLimit The maximum allowed number of transfer attempts to be performed
   * @param retryInterval The waiting time between two consecutive transfer attempts in case anyone of the transfers failed
   * @param performChecksum <tt>true</tt> to perform checksum validation, <tt>false</tt>.
   * @throws FtpException on error
   * @see #downloadDir(String,File,boolean,Vector)
   */
  public synchronized void downloadDir(String remoteDir, int retryLimit, int retryInterval, boolean performChecksum)
      throws FtpException
  {
    Assert.notNull(remoteDir);

    ensureConnected();

    String lastCurrentRemoteDir = this.path;

    setDir(remoteDir);

    File lastLocalDir = getLocalDir();

    boolean success = false;

    String dirName = getDirectoryName(remoteDir);

    // don't create local dir when reach top of remote tree

    if (!dirName.equals(UP_DIR))
    {
      checkLocalPath(getLocalDir(), dirName);
      setLocalDir(makeLocalDir(dirName));
    }

    Vector fileList = getRemoteFileList(remoteDir);

    Vector remoteEmptyDirs = getRemoteEmptyDirList(remoteDir);

    makeEmptyLocalDirs(remoteEmptyDirs, new File(remoteDir));

    String currentRemoteDir = this.path;

    File currentLocalDir = getLocalDir();

    for (int i = 0; i <= retryLimit && !interrupted(); i++)
    {

      try
      {
        downloadDir(currentRemoteDir, currentLocalDir, performChecksum, fileList);

        success = true;
      }
      catch (Exception e)
      {
        if (i >= retryLimit)
        {
          throw new FtpException(e.getMessage());
        }
        else if (i < retryLimit)
        {
          try
          {
            Thread.sleep(retryInterval * 1000);
          }
          catch (InterruptedException e1)
          {
          }
        }

        disconnect();

        connect();
      }

      if (success)
      {
        setDir(lastCurrentRemoteDir);
        setLocalDir(lastLocalDir);
        break;
      }

    }

  }

  /**
   * Downloads the listed files one by one, removing each from the list once
   * it has been transferred.
   * @param currentRemoteDir The remote directory
   * @param currentLocalDir The local directory
   * @param performChecksum <tt>true</tt> to perform checksum validation, <tt>false</tt>.
   * @param fileList The provided list of files to transfer
   * @throws IOException on error
   * @throws FtpException on error
   */

  private void downloadDir(String currentRemoteDir,
                           File currentLocalDir,
                           boolean performChecksum,
                           Vector fileList)
      throws IOException, FtpException
  {
    File parent = new File(currentRemoteDir);

    while (fileList.size() > 0 && !interrupted())
    {
      setDir(currentRemoteDir);

      setLocalDir(currentLocalDir);

      String fileName = (String) fileList.elementAt(0);

      File tempFile = new File(fileName);

      String relativePath = FileTools.getRelativePath(parent, tempFile);

      if (relativePath != null && !relativePath.equals(""))
      {
        checkLocalPath(currentLocalDir, relativePath);
        setDir(relativePath);
        setLocalDir(makeLocalDir(relativePath));
      }

      checkLocalPath(getLocalDir(), tempFile.getName());

      download(tempFile.getName());

      File fileDownloaded = new File(getLocalDir() + "/" + tempFile.getName());

      if (fileDownloaded.length() > 0)
      {
        if (performChecksum && isFeatureSupported("XCRC"))
        {
          String fileDir = this.path;

          if (!fileDir.endsWith("/") && !fileDir.endsWith("\\"))
          {
            fileDir = fileDir + "/";
          }

          if (!checksum(fileDownloaded, fileDir + tempFile.getName()))
          {
            throw new FtpException("Checksum returned false");
          }
        }
      }

      fileList.remove(0);
    }
  }

  public void downloadDir(String remoteDir,
                          int retryLimit,
                          boolean performChecksum,
                          int threadCount)
  throws FtpException
  {
    downloadDir(remoteDir, retryLimit, 0, performChecksum, threadCount);
  }

  /**
   * Downloads the specified remote directory using a specified number of
   * threads at the same time and with the specified checksum validation option.
   * A thread count of 0 or 1 downloads with a single connection.
   * @param remoteDir the remote directory to download
   * @param retryLimit the number times to retry file transfers if it fails
   * @param retryInterval the waiting time in seconds between two attempts
   * @param performChecksum perform a checksum after each file transfer if 
   *                        supported
   * @param threadCount number of threads to use at the same time
   * @throws FtpException on error
   */
  public synchronized void downloadDir(String remoteDir,
                                       int retryLimit,
                                       int retryInterval,
                                       boolean performChecksum,
                                       int threadCount)
      throws FtpException
  {
    if ((threadCount == 0) || (threadCount == 1))
    {
      downloadDir(remoteDir, retryLimit, retryInterval, performChecksum);
    }
    else if (threadCount < 0)
    {
      throw new FtpException
          ("Illegal thread count value : " + threadCount +
           ". Must be greater than zero.");
    }
    else
    {
      String lastCurrentRemoteDir = getDir();

      setDir(remoteDir);

      File lastLocalDir = getLocalDir();

      boolean success = false;

      String dirName = getDirectoryName(remoteDir);

      // don't create local dir when reach top of remote tree

      if (!dirName.equals(UP_DIR))
      {
        checkLocalPath(getLocalDir(), dirName);
        setLocalDir(makeLocalDir(dirName));

        String filename = dirName + File.separator + remoteDir;

        try
        {
          File localFileToUpdate = new File(filename);

          localFileToUpdate.setLastModified(getFileTimestamp(remoteDir).getTime());

          getDebugStream().println("Timestamp for local directory " +
                                   localFileToUpdate.getAbsolutePath() +
                                   " changed successfully.");
        }
        catch (FtpException e)
        {
          getDebugStream().println("Timestamp for local directory " + filename +
                                   " could not be changed");
        }
      }

      Vector fileList = getRemoteFileList(remoteDir);

      Vector remoteEmptyDirs = getRemoteEmptyDirList(remoteDir);

      makeEmptyLocalDirs(remoteEmptyDirs, new File(remoteDir));

      String currentRemoteDir = getDir();

      File currentLocalDir = getLocalDir();

      for (int i = 0; i <= retryLimit && !interrupted(); i++)
      {
        try
        {
          downloadDir(currentRemoteDir,
                      currentLocalDir,
                      performChecksum,
                      fileList,
                      threadCount);

          success = true;
        }
        catch (Exception e)
        {
          abortDownloadThreads();

          if (i >= retryLimit)
          {
            throw new FtpException(e.getMessage());
          }
          else if (i < retryLimit)
          {
            try
            {
              Thread.sleep(retryInterval * 1000);
            }
            catch (InterruptedException ie)
            {
            }
          }

          disconnect();

          connect();
        }

        if (success)
        {
          setDir(lastCurrentRemoteDir);
          setLocalDir(lastLocalDir);
          break;
        }
      }
    }
  }

  /**
   * Downloads the listed files, spreading them over the given number of
   * threads, and waits until all threads are done.
   * @param currentRemoteDir the current directory on the remote system
   * @param currentLocalDir the current directory on the local system
   * @param performChecksum perform a checksum after each file transfer if 
   *                        supported
   * @param fileList files to download
   * @param threadCount number of threads to use
   * @throws IOException on error
   * @throws FtpException on error
   */
  private void downloadDir(String currentRemoteDir,
                           File currentLocalDir,
                           boolean performChecksum,
                           Vector fileList,
                           int threadCount)
      throws IOException, FtpException
  {
    downloadItems.clear();

    downloadHashMap.clear();

    int totalFiles = fileList.size();

    int totalThreads = threadCount;

    Vector threadMap = new Vector();

    for (int i = 0; i < totalThreads; i++)
    {
      threadMap.add(new Vector());
    }

    int j = 0;

    for (int i = 0; i < totalFiles; i++)
    {
      if (j >= threadMap.size())
      {
        j = 0;
      }

      Vector thread = (Vector) threadMap.get(j);

      thread.add(fileList.get(i));

      threadMap.setElementAt(thread, j++);
    }

    for (int i = 0; i < threadMap.size(); i++)
    {
      Vector files = (Vector) threadMap.get(i);

      if (files.size() != 0)
      {
        FtpsDownloadItem item = new FtpsDownloadItem(this,
               files,
               performChecksum,
               currentRemoteDir,
               localDir);

        downloadItems.add(item);

        for (int index = 0; index < files.size(); index++)
        {
          downloadHashMap.put(files.get(index).toString(), item);
        }
      }
    }

    for (int i = 0; i < downloadItems.size(); i++)
    {
      ((FtpsDownloadItem) downloadItems.get(i)).start();
    }

    boolean error = false;

    String errorMsg = null;

    // wait until every item has finished
    for (int i = 0; i < downloadItems.size(); i++)
    {
      FtpsDownloadItem item = (FtpsDownloadItem) downloadItems.get(i);

      if (item.error())
      {
        error = true;

        errorMsg = item.getErrorMessage();
      }

      if (interrupted())
      {
        abortDownloadThreads();
        break;
      }

      if (item.getConnected())
      {
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {
        }

        i--;
      }
    }

    if (error)
    {
      throw new FtpException(errorMsg);
    }
  }

  Vector downloadItems = new Vector();

  private class FtpsDownloadItem extends Thread
  {
    private Ftps parent = null;

    private Ftps ftp = null;

    private Vector files = null;

    private boolean performChecksum = false;

    private String currentRemoteDir = null;

    private File currentLocalDir = null;

    private boolean connected = true;

    private boolean abortAll = false;

    private boolean error = false;

    private String errorMsg = null;

    private FtpsDownloadItem(Ftps ftp,
                             Vector files,
                             boolean performChecksum,
                             String remoteDir,
                             File localDir)
    {
      parent = ftp;

      this.files = files;

      this.performChecksum = performChecksum;

      this.currentRemoteDir = remoteDir;

      this.currentLocalDir = localDir;

      this.ftp = new Ftps(ftp.getHostname(),
                          ftp.getUsername(),
                          ftp.getPassword());

      this.ftp.setPreserveDownloadTimestamp(ftp.getPreserveDownloadTimestamp());

      this.ftp.setPreserveUploadTimestamp(ftp.getPreserveUploadTimestamp());

      this.ftp.setTimezone(ftp.getTimeZone());

      this.ftp.setConnectionType(ftp.getConnectionType());

      this.ftp.setPassive(ftp.getPassive());

      this.ftp.setPort(ftp.getPort());

      this.ftp.setBlockTransferSize(ftp.getBlockTransferSize());

      this.ftp.setCompression(ftp.getCompression());

      this.ftp.setDataPortRange(ftp.getDataPortStart(), ftp.getDataPortEnd());

      this.ftp.setErrorOnSizeCommand(ftp.getErrorOnSizeCommand());

      this.ftp.setFtpFileParser(ftp.getFtpFileParser());

      this.ftp.setLocalDir(ftp.getLocalDir());

      this.ftp.setLinger(ftp.getLinger());

      this.ftp.setPortAddress(ftp.getPortAddress());

      this.ftp.setProxyAuthentication(ftp.getProxyUsername(),
                                      ftp.getProxyPassword());

      this.ftp.setProxyHost(ftp.getProxyHostname(), ftp.getProxyPort());

      this.ftp.setProxyType(ftp.getProxyType());

      this.ftp.setTimeout(ftp.getTimeout());

      this.ftp.setListeners(ftp.getListeners());

      this.ftp.setContext(ftp.getContext());

      this.ftp.ctxFactory = ftp.ctxFactory;

      this.ftp.certificateListener = ftp.certificateListener;
    }

    public boolean getConnected()
    {
      return connected;
    }

    public void interruptTransfer()
    {
      try
      {
        // allows ftp to return to accepting commands
        ftp.interrupt();
      }
      catch (Exception e)
      {
      }
    }

    public void cancelTransfer()
    {
      try
      {
        // allows ftp to return to accepting commands
        abortAll = true;
        ftp.interrupt();
      }
      catch (Exception e)
      {
      }
    }

    public boolean error()
    {
      return error;
    }

    public String getErrorMessage()
    {
      return errorMsg;
    }

    public void run()
    {
      try
      {
        ftp.connect();

        // The parent holds its lock while it waits for the workers, so its mode is read directly.
        if (parent.mode.getCode() == Ftps.ASCII)
        {
          ftp.setAscii();
        }
        else if (parent.mode.getCode() == Ftps.BINARY)
        {
          ftp.setBinary();
        }
        else if (parent.mode.getCode() == Ftps.AUTO)
        {
          ftp.setAuto(true);
        }

        connected = true;

        Enumeration elements = files.elements();

        while (elements.hasMoreElements() && !abortAll)
        {
          ftp.reset();

          ftp.setDir(currentRemoteDir);

          ftp.setLocalDir(currentLocalDir);

          String fileName = (String) elements.nextElement();

          File tempFile = new File(fileName);

          String relativePath =
              FileTools.getRelativePath(new File(currentRemoteDir), tempFile);

          if (relativePath != null && !relativePath.equals(""))
          {
            checkLocalPath(currentLocalDir, relativePath);
            ftp.setDir(relativePath);
            ftp.setLocalDir(ftp.makeLocalDir(relativePath));
          }

          try
          {
            checkLocalPath(ftp.getLocalDir(), tempFile.getName());

            ftp.download(tempFile.getName());

            File fileDownloaded = new File(ftp.getLocalDir() + "/" +
                                           tempFile.getName());

            if (fileDownloaded.length() > 0)
            {
              if (performChecksum && parent.isFeatureSupported("XCRC"))
              {
                String fileDir = ftp.getDir();

                if (!fileDir.endsWith("/") && !fileDir.endsWith("\\"))
                {
                  fileDir = fileDir + "/";
                }

                if (!ftp.checksum(fileDownloaded, fileDir + tempFile.getName()))
                {
                  throw new FtpException("Checksum returned false");
                }
              }
            }
          }
          catch (FtpException fe)
          {
            if (ftp.interrupted())
            {
              // when asked to abort fail silently 
              continue;
            }
            else
            {
              error = true;
              errorMsg = fe.getMessage();
              Iterator i = listeners.iterator();

              while (i.hasNext())
              {
                FtpListener listener = (FtpListener) i.next();

                if (listener instanceof FtpErrorListener)
                {
                  ((FtpErrorListener) listener)
                      .error(new FtpErrorEvent(this,
                                               tempFile.getName(),
                                               this.currentRemoteDir + "/" +
                                               relativePath,
                                               this.currentLocalDir + File.separator + relativePath + File.separator + tempFile.getName(),
                                               1));
                }
              }
              fe.printStackTrace();
            }
          }
        }
      }
      catch (Exception e)
      {
        error = true;
        errorMsg = e.getMessage();
      }
      finally 
      {
        ftp.disconnect();
        connected = false;
      }
    }
  }

  private HashMap<String,FtpsDownloadItem> downloadHashMap = new HashMap<String,FtpsDownloadItem>();

  public void abortDownloadThreads()
  {
    for (int i = 0; i < downloadItems.size(); i++)
    {
      ((FtpsDownloadItem) downloadItems.get(i)).cancelTransfer();
    }
  }

  /** Stops a single FTP download thread based on its filename.
   * 
   * @param file the filename of the download item to be aborted.
   */
  public void abortDownloadThread(String file)
  {
    FtpsDownloadItem item = downloadHashMap.get(file);

    item.interruptTransfer();
  }

  /**
   * Allows another thread to interrupt this thread.  
   */
  public void interrupt()
  {
    interrupted = true;
  }

  /**
   * Determines whether the transfer was interrupted based on calling 
   * interrupted via a different thread.<br>
   * @return whether the transfer was interrupted.
   */
  public boolean interrupted()
  {
    return interrupted;
  }

  /**
   * Issues a command directly to the remote system and fires a command event.
   * 
   * @param cmd the FTP command to execute
   * @return the response from the server
   * @throws FtpException on error
   */
  public synchronized String issueCommand(String cmd)
      throws FtpException
  {
    Assert.notNull(cmd);

    ensureConnected();

    fireEvent(new FtpCommandEvent(this, cmd));

    return issueCommandCheck(cmd);
  }

  /**
   * Issues a command directly to the remote system.
   * 
   * @param cmd the FTP command to execute
   * @return the response from the server
   * @throws FtpException on error
   */
  public synchronized String issueCommandCheck(String cmd)
      throws FtpException
  {
    Assert.notNull(cmd);

    ensureConnected();

    Response response = client.sendRequest(cmd);

    return response.toString();
  }

  /**
   * Logs into the remote system using the user name and password contained in
   * this object.  This operation is performed automatically during a
   * {@link #connect} if connect(false) wasn't called.
   *
   * @exception IllegalStateException
   */
  public void login()
      throws FtpException
  {
    connectionType.authenticate(client, user, password, account);

    setupFileParser();

    setBinary();
  }

  /**
   * Sends a command to create the specified directory on the remote system.
   * @param newDirectory The directory to create.
   * @throws FtpException if the directory already exists
   */
  public synchronized void makeDir(String newDirectory)
      throws FtpException
  {
    Assert.notNull(newDirectory);

    ensureConnected();

    client.makeDirectory(newDirectory);

    fireEvent(new FtpCreateDirEvent(this, newDirectory, this.path));
  }

  /**
   * Creates the specified path, as a series of directories.
   * @param newDirectory the directory to create
   * @throws FtpException if directory already exists on the remote server
   */
  public synchronized void makeDirRecursive(String newDirectory)
      throws FtpException
  {
    String currentDir = this.path;

    if (newDirectory.indexOf(currentDir) == 0)
    {
      newDirectory = newDirectory.substring(currentDir.length());
    }

    StringTokenizer st = new StringTokenizer(newDirectory, "/");

    while (st.hasMoreElements())
    {
      String path = (String) st.nextElement();

      try
      {
        setDir(path);
      }
      catch (FtpException sd)
      {
        makeDir(path);

        setDir(path);
      }
    }

    setDir(currentDir);
  }

  /**
   * Makes the specified directory on the local file system.
   * @param directoryName The name of the directory to create. May be deeply
   * nested.
   * @return the directory object created locally.
   */
  public synchronized File makeLocalDir(String directoryName)
  {
    Assert.notNull(directoryName);

    File dir = new File(getLocalDir(), directoryName);

    if (!dir.exists())
      dir.mkdirs();

    return dir;
  }

  /**
   * Deletes all files matching the filter.
   * 
   * @param filter the remote name filter for the called files e.g. specify
   * "*.c" to match all files whose extension is ".c".  May not be null.
   * @throws FtpException on error
   */
  public synchronized void mdelete(String filter)
      throws FtpException
  {
    Matcher regex = createRegex(filter);

    Enumeration e = getDirListing();

    while (e.hasMoreElements() && !interrupted())
    {
      FtpFile file = (FtpFile) e.nextElement();

      String filename = file.getFilename();

      if (regex.matches(filename))
      {
        if (file.isDirectory())
        {
          deleteDir(filename);
        }
        else
        {
          deleteFile(filename);
        }
      }
    }
  }

  /**
   * Downloads the remote files described by a <tt>Enumeration</tt> of filenames. 
   * @param fileNames the list of file names to download
   * @throws FtpException on error
   */
  public synchronized void mdownload(Enumeration fileNames)
      throws FtpException
  {
    while (fileNames.hasMoreElements() && !interrupted())
    {
      String file = fileNames.nextElement().toString();

      if (file != null)
      {
        download(file);
      }
    }
  }

  /**
   * Downloads the remote files described by the filter.
   * @param filter The filter for matching files, etc. 
   * e.g. specify "*.c" to match all files whose extension is ".c" . May not be
   * null.
   * @throws FtpException on error
   */
  public synchronized void mdownload(String filter)
      throws FtpException
  {
    Matcher regex = createRegex(filter);

    Enumeration e = getDirListing();

    while (e.hasMoreElements() && !interrupted())
    {
      FtpFile file = (FtpFile) e.nextElement();

      String filename = file.getFilename();

      if (!file.isDirectory() && regex.matches(filename))
      {
        checkLocalPath(getLocalDir(), filename);
        download(filename);
      }
    }
  }

  /**
   * Uploads the local files described in a <tt>Enumeration</tt> of <tt>String</tt>s.
   * @param fileNames the list of file names to upload
   * @throws FtpException on error
   */
  public synchronized void mupload(Enumeration fileNames)
      throws FtpException
  {
    while (fileNames.hasMoreElements() && !interrupted())
    {
      String file = (String) fileNames.nextElement();

      if (file != null)
      {
        upload(file);
      }
    }
  }

  /**
   * Uploads the local files described by the filter.
   * @param filter The filter for matching files, etc. 
   * e.g. specify "*.c" to match all files whose extension is ".c" . May not be
   * null.
   * @throws FtpException on error
   */
  public synchronized void mupload(String filter)
      throws FtpException
  {
    Matcher regex = createRegex(filter);

    File[] files = getLocalDir().listFiles();

    for (int i = 0; i < files.length && !interrupted(); i++)
    {
      if (regex.matches(files[i].getName()))
      {
        upload(files[i]);
      }
    }
  }

  /**
   * Performs no-op to reset idle timeout with remote system.
   * @throws FtpException on error
   */
  public synchronized String noop()
      throws FtpException
  {
    ensureConnected();

    return client.noop().toString();
  }

  /**
   * Reads a single response from the ControlConnection.
   *
   * @return The response.
   * @throws FtpException on error
   */
  public String readResponse()
      throws FtpException
  {
    return client.readResponse().toString();
  }

  /**
   * Removes a listener from this object's set of listeners.<br>
   * 
   * @param listener the listener to unregister
   */
  public void removeFtpListener(FtpListener listener)
  {
    LinkedList listeners = (LinkedList) this.listeners.clone();

    listeners.remove(listener);

    synchronized (this)
    {
      this.listeners = listeners;
    }
  }

  /**
   * Renames a file on the remote system.
   * 
   * @param remoteFile The file you want to rename
   * @param newFile The new name to assign the file
   * @throws FtpException on error
   */
  public synchronized void renameFile(String remoteFile, String newFile)
      throws FtpException
  {
    Assert.notNull(remoteFile);
    Assert.notNull(newFile);

    ensureConnected();

    client.rename(remoteFile, newFile);

    fireEvent(new FtpRenameFileEvent(this, remoteFile, newFile, this.path));
  }

  /**
   * Reset current interrupted value to false
   */
  public void reset()
  {
    interrupted = false;
  }

  /**
   * Either resumes partial or begins download of file that has not been
   * previously downloaded, from off bytes offset to end of file.
   * 
   * @param remoteFile The file you want to download.
   * @param off the point to start the byte transfer
   * @return the download file.
   * @throws FtpException on error
   */
  public synchronized File resumeDownload(String remoteFile, long off)
      throws FtpException
  {
    return resumeDownload(remoteFile, remoteFile, off);
  }

  /**
   * Either resumes partial or begins download of file that has not been
   * previously downloaded, from off bytes offset to end of file.
   * 
   * @param localFile The local destination
   * @param remoteFile The file you want to download.
   * @param off the point to start the byte transfer
   * @return the download file.
   * @throws FtpException on error
   */
  public synchronized File resumeDownload(String localFile,
                                          String remoteFile,
                                          long off)
      throws FtpException
  {
    if (off == 0L)
    {
      return download(localFile, remoteFile);
    }
    else
    {
      File result = new File(getLocalDir(), localFile);

      targetFile = result;

      File tmp = new File(getLocalDir().getAbsolutePath() + File.separator +
                          System.currentTimeMillis() + ".tmp");

      FileOutputStream out = null;

      RandomAccessFile raf = null;

      BufferedInputStream bin = null;

      try
      {
        out = new FileOutputStream(tmp);

        try
        {
          download(out, remoteFile, off);
        }
        catch (FtpException e)
        {
          throw e;
        }

        // copy the downloaded part into the local file at the offset

        raf = new RandomAccessFile(result, "rw");

        raf.seek(off);

        bin = new BufferedInputStream(new FileInputStream(tmp));

        byte[] buffer = new byte[getBlockTransferSize()];

        int read = bin.read(buffer);

        while (read != -1)
        {
          raf.write(buffer, 0, read);
          read = bin.read(buffer);
        }
      }
      catch (IOException e)
      {
        throw new FtpException(e.getMessage(), e);
      }
      finally 
      {
        IOTools.close(out);
        IOTools.close(bin);
        safeClose(raf);
        tmp.delete();
      }

      return result;
    }
  }

  /**
   * Either resumes partial or begins upload of file that has not been
   * previously uploaded, from off bytes offset to end of file.
   * 
   * @param localFile The file you want to upload.
   * @param off the point to start the byte transfer
   * @throws FtpException on error
   */
  public synchronized void resumeUpload(File localFile, long off)
      throws FtpException
  {
    resumeUpload(localFile, localFile.getName(), off);
  }

  /**
   * Either resumes partial or begins upload of file that has not been
   * previously uploaded, from off bytes offset to end of file.
   * 
   * @param localFile The file you want to upload.
   * @param remoteFile The name of the remote file to be uploaded
   * @param off the point to start the byte transfer
   * @throws FtpException on error
   */
  public synchronized void resumeUpload(File localFile, String remoteFile, long off)
      throws FtpException
  {
    Assert.notNull(localFile);

    ensureConnected();

    targetFile = localFile;

    long length = localFile.length() - off;

    InputStream in = getInputStream(localFile);

    Socket data = null;

    OutputStream out = null;

    boolean error = false;

    try
    {
      in.skip(off);

      prepareDataConnection();

      client.restart(Long.toString(off));

      data = client.store(remoteFile);

      out = data.getOutputStream();

      upload(in, out, remoteFile, length, off);
    }
    catch (FtpException e)
    {
      error = true;

      throw e;
    }
    catch (IOException e)
    {
      error = true;

      throw new FtpException(e.getMessage(), e);
    }
    finally 
    {
      IOTools.close(in);
      IOTools.close(out);
      IOTools.close(data);

      readLastResponse();

      try
      {
        if (!error && getPreserveUploadTimestamp() && !interrupted())
        {
          if (!isConnected())
          {
            connect();

            reset();
          }

          Date date = new Date(localFile.lastModified());

          setFileTimestamp(remoteFile, date);

          getDebugStream().println("Timestamp of remote file " + remoteFile +
                                   " changed successfully. [" +
                                   date.toString() + "]");
        }
      }
      catch (FtpException fe)
      {
        getDebugStream().println("Timestamp of remote file " + remoteFile +
                                 " could not be changed.");
      }
    }
  }

  /**
   * Either resumes partial or begins upload of file that has not been
   * previously uploaded, from off bytes offset to end of file.
   * 
   * @param localFile The file you want to upload.
   * @param off the point to start the byte transfer
   * @throws FtpException on error
   */
  public synchronized void resumeUpload(String localFile, long off)
      throws FtpException
  {
    resumeUpload(localFile, localFile, off);
  }

  /**
   * Either resumes partial or begins upload of file that has not been
   * previously uploaded, from off bytes offset to end of file.
   * 
   * @param localFile The file you want to upload.
   * @param remoteFile The name of the remote file to be uploaded
   * @param off the point to start the byte transfer
   * @throws FtpException on error
   */
  public synchronized void resumeUpload(String localFile, String remoteFile, long off)
      throws FtpException
  {
    resumeUpload(new File(getLocalDir(), localFile), remoteFile, off);
  }

  /**
   * Uploads the specified file in the specified mode. The
   * method stores the file with the same filename as the original file.
   * 
   * @param localFile The file to upload
   * @param remoteFile The name of the remote file to be uploaded
   * @param append If true the data outputted to this stream will be appended to
   * the end of the remote file.
   * @throws FtpException on error
   */
  public synchronized void upload(File localFile,
                                  String remoteFile,
                                  boolean append)
      throws FtpException
  {
    boolean error = false;

    if (!localFile.isFile())
    {
      uploadDir(localFile);
    }
    else
    {
      InputStream in = getInputStream(localFile);

      String remoteDirectory = getDir();

      try
      {
        targetFile = localFile;

        upload(in, remoteFile, append, localFile.length(), 0, false);
      }
      catch (FtpException e)
      {
        error = true;

        throw e;
      }
      finally 
      {
        IOTools.close(in);

        try
        {
          if (!error && getPreserveUploadTimestamp() && !interrupted())
          {
            if (!isConnected())
            {
              //continue logging into same directory
              connect();

              reset();

              setDir(remoteDirectory);
            }

            Date date = new Date(localFile.lastModified());

            setFileTimestamp(remoteFile, date);

            getDebugStream().println("Timestamp of remote file " + remoteFile +
                                     " changed successfully. [" +
                                     date.toString() + "]");
          }
        }

        catch (FtpException fe)
        {
          try
          {
            Date date = new Date(localFile.lastModified());

            setFileModificationTime(remoteFile, date);

            getDebugStream().println("Timestamp of remote file " + remoteFile +
                                     " changed successfully. [" +
                                     date.toString() + "]");
          }
          catch (FtpException ie)
          {
            getDebugStream().println("Timestamp of remote file " + remoteFile +
                                     " could not be changed.");
          }
        }

      }
    }
  }

  /**
   * Uploads the specified file in the specified mode. The
   * method stores the file with the same filename as the original file.
   * 
   * @param localFile The file to upload
   * @param append If true the data outputted to this stream will be appended to
   * the end of the remote file.
   * @throws FtpException on error
   */
  public synchronized void upload(File localFile, boolean append)
      throws FtpException
  {
    upload(localFile, localFile.getName(), append);
  }

  /**
   * Uploads the specified file in the specified mode. The method stores the file
   * with the same filename as the original file.
   *
   * @param localFile The file to upload.
   * @param remoteFile The name the file should have on the remote system.
   * @throws FtpException on error
   */
  public synchronized void upload(File localFile, String remoteFile)
      throws FtpException
  {
    upload(localFile, remoteFile, false);
  }

  /**
   * Uploads the specified file in the specified mode. The
   * method stores the file with the same filename as the original file.
   * 
   * @param localFile The file to upload
   * @throws FtpException on error
   */
  public synchronized void upload(File localFile)
      throws FtpException
  {
    upload(localFile, false);
  }

  /**
   * Uploads the specified file using the given temporary extension and renames it to
   * its true extension once this upload is complete. If this upload fails the
   * file will remain as the file bearing the temporary extension.<br>
   *
   * @param tempExtension the temporary extension. If the tempExtension is empty
   * or null the file will be uploaded just as if upload(File, boolean)
   * had been invoked.
   * @param localFile the file to upload
   * @throws FtpException on error
   */
  public synchronized void upload(String tempExtension, File localFile)
      throws FtpException
  {
    if (StringTools.isValidString(tempExtension))
    {
      String remoteFileName;

      if (tempExtension.startsWith("."))
      {
        remoteFileName = localFile.getName() + tempExtension;
      }
      else
      {
        remoteFileName = localFile.getName() + "." + tempExtension;
      }

      String remoteDirectory = getDir();

      upload(localFile, remoteFileName);

      if (!isConnected())
      {
        //continue logging into same directory
        connect();

        reset();

        setDir(remoteDirectory);
      }

      if (!interrupted)
      {
        String newFileName = localFile.getName();

        try
        {
          // Before overwriting file, get rid of any old one.
          deleteFile(newFileName);
        }
        catch (FtpException e)
        {
          // Nothing there to delete, so do nothing.
        }

        try
        {
          renameFile(remoteFileName, newFileName);
        }
        catch (FtpException e)
        {
          throw e;
        }
      }
    }
    else
    {
      upload(localFile, false);
    }
  }

  /**
   * Uploads the specified file in the specified mode. The
   * method stores the file with the same filename as the original file.
   * 
   * @param localFile The file to upload
   * @param remoteFile the destination file name
   * @param append If true the data outputted to this stream will be appended to
   * the end of the remote file.
   * @throws FtpException on error
   */
  public synchronized void upload(String localFile,
                                  String remoteFile,
                                  boolean append)
      throws FtpException
  {
    upload(new File(getLocalDir(), localFile), remoteFile, append);
  }

  /**
   * Uploads the specified file in the specified mode.  The method stores that
   * file with the same filename as the original file.
   * @param localFile The file to upload
   * @param remoteFile the destination file name
   * @throws FtpException on error
   */
  public synchronized void upload(String localFile, String remoteFile)
      throws FtpException
  {
    upload(localFile, remoteFile, false);
  }

  /**
   * Upload the specified file in the specified mode. The
   * method stores the file using the same filename as the original file.
   * 
   * @param localFile The file to upload
   * @param append If true the data outputted to this stream will be appended to
   * the end of the remote file.
   * @throws FtpException on error
   */
  public synchronized void upload(String localFile, boolean append)
      throws FtpException
  {
    upload(localFile, localFile, append);
  }

  /**
   * Upload the specified file in the specified mode. The
   * method stores the file using the same filename as the original file.
   * @param localFile The file to upload
   * @throws FtpException on error
   */
  public synchronized void upload(String localFile)
      throws FtpException
  {
    upload(localFile, false);
  }

  /**
   * Uploads data from the given <tt>byte</tt> array into the specified remote file. 
   * 
   * @param data the data to upload
   * @param append If true the data outputted to this stream will be appended to
   * the end of the remote file.
   * @throws FtpException on error
   */
  public synchronized void upload(byte[] data, String filename, boolean append)
      throws FtpException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(data);

    upload(in, filename, append, data.length, 0, false);
  }

  /**
   * Uploads data from the given <tt>byte</tt> array into the specified remote file. 
   * @param data the data to upload
   * @throws FtpException on error
   */
  public synchronized void upload(byte[] data, String filename)
      throws FtpException
  {
    upload(data, filename, false);
  }

  /**
   * Uploads the given <tt>InputStream</tt> into the specified remote file. 
   * 
   * @param in The input stream which will be used to stream the uploaded 
   * @param append If true the data outputted to this stream will be appended to
   * the end of the remote file.
   * @param filename the remote file name
   * @throws FtpException on error
   */
  public synchronized void upload(InputStream in,
                                  String filename,
                                  boolean append)
      throws FtpException
  {
    int available = -1;

    try
    {
      available = in.available();
    }
    catch (IOException ioe)
    {
      available = -1;
    }

    upload(in, filename, append, available, 0, false);
  }

  /**
   * Uploads the specified stream to the remote system.  This stream must be
   * closed by the caller.
   *
   * @param in the data to upload.  This stream must be
   * closed by the caller.
   * @param filename The name the file should have on the remote system.
   * @throws FtpException on error
   */
  public synchronized void upload(InputStream in, String filename)
      throws FtpException
  {
    upload(in, filename, false);
  }

  /**
   * Uploads the specified directory and all of its children.
   * @param localDir the directory to upload
   * @throws FtpException on error
   */
  public synchronized void uploadDir(File localDir)
      throws FtpException
  {
    uploadDir(localDir, null);
  }

  /**
   * Uploads the specified directory and all of its children.
   * @param localDir the directory to upload
   * @param tempExtension the extension to be used for the temporary filename to
   * which the file is uploaded to, then once its upload is complete it will be
   * renamed to its true extension.
   * @throws FtpException on error
   */
  public synchronized void uploadDir(File localDir, String tempExtension)
      throws FtpException
  {
    Assert.notNull(localDir);

    Assert.isTrue(localDir.isDirectory(), "bad directory: " + localDir);

    Assert.isTrue(localDir.exists(), "bad directory: " + localDir);

    // hide "directory exists" exception and continue

    try
    {
      makeDir(localDir.getName());
    }
    catch (FtpException e)
    {
    }

    String curRemoteDir = this.path;

    setDir(localDir.getName());

    File curLocalDir = getLocalDir();

    setLocalDir(localDir);

    try
    {
      Enumeration files = getLocalDirListing();

      while (files.hasMoreElements() && !interrupted())
      {
        File file = (File) files.nextElement();

        if (file.isFile())
        {
          upload(tempExtension, file);
        }
        else if (!isCurrentOrParentDir(file))
        {
          uploadDir(file, tempExtension);
        }
      }
    }
    finally 
    {
      setDir(curRemoteDir);

      setLocalDir(curLocalDir);

      try
      {
        if (getPreserveUploadTimestamp())
        {
          if (!isConnected())
          {
            connect();

            reset();
          }

          Date date = new Date(localDir.lastModified());

          setFileTimestamp(localDir.getName(), date);

          logger.fine("Timestamp of remote directory " +
                             localDir.getName() + " changed successfully. [" +
                             date.toString() + "]");
        }
      }
      catch (Exception e2)
      {
        logger.fine("Timestamp of remote directory " + localDir.getName() +
                           " could not be changed");
      }
    }
  }

  /**
   * Uploads the specified directory and all of its children.
   * @param localDir the directory to upload
   * @param retryLimit The maximum allowed number of transfer attempts to be performed
   * @param performChecksum <tt>true</tt> to perform checksum validation, <tt>false</tt>.
   * @throws FtpException on error
   */
  public synchronized void uploadDir(File localDir, int retryLimit, boolean performChecksum)
      throws FtpException
  {
    uploadDir(localDir, retryLimit, performChecksum, null);
  }

  /**
   * Uploads the specified directory and all of its children.
   * @param localDir the directory to upload
   * @param retryLimit The maximum allowed number of transfer attempts to be performed
   * @param performChecksum <tt>true</tt> to perform checksum validation, <tt>false</tt>.
   * @param tempExtension the extension to be used for the temporary filename to
   * which the file is uploaded to, then once its upload is complete it will be
   * renamed to its true extension.
   * @throws FtpException on error
   */
  public synchronized void uploadDir(File localDir,
                                     int retryLimit,
                                     boolean performChecksum,
                                     String tempExtension)
      throws FtpException
  {
    uploadDir(localDir, retryLimit, 0, performChecksum, tempExtension);
  }

  /**
   * Uploads the specified directory using a specified number of threads at
   * the same time to complete the transfer and with the specified checksum 
   * validation option.
   * Note that it is up to the server administrator to set limits to the
   * number of connections per user. Setting a thread count value greater than
   * the FTP server is configured to handle may produce unexpected results.
   * @param localDir directory to be uploaded
   * @param retryLimit the number times to retry file transfers if it fails
   * @param performChecksum perform a checksum after each file transfer if 
   *                        supported
   * @param threadCount number of THREADS/SOCKETS to open at the same time
   * @throws FtpException on error
   */
  public synchronized void uploadDir(File localDir,
                                     int retryLimit,
                                     boolean performChecksum,
                                     String tempExtension,
                                     int threadCount)
      throws FtpException
  {
    uploadDir(localDir,
              retryLimit,
              0,
              performChecksum,
              tempExtension,
              threadCount);
  }

  /**
   * Creates the directory structure based on the files and directories
   * contained in and under the vector <tt>emptyDirList</tt> and into
   * <tt>home</tt> where <tt>home</tt> is the root directory
   * @param emptyDirList vector of files and directories
   * @param home directory
   * @throws FtpException on error
   */

  private void makeEmptyDir(Vector emptyDirList, File home)
      throws FtpException
  {
    try
    {
      Enumeration e = emptyDirList.elements();

      String currentPath = getDir();

      if (!currentPath.endsWith("/") && !currentPath.endsWith("\\"))
      {
        currentPath = currentPath + "/";
      }

      while (e.hasMoreElements())
      {
        String dirName = (String) e.nextElement();

        File file = new File(dirName);

        String relative = FileTools.getRelativePath(home, file, false);

        makePath(relative);

        setDir(currentPath);
      }
    }

    catch (IOException exception)
    {
      throw new FtpException(exception.getMessage());
    }
  }

  /** Upload the specified directory and with the specified checksum 
   * validation option.
   * @param localDir directory to be uploaded
   * @param retryLimit the number times to retry file transfers if it fails
   * @param performChecksum perform a checksum after each file transfer if 
   *                        supported
   * @throws FtpException on error
   */

  public synchronized void uploadDir(File localDir,
                                     int retryLimit,
                                     int retryInterval,
                                     boolean performChecksum,
                                     String tempExtension,
                                     int threadCount)
      throws FtpException
  {
    if ((threadCount == 0) || (threadCount == 1))
    {
      uploadDir(localDir,
                retryLimit,
                retryInterval,
                performChecksum,
                tempExtension);
    }
    else if (threadCount < 0)
    {
      throw new FtpException
          ("Illegal thread count value : " + threadCount +
           ". Must be greater than zero.");
    }
    else
    {
      String lastCurrentDir = getDir();

      if (!localDir.exists())
      {
        throw new FtpException("Local file or directory " +
                               localDir.getAbsolutePath() +
                               " does not exist.");
      }

      boolean success = false;

      try
      {
        makeDir(localDir.getName());
      }
      catch (FtpException sd)
      {
        // if directory exist, continue
      }

      setDir(localDir.getName());

      File lastLocalDir = getLocalDir();

      setLocalDir(localDir);

      Vector fileList = FileTools.listFiles(localDir);

      String currentRemoteDir = getDir();

      Vector emptyDirList = FileTools.getEmptyDirList(localDir);

      makeEmptyDir(emptyDirList, localDir);

      for (int i = 0; i <= retryLimit && !interrupted(); i++)
      {
        try
        {
          uploadDir(currentRemoteDir,
                    performChecksum,
                    tempExtension,
                    fileList,
                    localDir,
                    threadCount);

          success = true;
        }
        catch (Exception e)
        {
          abortUploadThreads();

          if (i >= retryLimit)
          {
            throw new FtpException(e.getMessage());
          }
          else if (i < retryLimit)
          {
            try
            {
              Thread.sleep(retryInterval * 1000);
            }
            catch (InterruptedException ie)
            {
            }

            disconnect();

            connect();
          }
        }

        if (success)
        {
          setDir(lastCurrentDir);
          setLocalDir(lastLocalDir);
          break;
        }
      }
    }
  }

  /**
   * Uploads the listed files, spreading them over the given number of
   * threads, and waits until all threads are done.
   * @param currentRemoteDir the current directory on the remote system
   * @param performChecksum perform a checksum after each file transfer if 
   *                        supported
   * @param tempExtension the temporary extension to name newly uploaded files
   * @param fileList files in the directory of interest.
   * @param localDir the current directory on the local system that we are 
   * uploading.
   * @param threadCount number of threads to use
   * @exception FtpException on error
   */
  private void uploadDir(String currentRemoteDir,
                         boolean performChecksum,
                         String tempExtension,
                         Vector fileList,
                         File localDir, int threadCount)
      throws FtpException, IOException
  {
    uploadItems.clear();

    uploadHashMap.clear();

    int totalFiles = fileList.size();

    int totalThreads = threadCount;

    Vector threadMap = new Vector();

    for (int i = 0; i < totalThreads; i++)
    {
      threadMap.add(new Vector());
    }

    int j = 0;

    for (int i = 0; i < totalFiles; i++)
    {
      if (j >= threadMap.size())
      {
        j = 0;
      }

      Vector thread = (Vector) threadMap.get(j);

      thread.add(fileList.get(i));

      threadMap.setElementAt(thread, j++);
    }

    for (int i = 0; i < threadMap.size(); i++)
    {
      Vector files = (Vector) threadMap.get(i);

      if (files.size() != 0)
      {
        FtpsUploadItem item = new FtpsUploadItem(this,
               tempExtension,
               files,
               currentRemoteDir,
               localDir,
               performChecksum);

        uploadItems.add(item);

        for (int index = 0; index < files.size(); index++)
        {
          uploadHashMap.put(files.get(index).toString(), item);
        }
      }
    }

    for (int i = 0; i < uploadItems.size(); i++)
    {
      ((FtpsUploadItem) uploadItems.get(i)).start();
    }

    boolean error = false;

    String errorMsg = null;

    for (int i = 0; i < uploadItems.size(); i++)
    {
      FtpsUploadItem item = (FtpsUploadItem) uploadItems.get(i);

      if (item.error())
      {
        error = true;

        errorMsg = item.getErrorMessage();
      }

      if (interrupted())
      {
        abortUploadThreads();
        break;
      }

      if (item.getConnected())
      {
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {
        }

        i--;
      }
    }

    if (error)
    {
      throw new FtpException(errorMsg);
    }
  }

  private Vector uploadItems = new Vector();

  private HashMap<String,FtpsUploadItem> uploadHashMap = new HashMap<String,FtpsUploadItem>();

  /** Stops a single FTP upload thread based on its filename.
   * 
   * @param file The filename of the upload item to be aborted.
   */
  public void abortUploadThread(String file)
  {
    FtpsUploadItem item = uploadHashMap.get(file);

    item.interruptTransfer();
  }

  public void abortUploadThreads()
  {
    for (int i = 0; i < uploadItems.size(); i++)
    {
      ((FtpsUploadItem) uploadItems.get(i)).cancelTransfer();
    }

  }

  private class FtpsUploadItem extends Thread
  {
    private Ftps parent = null;

    private Ftps ftp = null;

    private String extension = null;

    private Vector files = null;

    private String currentRemoteDir = null;

    private boolean connected = true;

    private File currentFile = null;

    private File localDir = null;

    private boolean performChecksum = false;

    private boolean abortAll = false;

    private boolean error = false;

    private String errorMsg = null;

    private FtpsUploadItem(Ftps ftp,
                           String extension,
                           Vector files,
                           String remoteDir,
                           File localDir,
                           boolean performChecksum)
    {
      parent = ftp;

      this.extension = extension;

      this.files = files;

      this.currentRemoteDir = remoteDir;

      this.localDir = localDir;

      this.performChecksum = performChecksum;

      this.ftp = new Ftps(ftp.getHostname(),
                          ftp.getUsername(),
                          ftp.getPassword());

      this.ftp.setTimezone(ftp.getTimeZone());

      this.ftp.setPreserveDownloadTimestamp(ftp.getPreserveDownloadTimestamp());

      this.ftp.setPreserveUploadTimestamp(ftp.getPreserveUploadTimestamp());

      this.ftp.setPassive(ftp.getPassive());

      this.ftp.setPort(ftp.getPort());

      this.ftp.setBlockTransferSize(ftp.getBlockTransferSize());

      this.ftp.setCompression(ftp.getCompression());

      this.ftp.setConnectionType(ftp.getConnectionType());

      this.ftp.setDataPortRange(ftp.getDataPortStart(), ftp.getDataPortEnd());

      this.ftp.setErrorOnSizeCommand(ftp.getErrorOnSizeCommand());

      this.ftp.setFtpFileParser(ftp.getFtpFileParser());

      this.ftp.setLocalDir(ftp.getLocalDir());

      this.ftp.setLinger(ftp.getLinger());

      this.ftp.setPortAddress(ftp.getPortAddress());

      this.ftp.setProxyAuthentication(ftp.getProxyUsername(),
                                      ftp.getProxyPassword());

      this.ftp.setProxyHost(ftp.getProxyHostname(), ftp.getProxyPort());

      this.ftp.setProxyType(ftp.getProxyType());

      this.ftp.setTimeout(ftp.getTimeout());

      this.ftp.setListeners(ftp.getListeners());

      this.ftp.setContext(ftp.getContext());

      this.ftp.ctxFactory = ftp.ctxFactory;

      this.ftp.certificateListener = ftp.certificateListener;
    }

    public boolean getConnected()
    {
      return connected;
    }

    public void interruptTransfer()
    {
      try
      {
        // allows ftp to return to accepting commands
        ftp.interrupt();
      }
      catch (Exception e)
      {
      }
    }

    public void cancelTransfer()
    {
      try
      {
        // allows ftp to return to accepting commands
        abortAll = true;
        ftp.interrupt();
      }
      catch (Exception e)
      {
      }
    }

    public boolean error()
    {
      return error;
    }

    public String getErrorMessage()
    {
      return errorMsg;
    }

    public void run()
    {
      try
      {
        ftp.connect();

        if (ftp.getMode() == Ftps.ASCII)
        {
          ftp.setAscii();
        }
        else if (ftp.getMode() == Ftps.BINARY)
        {
          ftp.setBinary();
        }
        else if (ftp.getMode() == Ftps.AUTO)
        {
          ftp.setAuto(true);
        }

        connected = true;

        Enumeration elements = files.elements();

        while (elements.hasMoreElements() && !abortAll)
        {
          ftp.reset();

          ftp.setDir(currentRemoteDir);

          String fileName = (String) elements.nextElement();

          currentFile = new File(fileName);

          String relativePath = "";

          relativePath = FileTools.getRelativePath(this.localDir, currentFile);

          if (relativePath != null && !relativePath.equals(""))
          {
            ftp.makePath(relativePath);
          }
          else
          {
            relativePath = currentRemoteDir;
          }

          if (currentFile.isFile())
          {
            try
            {
              ftp.upload(extension, currentFile);

              if (currentFile.length() != 0)
              {
                if (performChecksum && parent.isFeatureSupported("XCRC"))
                {
                  String fileDir = ftp.getDir();

                  if (!fileDir.endsWith("/") && !fileDir.endsWith("\\"))
                  {
                    fileDir = fileDir + "/";
                  }

                  if (!ftp.checksum(currentFile, fileDir + currentFile.getName()))
                  {
                    throw new FtpException("Checksum returned false");
                  }
                }
              }
            }
            catch (FtpException fe)
            {
              if (ftp.interrupted())
              {
                continue;
              }
              else
              {
                error = true;

                errorMsg = fe.getMessage();
                Iterator i = listeners.iterator();

                while (i.hasNext())
                {
                  FtpListener listener = (FtpListener) i.next();

                  if (listener instanceof FtpErrorListener)
                  {
                    ((FtpErrorListener) listener)
                        .error(new FtpErrorEvent(this,
                           this.currentFile.getName(),
                           ftp.getDir(),
                           this.currentFile.getPath(),
                           0));
                  }
                }

                fe.printStackTrace();
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        error = true;
        errorMsg = e.getMessage();
      }
      finally 
      {
        ftp.disconnect();
        connected = false;
      }
    }
  }

  /**
   * Gets the recursive count of directory contents beginning with the current
   * remote directory.
   * This method provides a better option than the <tt>getDirListing</tt>, 
   * commands because it does not accidentally cause an out of memory exception 
   * on the heap.
   * @param directory the current remote directory we wish to get the recursive 
   * (depthwise) listing for.
   * @return the recursive count of directory contents beginning with from the 
   * current remote directory - 
   * <tt>directory</tt>.
   */
  public synchronized int getRecursiveDirectoryFileCount(String directory)
  {
    int count = 0;

    try
    {
      String oldCurrentDir = getDir();

      setDir(directory);

      count = getRemoteFileList("").size();

      setDir(oldCurrentDir);

      return count;
    }
    catch (FtpException se)
    {
      return count;
    }
  }

  /**
   * Gets the recursive size (in bytes) of the directory contents beginning with 
   * the current remote directory.
   * This method provides a better option than the <tt>getDirListing</tt>, 
   * commands because it does not accidentally cause an out of memory exception 
   * on the heap.
   * @param directory the current remote directory we wish to get the recursive 
   * (depthwise) listing for.
   * @return the recursive size (in bytes) of directory contents beginning with 
   * the current remote directory - 
   * <tt>directory</tt>.
   */
  public synchronized long getRecursiveDirectorySize(String directory)
  {
    long size = 0;

    try
    {
      String oldCurrentDir = getDir();

      setDir(directory);

      Vector listing = getRemoteFileList("");

      for (int i = 0; i < listing.size(); i++)
      {
        size = size + getFilesize(listing.elementAt(i).toString());
      }

      setDir(oldCurrentDir);

      return size;
    }
    catch (FtpException se)
    {
      return size;
    }
  }

  /**
   * Uploads the specified directory and all of its children.
   * @param localDir the directory to upload
   * @param retryLimit The maximum allowed number of transfer attempts to be 
   * performed
   * @param performChecksum <tt>true</tt> to perform checksum validation, 
   * <tt>false</tt>.
   * @param tempExtension the extension to be used for the temporary filename to
   * which the file is uploaded to, then once its upload is complete it will be
   * renamed to its true extension.
   * @throws FtpException on error
   */
  public synchronized void uploadDir(File localDir,
                                     int retryLimit,
                                     int retryInterval,
                                     boolean performChecksum,
                                     String tempExtension)
      throws FtpException
  {
    Assert.notNull(localDir);

    Assert.isTrue(localDir.isDirectory(), "bad directory: " + localDir);

    Assert.isTrue(localDir.exists(), "bad directory: " + localDir);

    String lastCurrentDir = this.path;

    boolean success = false;

    try
    {
      makeDir(localDir.getName());
    }

    catch (FtpException sd)
    {
      // if directory exist, continue
    }

    setDir(localDir.getName());

    File lastLocalDir = getLocalDir();

    setLocalDir(localDir);

    Vector fileList = FileTools.listFiles(localDir);

    Vector emptyDirList = FileTools.getEmptyDirList(localDir);

    makeEmptyDir(emptyDirList, localDir, path);

    String currentRemoteDir = this.path;

    for (int i = 0; i <= retryLimit && !interrupted(); i++)
    {
      try
      {
        uploadDir(currentRemoteDir,
                  performChecksum,
                  tempExtension,
                  fileList,
                  localDir);

        success = true;
      }
      catch (Exception e)
      {
        if (i >= retryLimit)
        {
          throw new FtpException(e.getMessage());
        }

        try
        {
          Thread.sleep(retryInterval * 1000);
        }
        catch (InterruptedException e1)
        {
        }

        disconnect();

        connect();
      }

      if (success)
      {
        setDir(lastCurrentDir);
        setLocalDir(lastLocalDir);
        break;
      }

    }

  }

  /**
   * Uploads the listed files one by one, removing each from the list once
   * it has been transferred.
   * @param currentRemoteDir the current directory on the remote system
   * @param performChecksum perform a checksum after each file transfer if
   * supported
   * @param tempExtension the temporary extension to name newly uploaded files
   * @param fileList files to upload
   * @param localDir the local directory being uploaded
   * @throws FtpException on error
   * @throws IOException if error occurs during the transfer
   */

  private void uploadDir(String currentRemoteDir,
                         boolean performChecksum,
                         String tempExtension,
                         Vector fileList,
                         File localDir)
      throws FtpException, IOException
  {
    while (fileList.size() > 0 && !interrupted())
    {
      String fileName = (String) fileList.elementAt(0);

      File file = new File(fileName);

      String relativePath = FileTools.getRelativePath(localDir, file);

      String absolutePath = getAbsolutePath(currentRemoteDir, relativePath);

      if (relativePath != null && !relativePath.equals(""))
      {
        try
        {
          setDir(absolutePath);
        }
        catch (Exception e)
        {
          setDir(currentRemoteDir);
          makePath(relativePath);
        }
      }
      else
      {
        relativePath = currentRemoteDir;
      }

      if (file.isFile())
      {
        upload(tempExtension, file);

        if (file.length() != 0)
        {
          if (performChecksum && isFeatureSupported("XCRC"))
          {
            String fileDir = this.path;

            if (!fileDir.endsWith("/") && !fileDir.endsWith("\\"))
            {
              fileDir = fileDir + "/";
            }

            if (!checksum(file, fileDir + file.getName()))
            {
              throw new FtpException("Checksum returned false");
            }
          }
        }
      }

      fileList.remove(fileName);
    }
  }

  private String getAbsolutePath(String currentRemoteDir, String relativePath)
  {
    if (currentRemoteDir.endsWith("/"))
    {
      return currentRemoteDir + relativePath;
    }
    else
    {
      return currentRemoteDir + "/" + relativePath;
    }
  }

  private boolean isMatchingPath(String path1, String path2)
  {
    if (path1.equals(path2))
    {
      return true;
    }
    else if (path1.endsWith("/") && !path2.endsWith("/"))
    {
      if (path1.substring(0, path1.lastIndexOf("/")).equals(path2))
      {
        return true;
      }

      return false;
    }
    else if (path2.endsWith("/") && !path1.endsWith("/"))
    {
      if (path2.substring(0, path2.lastIndexOf("/")).equals(path1))
      {
        return true;
      }

      return false;
    }

    return false;
  }

  /**
   * Uploads the given <tt>fileName</tt> into the current remote directory 
   * using a unique filename as specified by the RFC 959. 
   * 
   * @param fileName The name of the local file to upload.
   * @return The unique filename of the uploaded file.
   * @throws FtpException on error
   */
  public synchronized String uploadUnique(String fileName)
      throws FtpException
  {
    return uploadUnique(new File(fileName));
  }

  /**
   * Uploads the specified file using a unique filename as specified by the RFC 
   * 959.
   *
   * @param fileName The name of the file you want to upload.
   * @param useFilenameAsSeed Asks the server to use this filename as a seed for 
   * the unique filename 
   * @return The unique filename of the uploaded file.
   */
  public synchronized String uploadUnique(String fileName, boolean useFilenameAsSeed)
      throws FtpException
  {
    return uploadUnique(new File(fileName), useFilenameAsSeed);
  }

  /**
   * Uploads the specified file using a unique filename as specified by the RFC 
   * 959.
   *
   * @param localFile The file you want to upload.
   *
   * @return The unique filename of the uploaded file.
   */
  public synchronized String uploadUnique(File localFile)
      throws FtpException
  {
    return uploadUnique(localFile, true);
  }

  /**
   * Uploads the specified file using a unique filename as specified by the RFC 
   * 959.
   *
   * @param localFile The file you want to upload.
   * @param useFilenameAsSeed Asks the server to use this filename as a seed for 
   * the unique filename 
   * @return The unique filename of the uploaded file.
   */
  public synchronized String uploadUnique(File localFile, boolean useFilenameAsSeed)
      throws FtpException
  {
    InputStream in = getInputStream(localFile);

    if (useFilenameAsSeed)
    {
      return uploadUnique(in, localFile.getName());
    }
    else
    {
      return uploadUnique(in, null);
    }
  }

  /**
   * Uploads the given <tt>InputStream</tt> using a unique filename as specified by 
   * the RFC 959.
   * 
   * @param in The input stream which will be used to stream the uploaded 
   * @param filename the remote file name
   * @return The unique filename of the uploaded  file
   * @throws FtpException on error
   */
  public synchronized String uploadUnique(InputStream in, String filename)
      throws FtpException
  {
    return upload(in, filename, false, 0, 0, true);
  }

  protected void fireEvent(FtpEvent ev)
  {
    Iterator i = listeners.iterator();

    while (i.hasNext())
    {
      FtpListener listener = (FtpListener) i.next();

      ev.accept(listener);
    }
  }

  private synchronized boolean hasListeners()
  {
    return listeners.size() > 0;
  }

  /**
   * Whether the file specified is the current (.) or parent (..) directory
   * @param file the file to test
   * @return true if it is the current (.) or parent (..) directory
   */
  private static boolean isCurrentOrParentDir(File file)
  {
    return isCurrentOrParentDir(file.getName());
  }

  /**
   * Whether the file specified is the current (.) or parent (..) directory
   * @param file the file to test
   * @return true if it is the current (.) or parent (..) directory
   */
  private static boolean isCurrentOrParentDir(FtpFile file)
  {
    return isCurrentOrParentDir(file.getFilename());
  }

  private static boolean isCurrentOrParentDir(String dirName)
  {
    return dirName.equals(Ftps.CURRENT_DIR) || dirName.equals(Ftps.UP_DIR);
  }

  /**
   * Returns the name of the specified directory, from the specified path.
   * 
   * @param path is the path to a particular directory, optionally quoted.
   *
   * @return the last element of the path, without any trailing path separator.
   * A path of just "/" or "\" is returned as is.
   */
  private static String getDirectoryName(String path)
  {
    path = path.trim();
    if (path.startsWith("\""))
    {
      path = path.substring(1, path.lastIndexOf("\""));
    }

    if (path.equals("/") || path.equals("\\"))
    {
      return path;
    }

    if (path.endsWith("/") || path.endsWith("\\"))
    {
      path = path.substring(0, path.length() - 1);
    }

    if (path.indexOf("/") != -1)
    {
      return path.substring(path.lastIndexOf("/") + 1);
    }
    else if (path.indexOf("\\") != -1)
    {
      return path.substring(path.lastIndexOf("\\") + 1);
    }
    else
    {
      return path;
    }
  }

  /**
   * Gets an <tt>InputStream</tt> to the specified file.
   * @throws FtpException on error
   */
  private static InputStream getInputStream(File f)
      throws FtpException
  {
    try
    {
      return Files.newInputStream(f.toPath());
    }
    catch (Exception e)
    {
      throw new FtpException(e);
    }
  }

  /**
   * Gets an <tt>OutputStream</tt> to the specified file. 
   *
   * @param f the file to get an OutputStream to
   * @throws FtpException on error
   */
  private static OutputStream getOutputStream(File f)
      throws FtpException
  {
    try
    {
      return new FileOutputStream(f);
    }
    catch (Exception e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  /**
   * Whether the directory is considered to be empty (excluding the current (.)
   * and parent (..) directory)
   * @param file directory to check
   * @return true only if there are no files inside that directory
   * @throws FtpException on error
   */
  private boolean isEmptyDir(FtpFile file)
      throws FtpException
  {
    boolean empty = true;

    String lastDir = path;

    setDir(file.getFilename());

    Enumeration e = getDirListing();

    while (e.hasMoreElements())
    {
      FtpFile current = (FtpFile) e.nextElement();

      if (!isCurrentOrParentDir(current))
      {
        empty = false;
        break;
      }
    }

    setDir(lastDir);

    return empty;
  }

  /**
   * Computes the local checksum of the given data.
   * 
   * @param in The data of the file that has been uploaded.
   * @return the local checksum
   */
  private String getLocalChecksum(InputStream in)
      throws FtpException
  {
    try
    {
      return Long.toHexString(new CRCComputer().compute(in, in.available()));
    }
    catch (Exception e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  /**
   * Computes the local checksum of the given file.
   * 
   * @param localFile The file that has been uploaded.
   * @return the local checksum
   * @throws FtpException on error
   */
  public String getLocalChecksum(File localFile)
      throws FtpException
  {
    try (InputStream in = Files.newInputStream(localFile.toPath()))
    {
      return getLocalChecksum(in);
    }
    catch (IOException e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  /**
   * This method retrieves the empty directories under the remote path.
   * The directories will include path as a prefix.
   */
  private Vector getRemoteEmptyDirList(String remoteDir)
      throws FtpException
  {
    Vector vector = new Vector();

    Enumeration e = getDirListing();

    if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\"))
    {
      remoteDir = remoteDir + "/";
    }

    while (e.hasMoreElements())
    {
      FtpFile file = (FtpFile) e.nextElement();

      if (file.isDirectory() && !isCurrentOrParentDir(file))
      {
        if (isEmptyDir(file))
        {
          vector.add(remoteDir + file.getFilename());
        }
        else
        {
          String lastDir = path;

          setDir(file.getFilename());
          vector.addAll(getRemoteEmptyDirList(remoteDir +
                                              file.getFilename()));
          setDir(lastDir);

        }
      }
    }

    return vector;
  }

  /**
   * Gets the checksum for a file
   * @param remoteFile file name
   * @return checksum value
   * @throws FtpException on error
   */
  public String getRemoteFileChecksum(String remoteFile)
      throws FtpException
  {
    // If the XCRC command is supported
    if (isFeatureSupported("XCRC"))
    {
      String command = "XCRC " + remoteFile;

      String response = "";

      try
      {
        response = issueCommandCheck(command);
      }
      catch (FtpException e)
      {
        int index = command.indexOf(" ");

        String fileName = command.substring(index + 1, command.length());

        if (fileName.indexOf(" ") == -1)
          throw e;

        // retry with the file name quoted
        command = command.substring(0, index + 1) + "\"" +
                  command.substring(index + 1, command.length()) + "\"";

        response = issueCommandCheck(command);
      }

      StringTokenizer st = new StringTokenizer(response);
      st.nextToken();

      return st.nextToken();
    }
    throw new FtpException("Command XCRC is not supported");
  }

  /**
   * Recursively gets the files under the current directory
   * @param remoteDir remote directory 
   * @return vector of files under remoteDir
   * @throws FtpException on error
   */

  public synchronized Vector getRemoteFileList(String remoteDir)
      throws FtpException
  {
    Enumeration e = getDirListing();

    Vector vector = new Vector();

    //get the absolute path of remoteDir in case remodeDir is relative
    remoteDir = path;
    if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\"))
    {
      remoteDir = remoteDir + "/";
    }

    while (e.hasMoreElements())
    {
      FtpFile file = (FtpFile) e.nextElement();

      if (file.isDirectory())
      {
        if (!isCurrentOrParentDir(file))
        {
          String lastDirectory = path;

          setDir(file.getFilename());

          vector.addAll(getRemoteFileList(remoteDir));

          setDir(lastDirectory);

        }
      }
      else
      {
        vector.add(remoteDir + file.getFilename());
      }
    }

    return vector;
  }

  /**
   * Gets the correct input stream depending on compression setting.
   * @return the correct input stream.
   */
  private InputStream getSocketInputStream(Socket data)
      throws IOException
  {
    if (!isCompressionAllowed())
    {
      return data.getInputStream();
    }
    else
    {
      inflaterIn = new InflaterInputStream(data.getInputStream());
      return inflaterIn;
    }
  }

  /**
   * Sets the representation type used on the remote system.
   * @param mode AUTO, ASCII or BINARY
   * @throws FtpException on error
   */
  private synchronized void setTransferMode(int mode)
      throws FtpException
  {
    switch (mode)
    {
      case AUTO:
        // do nothing
        break;

      case ASCII:
        client.representationType("A");
        break;

      case BINARY:
        client.representationType("I");
        break;

      default:
        throw new FtpException("wrong mode passed: " + mode);
    }

    modeCode = mode;
  }

  /**
   * Validates the upload of a file.
   * @param in the local data
   * @param remoteFile The name of the file that was uploaded.
   * @return true if they file was uploaded successfully as defined by the
   * CRC algorithm, false otherwise.
   * @throws FtpException on error
   */
  private boolean checksum(InputStream in, String remoteFile)
      throws FtpException
  {
    try
    {
      String localSum = getLocalChecksum(in);

      String remotesSum = getRemoteFileChecksum(remoteFile);

      return localSum.equalsIgnoreCase(remotesSum);
    }
    catch (Exception e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  /**
   * Closes deflater stream.
   */
  private void closeDeflaterStream()
  {
    try
    {
      deflaterOut.finish();
      deflaterOut.close();
    }
    catch (Exception e)
    {
    }

    deflaterOut = null;
  }

  /**
   * Closes inflater stream.
   */
  private void closeInflaterStream()
  {
    try
    {
      inflaterIn.close();
    }
    catch (Exception e)
    {
    }

    inflaterIn = null;
  }

  /**
   * Recursive deletes the contents of the specified directory.
   * @param remoteName directory to delete
   * @throws FtpException on error
   */
  private void deleteDirRecursive(String remoteName)
      throws FtpException
  {
    String curDir = this.path;

    setDir(remoteName);

    try
    {
      Enumeration files = getDirListing("");

      while (files.hasMoreElements())
      {
        FtpFile file = (FtpFile) files.nextElement();

        String name = file.getFilename();

        if (!file.isDirectory())
        {
          deleteFile(name);
        }
        else if (!isCurrentOrParentDir(file))
        {
          // delete files and sub direcories of this sub dir.

          deleteDir(name, true);
        }
      }

    }
    finally 
    {
      setDir(curDir);
    }

    if (!isCurrentOrParentDir(remoteName))
    {

      deleteDir(remoteName);
    }
  }

  /**
   * Downloads with offset.
   * @param out The output stream which will be used to stream the downloaded
   * file. The caller is responsible for properly handling this stream.
   * @param remoteFile the source file to download
   * @param offset the byte offset to begin downloading from
   * @throws FtpException on error
   */
  private void download(OutputStream out, String remoteFile, long offset)
      throws FtpException
  {
    ensureConnected();

    long length = 0;

    InputStream in;

    if (mode instanceof AutoMode)
    {
      setAutoTransferMode(remoteFile);
    }

    try
    {
      length = getFilesize(remoteFile);
    }
    catch (FtpException e)
    {
      if (errorOnSizeCommand)
      {
        throw e;
      }
    }

    prepareDataConnection();

    if (offset > 0)
    {
      client.restart(Long.toString(offset));
    }

    Socket data = client.retrieve(remoteFile);

    try
    {
      in = getSocketInputStream(data);

      long startTime = System.currentTimeMillis();

      // 1 marks a download
      long total = mode.transmit(in, out, remoteFile, 1, length, offset);

      long totalTime = System.currentTimeMillis() - startTime;

      String targetPath = "";

      if (targetFile != null)
      {
        targetPath = targetFile.getAbsolutePath();
      }

      fireEvent(new FtpDownloadEvent(this,
                                     remoteFile,
                                     this.path,
                                     targetPath,
                                     total,
                                     totalTime));
    }
    catch (IOException e)
    {
      throw new FtpException(e.getMessage(), e);
    }
    finally 
    {

      if (isCompressionAllowed() && inflaterIn != null)
      {
        closeInflaterStream();
      }

      IOTools.close(data);

      readLastResponse();
    }
  }

  private void ensureConnected()
  {
    if (client == null || client.isClosed())
    {
      throw new IllegalStateException("client is not connected");
    }
  }

  private void ensureNotConnected()
  {
    if (isConnected())
    {
      throw new IllegalStateException("client is connected");
    }
  }

  private void initLocalDir()
  {
    String path = ".";

    try
    {
      File curDir = new File(".");

      path = curDir.getCanonicalPath().replace('\\', '/');
    }
    catch (IOException e)
    {
    }

    localDir = new File(path);
  }

  /**
   * Creates the directory structure based on the files and directories
   * contained in and under the vector <tt>emptyDirList</tt> and into
   * <tt>home</tt> where <tt>home</tt> is the root directory
   * @param emptyDirList vector of files and directories
   * @param home directory
   * @throws FtpException if error occurs
   */

  private void makeEmptyDir(Vector emptyDirList,
                            File home,
                            String currentPath)
      throws FtpException
  {
    try
    {
      Enumeration e = emptyDirList.elements();

      if (!currentPath.endsWith("/") && !currentPath.endsWith("\\"))
      {
        currentPath = currentPath + "/";
      }

      while (e.hasMoreElements())
      {
        String dirName = (String) e.nextElement();

        File file = new File(dirName);

        String relative = FileTools.getRelativePath(home, file, false);

        makePath(relative);

        setDir(currentPath);
      }
    }

    catch (IOException exception)
    {
      throw new FtpException(exception.getMessage());
    }
  }

  /**
   * Creates the directory structure based on the files and directories
   * contained in and under the vector <tt>emptyDirList</tt> and into
   * <tt>home</tt> where <tt>home</tt> is the root directory
   * @param emptyDirs vector of files and directories
   * @param localDir the local destination directory
   * @throws FtpException on error
   */
  private void makeEmptyLocalDirs(Vector emptyDirs, File localDir)
      throws FtpException
  {
    Enumeration e = emptyDirs.elements();

    while (e.hasMoreElements())
    {
      String dirName = (String) e.nextElement();

      File directory = new File(dirName);

      String relative = "";

      try
      {
        relative = FileTools.getRelativePath(localDir, directory, false);
      }
      catch (IOException ex)
      {
        throw new FtpException(ex.getMessage());
      }

      if (relative != null && !relative.equals(""))
      {
        checkLocalPath(getLocalDir(), relative);
        makeLocalDir(relative);
      }
    }
  }

  /**
   * Creates a path on the remote server, as a set of nested directories.
   * @param path the path to create
   * @throws FtpException if error occurs
   */
  private void makePath(String path)
      throws FtpException
  {
    File current = new File(path);

    if (current.getParent() != null)
    {
      makePath(current.getParent());
    }

    String name = current.getName();

    try
    {
      if (name != null && !name.equals(""))
      {
        makeDir(name);
      }
    }
    catch (FtpException sd)
    {
    }

    setDir(name);
  }

  private static int translateBytes(int in, String encodeTypeIn, String encodeTypeOut) throws IOException
  {
    if (encodeTypeIn == null || encodeTypeOut == null || encodeTypeIn.length() == 0 || encodeTypeOut.length() == 0)
    {
      return in;
    }
    else
    {
      if (encodeTypeIn.equalsIgnoreCase(encodeTypeOut))
            {
        return in;
      }

      byte[] inBytes = new byte[1];

      inBytes[0]=(byte)in;

      String outStr = new String(inBytes,Charset.forName(encodeTypeIn));

            byte[] outBytes = outStr.getBytes(Charset.forName(encodeTypeOut));

            return outBytes[0];
    }
  }

  private static void checkLocalPath(File base, String name)
      throws FtpException
  {
    try
    {
      String basePath = base.getCanonicalPath();
      String target = new File(base, name).getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

      if (!target.equals(basePath) && !target.startsWith(prefix))
      {
        throw new FtpException("Local path outside of " + basePath + ": " + name);
      }
    }
    catch (IOException e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  private static void safeClose(RandomAccessFile file)
  {
    try
    {
      file.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sets the file mode depending on the file type.
   * @param fileName The file  getting transfered.
   * @throws FtpException
   */
  private synchronized void setAutoTransferMode(String fileName)
      throws FtpException
  {
    MimetypesFileTypeMap map = new MimetypesFileTypeMap();
    String tmpContentType = map.getContentType(fileName);
    try
    {
      MimeType type = new MimeType(tmpContentType);

      boolean isAscii = type.getPrimaryType().equals("text");
      if (isAscii && modeCode == BINARY)
      {
        setTransferMode(ASCII);
      }
      else if (!isAscii && modeCode != BINARY)
      {
        setTransferMode(BINARY);
      }
    }
    catch (Exception e)
    {
      throw new FtpException("Error setting transfer mode.", e);
    }
  }

  private void safeQuit()
  {
    try
    {
      // try and end gracefully -- exception can be ignored      
      client.quit();
    }
    catch (Exception e)
    {
    }
  }

  private synchronized void setDataPortEnd(int dataPort)
  {
    if (dataPort < getDataPortStart())
    {
      throw new IllegalArgumentException("Invalid assigment. The end data port must be greater or equal than the start data port");
    }

    this.dataPortRange = new ServerSocketUtil.PortRange(dataPortRange.start, dataPort);
  }

  private synchronized void setDataPortStart(int dataPort)
  {
    if (dataPort > getDataPortEnd())
    {
      throw new IllegalArgumentException("Invalid assigment. The start data port must be less or equal than the end data port");
    }

    this.dataPortRange = new ServerSocketUtil.PortRange(dataPort, dataPortRange.end);
  }

  /**
   * Returns a boolean indicating if the compression can be applied.<br>
   * @return a boolean indicating if the compression can be applied.
   */
  private boolean isCompressionAllowed()
  {
    return compression && isModeZSupported;
  }

  /**
   * Returns a boolean indicating if it is necessary using the firewall.<br>
   * @return a boolean value indicating if it is necessary using the firewall.
   */
  private boolean isFirewallUsed()
  {
    String proxy = proxyHostname;
    boolean firewall = (proxy != null) || (user != null && user.indexOf("@") != -1);

    return firewall;
  }

  /**
   * Allocates an <tt>InputStream</tt> using the wire encoding.
   * @exception FtpException ftp error
   */
  private InputStreamReader getInputStreamReader(InputStream in)
      throws FtpException
  {
    try
    {
      if ((encodingWire != null) && (encodingWire.length() > 0))
      {
        return new InputStreamReader(in, encodingWire);
      }
      else
      {
        return new InputStreamReader(in);
      }
    }
    catch (Exception e)
    {
      throw new FtpException(e.getMessage(), e);
    }
  }

  /**
   * Prepares a data connection to be read or written.
   */
  private void prepareDataConnection()
      throws FtpException
  {
    if (passive)
    {
      client.passive(isFirewallUsed());
    }
    else
    {
      // hopefully port has been set with setDataPort

      client.dataPort(dataPortRange);
    }
  }

  /**
   * Returns a file listing as a <tt>Vector</tt>.
   * 
   * @param data the data connection to be read
   *
   * @throws FtpException
   */
  private Vector readFileList(Socket data) throws FtpException
  {
    BufferedReader reader = null;

    try
    {
      InputStream in = getSocketInputStream(data);

      reader = new BufferedReader(getInputStreamReader(in));

      Vector files = new Vector();

      String line = reader.readLine();

      while (line != null)
      {
        files.addElement(line);
        line = reader.readLine();
      }

      return files;
    }
    catch (IOException e)
    {
      if (e instanceof SSLHandshakeException)
      {
        return new Vector();
      }

      throw new FtpException(e.getMessage(), e);
    }
    finally 
    {
      if (isCompressionAllowed() && this.inflaterIn != null)
      {
        closeInflaterStream();
      }

      IOTools.close(reader);
      IOTools.close(data);
      readLastResponse();
    }
  }

  /**
   * Reads last response from server
   */
  private void readLastResponse()
  {

    if (client.getLastResponse().getCode() < 200)
    {
      try
      {
        client.readResponse();
      }
      catch (FtpException fe)
      {
      }
    }
  }

  /**
   * Removes any path information from the <tt>pathName</tt>.
   * @param pathName .
   */
  private synchronized String removePathFromFileName(String pathName)
  {
    int i;

    String fileName = "";

    for (i = pathName.length() - 1; (i > 0) && (pathName.charAt(i - 1) != '/');
         i--)
    {
    }

    fileName = pathName.substring(i, pathName.length());

    return fileName;
  }

  /**
   * Searches the server response for the token containing the file name;
   * falls back to the last token of the response.
   */
  private synchronized String searchFileUniqueName(String response,
                                                    String fileName)
  {
    String remoteFile = "";

    if ((fileName != null) && (response != null))
    {
      fileName = removePathFromFileName(fileName);

      StringTokenizer st = new StringTokenizer(response);

      while (st.hasMoreElements())
      {
        String token = (String) st.nextElement();

        if ((token.indexOf(fileName) != -1))
        {
          remoteFile = token;
          break;
        }
      }

      if (remoteFile.equals(""))
      {
        // Server ignored the client filename suggestion and it chose its own.
        StringTokenizer st2 = new StringTokenizer(response);

        while (st2.hasMoreElements())
        {
          remoteFile = (String) st2.nextElement();
        }

      }

    }

    else if ((fileName == null) && (response != null))
    {
      StringTokenizer st = new StringTokenizer(response);

      while (st.hasMoreElements())
      {
        remoteFile = (String) st.nextElement();
      }

    }

    if (remoteFile.endsWith("."))
    {
      remoteFile = remoteFile.substring(0, remoteFile.length() - 1);
    }

    return remoteFile;
  }

  /**
   * Sends command MODE Z.
   *
   * @throws FtpException 
   */
  private void sendModeZCommand()
      throws FtpException
  {

    if (isFeatureSupported("MODE Z"))
    {
      client.sendCommand("MODE Z");

      readResponse();

      isModeZSupported = true;
    }
  }

  private void setupFileParser()
  {
    // assume if they set the parser, they've set it properly.
    if (fileParser != null)
    {
      return;
    }

    try
    {
      String system = getSystemType();

      StringTokenizer st = new StringTokenizer(system);

      system = st.nextToken();

      if (system.equalsIgnoreCase("Windows_NT"))
      {
        setFtpFileParser(new NTParser());
      }
      else if (system.equalsIgnoreCase("VMS"))
      {
        setFtpFileParser(new VMSParser());
      }
      else if (system.equalsIgnoreCase("OS/400"))
      {
        setFtpFileParser(new AS400Parser());
      }
      else
      {
        setFtpFileParser(new UnixParser());
      }
    }
    catch (Exception e)
    {
      setFtpFileParser(new UnixParser());
    }
  }

  /**
   * Uploads with offset.
   * 
   * @param in The input used to read in the data.
   * @param remoteFile The file you want to upload.
   * @param append If true the data outputted to this stream will be
   * appended to the end of the remote file.
   * @param length The length of the data being sent.
   * @param bUnique Whether the server should store the file under a unique name.
   */
  private String upload(InputStream in,
                        String remoteFile,
                        boolean append,
                        long length,
                        long offset,
                        boolean bUnique)
      throws FtpException
  {
    OutputStream out;

    Socket data = null;

    if (mode instanceof AutoMode)
    {
      setAutoTransferMode(remoteFile);
    }

    try
    {
      prepareDataConnection();

      if (bUnique)
      {
        data = client.storeUnique(remoteFile);
      }
      else
      {
        data = append ? client.append(remoteFile) : client.store(remoteFile);
      }

      out = data.getOutputStream();

      if (bUnique)
      {
        // response parameter initialized here
        String remoteFileName = searchFileUniqueName(client.getLastResponse().toString(), remoteFile);

        upload(in, out, remoteFileName, length, offset);

        // response parameter changed
        return searchFileUniqueName(client.getLastResponse().toString(), remoteFile);
      }
      else
      {
        upload(in, out, remoteFile, length, offset);

        return client.getLastResponse().toString();
      }
    }
    catch (FtpException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw new FtpException(e.getMessage(), e);
    }
    finally 
    {
      if (isCompressionAllowed() && this.deflaterOut != null)
      {
        closeDeflaterStream();
      }

      IOTools.close(data);

      readLastResponse();
    }
  }

  private void upload(InputStream in, OutputStream out, String remoteFile, long length, long offset)
      throws FtpException
  {
    long startTime = 0;
    long total = 0;
    long totalTime = 0;

    // 0 marks an upload
    if (isCompressionAllowed())
    {
      deflaterOut = new DeflaterOutputStream(out);

      startTime = System.currentTimeMillis();

      total = mode.transmit(in, deflaterOut, remoteFile, 0, length, offset);
    }
    else
    {
      startTime = System.currentTimeMillis();

      total = mode.transmit(in, out, remoteFile, 0, length, offset);
    }

    totalTime = System.currentTimeMillis() - startTime;

    String targetPath = "";
    if (targetFile != null)
    {
      targetPath = targetFile.getAbsolutePath();
    }

    fireEvent(new FtpUploadEvent(this,
                                 remoteFile,
                                 this.path,
                                 targetPath,
                                 total,
                                 totalTime));
  }

  private abstract class TransferMode
  {
    private final int code;

    private TransferMode(int code)
    {
      this.code = code;
    }

    public int getCode()
    {
      return code;
    }

    /**
     * Transmits data between the input stream and the output stream.
     *
     * @param in The data source.
     * @param out The data destination.
     * @param mode 0 for an upload, 1 for a download
     * @param length The length of the data to transmit, or 0 if the length is
     * unknown.
     * @throws FtpException on error
     */
    public abstract long transmit(InputStream in,
                                  OutputStream out,
                                  String remoteFile,
                                  int mode,
                                  long length,
                                  long offset)
    throws FtpException;
  }
  
  private static class AuthSslStrategy extends DefaultStrategy
  {

    private AuthSslStrategy()
    {
      super();
    }
    
    public void authenticate(FtpsClient client, 
                             String user, 
                             String password, 
                             String account) throws FtpException
    {
      client.authorize("SSL");

      boolean authorized = true;

      if (client.getFtpsCertificateVerifier() != null)
      {
        if (!client.getFtpsCertificateVerifier().authorized())
        {
          authorized = false;
        }
      }

      if (authorized)
      {
        super.authenticate(client, user, password, account);

        client.bufferSize();

        try
        {
          client.protectionLevel('P');
        }
        catch (FtpException e)
        {
          throw e;
        }
      }
      else
      {
        throw new FtpException("Could not authenticate when has not been authorized");
      }
    }
  }

  private static class AuthTlsStrategy extends DefaultStrategy
  {
    private AuthTlsStrategy()
    {
      super();
    }

    public void authenticate(FtpsClient client,
                             String user,
                             String password, 
                             String account) throws FtpException
    {

      client.authorize("TLS");

      boolean authorized = true;

      if (client.getFtpsCertificateVerifier() != null)
      {
        if (!client.getFtpsCertificateVerifier().authorized())
        {
          authorized = false;
        }
      }

      if (authorized)
      {
        super.authenticate(client, user, password, account);

        client.bufferSize();

        try
        {
          client.protectionLevel('P');
        }
        catch (FtpException e)
        {
          throw e;
        }
      }
      else
      {
        throw new FtpException("Could not authenticate when has not been authorized");
      }
    }
  }
  
  
  private static class DefaultStrategy implements ConnectionStrategy
  {
    public void authenticate(FtpsClient client, String user, String password, String account) throws FtpException
    {
      int responseCode = client.userName(user).getCode();

      if (responseCode > 300)
      {
        client.password(password);
      }

      if (account != null)
      {
        client.account(account);
      }
    }
    
    
    public FtpsClient createClient(
        Ftps source, ConnectionParameters connectionParameters, SSLContext sslContext, String[] enabledCiphers, Logger logger) throws FtpException
    {
      return FtpsClient.openPlain(source, connectionParameters, sslContext, enabledCiphers, logger);
    }

  }
  
  private static class ImplicitSslStrategy extends DefaultStrategy
  {
    private ImplicitSslStrategy() 
    {
      super();
    }

    public void authenticate(FtpsClient client, String user, String password, String account) throws FtpException 
    {
      boolean authorized = true;

      if (client.getFtpsCertificateVerifier() != null)
      {
        if (!client.getFtpsCertificateVerifier().authorized())
        {
          authorized = false;
        }
      }

      if (authorized)
      {
        super.authenticate(client, user, password, account);

        try
        {
          client.bufferSize();

          client.protectionLevel('P');
        }
        catch (FtpException e)
        {
        }
      }
      else
      {
        throw new FtpException("Could not authenticate when has not been authorized");
      }
    }
    public FtpsClient createClient(
        Ftps source, ConnectionParameters cp, SSLContext context, String[] ciphers, Logger logger) throws FtpException
    {
      return FtpsClient.openProtected(source, cp, context, ciphers, logger);
    }
  }

  private class AutoMode extends TransferMode
  {
    private AutoMode()
    {
      super(AUTO);
    }

    public long transmit(InputStream in, OutputStream out, String remoteFile,
                         int mode, long length, long offset) throws FtpException
    {
      TransferMode m = getModeFor(remoteFile);

      return m.transmit(in, out, remoteFile, mode, length, offset);
    }

    private TransferMode getModeFor(String fileName)
    {
      return (isTextFile(fileName)) ? (TransferMode) new TextMode() : new BinaryMode();
    }

    private boolean isTextFile(String fileName)
    {
      MimetypesFileTypeMap map = new MimetypesFileTypeMap();
      String tmpContentType = map.getContentType(fileName);

      try
      {
        MimeType type = new MimeType(tmpContentType);
        return type.getPrimaryType().equals("text");
      }
      catch (MimeTypeParseException e)
      {
        return false;
      }
    }
  }

  private class BinaryMode extends TransferMode
  {
    private BinaryMode()
    {
      super(BINARY);
    }

    public long transmit(InputStream in,
                         OutputStream out,
                         String remoteFile,
                         int mode,
                         long length,
                         long offset)
    throws FtpException
    {
      long sent = 0;

      try
      {
        sent = 0;

        byte[] buf = new byte[blockSize];

        FtpProgressEvent ev = null;

        String targetPath = "";

        if (targetFile != null)
        {
          targetPath = targetFile.getAbsolutePath();
        }

        if (length == 0)
        {
          // zero length entity, send progress with 0 percentage.
          ev = new FtpProgressEvent(Ftps.this,
                                    remoteFile,
                                    path,
                                    targetPath,
                                    mode,
                                    sent + offset,
                                    0,
                                    length);

          fireEvent(ev);
        }

        int read = in.read(buf);

        while (read != -1)
        {
          if (interrupted())
          {
            break;
          }

          out.write(buf, 0, read);
          out.flush();

          sent += read;

          ev = new FtpProgressEvent(Ftps.this,
                                    remoteFile,
                                    path,
                                    targetPath,
                                    mode,
                                    sent + offset,
                                    read,
                                    length);

          fireEvent(ev);

          read = in.read(buf);
        }
      }
      catch (IOException e)
      {
        if (e instanceof SSLHandshakeException)
        {
          throw new FtpException(e.getMessage(), e);
        }

        throw new FtpException(e.getMessage(), e);
      }

      return sent;
    }
  }

  private final static class DataConnectionInputStream extends InputStream
  {
    private final Ftps impl;

    private final InputStream in;

    private final Socket connection;

    private DataConnectionInputStream(Ftps impl,
                                      Socket connection)
        throws IOException
    {
      this.impl = impl;
      this.connection = connection;
      this.in = this.connection.getInputStream();
    }

    public int available() throws IOException
    {
      return in.available();
    }

    public void close() throws IOException
    {
      IOTools.close(in);

      IOTools.close(connection);

      try
      {
        impl.readResponse();
      }
      catch (FtpException fe)
      {
      }
    }

    public void mark(int readlimit)
    {
      in.mark(readlimit);
    }

    public boolean markSupported()
    {
      return in.markSupported();
    }

    public int read() throws IOException
    {
      return in.read();
    }

    public int read(byte[] b) throws IOException
    {
      return in.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      return in.read(b, off, len);
    }

    public void reset() throws IOException
    {
      in.reset();
    }

    public long skip(long n) throws IOException
    {
      return in.skip(n);
    }
  }

  private final static class DataConnectionOutputStream extends OutputStream
  {
    private final Ftps impl;

    private final OutputStream out;

    private final Socket socket;

    private DataConnectionOutputStream(Ftps impl,
                                       Socket socket)
        throws IOException
    {
      this.impl = impl;
      this.socket = socket;
      this.out = this.socket.getOutputStream();
    }

    public void close() throws IOException
    {
      IOTools.close(out);

      IOTools.close(socket);

      try
      {
        impl.readResponse();
      }
      catch (FtpException fe)
      {
      }
    }

    public void flush() throws IOException
    {
      out.flush();
    }

    public void write(int b) throws IOException
    {
      out.write(b);
    }

    public void write(byte[] b) throws IOException
    {
      out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      out.write(b, off, len);
    }
  }

  private class TextMode extends TransferMode
  {
    private TextMode()
    {
      super(ASCII);
    }

    public long transmit(InputStream in,
                         OutputStream out,
                         String remoteFile,
                         int mode,
                         long length,
                         long offset)
    throws FtpException
    {
      try
      {
        int i = -1;

        int match = 0;

        long sent = 0;

        long nextProgressEvent;

        String localTerm = System.getProperties().getProperty("line.separator");

        byte[] termIn = null;

        byte[] termOut = null;

        FtpProgressEvent ev = null;

        // 0 marks an upload: local line ends become CRLF
        if (mode == 0)
        {
          termIn = localTerm.getBytes(StandardCharsets.US_ASCII);
          termOut = "\r\n".getBytes(StandardCharsets.US_ASCII);
        }
        else
        {
          termIn = "\r\n".getBytes(StandardCharsets.US_ASCII);
          termOut = localTerm.getBytes(StandardCharsets.US_ASCII);
        }

        if (length == 0)
        {
          // zero length entity, send progress with 0 percentage.

          ev = new FtpProgressEvent(Ftps.this,
                                    remoteFile,
                                    path,
                                    path,
                                    mode,
                                    sent + offset,
                                    0,
                                    length);

          fireEvent(ev);
        }

        nextProgressEvent = sent + blockSize;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        String targetPath = "";

        if (targetFile != null)
        {
          targetPath = targetFile.getAbsolutePath();
        }

        while ((i = in.read()) != -1 && !interrupted)
        {
          if (i == termIn[match])
          {
            match++;

            if (match == termIn.length)
            {
              bout.write(termOut);

              // iterate number of bytes written
              sent += termOut.length;

              match = 0;
            }
          }
          else
          {

            if (match > 0)
            {
              bout.write(termIn, 0, match);

              // iterate number of bytes written
              sent += match;

              match = 0;
            }
            else
            {
              if (mode == 0)
              {
                i = translateBytes(i,
                                   getDiskEncoding(),
                                   getWireEncoding());
              }
              else
              {
                i = translateBytes(i,
                                   getWireEncoding(),
                                   getDiskEncoding());
              }
            }

            bout.write(i);
            // iterate number of bytes written
            sent++;
          }

          if (sent >= nextProgressEvent)
          {
            // block size reached, flush and reset buffer.

            byte[] bytes = bout.toByteArray();

            out.write(bout.toByteArray());

            out.flush();

            bout.reset();

            if (hasListeners())
            {
              ev = new FtpProgressEvent(this,
                                        remoteFile,
                                        path,
                                        targetPath,
                                        mode,
                                        sent + offset,
                                        bytes.length,
                                        length);

              fireEvent(ev);

              nextProgressEvent = sent + blockSize;
            }
          }
        }

        byte[] remaining = bout.toByteArray();

        if (remaining != null && remaining.length > 0)
        {
          out.write(remaining);
          bout.reset();
        }

        out.flush();

        ev = new FtpProgressEvent(this,
                                  remoteFile,
                                  remoteFile,
                                  targetPath,
                                  mode,
                                  sent + offset,
                                  remaining.length,
                                  length);

        fireEvent(ev);

        return sent;
      }
      catch (IOException ioe)
      {
        if (ioe instanceof SSLHandshakeException)
        {
          return 0;
        }

        throw new FtpException(ioe.getMessage(), ioe);
      }
    }
  }

  /**
   * Gets the account to be used to log into the remote system.<br>
   * @return the account to be used to log into the remote system.
   * 
   */
  public synchronized String getAccount()
  {
    return this.account;
  }
  
  /**
   * Sets the account to be used to log into the remote system.<br>
   * @param account the account to be used to log into the remote system.
   * 
   */
  public void setAccount(String account)
  {
    this.account = account;
  }
  
  private Matcher createRegex(String filter) throws FtpException
  {
    try
    {
      return StringTools.isValidString(filter) ? REGEX_FACTORY.matcherFor(filter) : Matcher.POSITIVE;
    }
    catch (Exception e)
    {
      throw new FtpException(e);
    }
  }
  
}
