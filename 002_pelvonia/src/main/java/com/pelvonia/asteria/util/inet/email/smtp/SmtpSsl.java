package com.pelvonia.asteria.util.inet.email.smtp;

import com.pelvonia.asteria.util.inet.email.ipclient.IpClient;
import com.pelvonia.asteria.util.inet.email.ipclient.IpClientSsl;
import com.pelvonia.asteria.util.inet.email.ipclient.SecureSocket;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * <p>
 * This class is used to create a secure connection to an SMTP server via
 * SSL/TLS or STARTTLS.
 * </p>
 */
public class SmtpSsl extends Smtp
{
	/**
	 * Certificate settings are used only when both filename and password are non-null; the store
	 * type may stay null.
	 */
	private static final long serialVersionUID = 4508727724602771877L;
	/**
	 * Implicit SSL connection mode.
	 */
	public static final int IMPLICIT_SSL = 0;

	/**
	 * STARTTLS connection mode.
	 */
	public static final int STARTTLS = 1;

	/**
	 * Default SMTP over SSL/TLS port.
	 */
	public final static int DEFAULT_PORT = 465;

	private IpClient _client = null;
	private SSLContext _context = null;
	private String _clientFilename = null;
	private String _clientPassword = null;
	private String _clientStoretype = null;
	private String _serverFilename = null;
	private String _serverPassword = null;
	private String _serverStoretype = null;

	/**
	 * Starts in implicit SSL mode, so TLS begins with the first byte unless STARTTLS is chosen
	 * before connect().
	 */
	private int _mode = IMPLICIT_SSL;

	/**
	 * Creates an instance of this class to connect to an SMTP server hosted
	 * with SSL/TLS.
	 */
	public SmtpSsl( final String hostname )
	{
		// This always uses port 465, even if STARTTLS mode is set later; use the two-argument
		// constructor for other ports.
		this( hostname , DEFAULT_PORT );
	}

	/**
	 * Creates an instance of this class.
	 */
	public SmtpSsl( final String hostname , final int port )
	{
		super( hostname );
		setPort( port );
	}

	/**
	 * Sets the filename and password for an optional identity client
	 * certificate.
	 */
	public void setClientCertificates( final String filename , final String password )
	{
		_clientFilename = filename;
		_clientPassword = password;
	}

	/**
	 * As for {@link #setClientCertificates(String, String) }, but with an
	 * additional store type parameter.
	 * 
	 * @param storetype
	 *				the keystore type.
	 */
	public void setClientCertificates( final String filename , final String password , final String storetype )
	{
		_clientFilename = filename;
		_clientPassword = password;
		_clientStoretype = storetype;
	}

	/**
	 * Sets the connection mode, either {@link #IMPLICIT_SSL} or
	 * {@link #STARTTLS}.
	 */
	public void setConnectionType( final int mode )
	{
		// Any int is stored. Values other than the two constants make connect() open a plain
		// connection and never upgrade it.
		_mode = mode;
	}

	/**
	 * Gets the connection mode, either {@link #IMPLICIT_SSL} or
	 * {@link #STARTTLS}.
	 */
	public int getConnectionType()
	{
		return _mode;
	}

	/**
	 * Sets the SSLContext for creating SSL connections.
	 * 
	 * @param context
	 *				an SSLContext instance.
	 */
	public void setSSLContext( final SSLContext context )
	{
		_context = context;
	}

	/**
	 * Sets the filename and password for matching the server identity
	 * certificate, if it is in a file.
	 */
	public void setServerCertificates( final String filename , final String password )
	{
		_serverFilename = filename;
		_serverPassword = password;
	}

	/**
	 * As for {@link #setServerCertificates(String, String) }, but with an
	 * additional store type parameter.
	 * 
	 * @param storetype
	 *				the keystore type.
	 */
	public void setServerCertificates( final String filename , final String password , final String storetype )
	{
		_serverFilename = filename;
		_serverPassword = password;
		_serverStoretype = storetype;
	}

	@Override
	public void connect() throws SmtpException
	{
		try
		{
			if( _mode == IMPLICIT_SSL )
			{
				// Proxy, certificates and read timeout must all be set before connect(), because
				// the TLS handshake happens there.
				_client = new IpClientSsl( _hostname , _port , _connectTimeout , _context );

				if( _proxyHostname != null )
				{
					_client.setProxyHost( _proxyHostname , _proxyPort );
					_client.setProxyAuthentication( _proxyUsername , _proxyPassword );
					_client.setProxyType( _proxyType );
				}

				// A store type set without a filename and password is ignored.
				if( _serverFilename != null && _serverPassword != null )
					( ( IpClientSsl )_client ).setServerCertificates( _serverFilename , _serverPassword , _serverStoretype );
				if( _clientFilename != null && _clientPassword != null )
					( ( IpClientSsl )_client ).setClientCertificates( _clientFilename , _clientPassword , _clientStoretype );
				_client.setReadTimeout( _readTimeout );
				( ( IpClientSsl )_client ).connect();
			}
			else
			{
				_client = new IpClient( _hostname , _port , _connectTimeout );

				if( _proxyHostname != null )
				{
					_client.setProxyHost( _proxyHostname , _proxyPort );
					_client.setProxyAuthentication( _proxyUsername , _proxyPassword );
					_client.setProxyType( _proxyType );
				}
				_client.setReadTimeout( _readTimeout );

				_client.connect();
			}

			// Replies are read as ISO-8859-1, so each byte maps to one character.
			_smtpIn = new BufferedReader( new InputStreamReader( _client.getInputStream() , "8859_1" ) );
			_smtpOut = new BufferedOutputStream( _client.getOutputStream() );

			// Listeners are notified before the server greeting is read.
			fireSmtpConnected( _hostname );
			readResponse();

			String ip = null;

			// A null, empty or whitespace-only HELO address falls back to the local host address,
			// or to "localhost" if that lookup fails.
			if( _heloAddress != null && _heloAddress.trim().length() > 0 )
			{
				ip = _heloAddress;
			}
			else
			{
				try
				{
					ip = InetAddress.getLocalHost().getHostAddress();
				}
				catch ( final UnknownHostException uh )
				{
					ip = "localhost";
				}
			}

			try
			{
				// Any exception while sending EHLO or reading its reply leads to a retry with
				// HELO.
				writeCommand( _smtpOut , ( "EHLO " + ip ) );
				readResponse();
			}
			catch ( final Exception ez )
			{
				writeCommand( _smtpOut , ( "HELO " + ip ) );
				readResponse();
			}

			if( _mode == STARTTLS )
			{
				issueCommand( "STARTTLS" );

				// The TLS layer wraps the already connected socket, so the handshake starts only
				// after the STARTTLS reply has been read.
				final SecureSocket ss = new SecureSocket( _hostname , _client.getSocket() , _context );

				if( _serverFilename != null && _serverPassword != null )
				{
					ss.setServerCertificates( _serverFilename , _serverPassword , _serverStoretype );
				}
				if( _clientFilename != null && _clientPassword != null )
				{
					ss.setClientCertificates( _clientFilename , _clientPassword , _clientStoretype );
				}
				// The old streams would still write cleartext, so both are rebuilt over the new
				// socket.
				_client.setSocket( ss.getSocket() );

				_smtpIn = new BufferedReader( new InputStreamReader( _client.getInputStream() , "8859_1" ) );
				_smtpOut = new BufferedOutputStream( _client.getOutputStream() );

				// Knowledge from before TLS is discarded, so the greeting is repeated. There is no
				// HELO fallback at this point.
				writeCommand( _smtpOut , "EHLO " + ip );
				readResponse();
			}
		}
		catch ( final Exception e )
		{
			// Every failure is rethrown as SmtpException, with the original exception as the
			// cause.
			throw new SmtpException( e.getMessage() , e );
		}
	}

	@Override
	public void disconnect() throws SmtpException
	{
		synchronized ( this )
		{

			try
			{
				// Before connect() or after a previous disconnect this skips QUIT, but the
				// disconnected event still fires.
				if( _smtpOut != null )
				{
					try
					{
						writeCommand( _smtpOut , "QUIT" );
						readResponse();
					}
					finally
					{
						// The connection is closed and the fields cleared even if QUIT throws.
						_client.disconnect();
						_smtpOut = null;
						_smtpIn = null;
						_smtpConn = null;
					}
				}
			}
			catch ( final Exception ioe )
			{
				throw new SmtpException( ioe.getMessage() , ioe );
			}
		}

		fireSmtpDisconnected( _hostname );
	}
}
