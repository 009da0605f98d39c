/*
 * Wraps Apache SOAP RPC calls behind one client object that holds an endpoint URL, a SOAPAction
 * value, HTTP credentials, a timeout, proxy settings and a list of type mappings. Every call path,
 * whether the invokeMethod overloads, invokeMethodArray or a SOAPCall built with getCall, goes
 * through _createCall, which builds a fresh Call from that shared state on each attempt. Each
 * attempt is retried up to RETRY_MAX_COUNT times. A fault reply becomes an ASOAPFaultException,
 * and a transport failure becomes an ASOAPException. The static invoke helpers use a throwaway
 * client with default settings, and main is a command-line tool for the server's
 * service-management service.
 */
package com.pelvonia.asteria.soap;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.TypeMapping;
import org.apache.soap.server.TypeMappingSerializer;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;

public class SOAPClient {
    /**
     * Inner, non-static class, so invoke reads the enclosing client's URL, SOAPAction and
     * connection settings at the moment it runs, not when getCall was made. Unlike
     * invokeMethodArray, the caller states each parameter's class explicitly instead of having it
     * taken from the argument's runtime class.
     */
    public class SOAPCall {
		private String _targetObjectURI = null;
		private String _methodName = null;
		private List _argClass = new ArrayList();
		private List _argObject = new ArrayList();

		SOAPCall(String targetObjectURI, String methodName) {
		    _targetObjectURI = targetObjectURI;
		    _methodName = methodName;
		}

		/**
		 * Appends to two parallel lists, so the Nth class always pairs with the Nth argument, and
		 * call order fixes the parameter order p0, p1 and so on.
		 */
		public void addArgument(Class argClass, Object arg) {
		    _argClass.add(argClass);
		    _argObject.add(arg);
		}

		/**
		 * Builds the parameter vector and calls the endpoint on each attempt. It returns the
		 * decoded return value, or null when the reply carries none.
		 */
		public Object invoke() throws ASOAPException, ASOAPFaultException {
		    // Invoke the call
		    Response resp = null;
		    Exception caughtException = null;
		    int retryCount = 0;
		    while (retryCount < RETRY_MAX_COUNT) { // 재연결 처리.
			try {
			    Call call = SOAPClient.this._createCall(_targetObjectURI, _methodName);
			    // Check if any parameters. If so, add them to the call.
			    if (_argClass != null && _argObject != null && _argClass.size() == _argObject.size() ) {
				// Parameters are attached only when both lists exist and have equal sizes; with no
				// arguments added, the call is sent without parameters.
				Vector params = new Vector();
				Iterator itClass = _argClass.iterator();
				Iterator itObject = _argObject.iterator();

				int i = 0;
				while (itClass.hasNext()) {
				    // Parameters are named positionally, for example the first two become "p0" and
				    // "p1"; the server side is expected to match by position.
				    params.addElement( new Parameter("p"+i,
								     (Class) itClass.next(),
								     itObject.next(),
								     null) );
				    i++;
				}
				call.setParams( params );
			    }
			    // Turn the endpoint into a URL
			    URL url = new URL( _url );
			    // Invoke call
			    resp = call.invoke( url, _soapAction );
			    // Clearing the exception on success matters because an earlier failed attempt may
			    // have set it; the check after the loop would otherwise throw despite a good
			    // reply.
			    caughtException = null;
			    break;
			} catch (Exception e) {
			    caughtException = e;

			    // 1초간 재시도 waitting
			    if (retryCount < (RETRY_MAX_COUNT - 1)) {
				try {
				    // The wait happens only between attempts: with three attempts there are at
				    // most two waits of 1000 ms, and the last failure throws at once.
				    Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException ex) {
				}
			    }

			    retryCount++;
			}
		    }

		    // Reaching here with an exception means every attempt failed and resp is still null,
		    // so the throw must come before resp is used.
		    if (caughtException != null) {
			caughtException.printStackTrace();
			throw new ASOAPException(caughtException);
		    }
		    // Generated a fault, so throw an ASOAPFaultException
		    if (resp.generatedFault()) {
			// A fault is a reply the server chose to send, so it is not retried; only exceptions
			// from building or sending the call trigger another attempt.
			throw new ASOAPFaultException( resp.getFault() );
		    }
		    // Otherwise, return the result
		    else {
			try {
			    Parameter resparam = resp.getReturnValue();
			    return ( resparam == null ? null : resparam.getValue() );
			} catch (Exception e) {
			    throw new ASOAPException(e);
			}
		    }
		}
    }

    /**
     * Total number of attempts, not extra retries: 3 means one first try plus two more.
     */
    private static final int RETRY_MAX_COUNT = 3;
    private static final int RETRY_INTERVAL = 1000; // msec

    /**
     * Fixed by the constructor; there is no setter, so each endpoint needs its own client.
     */
    private String _url = null;
    private String _username = null;
    private String _password = null;
    /**
     * Applied to the transport only when greater than zero, so zero or a negative value leaves the
     * connection without a timeout.
     */
    private int _timeout = 0;
    /**
     * Sent with every call; the empty default goes out as an empty SOAPAction.
     */
    private String _soapAction = "";

    private String _proxyHost = null;
    /**
     * Used only when a proxy host is set, so the default of 80 matters only for proxies on that
     * port.
     */
    private int    _proxyPort = 80;
    private String _proxyUsername = null;
    private String _proxyPassword = null;

    /**
     * One registration held until _createCall copies it into each new Call's mapping registry.
     */
    class MapType {
		private Class _class;
		private String _namespace;
		private Serializer _serializer;
		private Deserializer _deserializer;

		public MapType(Class cls, String namespace, Serializer serializer, Deserializer deserializer) {
		    _class = cls;
		    _namespace = namespace;
		    _serializer = serializer;
		    _deserializer = deserializer;
		}
		
		public Class getClassObject() { return _class; }
		public String getNamespace() { return _namespace; }
		public Serializer getSerializer() { return _serializer; }
		public Deserializer getDeserializer() { return _deserializer; }
    }
    /**
     * Kept in registration order and read anew by every _createCall. A mapping added later
     * therefore also applies to SOAPCall objects obtained earlier but invoked afterwards.
     */
    private List _maplist = new LinkedList();

    public SOAPClient( String url ) {
    	_url = url;
    }

    public SOAPClient( String url, String username, String password ) {
    	_url = url;
    	_username = username;
    	_password = password;
    }

    public SOAPClient( int port ) {
    	_url = createURLString("localhost", port);
    }

    public SOAPClient( String hostname, int port ) {
    	_url = createURLString(hostname, port);
    }

    private String createURLString(String hostname, int port) {
	    return new StringBuilder(64).append("http://").append(hostname).append(':').append(port).append("/soap").toString();
    }

    public void setUsername( String username ) { _username = username; }

	public void setPassword( String password ) { _password = password; }

    public String getURL() { return _url; }

    public String getUsername() { return _username; }

    public String getPassword() { return _password; }

    /**
     * milisecond. 0 mean infinite. default는 0이다
     */
    public void setTimeout(int timeout) { _timeout = timeout; }
    public int getTimeout() { return _timeout; }

    public void setSOAPAction(String value) {
	_soapAction = value;
    }
    public String getSOAPAction() { return _soapAction; }

    public void setProxyHost(String value) {
	_proxyHost = value;
    }
    public String getProxyHost() { return _proxyHost; }
    public void setProxyPort(int value) {
	_proxyPort = value;
    }
    public int getProxyPort() { return _proxyPort; }
    public void setProxyUsername(String value) {
	_proxyUsername = value;
    }
    public String getProxyUsername() { return _proxyUsername; }
    public void setProxyPassword(String value) {
	_proxyPassword = value;
    }
    public String getProxyPassword() { return _proxyPassword; }

    /*
     * Registers a type mapping that is applied to every call created by this client.
     */
    public boolean addMapType(Class cls, String namespace, Serializer serializer, Deserializer desirializer) {
		try {
		    // LinkedList.add always returns true, so the result is false only when constructing or
		    // adding the mapping threw.
		    return _maplist.add(new MapType(cls, namespace, serializer, desirializer));
		} catch (Exception ex) {
		    ex.printStackTrace();
		}

		return false;
    }

	public SOAPCall getCall(String targetObjectURI, String methodName) {
	    // Returns a builder bound to this client; nothing is sent until its invoke is called.
	    return new SOAPCall(targetObjectURI, methodName);
	}

    public Object invokeMethod( String targetObjectURI, String methodName )
	throws ASOAPException, ASOAPFaultException {
	// Passes null so the call goes out with no parameters at all.
	return invokeMethodArray( targetObjectURI, methodName, null );
    }

    public Object invokeMethod( String targetObjectURI, String methodName, Object arg1 )
	throws ASOAPException, ASOAPFaultException {
	// Each fixed-arity overload packs its arguments in order into an array, so arg1 becomes
	// parameter "p0".
	Object argArray[] = new Object[1];
	argArray[0] = arg1;
	return invokeMethodArray( targetObjectURI, methodName, argArray );
    }

    public Object invokeMethod( String targetObjectURI, String methodName, Object arg1, Object arg2 )
	throws ASOAPException, ASOAPFaultException {
	Object argArray[] = new Object[2];
	argArray[0] = arg1;
	argArray[1] = arg2;
	return invokeMethodArray( targetObjectURI, methodName, argArray );
    }

    public Object invokeMethod( String targetObjectURI, String methodName,
				Object arg1, Object arg2, Object arg3 )
	throws ASOAPException, ASOAPFaultException {
	Object argArray[] = new Object[3];
	argArray[0] = arg1;
	argArray[1] = arg2;
	argArray[2] = arg3;
	return invokeMethodArray( targetObjectURI, methodName, argArray );
    }

    public Object invokeMethod( String targetObjectURI, String methodName,
				Object arg1, Object arg2, Object arg3, Object arg4 )
	throws ASOAPException, ASOAPFaultException {
	Object argArray[] = new Object[4];
	argArray[0] = arg1;
	argArray[1] = arg2;
	argArray[2] = arg3;
	argArray[3] = arg4;
	return invokeMethodArray( targetObjectURI, methodName, argArray );
    }

    public Object invokeMethod( String targetObjectURI, String methodName,
				Object arg1, Object arg2, Object arg3, Object arg4, Object arg5 )
	throws ASOAPException, ASOAPFaultException {
	Object argArray[] = new Object[5];
	argArray[0] = arg1;
	argArray[1] = arg2;
	argArray[2] = arg3;
	argArray[3] = arg4;
	argArray[4] = arg5;
	return invokeMethodArray( targetObjectURI, methodName, argArray );
    }

    /**
     * Holds the retry loop for every invokeMethod overload and the static helpers. A null or empty
     * args array sends no parameters.
     */
    public Object invokeMethodArray( String targetObjectURI, String methodName,
				     Object[] args )
	throws ASOAPException, ASOAPFaultException {

	// 재연결 처리.
	Response resp = null;
	Exception caughtException = null;
	int retryCount = 0;
	while (retryCount < RETRY_MAX_COUNT) { 
	    try {
    		// Create the base call
    		final Call call = _createCall(targetObjectURI, methodName);
    		// Check if any parameters. If so, add them to the call.
    		if ( args != null && args.length > 0 ) {
    		    // A new vector is built on every attempt because each attempt starts from a new
    		    // Call.
    		    final Vector params = new Vector();
    		    for ( int i=0; i<args.length; i++ ) {
    			// The declared type comes from the value itself: a String argument is sent as
    			// String.class, while a null argument falls back to Object.class because it has no
    			// class.
    			params.addElement( new Parameter("p"+i,
    							 (args[i] == null ? Object.class : args[i].getClass()),
    							 args[i], null) );
    		    }
    		    call.setParams( params );
    		}
    		// Turn the endpoint into a URL
    		final URL url = new URL( _url );
    		// Invoke call
    		resp = call.invoke( url, _soapAction );
		// Reset so that a failure on an earlier attempt does not survive a later success.
		caughtException = null;
		break;
	    } catch (Exception ex) {
	    	caughtException = ex;

	    	// 1초간 재시도 waitting
	    	if (retryCount < (RETRY_MAX_COUNT - 1)) {
	    	    // The sleep is skipped after the final attempt so the caller is not kept waiting
	    	    // for a retry that will not happen.
	    	    try {
	    		Thread.sleep(RETRY_INTERVAL);
	    	    } catch (InterruptedException exx) {
	    	    }
	    	}
	    }
    
	    // A successful attempt leaves through break before this increment, so the count reflects
	    // failed attempts only.
	    retryCount++;
	}

	 // The original exception is kept as the cause, so callers can still inspect why every attempt
	 // failed.
	 if (caughtException != null) {
	     // exception을 그대로 전달하기 위해서 ASOAPException으
	     // 감싸서 전달한다.
	     caughtException.printStackTrace();
	     throw new ASOAPException(caughtException);
	 }

    	// Generated a fault, so throw an ASOAPFaultException
    	if (resp.generatedFault()) {
    	    // The SOAP Fault from the server travels inside the exception, so it is distinct from
    	    // the transport failures wrapped as ASOAPException above.
    	    throw new ASOAPFaultException( resp.getFault() );
    	}
    	// Otherwise, return the result
    	else {
    	    try {
    		final Parameter resparam = resp.getReturnValue();
    		// A null return parameter, such as from a void remote method, gives the caller null.
    		return ( resparam == null ? null : resparam.getValue() );
    	    } catch (Exception e) {
    		throw new ASOAPException(e);
    	    }
	}
    }

    /**
     * Builds a new Call for one attempt from the client's current settings, so setters called
     * between invocations take effect on the next call.
     */
    private Call _createCall( String targetObjectURI,
			      String methodName ) {
        // Create the base call
        final Call call = new Call();
        call.setTargetObjectURI( targetObjectURI );
        call.setMethodName( methodName );
        // Uses SOAP 1.1 section-5 encoding, the same style under which the registered type
        // mappings are installed below.
        call.setEncodingStyleURI( "http://schemas.xmlsoap.org/soap/encoding/" );

        SOAPMappingRegistry smr = call.getSOAPMappingRegistry();
        if (_maplist.size() != 0) {
    		final Iterator it = _maplist.iterator();
    		while (it.hasNext()) {
    		    MapType mtype = (MapType) it.next();
    		    String classQName = mtype.getClassObject().getName();
    		    // Character code 46 is '.', so the last dot separates the package from the simple
    		    // name.
    		    final int pos = classQName.lastIndexOf(46); // dot
    		    // For a class named com.example.Order the element name becomes "Order"; a class in
    		    // the default package keeps its whole name.
    		    final String className = ((pos == -1) ? classQName : classQName.substring(pos + 1));
    		    // The registry key combines the caller's namespace with the simple class name, so
    		    // two classes with the same simple name in one namespace would map to the same
    		    // QName.
    		    smr.mapTypes("http://schemas.xmlsoap.org/soap/encoding/",
    			     new QName(mtype.getNamespace(),
    				       className),
    			     mtype.getClassObject(),
    			     mtype.getSerializer(),
    			     mtype.getDeserializer());
    		}
        }

        // Maybe add identification
        SOAPHTTPConnection hc = null;
        // A custom HTTP connection is built only when a feature needs it; otherwise the Call keeps
        // its own default transport.
        if ( _username != null || _timeout > 0 || _proxyHost != null ) {
            hc = new SOAPHTTPConnection();
            // Maybe set username/password
            if ( _username != null ) {
            	hc.setUserName( _username );
                // The password is set only together with a user name, so a password alone has no
                // effect.
                hc.setPassword( _password );
            }
            // Maybe add a timeout
            if ( _timeout > 0 ) {
        		hc.setTimeout( _timeout );
            }

	    // Maybe setup a proxyHost
	    if ( _proxyHost != null ) {
		hc.setProxyHost( _proxyHost );
		hc.setProxyPort( _proxyPort );
		// Proxy credentials are sent only when a proxy user name is set, and only when a proxy
		// host is configured.
		if ( _proxyUsername != null ) {
		    hc.setProxyUserName( _proxyUsername );
		    hc.setProxyPassword( _proxyPassword );
		}
	    }

            call.setSOAPTransport( hc );
        }
        return call;
    }


    /*
     * - static methods -
     */
    public static Object invoke( String url, String targetObjectURI,
				 String methodName )
	throws ASOAPException, ASOAPFaultException {
	// Each static helper builds a throwaway client, so these calls have no credentials, timeout,
	// proxy or type mappings, and they use an empty SOAPAction.
	return new SOAPClient(url).invokeMethod(targetObjectURI, methodName);
    }

    public static Object invoke(String url, String targetObjectURI,
				String methodName, Object arg1)
	throws ASOAPException, ASOAPFaultException {
	return new SOAPClient(url).invokeMethod(targetObjectURI,
						methodName,
						arg1);
    }

    public static Object invoke( String url, String targetObjectURI,
				 String methodName,
				 Object arg1, Object arg2 )
	throws ASOAPException, ASOAPFaultException {
	return new SOAPClient(url).invokeMethod(targetObjectURI,
						methodName,
						arg1, arg2);
    }

    public static Object invoke( String url, String targetObjectURI,
				 String methodName,
				 Object arg1, Object arg2, Object arg3 )
	throws ASOAPException, ASOAPFaultException {
	return new SOAPClient(url).invokeMethod(targetObjectURI,
						methodName,
						arg1, arg2, arg3);
    }

    public static Object invoke( String url, String targetObjectURI,
				 String methodName,
				 Object arg1, Object arg2, Object arg3,
				 Object arg4 )
	throws ASOAPException, ASOAPFaultException {
	return new SOAPClient(url).invokeMethod(targetObjectURI,
						methodName,
						arg1, arg2, arg3,
						arg4);
    }

    public static Object invoke( String url, String targetObjectURI,
				 String methodName,
				 Object arg1, Object arg2, Object arg3,
				 Object arg4, Object arg5 )
	throws ASOAPException, ASOAPFaultException {
	return new SOAPClient(url).invokeMethod(targetObjectURI,
						methodName,
						arg1, arg2, arg3,
						arg4, arg5);
    }

    public static Object invokeArray( String url,
				      String targetObjectURI,
				      String methodName,
				      Object[] args )
	throws ASOAPException, ASOAPFaultException {
	// Array form of the static helpers; a null args array sends no parameters.
	return new SOAPClient(url).invokeMethodArray(targetObjectURI,
						     methodName, args);
    }

    /*
     * main()
     */


    public static void main( String[] args ) {
	// Any exception is only printed here, while argument errors end the process through mainUsage.
	try {
	    // mainUsage exits the process, so code after each failed check never runs with too few
	    // arguments.
	    if ( args.length < 2 ) {
		mainUsage();
	    }
	    String username = null;
            String password = null;
            int base = 0;
            // With "-auth user:pass" the URL moves from args[0] to args[2], and every later index
            // is offset by base.
            if ( args[0].equals("-auth") ) {
                if ( args.length < 4 ) {
                    mainUsage();
                }
                StringTokenizer st = new StringTokenizer( args[1], ":" );
                // Exactly two tokens are required: "alice:pw" passes, while "a:b:c" fails.
                // "alice:" also fails, because StringTokenizer drops empty tokens.
                if ( st.countTokens() != 2 ) {
                    mainUsage();
                }
                username = st.nextToken();
                password = st.nextToken();
                base = 2;
            }
	    URL url = new URL( args[base] );
	    String op;
	    Vector params = new Vector();
	    Call call = new Call();
	    Serializer bs = new BeanSerializer();
	    SOAPMappingRegistry smr = call.getSOAPMappingRegistry();
	    // Registers serializers so that DeploymentDescriptor and TypeMapping values can be sent to
	    // and read from the management service; BeanSerializer is passed as both serializer and
	    // deserializer.
	    smr.mapTypes( "http://schemas.xmlsoap.org/soap/encoding/",
			  new QName( "http://xml.apache.org/xml-soap",
				     "DeploymentDescriptor" ),
			  DeploymentDescriptor.class,
			  bs, (Deserializer)bs );
	    bs = new TypeMappingSerializer();
	    smr.mapTypes( "http://schemas.xmlsoap.org/soap/encoding/",
			  new QName( "http://xml.apache.org/xml-soap",
				     "TypeMapping" ),
			  TypeMapping.class,
			  bs, (Deserializer)bs );
	    // The operation name is also the remote method name sent by mainInvokeMethod.
	    op = args[base+1];
	    if ( op.equals("deploy") ) {
		// Requires at least one method name: url, deploy, id, class and one method make five
		// arguments when base is 0.
		if ( args.length < base+5 ) {
		    mainUsage();
		}
		DeploymentDescriptor dd = new DeploymentDescriptor();
		dd.setID( args[base+2] );
		dd.setProviderType( (byte)0 );
		dd.setProviderClass( args[base+3] );
		dd.setIsStatic( false );
		dd.setScope( 0 );
		// Everything after the class name is a method name, for example "url deploy urn:x com.X m1
		// m2" gives six arguments and a two-element array.
		String[] methods = new String[args.length-base-4];
		for ( int i=base+4, j=0; i<args.length; i++, j++ ) {
		    methods[j] = args[i];
		}
		dd.setMethods( methods );
		Parameter p = new Parameter( "descriptor",
					     DeploymentDescriptor.class, dd, null );
		params.addElement( p );
		mainInvokeMethod( call, url, "deploy", params, username, password );
		System.out.println( "Done." );
	    } else if ( op.equals("undeploy") ) {
		// undeploy and query take exactly one service name, so any extra argument also prints the
		// usage.
		if ( args.length != (base+3) ) {
		    mainUsage();
		}
		Parameter p = new Parameter( "name", String.class, args[base+2], null );
		params.addElement( p );
		mainInvokeMethod( call, url, "undeploy", params, username, password );
		System.out.println( "Done." );
	    } else if ( op.equals("query") ) {
		if ( args.length != (base+3) ) {
		    mainUsage();
		}
		Parameter p = new Parameter( "name", String.class, args[base+2], null );
		params.addElement( p );
		Response resp = mainInvokeMethod( call, url, "query", params, username, password );
		// mainInvokeMethod has already exited on a fault, so the reply here carries a successful
		// return value.
		DeploymentDescriptor dd = (DeploymentDescriptor) resp.getReturnValue().getValue();
		System.out.println( dd.toString() );
	    } else if ( op.equals("list") ) {
		// list sends no parameters, and the server returns an array of deployed service names,
		// which may be null.
		Response resp = mainInvokeMethod( call, url, "list", null, username, password );
		String[] list = (String[]) resp.getReturnValue().getValue();
		if ( list != null ) {
		    System.out.println( "Deployed Services:" );
		    for ( int i=0; i<list.length; i++ ) {
			System.out.println( "\t" + list[i] );
		    }
		}
	    } else {
		mainUsage();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private static void mainUsage() {
	System.out.println( "usage: java com.pelvonia.asteria.soap.SOAPClient [-auth username:password] url operation arguments" );
	System.out.println( " - operation -" );
	System.out.println( "   deploy service-name java-class-name methods..." );
	System.out.println( "   undeploy service-name" );
	System.out.println( "   list" );
	System.out.println( "   query service-name" );
	// Exits with status 1 so scripts see a failed command.
	System.exit(1);
    }

    /**
     * Targets the SOAP service-management service for every command and sends an empty SOAPAction.
     * A fault is printed and ends the process, so callers receive only non-fault replies.
     */
    private static Response mainInvokeMethod( Call call,
					      URL url,
					      String method,
					      Vector params,
                                              String username,
                                              String password )
	throws SOAPException {
	call.setTargetObjectURI( "urn:xml-soap-service-management-service" );
	call.setMethodName( method );
	call.setEncodingStyleURI( "http://schemas.xmlsoap.org/soap/encoding/" );
        // A transport with credentials is set only when -auth was given; otherwise the Call keeps
        // its default transport.
        if ( username != null ) {
            SOAPHTTPConnection hc = new SOAPHTTPConnection();
            hc.setUserName( username );
            hc.setPassword( password );
            call.setSOAPTransport( hc );
        }
	call.setParams( params );
	Response resp = call.invoke( url, "" );
	// Check the response.
	if ( resp.generatedFault() ) {
	    Fault fault = resp.getFault();
	    System.out.println( fault.toString() );
	    System.exit(1);
	}
	return resp;
    }
} // end of SOAPClient
