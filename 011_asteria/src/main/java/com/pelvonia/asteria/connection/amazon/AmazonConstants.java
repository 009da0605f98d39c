/*
 * Protocol names that AccessInformation matches, and the keys it reads from a CommonConnection to
 * build its settings.
 */
package com.pelvonia.asteria.connection.amazon;

public interface AmazonConstants {
	String PROTOCOL_HTTP = "http";
	String PROTOCOL_HTTPS = "https";

	String CONNECTION_ACCESS_KEY = "accessKey";
	String CONNECTION_SECRET_KEY = "secretKey";
	String CONNECTION_TIMEOUT = "timeout";
	String CONNECTION_USE_PROXY = "useProxy";
	String CONNECTION_REGION = "region";
	String CONNECTION_PROTOCOL = "protocol";
}
