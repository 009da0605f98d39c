package com.elrorio.inet.imapssl;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import javax.net.ssl.SSLContext;

/**
 * The <code>ImapSsl</code> class provides
 * support for the Internet Mail Access Protocol Version 4 (IMAP4), using either plain 
 * sockets, and/or Secure Socket Layer (SSL). It provides basic functionality enabling the transmission of 
 * commands to an e-mail server and the interpretation of responses.
 * </p><p>
 * The default port used by IMAPS connections is 993. The default proxy type is SOCKS5 with
 * proxy port 1080.
 * <p>
 * The following example gets the names of all the folders and subfolders.
 * <pre>
 * ImapSsl imap = null;
 * try{
 *	imap = new ImapSsl (
 *	hostname,			// mail server hostname
 *	"username",			// username
 *	"password");			// password
 *      imap.connect();
 *
 *	// call list command to get a listing of all folders and subfolders
 *	ImapResponse[] folders = imap.list();
 *
 *	// iterate through the resultant array and print out the folder names
 *	for(int i = 0; i < folders.length; i++){
 *           System.out.println( folders[i].getReferenceName() 
 *		+ folders[i].getHierarchyDelimiter() 
 *		+ folders[i].getMailboxName());
 *	}
 * } catch (ImapException ex) {
 *	System.out.println("Exception: " + ex.getMessage());
 *	ex.printStackTrace();
 * }finally{
 * 	if( imap != null && imap.isConnected()){
 *		imap.disconnect();
 *	}
 * }
 * </pre>
 *
 */
public class ImapSsl extends Imap{
	/**
	 * Replaced on every connect. It is an IpClientSsl for IMPLICIT_SSL and a plain IpClient for
	 * any other mode.
	 */
	private IpClient client = null; // IpClient handles both SSL and Non-SSL communications

	private SSLContext context = null; // The SSL context (if provided)

	private String clientFilename = null; // The client filename (if needed)
	private String clientPassword = null; // The client password (if needed)
	private String clientStoretype = null; // The keystore type (if specified)

	private String serverFilename = null; // The server filename (if needed)
	private String serverPassword = null; // The server password (if needed)
	private String serverStoretype = null; // The server truststore type (if specified)

	/**
	 * connect treats any value other than IMPLICIT_SSL as a cleartext connection, and upgrades it
	 * only when the value equals STARTTLS.
	 */
	private int mode = IMPLICIT_SSL; // The mode for setting up the connection

	/**
	 * Default proxy port.
	 */
	private static final int DEFAULT_PROXY_PORT = 1080;

	/**
	 * Default proxy type, SOCKS Version 5.
	 */
	private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

	private String proxyHostname = null;
	/**
	 * Proxy settings are copied into the new client only inside connect, so changes made after
	 * connect take effect on the next connect.
	 */
	private int proxyPort = DEFAULT_PROXY_PORT;
	private String proxyUsername = null;
	private String proxyPassword = null;
	private String proxyType = DEFAULT_PROXY_TYPE;

	/**
	 * Connection type that uses a port beginning with an SSL handshake.
	 */
	public static final int IMPLICIT_SSL = 0;
	/**
	 * Connection type that uses a cleartext port beginning with STARTTLS ESTABLISH SECURE CONNECTION.
	 */
	public static final int STARTTLS = 1;

	/**
	 * The default port.
	 */
	public static final int DEFAULT_PORT = 993;

	//	constructors

	/**
	 *	Constructor.
	 *	Creates a SSL IMAP Client.
	 * <p>
	 * The default port for an SSL IMAP connection (port 993) is automatically selected.
	 * </p>
	 *	@param hostname		IMAP server hostname
	 *	@param username		username
	 *	@param password		password
	 */
	public ImapSsl (String hostname, String username, String password){
		super (hostname, username, password);
		// 993 is the port unless the four-argument constructor is used.
		setPort(DEFAULT_PORT);
	}


	/**
	 *	Creates a SSL IMAP Client with specific port.
	 *
	 *	@param hostname		IMAP server hostname
	 *	@param port		port number to connect
	 *	@param username		username
	 * @param password			password
	 */
	public ImapSsl (String hostname, int port, String username, String password){
		super(hostname, username, password);
		// The port is not range-checked here; it reaches the socket unchanged at connect.
		setPort(port);
	}

	// certificates

	/**
	 *	Sets the client certificates to simulate client side authentication for SSL. This method or obtaining 
	 * certificates: <code>setSSLContext(SSLContext)</code> must be called before sending non-anonymous SSL requests.
	 *	@param filename			the filename of the keystore. Refer to keystore java docs - javax.net.ssl.keystore
	 *	@param password			the password
	 */
	public void setClientCertificates(String filename, String password){

		this.clientFilename = filename;
		this.clientPassword = password;

	}

	/**
	 *	Sets additional certificate information to simulate client side authentication for SSL connections. This 
	 * method or obtaining certificates: <code>setSSLContext(SSLContext)</code> must be called before sending 
	 * non-anonymous SSL requests.
	 *	@param filename			the filename where the keystore certificates are stored (e.g., domain.keystore). Refer 
	 *						to keystore java docs - javax.net.ssl.keystore
	 *	@param password			the password for the keystore
	 *	@param storetype		storetype java.security.KeyStore, i.e., "JKS"
	 */
	public void setClientCertificates(String filename, String password, String storetype){

		this.clientFilename = filename;
		this.clientPassword = password;
		this.clientStoretype = storetype;

	}

	/**
	 *	Used to turn on/off IMAPS or the STARTTLS command to establish a secure connection. Specify an IMAPS or 
	 * STARTTLS connection type using one of the following constants: <code>IMPLICIT_SSL</code>, 
	 * <code>STARTTLS</code>. Default setting is <code>IMPLICIT_SSL</code>.
	 * @param mode 				The value can be one of the following:
	 *						<ul>
	 *							<li> IMPLICIT_SSL
	 *							<li> STARTTLS
	 *						</ul>
	 */
	public void setConnectionType(int mode){
		this.mode = mode;
	}

	/**
	 *	Gets the current IMAPS or the STARTTLS protocol value. Gets the current connection type: 
	 * <code>IMPLICIT_SSL</code> or <code>STARTTLS</code>.
	 * @return mode 				The value can be one of the following:
	 *						<ul>
	 *							<li> IMPLICIT_SSL
	 *							<li> STARTTLS
	 *						</ul>
	 */
	public int getConnectionType(){
		return this.mode;
	}

	/**
	 * Sets the SslContext bundle.
	 * @param context The SSLContext bundle of specified certificates.
	 */
	public void setSSLContext(SSLContext context){
		this.context = context;
	}

	/**
	 *	Sets the server certificates. Used to authenticate the server.
	 *	@param filename			server certificate filename
	 *	@param password			server certificate password
	 */
	public void setServerCertificates(String filename, String password){
		this.serverFilename = filename;
		this.serverPassword = password;
	}

	/**
	 *	Sets additional information to specify the storetype for the trusted certs.
	 *  Generally, unless you have a replacement KeyStore provider, you can specify a JKS store type. The 
	 * following table lists other existing store types.
	 * <table>
	 *		<tr><td>BKS</td><td>(BouncyCastle) keystore format, as defined by BouncyCastle.</td></tr>
	 * 		<tr><td>PKCS12</td><td>PKCS12 format, as defined by RSA Laboratories, primarily used for storing user's 
	 * 								certificates with private keys.</td></tr>
	 * 		<tr><td>CaseExactJKS</td><td>keystore format exactly like JKS, except that aliases must be case-exact (JKS 
	 * 										keystores are case-insensitive with respect to aliases.)</td></tr>
	 *		<tr><td>JKS</td><td>the proprietary format from Sun.</td></tr>
	 * </table>
	 * @param filename Name of the keystore file
	 * @param password Password to open the key store.
	 * @param storetype storetype
	 */
	public void setServerCertificates(String filename, String password, String storetype){
		this.serverFilename = filename;
		this.serverPassword = password;
		this.serverStoretype = storetype;
	}

	// proxy connection

	/**
	 *	Sets user name and password for proxy connection.
	 *	@param username			proxy username
	 *	@param password			proxy password
	 */
	@Override
	public void setProxyAuthentication(String username, String password){

		proxyUsername = username;
		proxyPassword = password;

	}

	/**
	 *	Sets proxy host information.
	 *  <p>
	 *  If a proxy port has not been set, the default port 1080 is used.
     *  </p>
	 *
	 *	@param hostname			proxy server hostname
	 *	@param port				proxy server port
	 */
	@Override
	public void setProxyHost(String hostname, int port){

		proxyHostname = hostname;
		proxyPort = port;
		
	}

	/**
	 *	Sets the proxy type.
	 *
     *  <p>
	 *  If a proxy type is not set, the client defaults to SOCKS Version 5.
     *  </p>
	 *	@param type					proxy type
	 */
	@Override
	public void setProxyType(String type){
		proxyType = type;
	}

	/**
	 *	Clears all proxy settings that have been set.
	 */
	@Override
	public void clearProxySettings(){
		setProxyAuthentication(null, null);
		// A null proxy hostname is what makes connect skip the proxy entirely. Port and type go
		// back to 1080 and SOCKS5.
		setProxyHost(null, DEFAULT_PROXY_PORT);
		setProxyType(DEFAULT_PROXY_TYPE);
	}

	//	connection maintenance

	/**
	 * Creates an IMAP(S) connection to a host.
     *  <p>
	 *	This method automatically connects to the user's inbox folder.
     *  </p>
     * 
	 *	@return _this_ connected instance
	 *	@throws ImapException Connection errors.
	 */
	@Override
	public ImapSsl connect () throws ImapException{

		try{

			// proxy connection is the same for both

			if (mode == IMPLICIT_SSL){
				// The TLS handshake happens in the connect call below, so the proxy, certificates
				// and read timeout must be set on this client before it.
				client = new IpClientSsl(hostname, port, connectTimeout,context);

				if (proxyHostname != null){
					client.setProxyHost (proxyHostname, proxyPort);
					client.setProxyAuthentication (proxyUsername, proxyPassword);
					client.setProxyType (proxyType);
				}

				// Certificates are applied only when both filename and password are set. A
				// storetype set without them is ignored, and a null storetype is passed through as
				// is.
				if (serverFilename != null && serverPassword != null){
					((IpClientSsl)client).setServerCertificates(serverFilename, serverPassword, serverStoretype);
				}

				if (clientFilename != null && clientPassword != null){
					((IpClientSsl)client).setClientCertificates(clientFilename, clientPassword, clientStoretype);
				}

				// readTimeout, connectTimeout and authMode come from the Imap superclass.
				client.setReadTimeout(readTimeout);
				((IpClientSsl) client).connect();
			} else {
				client = new IpClient(hostname, port, connectTimeout);

				if (proxyHostname != null){
					client.setProxyHost (proxyHostname, proxyPort);
					client.setProxyAuthentication (proxyUsername, proxyPassword);
					client.setProxyType (proxyType);
				}

				client.setReadTimeout(readTimeout);
				client.connect();
			}

			// These buffered streams sit on the cleartext socket in STARTTLS mode and are rebuilt
			// after the upgrade.
			input = new BufferedInputStream(client.getInputStream());
			output = new BufferedOutputStream(client.getOutputStream());

			// Fires before the greeting, the STARTTLS upgrade and the login, so listeners see a
			// connection that is not yet secured or authenticated.
			fireImapConnected(hostname);
			// The greeting must be consumed before any command is sent, or it would be read as
			// that command's reply.
			String reply = readLine(input); // initial greeting from server
			debug(reply);
						
			if (mode == STARTTLS) {
				// Sent over the cleartext streams. The socket is wrapped only after issueCommand
				// returns.
				issueCommand("STARTTLS");
				
				// Wraps the socket that is already connected, so the same TCP connection,
				// including any proxy tunnel, carries the TLS session.
				SecureSocket ss = new SecureSocket(hostname, client.getSocket(), context);

				// Same rule as the implicit path: both filename and password are needed before
				// certificates are applied.
				if (serverFilename != null && serverPassword != null){
					ss.setServerCertificates(serverFilename, serverPassword, serverStoretype);
				}

				if (clientFilename != null && clientPassword != null){
					ss.setClientCertificates(clientFilename, clientPassword, clientStoretype);
				}

				// setSocket also swaps the client's streams and overwrites its hostname and port
				// with the peer's numeric address and port.
				client.setSocket(ss.getSocket());
				
				// The old buffers must not be reused, because any bytes they hold belong to the
				// cleartext phase.
				input = new BufferedInputStream(client.getInputStream());
				output = new BufferedOutputStream(client.getOutputStream());
			}

			// authMode 1 selects CRAM-MD5 login
			if (authMode == 1){
				loginCRAMMD5();
			}else{
				loginPASS();
			}

			// by default open the inbox folder
			issueCommand("SELECT INBOX");
			// Set only after SELECT INBOX returns without an exception.
			currentMailbox = "INBOX";

			return this;
		}catch(Exception ex){
			// The streams are cleared and the socket closed, so isConnected is false again.
			input = null;
			output = null;
			try{
				client.disconnect();
			}catch(Exception e1){
				// the connection is unusable anyway
			}
			// Every failure is rethrown as ImapException with the original as cause, including
			// IpClientException, IOException and failures during the STARTTLS upgrade.
			throw new ImapException (ex.getMessage(), ex);
		}
	}

	/**
	 *	Closes the previously established connection with the remote host.
	 *
	 *	@throws ImapException Connection errors.
	 */
	@Override
	public void disconnect() throws ImapException{

		// Calling disconnect when not connected is a no-op and fires no event.
		if (!isConnected()){		// not connected
			return ;
		}

		try{

			// ensure all others are complete!
			synchronized (this) {

				// close out the currently selected mailbox
				issueCommand("CLOSE");
				// logout ...
				issueCommand("LOGOUT");

				// CLOSE and LOGOUT are sent before the socket is closed, so the server ends the
				// session first.
				client.disconnect();
			}

		} catch (NullPointerException npe){
			// A null client or stream at this point surfaces as a NullPointerException and is
			// reported with this message instead.
			throw new ImapException ("IMAP client already disconnected");

		}catch (Exception ex){
			throw new ImapException (ex.getMessage(), ex);
		}finally{
			// The streams are cleared and the disconnected event fires even if a command or the
			// socket close fails.
			output = null;
			input = null;

			fireImapDisconnected(hostname);	// always notify of disconnection
		}
	}
}
