/*
 * Wraps one data-connection socket, opened either outward to a host and port or inward by binding
 * a server socket first and accepting on it later. The incoming path needs prepareIncoming before
 * openIncoming; the outgoing paths need no preparation. Each open and prepare call throws
 * IllegalStateException while a socket is held, so close must run between connections. close
 * releases the compression streams, then the server socket, then the socket, nulling each. With
 * compression on, the stream getters wrap the socket streams in zlib deflate and inflate streams
 * that close later releases.
 */
package com.pelvonia.asteria.util.inet.ftp;

import com.pelvonia.asteria.util.inet.util.ErrorMessages;
import com.pelvonia.asteria.util.inet.util.socket.ServerSocketUtil;
import com.pelvonia.asteria.util.inet.util.socket.TimedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Abstracts {@link Socket} and {@link ServerSocket}.
 */
public class FtpSocketConnection
{
	/**
	 * Null whenever no connection is open; isOpen and the ensure checks read only this field.
	 */
	private Socket _socket;
	/**
	 * Set by prepareIncoming and kept until close; openIncoming throws IllegalStateException while
	 * it is null.
	 */
	private ServerSocket _server;
	private boolean _compression = false;
	/**
	 * Both zlib streams are kept only so close can finish and release them.
	 */
	private DeflaterOutputStream _deflaterOut = null;
	private InflaterInputStream _inflaterIn = null;
	/**
	 * -1 means unset; the value is passed as is to TimedSocket by the two outgoing opens that take
	 * no proxy, and the proxy opens ignore both sizes.
	 */
	private int _sendBufferSize = -1;
	private int _receiveBufferSize = -1;
	
	public void prepareIncoming( final ServerSocketUtil.PortRange range , final int timeout ) throws FtpException
	{
		// A held socket makes this throw before anything is bound.
		ensureClosed();
		
		try {
			_server = ServerSocketUtil.createServerSocket( range );
			// This timeout limits how long the later accept in openIncoming waits.
			_server.setSoTimeout( timeout );
			// _socket will be set when #openIncoming() is called
		} catch ( final Exception ex ) {
			throw new FtpException( ex.getMessage() , ex );
		}
	}
	
	public ServerSocket getServerSocket()
	{
		return _server;
	}
	
	public Socket getSocket()
	{
		return _socket;
	}
	
	/**
	 * Accepts from a port bound earlier (see {@link #prepareIncoming(ServerSocketUtil.PortRange,int)}).
	 * 
	 * @param timeout
	 * @param linger
	 * @param keepAlive
	 */
	public void openIncoming( final int timeout , final int linger , final boolean keepAlive ) throws FtpException
	{
		// Boxing routes the call to the private overload, where a non-null value is applied as
		// keep-alive; the two-argument form passes null so the socket's keep-alive setting is left
		// untouched.
		openIncoming( timeout , linger , ( Boolean )keepAlive );
	}
	
	public void openIncoming( final int timeout , final int linger ) throws FtpException
	{
		openIncoming( timeout , linger , null );
	}
	
	private void openIncoming( final int timeout , final int linger , final Boolean keepAlive ) throws FtpException
	{
		ensurePrepared();
		ensureClosed();
	
		try
		{
			// Blocks until a peer connects or the timeout from prepareIncoming runs out; the
			// timeout arrives as an IOException and is rethrown as FtpException.
			_socket = _server.accept();
			_socket.setReuseAddress( true );
			_socket.setSoTimeout( timeout );
			
			if( keepAlive != null ) _socket.setKeepAlive( keepAlive );
			
			// A positive linger such as 5 makes close wait up to 5 seconds for unsent data; zero
			// or negative turns lingering off.
			if ( linger > 0 )
				_socket.setSoLinger( true , linger );
			else
				_socket.setSoLinger( false , 0 );
		} catch ( final IOException ex ) {
			throw new FtpException( ex.getMessage() , ex );
		}
	}
	
	/**
	 * Applies the same options as the accept path, for the outgoing opens once the socket exists.
	 */
	private void configureSocket( final int timeout , final int linger , final Boolean keepAlive ) throws Exception
	{
		_socket.setReuseAddress( true );
		_socket.setSoTimeout( timeout );
		
		if( keepAlive != null ) _socket.setKeepAlive( keepAlive );
		
		if ( linger > 0 ) 
			_socket.setSoLinger( true , linger );
		else
			_socket.setSoLinger( false , 0 );
	}
	
	/**
	 * Opens an outgoing connection to a host and port.
	 * 
	 * @param host
	 * @param port
	 * @param timeout
	 * @param linger
	 * @param keepAlive
	 */
	public void openOutgoing( final String host , final int port , final int timeout , final int linger , final boolean keepAlive ) throws FtpException
	{
		ensureClosed();
		
		try {
			_socket = TimedSocket.getSocket( host , port , timeout , _sendBufferSize , _receiveBufferSize );
			configureSocket( timeout , linger , keepAlive );
		} catch ( final Exception ex ) {
			throw new FtpException( ex.getMessage() , ex );
		}
	}
	
	/**
	 * Opens an outgoing connection to a host and port.
	 * 
	 * @param host
	 * @param port
	 * @param timeout
	 * @param linger
	 */
	public void openOutgoing( final String host , final int port , final int timeout , final int linger ) throws FtpException
	{
		ensureClosed();
		
		try {
			_socket = TimedSocket.getSocket( host , port , timeout , _sendBufferSize , _receiveBufferSize );
			configureSocket( timeout , linger , null );
		} catch ( final Exception ex ) {
			throw new FtpException( ex.getMessage() , ex );
		}
	}
	
	/**
	 * Opens an outgoing connection to a host and port through a proxy.
	 * 
	 * @param host
	 * @param port
	 * @param timeout
	 * @param keepAlive
	 * @param linger
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUserId
	 * @param proxyPassword
	 * @param proxyType
	 * 
	 * @throws FtpException
	 */
	public void openOutgoing( final String host , final int port , final int timeout , final boolean keepAlive , final int linger , final String proxyHost , final int proxyPort , final String proxyUserId , final String proxyPassword , final String proxyType ) throws FtpException
	{
		ensureClosed();
		try {
			_socket = TimedSocket.getSocket( host , port , timeout , proxyHost , proxyPort , proxyUserId , proxyPassword , proxyType );
			configureSocket( timeout , linger , keepAlive );
		} catch ( final Exception ex ) {
			throw new FtpException( ex.getMessage() , ex );
		}
	}

	public void openOutgoing( final String host , final int port , final int timeout , final int linger , final String proxyHost , final int proxyPort , final String proxyUserId , final String proxyPassword , final String proxyType ) throws FtpException
	{
		ensureClosed();
		try {
			_socket = TimedSocket.getSocket( host , port , timeout , proxyHost , proxyPort , proxyUserId , proxyPassword , proxyType );
			configureSocket( timeout , linger , null );
		} catch ( final Exception ex ) {
			throw new FtpException( ex.getMessage() , ex );
		}
	}
	
	/**
     * Closes the connection or server socket.
     */
	public void close()
	{
		// Closing the deflater first lets it write its remaining compressed data before the socket
		// closes.
		closeZLibStreams();
		closeServer();
		closeSocket();
	}
	
	/**
	 * Checks open status.
	 * 
	 * @return if the socket is open.
	 */
	public boolean isOpen()
	{
		// A prepared server socket alone does not count as open.
		return _socket != null;
	}
	
	/**
	 * Gets the wrapped socket's input stream.
	 * 
	 * @return the socket's input stream.
	 */
	public InputStream getInputStream() throws FtpException
	{
		ensureOpen();
		try {
			// With compression on, each call makes a new inflater and overwrites the field, so
			// close releases only the latest one.
			if ( ! _compression ) {
				return _socket.getInputStream();
			} else {
				_inflaterIn = new InflaterInputStream( _socket.getInputStream() );
				return _inflaterIn;
			}
		} catch ( final IOException ex ) {
			throw new FtpException( ex.getMessage() );
		}
	}
	
	/**
	 * Gets the wrapped socket's output stream.
	 * 
	 * @return the socket's output stream.
	 */
	public OutputStream getOutputStream() throws FtpException
	{
		ensureOpen();
		try {
			if ( ! _compression ) {
				return _socket.getOutputStream();
			} else {
				// Same rule as the input side: each call replaces the stored deflater.
				_deflaterOut = new DeflaterOutputStream( _socket.getOutputStream() );
				return _deflaterOut;
			}
		} catch ( final IOException ex ) {
			throw new FtpException( ex.getMessage() );
		}
	}
	
	/**
	 * Determines the local host's IP address.
	 * 
	 * @return IP string of this host.
	 */
	public String getHost()
	{
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch ( final UnknownHostException ex ) {
			// An unresolvable local host yields an empty string instead of an exception.
			return "";
		}
	}
	
	/**
	 * Read by the stream getters at call time, so it affects only streams fetched after it is set.
	 */
	public void setCompression( final boolean compression )
	{
		_compression = compression;
	}
	
	public void setSendBufferSize( final int sendBufferSize )
	{
		_sendBufferSize = sendBufferSize;
	}
	
	public void setReceiveBufferSize( final int receiveBufferSize )
	{
		_receiveBufferSize = receiveBufferSize;
	}
	
	@Override
	public String toString()
	{
		return 
				"SocketConnection {" + 
				"socket=" + _socket + 
				", server=" + _server +
				", compression=" + _compression + 
				", deflaterOut=" + _deflaterOut + 
				", inflaterIn=" + _inflaterIn +
				", sendBufferSize=" + _sendBufferSize +
				", receiveBufferSize=" + _receiveBufferSize +
				"}";
	}
	
	private void closeServer()
	{
		if( _server != null ) {
			try {
				_server.close();
			} catch( final IOException e ) {
				
				// Errors are logged, not thrown, so close carries on and the field is still
				// nulled.
				ErrorMessages.logError( "Error closing socket." , e );
			}
		}
		_server = null;
	}
	
	private void closeSocket()
	{
		if( _socket != null ) {
			try {
				_socket.close();
			} catch( final IOException e ) {
				
				ErrorMessages.logError( "Error closing socket." , e );
			}
		}
		_socket = null;
	}
	
	private void closeZLibStreams()
	{
		try {
			// The deflater field is nulled whether or not its close succeeded, so a second close
			// does not retry it.
			if( _deflaterOut != null ) _deflaterOut.close();
		} catch( final IOException e ) {
			
			ErrorMessages.logError( "Error closing stream." , e );
		}
		_deflaterOut = null;
		
		try {
			if( _inflaterIn != null ) _inflaterIn.close();
		} catch( final IOException e ) {
			
			ErrorMessages.logError( "Error closing stream." , e );
		}
		_inflaterIn = null;
	}
	
	private void ensurePrepared()
	{
		// These checks throw unchecked IllegalStateException, which the open methods' catch blocks
		// do not convert into FtpException.
		if ( _server == null ) throw new IllegalStateException( "incoming connection is not prepared" );
	}
	
	private void ensureOpen()
	{
		if ( ! isOpen() ) throw new IllegalStateException( "connection closed" );
	}
	
	private void ensureClosed()
	{
		if ( isOpen() ) throw new IllegalStateException( "connection open" );
	}
}
