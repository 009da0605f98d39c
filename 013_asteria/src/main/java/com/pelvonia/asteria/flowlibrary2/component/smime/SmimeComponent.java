/*
 * Shared constants for the S/MIME flow components: message codes for failures while building or
 * reading messages, default header charset and transfer encoding, the display names offered for
 * message type, signature type and algorithms, and property and state names. Implementing classes
 * use them by simple name; SmimeComponentBase turns the algorithm names into OID strings and
 * raises these codes through ComponentExceptionByMessageCode.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowlibrary2.stream.MIMEConverter;

public interface SmimeComponent
{
	//S/MIME message creation errors
	static final String ERR_INVALID_ALGORITHM 			= "1";
	/**
	 * Codes are strings, not ints, because they are handed to ComponentExceptionByMessageCode as
	 * the message code, along with arguments such as a keystore name or an exception message.
	 */
	static final String ERR_SIGNER_NOT_SET 					= "2";
	static final String ERR_FAILED_TO_GET_KEYSTORE 		= "3";
	static final String ERR_FAILED_TO_READ_KEYSTORE 	= "4";
	static final String ERR_RECIPIENT_CERT_NOT_SET 		= "5";
	static final String ERR_CERT_IS_NOT_X509 				= "6";
	static final String ERR_INVALID_RECIPIENT_CERT 		= "7";
	static final String ERR_FAILED_TO_ENCRYPT 				= "8";
	static final String ERR_FAILED_TO_MIME_ENCODE 		= "9";
	static final String ERR_KEYSTORE_NAME_NOT_SET 		= "10";
	static final String ERR_INVALID_KEY 					= "11";
	static final String ERR_KEYSTORE_NOT_INITIALIZED 	= "12";
	static final String ERR_INVALID_PASSWORD 				= "13";
	static final String ERR_INVALID_SIGNER_CERT 			= "14";
	static final String ERR_FAILED_TO_SIGN 				= "15";

	//S/MIME message extraction errors
	static final String ERR_FAILED_TO_MIME_DECODE			= "16";
	/**
	 * Extraction codes carry on the numbering from the creation codes, so no two codes in this
	 * interface share a value.
	 */
	static final String ERR_CERT_IS_NOT_FOUND					= "17";
	static final String ERR_CACERT_IS_NOT_FOUND				= "18";

	/**
	 * Taken from MIMEConverter so that this default always matches the stream converter's;
	 * SmimeEncoderComponent uses it as the default for its MIMEHeaderCharset property.
	 */
	static final String DEFAULT_HEADER_CHARSET				= MIMEConverter.MIME_CHARSET_DEFAULT;
	static final String DEFAULT_CONTENT_TRANSFER_ENCODING	= "7bit";

	//S/MIME Message types
	static final String MT_ENCRYPT_ONLY = "Encrypt Only";
	static final String MT_SIGN_ONLY = "Sign Only";
	static final String MT_BOTH_SIGN_FIRST = "Both(Sign First)";
	static final String MT_BOTH_ENCRYPT_FIRST = "Both(Encrypt First)";

	//Signature Types
	static final String ST_MULTIPART_SIGNED = "multipart/signed";
	static final String ST_APPLICATION_PKCS7_MIME = "application/pkcs7-mime";

	//Signature Algorithm
	static final String SA_MD5_WITH_RSA		= "MD5/RSA";
	/**
	 * getSignatureAlgorithm compares a property value with these strings using equals, so any
	 * other spelling or letter case fails with ERR_INVALID_ALGORITHM.
	 */
	static final String SA_SHA1_WITH_RSA	= "SHA1/RSA";
	static final String SA_SHA1_WITH_DSA	= "SHA1/DSA";

	//Encrypt Algorithm
	static final String EA_DES_EDE	= "3DES";
	/**
	 * getEncryptAlgorithm matches these names exactly in the same way; for example "3des" is
	 * rejected, not mapped.
	 */
	static final String EA_RC2_CBC	= "RC2(40bit)";

	//Exception Property name, State name
	static final String PROP_ENCODE_EXCEPTION			= "EncodeException";
	/**
	 * Each exception property name sits next to its state number, and the three states run in
	 * order from 101 to 103.
	 */
	static final int    STATE_ENCODE_EXCEPTION			= 101;
	static final String PROP_CERT_VERIFY_EXCEPTION		= "CertVerifyException";
	static final int    STATE_CERT_VERIFY_EXCEPTION		= 102;
	static final String PROP_ALTERED_EXCEPTION			= "AlteredException";
	static final int    STATE_ALTERED_EXCEPTION			= 103;

	//Common Property name
	static final String PROP_SMIME_TYPE					= "SmimeType";
	static final String PROP_SIGNATURE_TYPE				= "SignatureType";
	static final String PROP_SIGNER_CERT				= "SignerCert";
	static final String PROP_SIGNATURE_ALGORITHM		= "SignatureAlgorithm";
	static final String PROP_RECIPIENT_CERT				= "RecipientCert";
	static final String PROP_SET_SENDER_AS_RECIPIENT	= "SetSenderAsRecipient";
	static final String PROP_SENDER_CERT				= "SenderCert";
	static final String PROP_ENCRYPT_ALGORITHM			= "EncryptAlgorithm";
	static final String PROP_MIME_HEADER_CHARSET		= "MIMEHeaderCharset";
	static final String PROP_MIME_HEADER				= "MIMEHeader";
}
