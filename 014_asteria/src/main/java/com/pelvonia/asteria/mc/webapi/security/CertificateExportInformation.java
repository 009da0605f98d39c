package com.pelvonia.asteria.mc.webapi.security;

/**
 * 인증서 추출시 필요한 정보를 포함한 클래스
 * 
 * 
 */
public class CertificateExportInformation {

	/**
	 * All fields are final and set only in the constructor, so an instance never changes.
	 */
	private final String _alias;
	private final String _keyStorePassword;

	private final OutputFormat _outputFormat;

	private final DataFormat _dateFormat;

	/**
	 * 추출시 출력이되는 인증서 포맷
	 */
	public enum OutputFormat {

		/**
		 * X.509 형식
		 */
		X509,

		/**
		 * PKCS#7 형식
		 */
		PKCS7;
	}

	/**
	 * 추출시 출력이 되는 데이터 포맷
	 */
	public enum DataFormat {

		/**
		 * Base64 Encode 형식
		 */
		PEM,
		
		/**
		 * 원본 데이터 형식
		 */
		DER;
	}

	/**
	 * constructor
	 * 
	 * @param alias
	 *            별칭
	 * @param keyStorePassword
	 *            Keystore 의 Password
	 * @param outform
	 *            추출시 출력이되는 인증서 포맷
	 * @param dataform
	 *            추출시 출력이 되는 데이터 포맷
	 */
	public CertificateExportInformation(String alias, String keyStorePassword, OutputFormat outform, DataFormat dataform) {
		_alias = alias;
		_keyStorePassword = keyStorePassword;
		_outputFormat = outform;
		_dateFormat = dataform;
	}

	public String getAlias() {
		return _alias;
	}

	public String getKeyStorePassword() {
		return _keyStorePassword;
	}

	public OutputFormat getOutputFormat() {
		return _outputFormat;
	}

	/**
	 * Returns the DataFormat: PEM makes exportCertificate write Base64 between BEGIN and END
	 * lines, while DER writes raw bytes.
	 */
	public DataFormat getDateFormat() {
		return _dateFormat;
	}
}
