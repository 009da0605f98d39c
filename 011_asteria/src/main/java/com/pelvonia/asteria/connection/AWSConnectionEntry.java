/*
 * Reads and validates the AWS settings of a connection definition. doInit, run through
 * ConnectionEntry.init, checks the access key, secret key and timeout. It stores them, together
 * with the protocol, region, proxy and pool flags, in fields that AWSConnection reads through the
 * getters. isSupportProperty lists the single-value property names this type accepts, and
 * isEncrypt marks the secret key for encryption.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.StringUtil;

/***
 * AWS 접속 정보 설정 로더.
 */
public class AWSConnectionEntry extends ConnectionEntry {
    
    /** 접속 정보 타입. */
    public static final String TYPE = "AWSConnection";
    /** 직렬화 ID. */
    private static final long serialVersionUID = -6867495641013222521L;
    
    /** accessKey 속성 명. */
    public static final String PROP_ACCESS_KEY = "accessKey";
    /** secretKey 속성 명. */
    public static final String PROP_SECRET_KEY = "secretKey";
    /** protocol 속성 명. */
    public static final String PROP_PROTOCOL = "protocol";
    /** timeout 속성 명. */
    public static final String PROP_TIMEOUT = "timeout";
    /** proxy 사용 유무. */
    public static final String PROP_USE_PROXY = "useProxy";
    /** 리전. */
    public static final String PROP_REGION = "region";
    /** POOL 유무. */
    public static final String PROP_POOL = "pool";
    
    /** HTTPS. */
    public static final String PROTOCOL_HTTPS = "HTTPS";
    /** HTTP. */
    public static final String PROTOCOL_HTTP = "HTTP";

    private String _accessKey;
    private String _secretKey;
    /**
     * Timeout as configured, in milliseconds; _secTimeout below is derived from it in doInit.
     */
    private int _timeout;
    private int _secTimeout;
    private String _protocol;
    private String _region;
    private boolean _useProxy;

    /**
     * 생성자.
     */
    public AWSConnectionEntry() {}
    
    /**     
     * 생성자.
     * @param name 정보 명
     */
    public AWSConnectionEntry(String name) {
        super(TYPE, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doInit() throws ConnectionException {

        // Each failure here throws with code 2004, the property name and its value;
        // ConnectionEntry.init swallows it when the entry is dynamic, leaving the fields not yet
        // set at their defaults.
        String accessKey = getValue(PROP_ACCESS_KEY);
        if ( StringUtil.isEmpty(accessKey) ) {
            throw new ConnectionException(2004, PROP_ACCESS_KEY, accessKey);
        }

        String secretKey = getValue(PROP_SECRET_KEY);
        if ( StringUtil.isEmpty(secretKey) ) {
            throw new ConnectionException(2004, PROP_SECRET_KEY, secretKey);
        }

        // Both keys are stored only after both have passed, so a missing secret key leaves the
        // access key unset too.
        _accessKey = accessKey;
        _secretKey = secretKey;
        
        String timeout = getValue(PROP_TIMEOUT);
        // Unlike the keys, an empty timeout string passes this check and then fails parseInt
        // below.
        if ( timeout == null ) {
            throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
        }
        try {
            _timeout = Integer.parseInt(timeout);
            // Positive values are converted by integer division, e.g. 2500 gives 2 and 999 gives
            // 0; zero or negative values, e.g. -1, are copied unchanged.
            if ( _timeout > 0 ) {
                _secTimeout = _timeout / 1000;
            } else {
                _secTimeout = _timeout;
            }
        } catch ( NumberFormatException e ) {
            throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
        }
        
        setProtocol(getValue(PROP_PROTOCOL));
        _region = getValue(PROP_REGION);
        // Boolean.valueOf is false for null and true only for "true" in any letter case, so a
        // missing useProxy means no proxy.
        _useProxy = Boolean.valueOf(getValue(PROP_USE_PROXY));
        
        String pool = getValue(PROP_POOL);
        // Same rule as useProxy: pooling is on only for a value of "true", ignoring case.
        setPool(pool != null && Boolean.valueOf(pool));
        
    }
    
    /**
     * Only the exact string "HTTP" selects HTTP; null, lower-case "http" or any other value falls
     * back to HTTPS.
     */
    private void setProtocol(String value) {
        if ( value == null ) {
            _protocol = PROTOCOL_HTTPS;
        } else if (PROTOCOL_HTTP.equals(value) ) {
            _protocol = PROTOCOL_HTTP;
        } else {
            _protocol = PROTOCOL_HTTPS;
        }
    }

    /**
     * Access Key.
     * @return access key 
     */
    public String getAccessKey() {
        return _accessKey;
    }

    /**
     * Secret Key.
     * @return secret key
     */
    public String getSecretKey() {
        return _secretKey;
    }

    /**
     * 타임아웃 시간.
     * @return timeout 
     * @deprecated {@link #getMilliSecTimeout()} 또는 {@link #getSecTimeout()}<br> 
     * 을 사용한다.
     */
    @Deprecated
    public int getTimeout() {
        return getMilliSecTimeout();
    }

    /**
     * 타임아웃 시간.<br>
     * 단위는 <b>second</b>이다.
     * @return timeout 
     */
    public int getSecTimeout() {
        return _secTimeout;
    }
    
    /**
     * 타임아웃 시간.<br>
     * 단위는 <b>milli-second</b>이다.
     * @return timeout 
     */
    public int getMilliSecTimeout() {
        return _timeout;
    }

    /**
     * 프로토콜.
     * @return protocol
     */
    public String getProtocol() {
        return _protocol;
    }
    
    /**
     * 지역.
     * @return AWS region
     */
    public String getRegion() {
        return _region;
    }
    
    /**
     * proxy 사용 유무.
     * @return use proxy
     */
    public boolean useProxy() {
        return _useProxy;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isSupportProperty(String name, int type) {
        // The base properties, role and dynamic, are accepted first.
        if ( super.isSupportProperty(name, type) ) {
            return true;
        }
        
        switch (type) {
        // Type 1 is the single-value kind that ConnectionEntry.getAttributes reads with getValue;
        // array and map properties are rejected for AWS entries.
        case 1 :
            return PROP_ACCESS_KEY.equals(name) 
                || PROP_SECRET_KEY.equals(name) 
                || PROP_REGION.equals(name)
                || PROP_PROTOCOL.equals(name)
                || PROP_TIMEOUT.equals(name)
                || PROP_USE_PROXY.equals(name)
                || PROP_POOL.equals(name)
                ;
        default :
            return false;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isEncrypt(String name) {
        // The secret key is flagged for encryption; other names fall through to the superclass.
        if ( PROP_SECRET_KEY.equals(name) ) {
            return true;
        }
        return super.isEncrypt(name);
    }

}
