/*
 * Holds the credentials and connection settings for the AWS clients: access and secret key, socket
 * timeout in seconds, protocol code, region and a map of extra values such as proxy settings. The
 * typed getters read that map and fall back to a default when a value is missing or of another
 * type. parse builds an instance from a properties source, and equals compares the keys, timeout,
 * endpoint, region and the extra map.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.Utility;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Properties;

public class AccessInformation {
	
	
	private String _accessKey;
	private String _secretKey;
	private int _timeout = 0;
	/**
	 * Protocol code: 1 is the default and 2 makes ServiceInterfaceProvider configure HTTPS; parse
	 * sets 2 only for the exact lowercase value "https".
	 */
	private int _protocol = 1;
	private String _endPoint = null;
	private String _region = null;
	private HashMap<String, Object> _properties = new HashMap<String, Object>();
	
	public AccessInformation() {
		super();
	}

	public AccessInformation(String accessKey, String secretKey) {
		// Both keys are required, so parse fails with IllegalArgumentException when either key is
		// absent from the properties.
		if (accessKey == null || secretKey == null) {
			throw new IllegalArgumentException("key is null!!");
		}
		
		_accessKey 		= accessKey;
		_secretKey 		= secretKey;
	}


	public String getAccessKey() {
		return _accessKey;
	}


	public void setAccessKey(String key) {
		_accessKey = key;
	}


	public String getSecretKey() {
		return _secretKey;
	}
	

	public void setSecretKey(String key) {
		_secretKey = key;
	}
	
	
	/**
	 * default value is 0sec(infinite)
	 */
	public int getTimeout() {
		return _timeout;
	}	
	
	
	/**
	 * set second value.
	 */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}


	public int getProtocol() {
		return _protocol;
	}	
	
	
	public void setProtocol(int protocol) {
		_protocol = protocol;
	}
	
	
	public String getRegion() {
		return _region;
	}	
	
	
	public void setRegion(String region) {
		_region = region;
	}
	
	
	/**
	 * True only when the extra map holds Boolean TRUE under "useProxy"; a String "true" stored
	 * through set() reads as false.
	 */
	public boolean useProxy() {
		return getBool("useProxy", false);
	}
		
	
	/**
	 * get additional information.
	 */
	public Object get(String key) {
		return _properties.get(key);
	}
	
	
	/**
	 * set additional information. null values are ignored.
	 */
	public void set(String key, Object value) {
		// Skipping null leaves an existing entry in place, so set(key, null) does not clear it;
		// remove() does that.
		if (value == null) {
			return;
		}
		_properties.put(key, value);
	}
	
	
	public Object remove(String key) {
		return _properties.remove(key);
	}

	
	public int getInt(String key) {
		return getInt(key, 0);
	}
	
	
	public int getInt(String key, int defaultNumber) {
		Object obj = get(key);
		// Only Number values count, so a port stored as the String "8080" comes back as the
		// default, 0 for getInt(key).
		if (obj instanceof Number) {
			return ((Number)obj).intValue();
		} else {
			return defaultNumber;
		}
	}
	
	
	public long getLong(String key) {
		return getLong(key, 0);
	}
	
	
	public long getLong(String key, long defaultNumber) {
		Object obj = get(key);
		if (obj instanceof Number) {
			return ((Number)obj).longValue();
		} else {
			return defaultNumber;
		}
	}
	
	
	public String getString(String key) {
		return getString(key, null);
	}
	
	
	public String getString(String key, String defaultString) {
		// Any non-null value is turned into text with toString(), unlike the number and boolean
		// getters, which check the type.
		Object obj = get(key);
		if (obj != null) {
			return obj.toString();
		} else {
			return defaultString;
		}
	}
	
	
	public boolean getBool(String key) {
		return getBool(key, false);
	}
	
	
	public boolean getBool(String key, boolean defaultBool) {
		Object obj = get(key);
		if (obj instanceof Boolean) {
			return (Boolean)obj;
		} else {
			return defaultBool;
		}		
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o instanceof AccessInformation) {
			AccessInformation anotherInfo = (AccessInformation)o;
			return Utility.equalsObject(_accessKey, anotherInfo._accessKey)
				&& Utility.equalsObject(_secretKey, anotherInfo._secretKey)
				&& _timeout == anotherInfo._timeout
				&& Utility.equalsObject(_endPoint, anotherInfo._endPoint)
				&& Utility.equalsObject(_region, anotherInfo._region)
				&& _properties.equals(anotherInfo._properties);

		} else {
			return false;
		}
	}
	
	
	public static final AccessInformation parse(Reader r) throws IOException {
		Properties p = new Properties();
		p.load(r);
		return parse(p);
	}
	
	
	public static final AccessInformation parse(Properties prop) {
		AccessInformation info = new AccessInformation(
				prop.getProperty("accessKey"),
				prop.getProperty("secretKey"));
		
		String value = prop.getProperty("timeout", null);
		// A non-numeric timeout makes Integer.parseInt throw NumberFormatException out of parse.
		info.setTimeout(value == null ? 0 : Integer.parseInt(value));
		
		value = prop.getProperty("protocl", null);
		if ("https".equals(value)) {
			info.setProtocol(2);
		}
		
		value = prop.getProperty("region", null);
		if (!StringUtil.isEmpty(value)) {
			info.setRegion(value);
		}
		
		value = prop.getProperty("useProxy", null);
		// Only a case-insensitive "true" enables the proxy, and it is stored as Boolean TRUE so
		// that useProxy() and getBool() see it.
		if (value != null
				&& Boolean.TRUE.toString().equalsIgnoreCase(value)) {
			info.set("useProxy", Boolean.TRUE);
		}
		
		return info;
	}
}
