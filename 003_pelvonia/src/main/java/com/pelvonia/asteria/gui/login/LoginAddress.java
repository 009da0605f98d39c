/*
 * Describes a server to log in to as protocol, host, port and optional context path, either parsed
 * from a free-form address string or given as parts. From these it builds display addresses and
 * SOAP and REST URLs. The host and port live in the ServerInfo fields, which parseAddress fills
 * after the superclass constructor has run with a null host. equals extends the superclass
 * comparison with the protocol prefix and the context path.
 */
package com.pelvonia.asteria.gui.login;

import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.StringUtil;

public class LoginAddress extends ServerInfo {

    /**
     * A prefix match decides the protocol, and each constant also carries the port that URL
     * building leaves out.
     */
    public enum PROTOCOL {
        HTTP ("http://",  80),
        HTTPS("https://", 443) ;
        
        private String _prefix ;
        private int _defaultPort ;

        private PROTOCOL(String prefix, int port) {
            _prefix = prefix ;
            _defaultPort = port ;
        }

        public String getProtocolString() {
            return _prefix ;
        }
        
        public int getDefaultPort() {
            return _defaultPort ;
        }
        
        public static PROTOCOL from(String url) {
            if (startsWith(url)) {
                return url.startsWith(PROTOCOL.HTTP.getProtocolString()) ? PROTOCOL.HTTP: PROTOCOL.HTTPS ;
            } else {
                return PROTOCOL.HTTP ;
            }
        }
        
        public static boolean startsWith(String url) {
            return url.startsWith(PROTOCOL.HTTP.getProtocolString()) || 
                   url.startsWith(PROTOCOL.HTTPS.getProtocolString()) ; 
        }
    } 
    
    /**
     * Stays HTTP when parsing an empty address whose port matches neither default.
     */
    private PROTOCOL _protocol = PROTOCOL.HTTP ;
    private String _contextPath = null ;
    
    public LoginAddress(String s, boolean isConnectWithSsl) {
        this(s, LoginUtil.getDefaultPort(isConnectWithSsl), isConnectWithSsl) ;
    }
    
    /**
     * Parses serverAddress, which may carry a protocol prefix, a port and a
     * context path; port is used when the address holds no port of its own.
     */
    public LoginAddress(String serverAddress, int port, boolean isConnectWithSsl) {
        // The host is passed as null here because parseAddress sets _host, _port and the protocol
        // from the string right after.
        super(null, port, isConnectWithSsl, null, null, null) ;
        parseAddress(serverAddress, port, isConnectWithSsl) ;
    }
    
    public LoginAddress(PROTOCOL protocol, String host, int port, boolean isConnectWithSsl, String contextPath) {
        super(host, port, isConnectWithSsl, null, null, null) ;
        
        if (host == null) throw new IllegalArgumentException("host is null!!") ;
        if (port <= 0) port = LoginUtil.getDefaultPort(isConnectWithSsl);
        
        _protocol = protocol ;
        _contextPath = contextPath ;
    }
    
    public LoginAddress(String host, int port, boolean isConnectWithSsl, String domain, String username, String displayName) {
        this(host, port, isConnectWithSsl, domain, username, (Password)null, displayName) ;
    }

    public LoginAddress(String host, int port, boolean isConnectWithSsl, String domain, String username, Password password, String displayName) {
        // Goes through the parsing constructor, so host may itself carry a protocol, port and
        // context path.
        this(host, port, isConnectWithSsl) ;
        
        _domain = domain ;
        _username = username ;
        _password = password ;
        _displayName = displayName ;
    }
    
    private void parseAddress(String address, int defaultPort, boolean isConnectWithSsl) {
        _port = defaultPort ;
        // An empty address gives host "" and picks the protocol from the port only if it equals
        // one of LoginUtil's default ports.
        if (StringUtil.isEmpty(address)) {
            if (_port == LoginUtil.getDefaultPort(false)) _protocol = PROTOCOL.HTTP ;
            else if (_port == LoginUtil.getDefaultPort(true)) _protocol = PROTOCOL.HTTPS ;
            
            _host = "" ;
            return ;
        }
        
        // protocol 
        if (!PROTOCOL.startsWith(address)) {
            _protocol = isConnectWithSsl ? PROTOCOL.HTTPS: PROTOCOL.HTTP ;
        } else {
            _protocol = PROTOCOL.from(address) ;
            address = address.substring(_protocol.getProtocolString().length()) ;
        }
        
        // port
        int start = address.indexOf(':') ;
        int end = address.indexOf('/') ;
        
        if (start == -1) {
          if (end == -1) {
            _host = address ;
          } else {
            _host = address.substring(0, end) ;
            _contextPath = address.substring(end+1) ;
          }
        } else {
          _host = address.substring(0, start) ;
          if (end == -1) {
            address = address.substring(start+1) ;
          } else { // find context path
            _contextPath = address.substring(end+1) ;
            address = address.substring(start+1, end) ;
          }
          
          // A port text that is not a number is ignored and the port passed in stays.
          try {
            _port = Integer.parseInt(address) ;
          } catch (NumberFormatException e) {}
        }
    }
    
    public String getProtocol() {
        return _protocol.getProtocolString() ;
    }
    
    @Override
    public String getHost() {
        return _host ;
    }
    
    @Override
    public int getPort() {
        return _port ;
    }
    
    public String getContextPath() {
        return _contextPath ;
    }
    
    @Override
    public String getAddress() {
        // Holds no protocol; e.g. host h, port 8080 and context "app" give "h:8080/app".
        StringBuilder addr = new StringBuilder() ;
        addr.append(_host) ;
        addr.append(':').append(_port) ;
        if (_contextPath != null && !_contextPath.isEmpty()) {
            if (_contextPath.charAt(0) != '/') addr.append('/') ;
            addr.append(_contextPath) ;
        }
        return addr.toString() ;
    }
    
    public String getURLString(int port, String optionalPath) {
        StringBuilder buf = new StringBuilder();
        if (_protocol == null) {
            buf.append(PROTOCOL.HTTP.getProtocolString()) ;
        } else {
            buf.append(_protocol.getProtocolString()) ;
        }
        buf.append(_host);
        // The port is left out when it equals 80 or 443, whichever protocol is used.
        if (port != PROTOCOL.HTTP.getDefaultPort() && 
            port != PROTOCOL.HTTPS.getDefaultPort() ) {
            buf.append(':').append(port);
        }
        
        // The context path is wrapped in slashes so optionalPath joins it directly; with no
        // context path the result is the host followed by "/".
        if (_contextPath != null && !_contextPath.isEmpty()) {
            if (_contextPath.charAt(0) != '/') buf.append('/') ;
            
            buf.append(_contextPath) ;
            if (_contextPath.charAt(_contextPath.length()-1) != '/')
                buf.append('/') ;
        } else {
            buf.append('/');
        }
        if (optionalPath != null) {
            buf.append(optionalPath);
        }
        return buf.toString();
    }

    /**
     * Builds the SOAP URL in the form http(s)://[host]:[port]/[contextPath]/soap.
     */
    public String getSOAPURLString() {
        return getURLString(_port, "soap");
    }
    
    public String getRESTBaseURLString() {
        return getURLString(_port, null).replaceAll("/$", "") ;
    }
    
    @Override
    public boolean equals(Object o) {
        // The ServerInfo fields must match before protocol and context path are compared; an
        // object that is not a LoginAddress is never equal.
        if (super.equals(o)) {
            if (o instanceof LoginAddress) {
                LoginAddress addr = (LoginAddress) o ;
                return strEquals(_protocol.getProtocolString(), addr._protocol.getProtocolString()) &&
                       strEquals(_contextPath, addr._contextPath) ;
            } else 
                return false ;
        } else {
            return false ;
        }
    }
}
