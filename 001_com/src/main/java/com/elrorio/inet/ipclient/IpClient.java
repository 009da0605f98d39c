package com.elrorio.inet.ipclient;

import com.elrorio.inet.util.TimedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 *	IP client object.
 * <h2>Setting a Value for a Socket Read Operation Timeout</h2>
 * <p>
 * Socket read operations will block until enough data is read to fill a register or array buffer, a
 * thrown exception, or the end of file is reached.  If you set a read timeout value the socket will wait that long for
 * some data, but if none appears will throw an exception to the requesting read statement.
 * The default read timeout is 30000 milliseconds.
 * </p>
 * <p>
 * Set a read timeout value (in milliseconds) as follows:
 *	<pre>
 *	<code>
 * IpClient client = new IpClient(hostname, 80);
 * client.setReadTimeout(30000);
 * client.connect();
 *  </code>
 *	</pre>
 *	</p>
 *	<h2>Connecting through a proxy server</h2>
 *	<p>
 * The IpClient allows connection through proxy servers. A proxy host value must be set using the
 * <code>setProxyHost()</code> method. If a proxy port value is not set, the default port 1080 is used with the
 * default proxy type SOCKS5.
 * </p>
 */
public class IpClient implements AutoCloseable {
	protected	InputStream		input = null;
	protected	OutputStream	output = null;
	protected	Socket			socket = null;

	protected	String			hostname = null;
	/**
	 * Defaults to 30000 ms. The three-argument constructor overwrites it with its timeout
	 * argument, which may be 0.
	 */
	protected	int connectTimeout = 30000;
	protected	int			port = 0;
	/**
	 * A value of 0 or less leaves the socket's own read timeout unchanged in connect.
	 */
	protected	int readTimeout = 30000;
	protected int timeout = 0;

	/**
	 * Guarded by this object's monitor. The fire methods snapshot it before calling listeners.
	 */
	private		Vector			listeners = null;

	/**
	 * Default proxy port.
	 */
	private static final int DEFAULT_PROXY_PORT = 1080;

	/**
	 * Default proxy type, SOCKS Version 5.
	 */
	private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

	private String proxyHostname = null;
	private int proxyPort = DEFAULT_PROXY_PORT;
	private String proxyUsername = null;
	private String proxyPassword = null;
	private String proxyType = DEFAULT_PROXY_TYPE;

	/**
	 *	Constructor, creates a new IP client.
	 *
	 *	@param hostname			remote server address
	 *	@param port				remote server port
	 */
	public IpClient (String hostname, int port){
		this.hostname = hostname;
		this.port = port;

		this.listeners = new Vector();
	}

	/**
	 *	Constructor, creates a new IP client.
	 *
	 *	@param hostname			remote server address
	 *	@param port				remote server port
	 *	@param timeout			connection timeout in milliseconds
	 */
	public IpClient (String hostname, int port, int timeout){
		// Only connectTimeout and timeout take the argument; readTimeout stays at 30000.
		this (hostname, port);
		this.timeout = timeout;
		this.connectTimeout = timeout;
	}

	/**
	 * Sets connection connectTimeout.
	 * @param timeout milliseconds
	 */
	public void setConnectTimeout(int timeout){
		this.connectTimeout = timeout;
	}

	/**
	 * Gets the connectTimeout.
	 *
	 * @return timeout milliseconds
	 */
	public int getConnectTimeout(){
		return connectTimeout;
	}

	/**
	 *	Defines an input stream.
	 *
	 *	@param input input stream
	 */
	public void setInputStream (InputStream input){
		synchronized (this) {
			this.input = input;
		}
	}

	/**
	 *	Return the input stream.
	 *
	 *	@return the input stream
	 */
	public InputStream getInputStream (){
		return this.input;
	}

	/**
	 *	Sets output stream.
	 *
	 *	@param output		output stream
	 */
	public void setOutputStream (OutputStream output){
		synchronized (this) {
			this.output = output;
		}
	}

	/**
	 *	Returns the output stream.
	 *
	 *	@return the output stream
	 */
	public OutputStream getOutputStream (){
		return this.output;
	}

	/**
	 *	Sets the read timeout value.
	 *	If your code does not receive data before this
	 *	timeout value, the read is aborted with an exception.
	 *
	 *	@param timeout      read timeout in milliseconds
	 */
	public void setReadTimeout(int timeout){
		// Applied only inside connect, so it does not change a socket that is already open.
		readTimeout = timeout;
	}

	/**
	 *	Gets the read timeout value.
	 *
	 *	@return readTimeout read timeout in milliseconds (30000 by default)
	 */
	public int getReadTimeout(){
		return readTimeout;
	}

	/**
	 *	Sets the current socket and sets the input/output streams based on the new socket connection.
	 *
	 *	@param socket		any socket
	 *	@throws IpClientException Invalid socket.
	 */
	public void setSocket(Socket socket)
	throws IpClientException {
		synchronized (this) {
			try{
				// Later reads of hostname and port, and a later connect, use the peer's numeric
				// address rather than the name originally given.
				this.socket = socket;
				this.input = socket.getInputStream();
				this.output = socket.getOutputStream();
				this.hostname = socket.getInetAddress().getHostAddress();
				this.port = socket.getPort();
			}catch(IOException ex){
				throw new IpClientException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 *	Returns the socket property.
	 *	@return the socket
	 */
	public Socket getSocket(){
		return this.socket;
	}

	/**
	 *	Sets user name and password for proxy connection.
	 *
	 *	@param username			proxy server username
	 *	@param password			proxy server password
	 */
	public void setProxyAuthentication(String username, String password){

		proxyUsername = username;
		proxyPassword = password;

	}

	/**
	 *	Sets proxy host information.
	 *  <p>
	 *  If a proxy port has not been set, the default port 1080 is used.
	 *  </p>
	 *	@param hostname			proxy server hostname
	 *	@param port				proxy server port
	 */
	public void setProxyHost(String hostname, int port){

		proxyHostname = hostname;
		proxyPort = port;
		
	}

	/**
	 * Defines the proxy type literal.
	 *  <p>
	 *  If a proxy type is not set, the client defaults to SOCKS Version 5.
     *  </p>
	 *	@param type					proxy server type (default SOCKS5)
	 */
	public void setProxyType(String type){
		proxyType = type;
	}

	/**
	 * Resets all proxy connection settings to null, or defaults.
	 */
	public void clearProxySettings(){
		setProxyAuthentication(null, null);
		setProxyHost(null, DEFAULT_PROXY_PORT);
		setProxyType(DEFAULT_PROXY_TYPE);
	}

	/**
	 *	Adds an IpClientListener.
	 *
	 *	@param listener		IpClientListener
	 */
	public synchronized void addIpClientListener (IpClientListener listener){
		listeners.addElement (listener);
	}

	/**
	 *	Connect to remote server.
	 *
	 *	@throws IpClientException Connection errors.
	 *	@return connected instance
	 */
	public IpClient connect()
	throws IpClientException {

		synchronized (this) {
			try{
				// The proxy is used only when a proxy hostname is set; otherwise the proxy port,
				// credentials and type are ignored.
				if (proxyHostname == null){
					this.socket = TimedSocket.getSocket(hostname, port, connectTimeout);
				}else{
					this.socket = TimedSocket.getSocket(hostname, port, connectTimeout,
						proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
				}
				// connectTimeout limits only the opening of the socket; this timeout applies to
				// reads afterwards.
				if( readTimeout > 0 ){
					socket.setSoTimeout(readTimeout);
				}

			
				this.input = socket.getInputStream();
				this.output = socket.getOutputStream();

				// Listeners run while this monitor is held, after the streams are set, so they can
				// use them.
				fireIpConnected();
			}catch(Exception ex){			// any kind
				throw new IpClientException (ex.getMessage(), ex);
			}
		}

		return this;
	}

	/**
	 *	Disconnects from the remote server.
	 *
	 *	@throws IpClientException Connection errors.
	 */
	public void disconnect()
	throws IpClientException {

		synchronized (this){
			try{
				// Before connect, socket is null; the resulting NullPointerException is wrapped as
				// an IpClientException.
				socket.close();

				// The disconnected event fires only when the close succeeded.
				fireIpDisconnected();
			}catch(Exception ex){
				throw new IpClientException(ex.getMessage(), ex);
			}
		}
	}

	//	---------------------------------------------
	//	AutoCloseable

	/**
	 * Disconnect from the remote server.
	 *
	 * @throws Exception on disconnect failure.
	 */
	@Override
	public void close() throws Exception {
		// Lets try-with-resources disconnect. Closing a client that never connected throws.
		disconnect();
	}

	//	---------------------------------------------

	/**
	 *	Remove a IpClientListener from this object.
	 *
	 *	@param listener		IpClientListener
	 */
	public synchronized void removeIpClientListener(IpClientListener listener){
		listeners.removeElement(listener);
	}

	/**
	 *	Fire appropriate event.
	 */
	protected void fireIpConnected(){
		Vector	vector = null;
		// The event carries the current hostname and port, which after setSocket are the peer's
		// numeric address and port.
		IpClientConnectedEvent event = new IpClientConnectedEvent(this, hostname, port);

		synchronized(this){
			// Listeners are called on this snapshot outside the lock, so they can add or remove
			// listeners without disturbing the loop.
			vector = (Vector)listeners.clone(); // just for safety
		}

		for(int i = 0; i < vector.size(); i++){
			((IpClientListener)vector.elementAt(i)).connected(event);
		}
	}

	/**
	 *	Fire appropriate event.
	 */
	protected void fireIpDisconnected(){
		Vector	vector = null;
		IpClientDisconnectedEvent event = new IpClientDisconnectedEvent (this,
			hostname,
			port);

		synchronized(this){
			vector = (Vector)listeners.clone(); // just for safety
		}

		for(int i = 0; i < vector.size(); i++){
			((IpClientListener)vector.elementAt(i)).disconnected(event);
		}
	}
}
