/*
 * Shared constants for the Amazon flow components. They include numeric protocol and service
 * codes, URL scheme strings, charset and encoding names, and the path delimiter. They also hold
 * the string keys for connection settings (credentials, protocol, timeout, proxy, endpoint,
 * region) and the message attribute names reported by the queue service.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

public class AWSConst {
    /**
     * Numeric protocol codes. The scheme strings below carry the same two choices as text.
     */
    public static final int PROTOCOL_HTTP  = 1;
    public static final int PROTOCOL_HTTPS = 2;

    public static final String HTTP  = "http";
    public static final String HTTPS = "https";

    public static final String EMPTY_STRING = "";
    
    public static final String UTF8_CHARSET = "utf-8";

    public static final String BASE64 = "base64";

    public static final String DELIMITER = "/";

    /**
     * Service codes returned by each component's getServiceType. All three EMR components in this
     * package return SERVICE_EMR.
     */
    public static final int SERVICE_S3        = 1;
    public static final int SERVICE_SQS       = 2;
    public static final int SERVICE_SIMPLEDB = 3;
    public static final int SERVICE_EMR = 4;

    /**
     * Keys for connection settings. Proxy keys share the "proxy." prefix.
     */
    public static final String KEY_ACCESS_KEY = "accessKey";
    public static final String KEY_SECRET_KEY = "secretKey";
    public static final String KEY_PROTOCOL   = "protocl";
    public static final String KEY_TIMEOUT    = "timeout";
    public static final String KEY_USE_PROXY  = "useProxy";
    public static final String KEY_END_POINT  = "endPoint";
    public static final String KEY_REGION     = "region";
    public static final String KEY_PROXY_HOST     = "proxy.Host";
    public static final String KEY_PROXY_PORT     = "proxy.Port";
    public static final String KEY_PROXY_USERNAME = "proxy.Username";
    public static final String KEY_PROXY_PASSWORD = "proxy.Password";
    public static final String KEY_PROXY_REALM    = "proxy.Realm";

    /**
     * Attribute names used for queue messages, spelled exactly as the service reports them.
     */
    public static final String MESSAGE_ATTR_SENDER_ID  = "SenderId";
    public static final String MESSAGE_ATTR_SENT_TIMESTAMP = "SentTimestamp";
    public static final String MESSAGE_ATTR_RECEIVE_COUNT  = "ApproximateReceiveCount";
    public static final String MESSAGE_ATTR_FIRST_RECEIVE_TIMESTAMP = "ApproximateFirstReceiveTimestamp";

}
