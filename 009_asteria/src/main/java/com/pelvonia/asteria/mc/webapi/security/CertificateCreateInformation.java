/*
 * Bundles the inputs for creating a certificate in a key store: the store's path and password, the
 * entry's alias and private-key password, distinguished-name data, key parameters and a subject
 * alternative name. Each value is set once in the constructor, read back only through getters, and
 * not validated, so nulls or empty strings come back unchanged.
 */
package com.pelvonia.asteria.mc.webapi.security;

public class CertificateCreateInformation {
	private String _alias;
	private String _privateKeyPassword;
	private String _storePath;
	private String _storePassword;
	private DnInfo _dnInfo;
	private CertificateCreationKeyInfo _keyInfo;
	private String _subjectAlternativeName;
	
	/**
	 * Four String parameters sit next to each other, so swapping two of them at a call site still
	 * compiles.
	 */
	public CertificateCreateInformation(String alias, String privateKeyPassword, String keyStorePath, String keyStorePassword, DnInfo dn, CertificateCreationKeyInfo keyInfo, String subjectAlternativeName) {
		_alias = alias;
		_privateKeyPassword = privateKeyPassword;
		_storePath = keyStorePath;
		_storePassword = keyStorePassword;
		_dnInfo = dn;
		_keyInfo = keyInfo;
		_subjectAlternativeName = subjectAlternativeName;
	}
	
	public String getAlias() {
		return _alias; 
	}

	public String getPrivateKeyPassword() {
		return _privateKeyPassword; 
	}
	
	public String getStorePath() { 
		return _storePath; 
	}
	
	public String getStorePassword() { 
		return _storePassword; 
	}
	
	public DnInfo getDnInfo() {
		return _dnInfo ;
	}
	
	public String getSubjectAlternativeName() {
		return _subjectAlternativeName;
	}
	
	public CertificateCreationKeyInfo getKeyInfo() {
		return _keyInfo;
	}
	
	public static class CertificateCreationKeyInfo {
		private int _effectivePeriod;
		private String _keyAlgorithm;
		private int _keyLength;
		private String _signAlgorithm;
		
		/**
		 * Stores validity period, key algorithm, key length and signing algorithm exactly as
		 * passed, with no range checks.
		 */
		public CertificateCreationKeyInfo(int priod, String keyAlgo, int keyLength, String signAlgo) {
			this._effectivePeriod = priod;
			this._keyAlgorithm = keyAlgo;
			this._keyLength = keyLength;
			this._signAlgorithm = signAlgo;
		}
		
		/**
		 * This class does not define the period's unit.
		 */
		public int getEffectivePeriod() { 
			return _effectivePeriod; 
		}
				
		public String getKeyAlgorithm() {
			return _keyAlgorithm;
		}
		
		public int getKeyLength() { 
			return _keyLength; 
		}
		
		public String getSignAlgorithm() { 
			return _signAlgorithm; 
		}
	}
}
