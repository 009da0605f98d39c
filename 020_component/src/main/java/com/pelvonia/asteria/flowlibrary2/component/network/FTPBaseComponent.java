/*
 * Supplies FTP and SFTP clients to subclasses in one of two ways: it takes one from a shared
 * connection named by the Connection property, or it builds one from the server, port, user,
 * password, key file, passive-mode, encoding and timeout properties and connects it. Subclasses
 * get a client from getFtpClient and must return it through releaseFtpClient. Between those two
 * calls the client is held so that cancel can interrupt it. Connection failures become
 * ComponentExceptionByMessageCode exceptions keyed by the error constants, with the original
 * exception attached when there is one.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.sftp.SftpException;

/**
 * FTP 클라이언트를 사용하는 컴포넌트에서 사용하는 Base 컴포넌트.
 */
abstract class FTPBaseComponent extends SimpleComponent {
	/**
	 * Message-code keys for ComponentExceptionByMessageCode: not-found is for a missing shared
	 * connection, cannot-connect is for connect failures, and general is for FTP errors raised by
	 * subclasses.
	 */
	private static final String ERROR_CONNECTION_NOT_FOUND = "10";
	private static final String ERROR_CANNOT_CONNECT = "11";
	private static final String ERROR_GENERAL = "12";

	//For properties
	private static final String USE_CONNECTION_PROPERTY = "UseConnection";
	private static final String CONNECTION_PROPERTY = "Connection";
	private static final String PROTOCOL_PROPERTY = "Protocol";
	private static final String PROTOCOL_FTP = "FTP";
	private static final String PROTOCOL_SFTP = "SFTP";
	private static final String SERVER_NAME_PROPERTY = "Servername";
	private static final String PORT_PROPERTY = "Port";
	private static final String USER_NAME_PROPERTY = "Username";
	private static final String PASSWORD_PROPERTY = "Password";
	private static final String PASSIVE_MODE_PROPERTY = "PassiveMode";
	private static final String FILENAME_ENCODING_PROPERTY = "FilenameEncoding";
	private static final String KEYFILE_PROPERTY = "Keyfile";
	private static final String KEYFILE_PASSPHRASE_PROPERTY = "KeyfilePassphrase";
	private static final String TIMEOUT_PROPERTY = "Timeout";

	private static final String ENCRYPTION_KEY = "FTP";

	//For property
	private UseConnectionProperty _useConnectionProp = new UseConnectionProperty(USE_CONNECTION_PROPERTY, true, true, true);
	/**
	 * Read only when UseConnection is true.
	 */
	private ConnectionProperty _connectionProp = new ConnectionProperty("FTPConnection", CONNECTION_PROPERTY, false);
	private EnumProperty _protocolProp = new EnumProperty(PROTOCOL_PROPERTY, false, true, PROTOCOL_FTP);
	private StringProperty _serverNameProp = new StringProperty(SERVER_NAME_PROPERTY, false, true);
	private IntegerProperty _portProp = new IntegerProperty(PORT_PROPERTY, false, true);
	private BooleanProperty _passiveModeProp = new BooleanProperty(PASSIVE_MODE_PROPERTY, false, true);
	private StringProperty _filenameEncodingProp = new StringProperty(FILENAME_ENCODING_PROPERTY, false, true);
	private IntegerProperty _timeoutProp = new IntegerProperty(TIMEOUT_PROPERTY, false, true);
	private StringProperty _userNameProp = new StringProperty(USER_NAME_PROPERTY, false, true);
	private PasswordProperty _passwordProp = new PasswordProperty(PASSWORD_PROPERTY, false, true);
	private StringProperty _keyfileProp = new StringProperty(KEYFILE_PROPERTY, false, true);
	private PasswordProperty _keyfilePassphraseProp = new PasswordProperty(KEYFILE_PASSPHRASE_PROPERTY, false, true);

	/**
	 * Attached only to clients this class builds itself, and removed again when such a client is
	 * released.
	 */
	private FTPConnection.MyListener _listener = null;
	/**
	 * Set by getFtpClient and cleared by releaseFtpClient, so cancel reaches a client only while a
	 * subclass is working with it.
	 */
	private FTPConnection.Client _currentClient = null;

	public FTPBaseComponent() {
		this._protocolProp.addEnumeration(PROTOCOL_FTP);
		this._protocolProp.addEnumeration(PROTOCOL_SFTP);

		this._passwordProp.setKey(ENCRYPTION_KEY);
		this._keyfilePassphraseProp.setKey(ENCRYPTION_KEY);

		this._useConnectionProp.setConnectionProperty(this._connectionProp);

		registProperty(this._useConnectionProp);

		registProperty(this._connectionProp);
		registProperty(this._protocolProp);
		registProperty(this._serverNameProp);
		registProperty(this._portProp);
		registProperty(this._passiveModeProp);
		registProperty(this._filenameEncodingProp);
		registProperty(this._timeoutProp);
		registProperty(this._userNameProp);
		registProperty(this._passwordProp);
		registProperty(this._keyfileProp);
		registProperty(this._keyfilePassphraseProp);
	}

	/**
	 * Callers must pass the returned client to releaseFtpClient, which also ends the window in
	 * which cancel can reach it.
	 */
	protected FTPConnection.Client getFtpClient(ExecuteContext context) throws FlowException {
		FTPConnection.Client ftp = getClient(context);
		_currentClient = ftp;
		return ftp;
	}

	protected void releaseFtpClient(FTPConnection.Client ftp) {
		this._currentClient = null; //_currentClient 의 사용은 여기까지이다.
		// A client taken from a shared connection is left open; only a client built by getClient
		// is disconnected here.
		if (this._useConnectionProp.booleanValue() == false) {
			ftp.disconnect();
			if (this._listener != null) {
				ftp.removeFtpListener(this._listener);
			}
		}
	}

	/**
	 * 현재 사용 중인 FTP 클라이언트의 처리를 취소한다.
	 * @return 사용 중인 클라이언트가 있어 취소한 경우는 true, 그렇지 않은 경우는 false
	 */
	public boolean cancel() {
		// No getFtpClient call is outstanding, for example before the first call or after
		// releaseFtpClient.
		if (this._currentClient != null) {
			this._currentClient.cancel();
			return true;
		} else {
			return false;
		}
	}

	private FTPConnection.Client getClient(ExecuteContext context) throws FlowException {
		try {
			FTPConnection.Client ftp = null;
			// A client from a shared connection is returned as it comes, so none of the passive,
			// encoding, timeout, connect or debug-listener steps below are applied to it.
			if (this._useConnectionProp.booleanValue()) {
				FTPConnection con = (FTPConnection) context.getConnection(this._connectionProp);
				ftp = con.getFTPClient();
			} else {
				// Any protocol value other than sftp, in any letter case, builds a plain FTP
				// client.
				if (this._protocolProp.strValue().equalsIgnoreCase("sftp")) {
					ftp = new FTPConnection.SFTPClient(this._serverNameProp.strValue(), this._userNameProp.strValue(),
							this._passwordProp.strValue(),this._portProp.intValue(),
							this._keyfileProp.strValue(), this._keyfilePassphraseProp.strValue());
				} else {
					ftp = new FTPConnection.FTPClient(this._serverNameProp.strValue(), this._userNameProp.strValue(),
							this._passwordProp.strValue(), this._portProp.intValue());
				}

				ftp.setPassive(this._passiveModeProp.booleanValue());
				ftp.setWireEncoding(this._filenameEncodingProp.strValue());

				// For example, a Timeout of 30 becomes 30000.
				ftp.setTimeout(this._timeoutProp.intValue()*1000); // 초 단위를 밀리초로 변환.

				// Connect runs after every setting is applied, and the debug listener is added
				// only afterwards.
				ftp.connect();

				if (context.isDebugInfoEnabled()) {
					this._listener = new FTPConnection.MyListener(context);
					ftp.addFtpListener(this._listener);
				}
			}

			return ftp;
		} catch(PropertyException e) {
			throw e; //property 예외는 감싸지 않고 그대로 전파한다.
		} catch(FlowException e) {
		    // 컨넥션 관련 예외처리
		    if (((Object) e instanceof FlowConnectionException) && e.getOriginalException() != null && e.getOriginalException() instanceof ConnectionException) {
		        ConnectionException ce = (ConnectionException)e.getOriginalException();
		        if (ce.getCode() == 2002) { // 컨넥션이 없을경우 예외처리
		            // No original exception is attached here; the connection exception's two hints
		            // become the message hints.
		            throw createException(null, ERROR_CONNECTION_NOT_FOUND, ce.getHint1(), ce.getHint2());
		        }
		    }

			// Any other flow exception, including a connection exception with a different code, is
			// reported as cannot-connect with its message as the only hint.
			throw createCannotConnectException(e);
		} catch(FtpException e) {
			throw createCannotConnectException(e);
		} catch(SftpException e) {
			throw createCannotConnectException(e);
		}
	}

	/**
	 * Lets subclasses wrap any FTP failure under the general key, with the exception's message as
	 * the single hint.
	 */
	protected ComponentException createGeneralFtpException(Exception e) {
		return createException(e, ERROR_GENERAL, e.getMessage());
	}

	private ComponentException createCannotConnectException(Exception e) {
		return createException(e, ERROR_CANNOT_CONNECT, e.getMessage());
	}

	/**
	 * Chooses the constructor by the number of hints. Null becomes no hints, and only the first
	 * three are passed when there are more. For example, the not-found case above supplies two
	 * hints and so uses the two-hint constructor.
	 */
	private ComponentException createException(Exception e, String key, Object... hints) {
		ComponentException ce = null;

		if (hints == null) {
			hints = new Object[0];
		}

		switch(hints.length) {
		case 0:
			ce = new ComponentExceptionByMessageCode(this, key);
			break;
		case 1:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0]);
			break;
		case 2:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0], hints[1]);
			break;
		default:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0], hints[1], hints[2]);
		}

		// Left unset when e is null, as in the connection-not-found case.
		if (e != null) {
			ce.setOriginalException(e);
		}

		return ce;
	}
}
