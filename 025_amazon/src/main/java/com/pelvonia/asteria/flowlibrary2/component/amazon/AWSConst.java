/*
 * Constants shared by the Amazon components: numeric protocol codes with their scheme names,
 * service type codes, the keys under which connection and access settings are stored, and SQS
 * message attribute names. AmazonComponent reads the string keys from a CommonConnection and
 * writes them into AccessInformation.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

public class AWSConst {
	/**
	 * Protocol codes stored in AccessInformation; getAccessInformation maps the scheme strings
	 * below onto them.
	 */
	public static final int PROTOCOL_HTTP = 1;
	public static final int PROTOCOL_HTTPS = 2;

	public static final String HTTP = "http";
	public static final String HTTPS = "https";

	public static final String EMPTY_STRING = "";
	public static final String UTF8_CHARSET = "utf-8";

	public static final String BASE64 = "base64";

	/**
	 * Delimiter
	 */
	public static final String DELIMITER = "/";

	/**
	 * Service type codes; the value a subclass returns from getServiceType tells
	 * ServiceInterfaceProvider which interface to get or create.
	 */
	public static final int SERVICE_S3 = 0x1;
	public static final int SERVICE_SQS = 0x2;
	public static final int SERVICE_SIMPLEDB = 0x3;

	//connection key
	public static final String KEY_ACCESS_KEY = "accessKey";
	public static final String KEY_SECRET_KEY = "secretKey";
	/**
	 * Connection values are looked up by this exact string, so changing it changes which stored
	 * setting is read.
	 */
	public static final String KEY_PROTOCOL = "protocl";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_USE_PROXY = "useProxy";
	public static final String KEY_END_POINT = "endPoint";
	public static final String KEY_REGION = "region";
	/**
	 * Filled by applyProxySetting from the ProxyManager proxy chosen for the protocol.
	 */
	public static final String KEY_PROXY_HOST = "proxy.Host";
	public static final String KEY_PROXY_PORT = "proxy.Port";
	public static final String KEY_PROXY_USERNAME = "proxy.Username";
	public static final String KEY_PROXY_PASSWORD = "proxy.Password";
	public static final String KEY_PROXY_REALM = "proxy.Realm";

	public static final String MESSAGE_ATTR_SENDER_ID = "SenderId";
	public static final String MESSAGE_ATTR_SENT_TIMESTAMP = "SentTimestamp";
	public static final String MESSAGE_ATTR_RECEIVE_COUNT = "ApproximateReceiveCount";
	public static final String MESSAGE_ATTR_FIRST_RECEIVE_TIMESTAMP = "ApproximateFirstReceiveTimestamp";
}
