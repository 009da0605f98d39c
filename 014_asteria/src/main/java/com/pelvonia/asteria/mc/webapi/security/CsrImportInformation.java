/*
 * Holds the inputs for importing a signing-request response: the alias, the certificate file, the
 * chain file, the key store password and the private key password. Every field is final and set
 * once in the constructor.
 */
package com.pelvonia.asteria.mc.webapi.security;

import java.io.File;

public class CsrImportInformation {
	private final String _alias;
	private final File _certFile;
	private final File _chainFile;
	private final String _keyStorePassword;
	private final String _privateKeypassword;
	
	public CsrImportInformation(String alias, File certFile, File chainFile, String keyStorePassword, String privateKeyPassword) {
		_alias = alias;
		_certFile = certFile;
		_chainFile = chainFile;
		_keyStorePassword = keyStorePassword;
		_privateKeypassword = privateKeyPassword;
	}
	
	public String getAlias() {
		return _alias;
	}
	
	public File getCertFile() {
		return _certFile;
	}
	
	public File getChainFile() {
		return _chainFile;
	}
	
	public String getKeyStorePassword() {
		return _keyStorePassword;
	}
	
	/**
	 * The getter is spelled with a lowercase "p" in "password", so callers must use exactly this
	 * name.
	 */
	public String getPrivateKeypassword() {
		return _privateKeypassword;
	}
}
