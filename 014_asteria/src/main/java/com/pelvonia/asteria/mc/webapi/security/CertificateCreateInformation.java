/*
 * Holds the inputs of CertUtil.generateKey: alias, private-key and store passwords, a store path,
 * the DN, and the key parameters. The values are set once in the constructor and are only read
 * afterwards. The nested key info supplies the validity period, the key algorithm and size, and
 * the signature algorithm.
 */
package com.pelvonia.asteria.mc.webapi.security;

/**
 * 인증서 생성시 필요한 정보를 포함한 클래스
 * 
 * 
 */
public class CertificateCreateInformation {

	private String _alias;
	private String _privateKeyPassword;
	private String _storePath;
	private String _storePassword;
	private DnInfo _dnInfo;
	/**
	 * Read by generateKey for key generation and certificate signing.
	 */
	private CertificateCreationKeyInfo _keyInfo;

	public CertificateCreateInformation(String alias, String privateKeyPassword, String keyStorePath,
			String keyStorePassword, DnInfo dn, CertificateCreationKeyInfo keyInfo) {
		super();

		this._alias = alias;
		this._privateKeyPassword = privateKeyPassword;
		this._storePath = keyStorePath;
		this._storePassword = keyStorePassword;
		this._dnInfo = dn;
		this._keyInfo = keyInfo;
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
		return _dnInfo;
	}

	public CertificateCreationKeyInfo getKeyInfo() {
		return _keyInfo;
	}

	/**
	 * 
	 * 생성하고자 하는 인증서의 비밀키 정보를 포함한 클래스
	 * 
	 * 
	 */
	public static class CertificateCreationKeyInfo {

		/**
		 * Number of days added to the current time to compute the certificate's notAfter date; 30
		 * yields a validity of 30 days.
		 */
		private int _effectivePeriod;
		private String _keyAlgorithm;
		/**
		 * Passed to KeyPairGenerator.initialize as the size in bits, such as 2048 for RSA.
		 */
		private int _keyLength;
		/**
		 * A signature algorithm name for JcaContentSignerBuilder, such as CertUtil.SHA256RSA.
		 */
		private String _signAlgorithm;

		/**
		 * constructor
		 * 
		 * @param priod
		 *            유효 기간(일)
		 * @param keyAlgo
		 *            비밀키 알고리즘
		 * @param keyLength
		 *            비밀키 Length
		 * @param signAlgo
		 *            서명 알고리즘
		 */
		public CertificateCreationKeyInfo(int priod, String keyAlgo, int keyLength, String signAlgo) {
			super();
			this._effectivePeriod = priod;
			this._keyAlgorithm = keyAlgo;
			this._keyLength = keyLength;
			this._signAlgorithm = signAlgo;
		}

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
