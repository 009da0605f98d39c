/*
 * Reads the AWS connection properties from the generic entry in doInit, checking and defaulting
 * them, and exposes them through getters that AWSConnection forwards. Invalid values raise
 * ConnectionException code 2004 with the property name and value. isSupportProperty accepts these
 * names for type 1 in addition to the superclass's, and isEncrypt marks the secret key.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.util.StringUtil;

public class AWSConnectionEntry extends ConnectionEntry {
	public static final String TYPE = "AWSConnection";
	public static final String PROP_ACCESS_KEY = "accessKey";
	public static final String PROP_SECRET_KEY = "secretKey";
	public static final String PROP_PROTOCOL = "protocol";
	public static final String PROP_TIMEOUT = "timeout";
	public static final String PROP_REQUEST_TIMEOUT = "requestTimeout";
	public static final String PROP_USE_PROXY = "useProxy";
	public static final String PROP_REGION = "region";
	public static final String PROP_ASSUMEROLE_ARN = "assumeRoleArn";
	public static final String PROP_DURATION_SECONDS = "durationSeconds";
	public static final String PROP_POOL = "pool";
	/** Service address (scheme://host:port) used instead of the AWS one; empty for AWS itself. */
	public static final String PROP_END_POINT = "endPoint";
	
	public static final String PROTOCOL_HTTPS = "HTTPS";
	public static final String PROTOCOL_HTTP = "HTTP"; 
	
	private static final int DEFAULT_DURATION_SECONDS = 3600;
	private static final int DEFAULT_REQUEST_TIMEOUT = 0;

	private String _accessKey;
	private String _secretKey;
	private int _timeout;
	private int _secTimeout;
	private int _requestTimeout;
	private String _protocol;
	private String _region;
	private String _assumeRoleArn;
	private int _durationSeconds;
	private boolean _useProxy;
	private String _endPoint;
	
	public AWSConnectionEntry(){
	}

	public AWSConnectionEntry(String name){
		super(TYPE, name);
	}
	
	/**
	 * Always true for this entry type.
	 */
	public boolean needsConvertTimeout() {
		return true;
	}
	
	protected void doInit() throws ConnectionException{
		_accessKey = getValue(PROP_ACCESS_KEY);
		String secretKey = getValue(PROP_SECRET_KEY);
		// A secret key is required only when an access key is given; leaving both empty passes
		// this check.
		if(!StringUtil.isEmpty(_accessKey) && StringUtil.isEmpty(secretKey)){
			throw new ConnectionException(2004, PROP_SECRET_KEY, secretKey);
		}
		_secretKey = secretKey;

		String timeout = getValue(PROP_TIMEOUT);
		// Unlike requestTimeout and durationSeconds, timeout has no default, so an absent value
		// fails here.
		if(timeout == null){
			throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
		}
		try{
			_timeout = Integer.parseInt(timeout);
			// Positive milliseconds are cut to whole seconds by integer division: 1500 gives 1 and
			// 999 gives 0. Zero or a negative value is kept as it is, so -1 stays -1.
			if (_timeout > 0) {
				_secTimeout = _timeout / 1000;
			} else {
				_secTimeout = _timeout;
			}
		}catch(NumberFormatException e){
			throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
		}

		timeout = getValue(PROP_REQUEST_TIMEOUT);
		if (timeout == null) {
			timeout = String.valueOf(DEFAULT_REQUEST_TIMEOUT);
		}
		try {
			_requestTimeout = Integer.parseInt(timeout);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_REQUEST_TIMEOUT, timeout);
		}

		String durationSeconds = getValue(PROP_DURATION_SECONDS);
		// Null or empty gives 3600, and "900" parses to 900.
		if( StringUtil.isEmpty(durationSeconds) ){
			_durationSeconds = DEFAULT_DURATION_SECONDS;
		}else {
			try{
				_durationSeconds = Integer.parseInt(durationSeconds);
			} catch(NumberFormatException e){
				throw new ConnectionException(2004, PROP_DURATION_SECONDS, durationSeconds);
			}
		}
		setProtocol(getValue(PROP_PROTOCOL));
		_region = getValue(PROP_REGION);
		// True only for "true" in any letter case; a missing value gives false.
		_useProxy = Boolean.valueOf(getValue(PROP_USE_PROXY));
		_assumeRoleArn = getValue(PROP_ASSUMEROLE_ARN);
		_endPoint = getValue(PROP_END_POINT);

		String pool = getValue(PROP_POOL);
		// Pooling is on only for "true" in any letter case; an absent value gives false.
		setPool( pool != null && Boolean.valueOf(pool) );
	}
	
	private void setProtocol(String value) {
		// Only the exact, case-sensitive "HTTP" selects HTTP, so "http", null and any other value
		// all give HTTPS.
		if( value == null ) {
			_protocol = PROTOCOL_HTTPS;
		} else {
			if( PROTOCOL_HTTP.equals(value) ){
				_protocol = PROTOCOL_HTTP;
			} else {
				//HTTPS or illegal value.
				_protocol = PROTOCOL_HTTPS;
			}
		}
	}
	
	public String getAccessKey(){
		return _accessKey;
	}
	
	public String getSecretKey(){
		return _secretKey;
	}
	
	/***
	 * @deprecated please use {@link AWSConnectionEntry#getMilliSecTimeout()}
	 */
	@Deprecated
	public int getTimeout(){
		return getMilliSecTimeout();
	}

	public int getSecTimeout(){
		return _secTimeout;
	}

	public int getMilliSecTimeout() {
		return _timeout;
	}

	/**
	 * Request timeout of the connection entry
	 * @return request timeout
	 */
	public int getRequestTimeout(){
		return _requestTimeout;
	}
	
	public String getProtocol(){
		return _protocol;
	}

	public String getRegion(){
		return _region;
	}
	
	public boolean useProxy(){
		return _useProxy;
	}

	public String getAssumeRoleArn() {
		return _assumeRoleArn;
	}

	public int getDurationSeconds() {
		return _durationSeconds;
	}

	public String getEndPoint() {
		return _endPoint;
	}

	@Override
	protected boolean isSupportProperty(String name, int type){
		if(super.isSupportProperty(name, type)){
			return true;
		}else if(type != 1){
			return false;
		}
		return PROP_ACCESS_KEY.equals(name)
			|| PROP_SECRET_KEY.equals(name)
			|| PROP_REGION.equals(name)
			|| PROP_PROTOCOL.equals(name)
			|| PROP_TIMEOUT.equals(name)
			|| PROP_REQUEST_TIMEOUT.equals(name)
			|| PROP_USE_PROXY.equals(name)
			|| PROP_ASSUMEROLE_ARN.equals(name)
			|| PROP_DURATION_SECONDS.equals(name)
			|| PROP_POOL.equals(name)
			|| PROP_END_POINT.equals(name)
			;
	}
	
	@Override
	protected boolean isEncrypt(String name){
		// Only the secret key is added to the superclass's encrypted properties.
		if(PROP_SECRET_KEY.equals(name)){
			return true;
		}
		return super.isEncrypt(name);
	}
}
