/*
 * Collects and checks the settings an AWS SDK client needs: access and secret keys, a timeout in
 * seconds, a protocol, an optional proxy and an optional region. An AWSConnection and a
 * CommonConnection key/value source both pass their values on to the six-argument constructor,
 * which does all validation and resolving. The proxy and the region are resolved once, at
 * construction, and stored. getAWSCredentials and getConfiguration then build new SDK objects from
 * that stored state on each call, and ClientProvider passes them to a client's constructor.
 */
package com.pelvonia.asteria.connection.amazon;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.pelvonia.asteria.connection.AWSConnection;
import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.ProxyManager;

public class AccessInformation implements AmazonConstants {
	
	/**
	 * Pairs each choice the class supports with the SDK Protocol value handed to
	 * ClientConfiguration.
	 */
	enum AwsProtocol {
		HTTP(Protocol.HTTP), 
		HTTPS(Protocol.HTTPS);

		private Protocol _protocol;
		
		AwsProtocol(Protocol protocol) {
			_protocol = protocol;
		}
		
		public Protocol getProtocol() {
			return _protocol;
		}
		
		/**
		 * Only "http", matched without regard to case, gives HTTP; any other text, including null
		 * or empty, falls back to HTTPS.
		 */
		public static AwsProtocol get(String name) {
			if (PROTOCOL_HTTP.equalsIgnoreCase(name)) return HTTP;
			
			return HTTPS;
		}
	}
	
	private final String _accessKey;
	private final String _secretKey;
	/**
	 * Seconds; getConfiguration multiplies this by 1000 to get the socket timeout in milliseconds.
	 */
	private final int _secTimeout;
	private final AwsProtocol _protocol;
	private final boolean _useProxy;
	/**
	 * True exactly when the region string resolved to a non-null SDK Region.
	 */
	private final boolean _useRegion;
	private final String  _region;
	private final Region _awsRegion;
	 
	/**
	 * Not final because it is set only when a proxy is requested and ProxyManager returns
	 * settings; otherwise it stays null.
	 */
	private ProxyInfo _proxyInfo;
	
	public AccessInformation(AWSConnection con) throws ConnectionException {
		this(con.getAccessKey(), con.getSecretKey(), con.getSecTimeout(), con.getProtocol(), con.useProxy(), con.getStrRegion());
	}
	
	/**
	 * An empty timeout becomes 0, while non-numeric text makes Integer.parseInt throw
	 * NumberFormatException; Boolean.parseBoolean turns on the proxy only for "true" in any case,
	 * and null gives false.
	 */
	public AccessInformation(CommonConnection con) throws ConnectionException, NumberFormatException {
		this(con.getValue(CONNECTION_ACCESS_KEY), 
				con.getValue(CONNECTION_SECRET_KEY),
				StringUtil.isEmpty(con.getValue(CONNECTION_TIMEOUT)) ? 
					0 : Integer.parseInt(con.getValue(CONNECTION_TIMEOUT)), 
				con.getValue(CONNECTION_PROTOCOL),
				Boolean.parseBoolean(con.getValue(CONNECTION_USE_PROXY)),
				con.getValue(CONNECTION_REGION));
	}
	
	public AccessInformation(String accessKey, String secretKey, int secTimeout, 
			String protocol, boolean useProxy, String region) 
					throws ConnectionException {
		// Both keys are checked before any field is assigned, and they fail with an unchecked
		// IllegalArgumentException rather than ConnectionException.
		if (StringUtil.isEmpty(accessKey)) {
			throw new IllegalArgumentException("AccessKey is null or empty!");
		}
		if (StringUtil.isEmpty(secretKey)) {
			throw new IllegalArgumentException("SecretKey is null or empty!");
		}
		_accessKey = accessKey;
		_secretKey = secretKey;
		_secTimeout = secTimeout;
		_protocol = AwsProtocol.get(protocol);
		_useProxy = useProxy;		
		if (useProxy) {
			// The proxy follows the resolved protocol: the HTTPS proxy for HTTPS, the HTTP proxy
			// otherwise. If ProxyManager returns null, _proxyInfo stays null and getConfiguration
			// adds no proxy even though _useProxy is true.
			ProxyManager.ProxyInfo info = AwsProtocol.HTTPS == _protocol 
					? ProxyManager.getHttpsProxy() : ProxyManager.getHttpProxy();
			if (info != null) {
				_proxyInfo = new ProxyInfo(info.proxyHost, info.proxyPort, info.proxyUser, info.proxyPassword);
			}
		}
		
		_region = region;
		// A null or empty region gives null and turns region use off; a non-empty name that is not
		// recognised throws ConnectionException, and construction fails.
		_awsRegion = getRegion(region);
		_useRegion = (_awsRegion != null);
	}
	
	/**
	 * Compares the text, ignoring case, with each Regions constant's getName(), so "US-WEST-2"
	 * matches Regions.US_WEST_2, whose name is "us-west-2".
	 */
	private Region getRegion(String region) throws ConnectionException {
		if (!StringUtil.isEmpty(region)) {
			Regions[] values = Regions.values();
			for (Regions r : values) {
				if (r.getName().equalsIgnoreCase(region)) {
					return Region.getRegion(r);
				}
			}

			throw new ConnectionException("Region is invalid. region : " + region);
		}
		
		return null;
	}
	
	public String getAccessKey() {
		return _accessKey;
	}
	
	public String getSecretKey() {
		return _secretKey;
	}
	
	public int getSecTimeout() {
		return _secTimeout;
	}
	
	public Protocol getProtocol() {
		return _protocol.getProtocol();
	}
	
	public String getStrProtocol() {
		return _protocol.name();
	}
	
	public String getStrRegion() {
		return _region;
	}
	
	public Region getRegion() {
		return _awsRegion;
	}
	
	public boolean useProxy() {
		return _useProxy;
	}
	
	public boolean useRegion() {
		return _useRegion;
	}
	
	public AWSCredentials getAWSCredentials() {
		return new BasicAWSCredentials(getAccessKey(), getSecretKey());
	}
	
	/**
	 * Builds a new configuration on each call, e.g. a timeout of 30 becomes 30000 ms. Proxy host
	 * and port are set only when the host is non-empty, and proxy credentials only when the
	 * username is also non-empty.
	 */
	public ClientConfiguration getConfiguration() {
		ClientConfiguration config = new ClientConfiguration(); 
		config.setSocketTimeout(getSecTimeout() * 1000);
		config.setProtocol(getProtocol());
		if (useProxy() && _proxyInfo != null) {
			if (!StringUtil.isEmpty(_proxyInfo.getProxyHost())) {
				config.setProxyHost(_proxyInfo.getProxyHost());
				config.setProxyPort(_proxyInfo.getProxyPort());
				
				String username = _proxyInfo.getProxyUser();
				if (!StringUtil.isEmpty(username)) {
					config.setProxyUsername(username);
					config.setProxyPassword(_proxyInfo.getProxyPassword());
				}
			}
		}
		return config;
	}
	
    /**
     * Holds its own copy of the four proxy values read from ProxyManager when the enclosing object
     * was built.
     */
    private static class ProxyInfo {
        private String _proxyHost;
        private int _proxyPort = 0;
        private String _proxyUser;
        private String _proxyPassword;

        public ProxyInfo(String host, int port, String user, String password) {
        	_proxyHost = host;
        	_proxyPort = port;
        	_proxyUser = user;
        	_proxyPassword = password;
        }

        public String getProxyHost() {
        	return _proxyHost;
        }

        public int getProxyPort() {
        	return _proxyPort;
        }

        public String getProxyUser() {
        	return _proxyUser;
        }

        public String getProxyPassword() {
        	return _proxyPassword;
        }
    }
}
