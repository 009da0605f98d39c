/*
 * Shared names for the certificate code: the key store directory, store file names for SSL server,
 * SSL client and general use, password attribute names, key aliases, key store type names, and the
 * fallback password for the trusted and partner stores.
 */
package com.pelvonia.asteria.security.cert;

/**
 * certificate configuration definition
 */
public interface Constants
{
	public static final String KS_DIR = "keystore";
	
	public static final String SYSTEM_KS_BASE_DIR = "data";

	/**
	 * Returned directly by PasswordManager's getTrustedStorePassword and getPartnerStorePassword,
	 * so every caller receives this same shared array.
	 */
	public static final char[] DEFAULT_STORE_PASSWORD =
		{'n', 'o', '-', 'p', 'a', 's', 's', 'w', 'o', 'r', 'd'};

	public static final String KST_JKS = "JKS";
	public static final String KST_P12 = "PKCS12";
	
	public static final String GROUP_ROOT    = "/";
	public static final String KSN_SSLSVR_CERT = "my_server.store";
	public static final String KSN_SSLCLT_CERT = "my_client.store";
	/**
	 * The roles cross over: the SSL client manager reads the file named
	 * KSN_SSLSVR_TRUSTED_CA_CERTS as its trusted store, and the server manager reads
	 * KSN_SSLCLT_TRUSTED_CA_CERTS.
	 */
	public static final String KSN_SSLSVR_TRUSTED_CA_CERTS = "partner_server_ca.store";
	public static final String KSN_SSLCLT_TRUSTED_CA_CERTS = "partner_client_ca.store";

	public static final String ATTR_SSLSVR_STORE_PASSWORD      = "asteria_server_keystore_password";
	public static final String ATTR_SSLSVR_PRIVATEKEY_PASSWORD = "asteria_server_keystore_privatekey_password";
	public static final String ATTR_SSLCLT_STORE_PASSWORD      = "asteria_client_keystore_password";
	public static final String ATTR_SSLCLT_PRIVATEKEY_PASSWORD = "asteria_client_keystore_privatekey_password";
	
	public static final String ALIAS_SSLSVR_CERT = "asteria_ssl_server";
	public static final String ALIAS_SSLCLT_CERT = "asteria_ssl_client";
	
	public static final String KSN_MYCERT             = "my_cert.store";
	public static final String KSN_PARTNER_CERTS      = "partner_cert.store";
	public static final String KSN_TRUSTED_CA_CERTS   = "partner_ca.store";
	
	public static final String ATTR_MYCERT_STORE_PASSWORD      = "my_keystore_password";
	public static final String ATTR_MYCERT_PRIVATEKEY_PASSWORD = "my_keystore_privatekey_password";
	
	/**
	 * Besides naming the attribute that turns encryption on, this string is also the key text
	 * passed to Encrypt by PasswordManager's encrypt and decrypt.
	 */
	public static final String ATTR_PASSWORD_ENCRYPT           = "password_encrypt";
	
	public static final String ALIAS_MYCERT = "type_cert";
}
