/*
 * Carries the inputs for one certificate import: the source file and its password, the target
 * alias, the key store password, and the current and new private key passwords. Every field is
 * final and set once in the constructor.
 */
package com.pelvonia.asteria.mc.webapi.security;

import java.io.File;

public class CertificateImportInformation {
	private final File _certFile;
	/**
	 * Filled from the constructor's certFilePassword argument and read through getFilePassword. It
	 * unlocks the import file, not the key store.
	 */
	private final String _filePassword;
	private final String _alias;
	private final String _keyStorePassword;
	private final String _privateKeyPassword;
	/**
	 * Kept apart from _privateKeyPassword, so an import can carry both the existing key password
	 * and a replacement.
	 */
	private final String _newPrivateKeyPassword;
	
	public CertificateImportInformation(File certFile, String certFilePassword, String alias, String keyStorePassword, String privateKeyPassword, String newPrivateKeyPassword) {
		_certFile = certFile;
		_filePassword = certFilePassword;
		_alias = alias;
		_keyStorePassword = keyStorePassword;
		_privateKeyPassword = privateKeyPassword;
		_newPrivateKeyPassword = newPrivateKeyPassword;
	}
	
	public File getCertFile() {
		return _certFile;
	}
	
	public String getFilePassword() {
		return _filePassword;
	}
	
	public String getAlias() {
		return _alias;
	}
	
	public String getKeyStorePassword() {
		return _keyStorePassword;
	}
	
	public String getPrivateKeyPassword() {
		return _privateKeyPassword;
	}
	
	public String getNewPrivateKeyPassword() {
		return _newPrivateKeyPassword;
	}
}
