package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.communication.CommunicationConstant;
import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.communication.serializer.LicenseInfoSerializer;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.GroupSerializer;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.PasswordSerializer;
import com.pelvonia.asteria.security.aac.Role;
import com.pelvonia.asteria.security.aac.RoleSerializer;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.UserSerializer;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.soap.serializer.List;
import com.pelvonia.asteria.soap.serializer.Serializable;
import com.pelvonia.asteria.version.ProductInfo;

import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;

public class AsteriaClient implements CommunicationConstant, ClientInterface {

	/**
	 * validateVersion returns these values as literals. A client newer than the server gives
	 * VERSION_OLD, meaning the server is the older side.
	 */
	public static final int VERSION_OLD   = -1  ;
	public static final int VERSION_EQUAL = 0   ;
	public static final int VERSION_NEW   = 1   ;
	
	protected SOAPClient _client = null;
	protected String _sessionId = null;

	private String _username = null;
	private Password _password = null;
	
	private RetryHandler _retryHandler = null;
	
	private static final String SOAP_MESSAGE_PREFIX = "Exception from service object:";
	
	/**
	 * Pairs an argument value with the class given to addArgument, so the declared type is passed
	 * separately from the object.
	 */
	public static class Param {
		public Class clazz;
		public Object obj;
		public Param(Class clazz, Object obj) {
			this.clazz = clazz;
			this.obj = obj;
		}
	}
	
	public AsteriaClient(String url) {
		_client = new SOAPClient(url);
		init();
	}

	/**
	 * Copies the URL, the proxy settings, the session id, the credentials and the retry handler
	 * into a new SOAP client. Both clients then share one server session, and logging out through
	 * one does not clear the other's session id.
	 */
	public AsteriaClient(AsteriaClient client) {
		_client = new SOAPClient(client._client.getURL());
		_client.setProxyHost(client._client.getProxyHost());
		_client.setProxyPort(client._client.getProxyPort());
    _client.setProxyUsername(client._client.getProxyUsername());
    _client.setProxyPassword(client._client.getProxyPassword());
		
		_sessionId = client._sessionId;
		
		_username = client._username;
		_password = client._password;
		
		_retryHandler = client._retryHandler;
		
		init();
	}

	protected AsteriaClient(String url, String sessionid) {
		_client = new SOAPClient(url);
		_sessionId = sessionid;
		init();
	}
	
	public void setProxyHost(String value) {
		_client.setProxyHost(value);
	}
	
	public String getProxyHost() {
		return _client.getProxyHost();
	}
	
	public void setProxyPort(int value) {
		_client.setProxyPort(value);
	}
	
	public int getProxyPort() {
		return _client.getProxyPort();
	}
  
  public void setProxyUsername(String value) {
    _client.setProxyUsername(value);
  }
  
  public String getProxyUsername() {
    return _client.getProxyUsername();
  }
  
  public void setProxyPassword(String value) {
    _client.setProxyPassword(value);
  }
  
  public String getProxyPassword() {
    return _client.getProxyPassword();
  }
  
	public RetryHandler getRetryHandler() { return _retryHandler; }
	public void setRetryHandler(RetryHandler h) { _retryHandler = h; }
	
	public String getUserName() { return _username; }
	protected void setUserName(String username) { _username = username; }
	
	public Password getPassword() { return _password; }
	protected void setPassword(Password password) { _password = password; }
	
	public String getSessionId() { return _sessionId; }
	
	public String getURL() { return _client.getURL(); }
	
	/**
	 * Called by every constructor so each new SOAP client can map these types. Each serializer is
	 * registered as its own deserializer, all under one namespace.
	 */
	protected void init() {
		// BASE TYPE
		Serializer ser;

		// User 
		ser = new UserSerializer();
		_client.addMapType(
			User.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);

		// Password
		ser = new PasswordSerializer();
		_client.addMapType(
			Password.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);
				
		// Group 
		ser = new GroupSerializer();
		_client.addMapType(
			Group.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);
				
		// Role 
		ser = new RoleSerializer();
		_client.addMapType(
			Role.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);
				
		// Serializable 
		ser = new Serializable();
		_client.addMapType(
			java.io.Serializable.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);
				
		// List 
		ser = new List();
		_client.addMapType(
			java.util.List.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);		
				
		// LicenseInfo 
		ser = new LicenseInfoSerializer();
		_client.addMapType(
			LicenseInfo.class, "http://www.pelvonia.com/asteria/aac", 
			ser, (Deserializer)ser
		);		
	}

  /**
   * Sets the timeout for a call, in milliseconds.
   * 
   * @param milisec  the timeout value to use
   */
  public void setTimeout(int milisec) {
    _client.setTimeout(milisec);
  }
  
  /**
   * Retrieves the timeout value set.
   * 
   * @return  the timeout value to be used in milliseconds
   * @see #setTimeout(int)
   */
  public int getTimeout() {
    return _client.getTimeout();
  }
  
	/**
	 * This is a local check only: it says a session id is held, not that the server still accepts
	 * it.
	 */
	public boolean isLogined() {
		return _sessionId != null;
	}
	
	@Override
	public boolean isSessionAlived() throws AsteriaClientException {
		checkLogin();
		
		try {
			return ((Boolean)_client.invokeMethod(
					"urn:asteria-service-authenticate", "isSessionAlived",
					_sessionId 
			)).booleanValue();
		}
		catch(ASOAPException e) {
			throw new AsteriaClientException(e);
		}
		catch(ASOAPFaultException e) {
			throw new AsteriaClientException(e);
		}
	}
	
	protected void checkLogin() throws AsteriaClientException {
		if ( _sessionId == null )
			throw new NotLoginException();
	}
	
  public String login(String username, String credentials, long lifetime) throws AsteriaClientException {
    return login(username, new Password(credentials), lifetime);
  }

	public String login(String username, Password password, long lifetime) throws AsteriaClientException {
		if ( _sessionId != null )
			throw new AlreadyLoginException();

		try {
			// The client version is sent as a fourth argument. Session and credentials are stored
			// only after the call returns, so a failed login leaves this client logged out.
			_sessionId = (String)_client.invokeMethod(
					"urn:asteria-service-authenticate", "login",
					username, password.getPassword(), new Long(lifetime), ProductInfo.getVersion() 
			);
			_username = username;
			_password = password;
			
			return _sessionId;
		}
		catch(ASOAPException e) {
			throw new AsteriaClientException(e);
		}
		catch(ASOAPFaultException e) {
			String message = e.getFault().getFaultString();
			
			// Only the text after the last service-object prefix is kept, so the checks below
			// compare against the server's own message rather than the SOAP wrapper around it.
			int idx = message.lastIndexOf(SOAP_MESSAGE_PREFIX);
			if (idx != -1) {
			  message = message.substring(idx + SOAP_MESSAGE_PREFIX.length()).trim();
			}
			
			// A signature mismatch on the login method means the server has no four-argument
			// login, so the call is repeated without the version argument. Any failure of that
			// second attempt is reported as is, with no version check.
			if (message.indexOf("com.pelvonia.asteria.communication.Authorization.login") >= 0 && 
			    message.endsWith("no signature match")) {
			  System.out.println("The server version may be old.");
			  // retry with the older login signature, which has no version argument
			  try {
  			  _sessionId = (String)_client.invokeMethod(
                "urn:asteria-service-authenticate", "login",
                username, password.getPassword(), new Long(lifetime) 
            );
            _username = username;
            _password = password;
            
            return _sessionId;			    
			  }
			  catch(ASOAPException eOld) {
          throw new AsteriaClientException(eOld);
        }
        catch(ASOAPFaultException eOld) {
          throw new AsteriaClientException(eOld);
        }
			}
			
		  // A fault text starting with "+" maps to SERVER_OLD, one starting with "-" maps to
		  // SERVER_NEW, and "Cannot log in" maps to SERVER_UNKNOWN. Any other fault text is
		  // rethrown as a plain client exception.
		  if ( message.startsWith("+")) {
		    throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_OLD);
		  }
		  if ( message.startsWith("-") ) {
        throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_NEW);
		  }
		  if (message.startsWith("Cannot log in")) {
		    throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_UNKNOWN);
		  }
			throw new AsteriaClientException(e);
		}
		
	}
	
	/**
	 * The user object itself is sent, and the stored name is its canonical name rather than the
	 * name the caller typed.
	 */
	public String login(User user, long lifetime) throws AsteriaClientException {
		if ( _sessionId != null )
			throw new AlreadyLoginException();
		
		try {
			_sessionId = (String)_client.invokeMethod(
					"urn:asteria-service-authenticate", "login",
					user, new Long(lifetime) 
			);
			_username = user.getCanonicalName();
			_password = user.getPassword();
			
			return _sessionId;
		}
		catch(ASOAPException e) {
			throw new AsteriaClientException(e);
		}
		catch(ASOAPFaultException e) {
			throw new AsteriaClientException(e);
		}		
	}
	
	@Override
	public boolean reconnect(long lifetime) throws AsteriaClientException {
		checkLogin();

		try {
			return ((Boolean)_client.invokeMethod(
			    "urn:asteria-service-authenticate", "reconnect",
					_sessionId, _username, _password.getPassword(), new Long(lifetime)
			)).booleanValue();
		}
		catch(ASOAPException e) {
			throw new AsteriaClientException(e);
		}
		catch(ASOAPFaultException e) {
			throw new AsteriaClientException(e);
		}		
	}

	public boolean logout() throws AsteriaClientException {
		checkLogin();
		
		try {
			return ((Boolean)_client.invokeMethod(
				"urn:asteria-service-authenticate", "logout",
				_sessionId 
			)).booleanValue();
		}
		catch(ASOAPException e) {
			throw new AsteriaClientException(e);
		}
		catch(ASOAPFaultException e) {
			throw new AsteriaClientException(e);
		}	
		finally {
			_sessionId = null;

			_username = null;
			_password = null;
		}		
	}
	
	/**
	 * Requires this client to be logged in, even though the released session id is passed
	 * separately.
	 */
	public boolean releaseSession(String sessionid) throws AsteriaClientException {
		return ((Boolean)issueCommand(
		  "urn:asteria-service-authenticate", "releaseSession",
			sessionid
		)).booleanValue();
	}
	
	/**
	 * Calls invoke directly, without checkLogin, so credentials can be checked while no session is
	 * held.
	 */
	public boolean authenticate(String username, String credentials) throws AsteriaClientException {
		return ((Boolean)invoke(
				"urn:asteria-service-authenticate", "authenticate", 
				new Object[] { username, credentials }, 0
		)).booleanValue();
	}
	
	public boolean authenticate(String username, Password password) throws AsteriaClientException {
		return authenticate(username, password.getPassword());
	}
	
	public User getLoginUser() throws AsteriaClientException {
		return (User)issueCommand(
		  "urn:asteria-service-authenticate", "getLoginUser",
			_sessionId
		);
	}
	
	public LicenseInfo getLicenseInfo() throws AsteriaClientException {
		return (LicenseInfo)issueCommand(
		  "urn:asteria-service-authenticate", "getLicenseInfo",
			_sessionId
		);
	}

	public String getProductVersion() throws AsteriaClientException {
	  return (String)issueCommand(
	      "urn:asteria-service-authenticate", "getProductVersion", 
	      _sessionId
	  );   
	}
	
	public int validateServerVersion() throws AsteriaClientException {
	  String version = getProductVersion();
    return validateVersion(version);
	}
	
	public int validateVersion(String version) throws AsteriaClientException {
    // Only the first four characters of each version are compared as an integer. Shorter or
    // non-numeric prefixes throw. For example, client 1234 and server 1300 return 1 because the
    // server is newer. Equal prefixes return 0.
    int clientVersion = Integer.parseInt(ProductInfo.getVersion().substring(0, 4));
    int serverVersion = Integer.parseInt(version.substring(0, 4));
    
    if (clientVersion > serverVersion) {
      return -1;
    }
    else if (clientVersion < serverVersion) {
      return 1;
    }
    return 0;	  
	}
	
	//////////////////////////////////////////////////////////
	// issuing commands
	//////////////////////////////////////////////////////////

	/**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
	 * @param tns       target namespace of method.
	 * @param method    specified method name to be invoked.
	 * @return          return value of a specified method.
	 */
	protected Object issueCommand(String tns, String method) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, null, 0);
	}
	
  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param arg1      1st argument to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommand(String tns, String method, Object arg1) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, new Object [] { arg1 }, 0);
	}

  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param arg1      1st argument to be passed in.
   * @param arg2      2nd argument to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommand(String tns, String method, Object arg1, Object arg2) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, new Object [] { arg1, arg2 }, 0);
	}

  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param arg1      1st argument to be passed in.
   * @param arg2      2nd argument to be passed in.
   * @param arg3      3rd argument to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommand(String tns, String method, Object arg1, Object arg2, Object arg3) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, new Object [] { arg1, arg2, arg3 }, 0);
	}

  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param arg1      1st argument to be passed in.
   * @param arg2      2nd argument to be passed in.
   * @param arg3      3rd argument to be passed in.
   * @param arg4      4th argument to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommand(String tns, String method, Object arg1, Object arg2, Object arg3, Object arg4) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, new Object [] { arg1, arg2, arg3, arg4 }, 0);
	}

  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param arg1      1st argument to be passed in.
   * @param arg2      2nd argument to be passed in.
   * @param arg3      3rd argument to be passed in.
   * @param arg4      4th argument to be passed in.
   * @param arg5      5th argument to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommand(String tns, String method, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, new Object [] { arg1, arg2, arg3, arg4, arg5 }, 0);
	}

  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param objects   specified arguments to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommand(String tns, String method, Object[] objects) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, objects, 0);
	}

  /**
   * Internal method to issue command. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param param     specified arguments to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommandEx(String tns, String method, Param[] param) throws AsteriaClientException {
		checkLogin();
		return invoke(tns, method, param, 0);
	}
	
	/**
   * Internal method to issue command without logged in. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
	 * @param tns       target namespace of method.
	 * @param method    specified method name to be invoked.
	 * @param arg1      1st argument to be passed in.
	 * @param arg2      2nd argument to be passed in.
	 * @return          return value of a specified method.
	 */
	protected Object issueCommandWithoutLogin(String tns, String method, Object arg1, Object arg2) throws AsteriaClientException {
		return invoke(tns, method, new Object [] { arg1, arg2 }, 0);
	}

  /**
   * Internal method to issue command without logged in. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param objects   specified arguments to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommandWithoutLogin(String tns, String method, Object[] objects) throws AsteriaClientException {
		return invoke(tns, method, objects, 0);
	}

  /**
   * Internal method to issue command without logged in. Use this method instead
   * of <b>issueCommand</b> or call <b>invoke</b> method directly. 
   * 
   * @param tns       target namespace of method.
   * @param method    specified method name to be invoked.
   * @param param     specified arguments to be passed in.
   * @return          return value of a specified method.
   */
	protected Object issueCommandWithoutLogin(String tns, String method, Param[] param) throws AsteriaClientException {
	  // A null array is routed to the Object[] overload, which calls the SOAP client's array
	  // invocation instead of building a call argument by argument.
	  if ( param == null )
	    return invoke(tns, method, (Object[])null, 0);
	  else
	    return invoke(tns, method, param, 0);
	}

	//////////////////////////////////////////////////////////
	// invoke
	//////////////////////////////////////////////////////////
	
	private Object invoke(String tns, String method, Object[] param, int retryCount) throws AsteriaClientException {
		try {
			try {
				return _client.invokeMethodArray(tns, method, param);
			}
			catch(ASOAPException e) {
				throw new AsteriaClientException(e);
			}
			catch(ASOAPFaultException e) {
				throw new AsteriaClientException(e);
			}
		}
		catch(AsteriaClientException e) {
			if ( _retryHandler == null )
				throw e;
			else {
				if ( _retryHandler.isRetry(this, e, _sessionId, retryCount) )
					return invoke(tns, method, param, retryCount+1);
				else
					throw e;
			}
			
		}
	}

	/**
	 * Arguments are added in array order with their stated classes. A null array sends the call
	 * with no arguments.
	 */
	private Object invoke(String tns, String method, Param[] param, int retryCount) throws AsteriaClientException {
		try {
			try {
				SOAPClient.SOAPCall call = _client.getCall(tns, method);
				if ( param != null ) {
					for(int i=0; i<param.length; i++)
						call.addArgument(param[i].clazz, param[i].obj);
				}
				return call.invoke();
			}
			catch(ASOAPException e) {
				throw new AsteriaClientException(e);
			}
			catch(ASOAPFaultException e) {
				throw new AsteriaClientException(e);
			}
		}
		catch(AsteriaClientException e) {
			if ( _retryHandler == null )
				throw e;
			else {
				if ( _retryHandler.isRetry(this, e, _sessionId, retryCount) )
					return invoke(tns, method, param, retryCount+1);
				else
					throw e;
			}
			
		}
	}

}
