/*
 * Shared MIME constants: raw byte sequences and lowercase header, media type and parameter names,
 * kept in an interface so implementing classes can use them unqualified.
 */
package com.pelvonia.asteria.util.mime;

public interface MimeConst
{
	//Byte variables.
	public static final byte[] B_CRLFHH = { 13, 10, 45, 45 };
	/**
	 * Holds the same two byte pairs as the array above in the opposite order.
	 */
	public static final byte[] B_HHCRLF = { 45, 45, 13, 10 };
	public static final byte[] B_CRLF   = { 13, 10 };

	//Header name.
	public static final String S_CONTENT_TYPE = "content-type";
	public static final String S_CONTENT_LENGTH = "content-length";
	public static final String S_CONTENT_TRANSFER_ENCODING = "content-transfer-encoding";
	public static final String S_CONTENT_ID = "content-id";
	public static final String S_MIME_VERSION = "mime-version";

	//Content Type
	public static final String S_MULTIPART = "multipart";
	public static final String S_BOUNDARY = "boundary";
}
