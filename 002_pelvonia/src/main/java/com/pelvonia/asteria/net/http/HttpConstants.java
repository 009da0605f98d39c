/*
 * Shared HTTP protocol tokens kept in two forms: byte arrays that can be written straight to an
 * output stream, and String header names and values for comparing against parsed headers.
 */
package com.pelvonia.asteria.net.http;

public class HttpConstants {
	public static final byte CR = 0x0d;
	public static final byte LF = 0x0a;
	public static final byte SP = 0x20;
	public static final byte HT = 0x09;
	public static final byte COLON = 0x3a;
	/**
	 * Built from CR and LF rather than literal bytes, so this line ending and the other composed
	 * arrays stay consistent with the single-byte constants.
	 */
	public static final byte[] CRLF = new byte[] {CR, LF};
	public static final byte SLASH = 0x2f;
	public static final byte[] COLONSLASHSLASH = new byte[] {COLON, SLASH, SLASH};
	
	public static final byte[] HTTPRESPONSE = {0x48, 0x54, 0x54, 0x50, 0x2f, 0x31, 0x2e, 0x31, SP};	//"HTTP/1.1 "
	public static final byte[] CONTENTTYPE = {0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x54, 0x79, 0x70, 0x65, 0x3a, SP};	//"Content-Type: "
	public static final byte[] CONTENTLENGTH = {0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x4c, 0x65, 0x6e, 0x67, 0x74, 0x68, 0x3a, SP};	//"Content-Length: "
	/**
	 * COLON followed by SP, the two-byte separator between a header name and its value in HTTP
	 * header syntax.
	 */
	public static final byte[] HEADERDELIMITA = {COLON, SP};
	
	public static final byte[] ACK = {0x48, 0x54, 0x54, 0x50, 0x2f, 0x31, 0x2e, 0x31, SP, 0x31, 0x30, 0x30, SP, 0x43, 0x6f, 0x6e,
		0x74, 0x69, 0x6e, 0x75, 0x65, CR, LF, CR, LF};	//"HTTP/1.1 100 Continue\r\n\r\n"
	public static final byte[] CLOSE = {0x63, 0x6c, 0x6f, 0x73, 0x65};	//"close"

	public static final String AUTHORIZATION_NAME	= "Authorization";
	public static final String ACCEPT_LANGUAGE_NAME	= "Accept-Language";
	public static final String COOKIE_NAME	= "Cookie";
	public static final String CONTENT_LENGTH_NAME	= "Content-Length";
	public static final String CONTENT_TYPE_NAME	= "Content-Type";
	public static final String HOST_NAME	= "Host";
	public static final String CONNECTION_NAME	= "Connection";
	public static final String CONNECTION_CLOSE_VALUE	= "close";
	public static final String EXPECT_NAME	= "Expect";
	public static final String EXPECT_100_VALUE	= "100-continue";
	public static final String TRANSFER_ENCODING_NAME	= "Transfer-Encoding";
	
	public static final String SERVER_INFO = "ASTERIA HTTP Daemon/1.01";
	/**
	 * The cookie name and the parameter name differ in letter case, so a case-sensitive lookup
	 * must use the constant that matches where the id is read.
	 */
	public static final String SESSION_COOKIE_NAME = "SESSIONID";
	public static final String SESSION_PARAMETER_NAME = "sessionid";
	public static final byte[] SESSIONID = {0x3b, 0x73, 0x65, 0x73, 0x73, 0x69, 0x6f, 0x6e, 0x69, 0x64, 0x3d};	//";sessionid="
}
