package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.version.ProductInfo;

/**
 * Base of the clients that still call the server's SOAP services ("urn:asteria-service-...").
 * The SOAP endpoint is the URL the client was made with (AsteriaClient's base URL); proxy and
 * timeout are the ones set on this client and are handed to the SOAP client before every call.
 * The session is taken by login on the SOAP authenticate service, and the service clients pass
 * its id as the first argument of their calls.
 */
public class AsteriaSOAPClient extends AsteriaClient implements ClientInterface {

	private static final String AUTHENTICATE = "urn:asteria-service-authenticate";

	private static final String SOAP_MESSAGE_PREFIX = "Exception from service object:";

	protected SOAPClient _client = null;
	protected String _sessionId = null;

	private String _username = null;
	private Password _password = null;

	private RetryHandler _retryHandler = null;

	public AsteriaSOAPClient(String url) {
		super(url);
		init();
	}

	protected AsteriaSOAPClient(String url, String sessionid) {
		super(url);
		_sessionId = sessionid;
		init();
	}

	/**
	 * Copies the settings of the given client; from a SOAP or session client the session id and
	 * the credentials are taken too, so both clients share one server session.
	 */
	public AsteriaSOAPClient(AsteriaClient client) {
		super(client);
		if (client instanceof AsteriaSOAPClient) {
			AsteriaSOAPClient c = (AsteriaSOAPClient) client;
			_sessionId = c._sessionId;
			_username = c._username;
			_password = c._password;
			_retryHandler = c._retryHandler;
		} else if (client instanceof AsteriaSessionClient) {
			AsteriaSessionClient c = (AsteriaSessionClient) client;
			_sessionId = c.getSessionId();
			_username = c.getUserName();
			_password = c.getPassword();
		}
		init();
	}

	/**
	 * Called by every constructor. Subclasses add their type mappings to _client after calling
	 * this.
	 */
	protected void init() {
		_client = new SOAPClient(getCallHandler().getBaseUrl());
	}

	public RetryHandler getRetryHandler() { return _retryHandler; }
	public void setRetryHandler(RetryHandler h) { _retryHandler = h; }

	public String getUserName() { return _username; }
	public Password getPassword() { return _password; }
	public String getSessionId() { return _sessionId; }

	public boolean isLogined() {
		return _sessionId != null;
	}

	protected void checkLogin() throws AsteriaClientException {
		if (_sessionId == null)
			throw new NotLoginException();
	}

	@Override
	public boolean isSessionAlived() throws AsteriaClientException {
		checkLogin();
		return ((Boolean) invoke(AUTHENTICATE, "isSessionAlived", new Object[] { _sessionId }, 0)).booleanValue();
	}

	public String login(String username, String credentials, long lifetime) throws AsteriaClientException {
		return login(username, new Password(credentials), lifetime);
	}

	/**
	 * Sends the client version as a fourth argument. A server without that login form answers
	 * "no signature match" and the call is repeated without it; "+", "-" and "Cannot log in"
	 * faults are version mismatches. The session and credentials are kept only after success.
	 */
	public String login(String username, Password password, long lifetime) throws AsteriaClientException {
		if (_sessionId != null)
			throw new AlreadyLoginException();

		try {
			_sessionId = (String) call(AUTHENTICATE, "login",
					new Object[] { username, password.getPassword(), Long.valueOf(lifetime), ProductInfo.getVersion() });
		} catch (ASOAPFaultException e) {
			String message = e.getFault().getFaultString();
			int idx = message.lastIndexOf(SOAP_MESSAGE_PREFIX);
			if (idx != -1)
				message = message.substring(idx + SOAP_MESSAGE_PREFIX.length()).trim();

			if (message.indexOf("com.pelvonia.asteria.communication.Authorization.login") >= 0
					&& message.endsWith("no signature match")) {
				System.out.println("The server version may be old.");
				// retry with the older login signature, which has no version argument
				try {
					_sessionId = (String) call(AUTHENTICATE, "login",
							new Object[] { username, password.getPassword(), Long.valueOf(lifetime) });
				} catch (ASOAPException | ASOAPFaultException eOld) {
					throw new AsteriaClientException(eOld);
				}
			} else if (message.startsWith("+")) {
				throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_OLD);
			} else if (message.startsWith("-")) {
				throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_NEW);
			} else if (message.startsWith("Cannot log in")) {
				throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_UNKNOWN);
			} else {
				throw new AsteriaClientException(e);
			}
		} catch (ASOAPException e) {
			throw new AsteriaClientException(e);
		}
		_username = username;
		_password = password;
		return _sessionId;
	}

	@Override
	public boolean reconnect(long lifetime) throws AsteriaClientException {
		checkLogin();
		return ((Boolean) invoke(AUTHENTICATE, "reconnect",
				new Object[] { _sessionId, _username, _password.getPassword(), Long.valueOf(lifetime) }, 0)).booleanValue();
	}

	/**
	 * The session is dropped locally even when the server call fails.
	 */
	public boolean logout() throws AsteriaClientException {
		checkLogin();
		try {
			return ((Boolean) invoke(AUTHENTICATE, "logout", new Object[] { _sessionId }, 0)).booleanValue();
		} finally {
			_sessionId = null;
			_username = null;
			_password = null;
		}
	}

	/**
	 * Calls a method of a SOAP service; this client must be logged in. Each argument is sent typed
	 * by its runtime class.
	 */
	protected Object issueCommand(String tns, String method, Object... args) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, args, 0);
	}

	private Object invoke(String tns, String method, Object[] args, int retryCount) throws AsteriaClientException {
		try {
			return call(tns, method, args);
		} catch (ASOAPException | ASOAPFaultException e) {
			AsteriaClientException ex = new AsteriaClientException(e);
			if (_retryHandler != null && _retryHandler.isRetry(this, ex, _sessionId, retryCount))
				return invoke(tns, method, args, retryCount + 1);
			throw ex;
		}
	}

	private Object call(String tns, String method, Object[] args) throws ASOAPException, ASOAPFaultException {
		_client.setTimeout(getTimeout());
		_client.setProxyHost(getProxyHost());
		_client.setProxyPort(getProxyPort());
		_client.setProxyUsername(getProxyUsername());
		_client.setProxyPassword(getProxyPassword());
		return _client.invokeMethodArray(tns, method, args);
	}
}
