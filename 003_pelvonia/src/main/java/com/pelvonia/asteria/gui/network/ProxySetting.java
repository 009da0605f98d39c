/*
 * Keeps proxy settings per URL scheme, loads them from a UserProfile, writes them back, and
 * applies them to flow-service clients and to the SOAP transport system properties. setupProfile
 * fills the flags and the scheme map and sets the AxisProperties in the same pass, while
 * collectProfile does the reverse and encrypts the passwords. getProxyInfo is the one lookup that
 * both applyTo overloads and collectProfile go through, so the use and same-server flags shape all
 * three. getDefaultProxySetting builds an instance from the configuration file.
 */
package com.pelvonia.asteria.gui.network;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.util.EncryptWithAes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.axis.AxisProperties;

public class ProxySetting {
	/**
	 * Returns null both for null input and when any listed crypto exception is thrown, so a caller
	 * cannot tell the two apart; the class name is passed as the key argument here and in decrypt,
	 * so both sides must use the same class name for a stored password to read back.
	 */
	public static String encrypt(String id) {
		try {
			return id == null ? null : EncryptWithAes.encryptTextWithAes(id, ProxySetting.class.getName());
		} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException e) {
			return null;
		}
	}
	
	/**
	 * Returns null for null input or on any listed failure, so in setupProfile an undecryptable
	 * password simply becomes a null password in the ProxyInfo.
	 */
	public static String decrypt(String id) {
		try {
			return id == null ? null : EncryptWithAes.decryptTextWithAes(id, ProxySetting.class.getName());
		} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | InvalidAlgorithmParameterException | BadPaddingException e) {
			return null;
		}
	}
	
	/**
	 * Profile keys read by setupProfile and written by collectProfile; each scheme group holds
	 * host, port, realm, user name and the encrypted password.
	 */
	public static final String PROXY_USE = "Proxy.use";
	public static final String PROXY_HTTP_HOST = "Proxy.http.host";
	public static final String PROXY_HTTP_PORT = "Proxy.http.port";
	public static final String PROXY_HTTP_REALM = "Proxy.http.realm";
	public static final String PROXY_HTTP_USERNAME = "Proxy.http.username";
	public static final String PROXY_HTTP_PASSWORD = "Proxy.http.password";
	public static final String PROXY_HTTPS_HOST = "Proxy.https.host";
	public static final String PROXY_HTTPS_PORT = "Proxy.https.port";
	public static final String PROXY_HTTPS_REALM = "Proxy.https.realm";
	public static final String PROXY_HTTPS_USERNAME = "Proxy.https.username";
	public static final String PROXY_HTTPS_PASSWORD = "Proxy.https.password";
	public static final String PROXY_SAMESERVER = "Proxy.sameserver";	// HTTPS 프로토콜을 사용하더라도 HTTP 프록시 사용
	public static final String PROXY_FLOWSERVICE = "Proxy.flowservice";

	/**
	 * Keyed by the scheme string as URL.getProtocol returns it, so only "http" and "https" are
	 * ever looked up; setupProfile removes a key when its host or port is missing.
	 */
	private Map<String, ProxyInfo> _map = new HashMap<String, ProxyInfo>();
	private boolean _useProxy = false;
	private boolean _sameServer = false;
	private boolean _withFlowService = false;
	
	public boolean isUseProxy() {
		return _useProxy;
	}
	
	public void setUseProxy(boolean use) {
		_useProxy = use;
	}

	public boolean isUseSameServer() {
		return _sameServer;
	}
	
	public void setUseSameServer(boolean sameServer) {
		_sameServer = sameServer;
	}

	public boolean isUseWithFlowService() {
		return _withFlowService;
	}
	
	public void setUseWithFlowService(boolean withFlowService) {
		_withFlowService = withFlowService;
	}
	
	/**
	 * Returns null whenever the use flag is off, even if entries exist; with same-server on,
	 * getProxyInfo("https") returns the "http" entry, and a scheme such as "ftp" gives null.
	 */
	public ProxyInfo getProxyInfo(String protocol) {
		if (!_useProxy) return null;
		if (_sameServer) protocol = "http";
		return _map.get(protocol);
	}
	
	/**
	 * Stores the entry regardless of the flags and does not touch the AxisProperties, unlike
	 * setupProfile.
	 */
	public void setProxyInfo(String protocol, ProxyInfo info) {
		_map.put(protocol, info);
	}
	
	/**
	 * Does nothing unless the flow-service flag is set; the scheme comes from the handler's URL
	 * for the client's context type, and when no usable entry exists the handler's current proxy
	 * settings are left as they are rather than cleared.
	 */
	public void applyTo(AsteriaSessionClientRest client) {
		if (!_withFlowService) return;
		
		try {
			CallHandlerInterface callHandler = client.getCallHandler();
			if (callHandler instanceof RestCallHandler) {
				RestCallHandler restCallHandler = (RestCallHandler) callHandler;

				String protocol = (new URL(restCallHandler.getUrl(client.getContextType()))).getProtocol();
				
				ProxyInfo info = getProxyInfo(protocol);
				// A proxy is applied only with a non-null host and a non-zero port; credentials
				// are set only when a user name is present.
				if (info != null && info.getHost() != null && info.getPort() != 0) {
					restCallHandler.setProxyHost(info.getHost());
					restCallHandler.setProxyPort(info.getPort());
					if (info.getUserName() != null) {
						restCallHandler.setProxyUsername(info.getUserName());
						restCallHandler.setProxyPassword(info.getPassword());
					}
				}
			} else {
				// The exception is only built to print its stack trace; it is not thrown, and the
				// client gets no proxy.
				new AsteriaClientException("unsupported CallHandlerInterface implementation").printStackTrace();
			}
		} catch (MalformedURLException e) {
			// A malformed URL is printed and swallowed, so the caller sees no error and no proxy
			// is applied.
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rules as the REST overload, with the scheme taken directly from the client's URL.
	 */
	public void applyTo(AsteriaClient client) {
		if (!_withFlowService) return;
		
		try {
			String protocol = (new URL(client.getURL())).getProtocol();
			
			ProxyInfo info = getProxyInfo(protocol);
			if (info != null && info.getHost() != null && info.getPort() != 0) {
				client.setProxyHost(info.getHost());
				client.setProxyPort(info.getPort());
				if (info.getUserName() != null) {
					client.setProxyUsername(info.getUserName());
					client.setProxyPassword(info.getPassword());
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flags are read first because the https step below depends on _sameServer. A missing host
	 * or port 0 means "no proxy": the entry is removed and the SOAP transport proxy is cleared. It
	 * is set from the profile regardless of the use flag.
	 */
	public void setupProfile(UserProfile profile) {
		_useProxy = profile.getBoolean(PROXY_USE);
		_sameServer = profile.getBoolean(PROXY_SAMESERVER);
		_withFlowService = profile.getBoolean(PROXY_FLOWSERVICE);
	
		String host = profile.getString(PROXY_HTTP_HOST);
		int port = profile.getInt(PROXY_HTTP_PORT);
		String realm = profile.getString(PROXY_HTTP_REALM);
		String username = profile.getString(PROXY_HTTP_USERNAME);
		// Null when the key is absent or decryption fails.
		String password = decrypt(profile.getString(PROXY_HTTP_PASSWORD));
		
		// For example host "proxy" with port 8080 stores an http entry and sets http.proxyHost to
		// "proxy" and http.proxyPort to "8080".
		if (host != null && port != 0) {
			setProxyInfo("http", new ProxyInfo(host, port, realm, username, password));
			setAxisProxy("http", host, port, username, password);
		} else {
			_map.remove("http");
			setAxisProxy("http", null, 0, null, null);
		}

		// With same-server on, the http values are kept in these variables, so the https entry and
		// SOAP transport https proxy become copies of the http ones.
		if (!_sameServer) {
			host = profile.getString(PROXY_HTTPS_HOST);
			port = profile.getInt(PROXY_HTTPS_PORT);
			realm = profile.getString(PROXY_HTTPS_REALM);
			username = profile.getString(PROXY_HTTPS_USERNAME);
			password = decrypt(profile.getString(PROXY_HTTPS_PASSWORD));
		}

		if (host != null && port != 0) {
			setProxyInfo("https", new ProxyInfo(host, port, realm, username, password));
			setAxisProxy("https", host, port, username, password);
		} else {
			_map.remove("https");
			setAxisProxy("https", null, 0, null, null);
		}
	}
	
	/**
	 * Sets the proxy the SOAP transport reads for the scheme ("http" or "https"). A null host
	 * writes empty values, which the transport takes as "no proxy". The realm has no transport
	 * property and is not passed.
	 */
	private static void setAxisProxy(String scheme, String host, int port, String username, String password) {
		// A null host marks "no proxy"; a null user name or password is also written as an empty
		// value.
		boolean none = (host == null);
		AxisProperties.setProperty(scheme + ".proxyHost", none ? "" : host);
		AxisProperties.setProperty(scheme + ".proxyPort", none ? "" : Integer.toString(port));
		AxisProperties.setProperty(scheme + ".proxyUser", none || username == null ? "" : username);
		AxisProperties.setProperty(scheme + ".proxyPassword", none || password == null ? "" : password);
	}
	
	/**
	 * Flags are written as TRUE or null, never as FALSE; host groups are written only when
	 * getProxyInfo returns an entry, so with the use flag off no host, port or credential keys are
	 * set, and with same-server on the https keys receive the http entry's values.
	 */
	public void collectProfile(UserProfile profile) {
		profile.set(PROXY_USE, (_useProxy ? Boolean.TRUE : null));
		profile.set(PROXY_SAMESERVER, (_sameServer ? Boolean.TRUE : null));
		profile.set(PROXY_FLOWSERVICE, (_withFlowService ? Boolean.TRUE : null));
		
		ProxyInfo info = getProxyInfo("http");
		if (info != null) {
			profile.set(PROXY_HTTP_HOST, info.getHost());
			// A port of 0 is written as null, which setupProfile reads back as "no proxy" for that
			// scheme.
			profile.set(PROXY_HTTP_PORT, (info.getPort() != 0 ? new Integer(info.getPort()) : null));
			profile.set(PROXY_HTTP_REALM, info.getRealm());
			profile.set(PROXY_HTTP_USERNAME, info.getUserName());
			// Null when there is no password or encryption fails.
			profile.set(PROXY_HTTP_PASSWORD, encrypt(info.getPassword()));
		}

		info = getProxyInfo("https");
		if (info != null) {
			profile.set(PROXY_HTTPS_HOST, info.getHost());
			profile.set(PROXY_HTTPS_PORT, (info.getPort() != 0 ? new Integer(info.getPort()) : null));
			profile.set(PROXY_HTTPS_REALM, info.getRealm());
			profile.set(PROXY_HTTPS_USERNAME, info.getUserName());
			profile.set(PROXY_HTTPS_PASSWORD, encrypt(info.getPassword()));
		}
	}

	/**
	 * When the file is missing or cannot be read, this returns a setting with every flag off and
	 * no entries. The SOAP transport proxies are then left untouched.
	 */
	public static ProxySetting getDefaultProxySetting() {
		ProxySetting ret = new ProxySetting();
		
		// The settings are read from this file in the client's configuration directory.
		File f = new File(ClientPathManager.getConfDir(), "flowbuilder2.xconf");
		if (f.exists()) {
			try {
				// Only elements in this namespace are recognised by the parser.
				UserProfileParser profileParser = new UserProfileParser(
						"http://www.pelvonia.com/asteria/flowengine/definition");
				UserProfile profile = profileParser.loadFromFile(f);
				ret.setupProfile(profile);
			} catch (IOException e) {
			}
		}
		
		return ret;
	}
}
