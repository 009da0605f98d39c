package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.UploadManager;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.security.AliasUtil;
import com.pelvonia.asteria.mc.webapi.security.CertException;
import com.pelvonia.asteria.mc.webapi.security.CertificateCreateInformation;
import com.pelvonia.asteria.mc.webapi.security.CertificateExportInformation;
import com.pelvonia.asteria.mc.webapi.security.CertificateHandler;
import com.pelvonia.asteria.mc.webapi.security.CertificateImportInformation;
import com.pelvonia.asteria.mc.webapi.security.CertificateInformation;
import com.pelvonia.asteria.mc.webapi.security.CsrImportInformation;
import com.pelvonia.asteria.mc.webapi.security.DnInfo;
import com.pelvonia.asteria.mc.webapi.security.MyCertificateHandler;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;
import com.pelvonia.asteria.security.cert.reader.CertificateReadException;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Certificate 관련 Controller 클래스 기반 클래스
 */
public class CertificateControllerBase extends ControllerBase {
	
	/**
	 * This minimum applies to both the keystore password and the private key password on create
	 * and import.
	 */
	protected static final int PASSWORD_LENGTH_MIN = 6;
	
	/**
	 * Each default must be a member of its list below. Otherwise a request that omits the field
	 * fails its own check.
	 */
	private static final int DEFAULT_KEY_SIZE = 2048;
	private static final List<Integer> KEY_SIZE_LIST =
			Collections.unmodifiableList(Arrays.asList(1024, 2048));
	
	private static final String DEFAULT_KEY_ALGORITHM = "RSA";
	private static final List<String> KEY_ALGORITHM_LIST =
			Collections.unmodifiableList(Arrays.asList("RSA", "DSA"));
	
	private static final int DEFAULT_VALID_PERIOD = 30;
	private static final List<Integer> VALID_PERIOD_LIST =
			Collections.unmodifiableList(Arrays.asList(30, 60, 365));
	
	private static final String DEFAULT_SIGNATURE = "sha256WithRSAEncryption";
	private static final List<String> SIGN_ALGORITHM_LIST =
			Collections.unmodifiableList(Arrays.asList("sha256WithRSAEncryption", "sha512WithRSAEncryption"));
	
	/**
	 * 생성자.
	 * @throws RestException
	 */
	public CertificateControllerBase() throws RestException {
	}
	
	/**
	 * 인증서 존재 여부 반환
	 * @param manager Certificate manager
	 * @throws RestException Rest Exception
	 */
	protected void existCertificate(CertificateManager manager)
			throws RestException {
		// Existence is tested for the default alias only.
		boolean isExist = isKeyStoreExist(manager, getDefaultAlias(manager));
		DataMap data = new DataMap();
		data.putBoolean("exist", isExist);
		getContext().setResponseContents(new SuccessResponse(data));
	}
	
	/**
	 * 인증서 정보 반환
	 * @param manager Certificate manager
	 * @param alias Alias
	 * @throws RestException Rest Exception
	 */
	protected void showCertificate(CertificateManager manager, String alias)
			throws RestException {
		String password = getParameter("password", true);
		CertificateHandler handler = new MyCertificateHandler(manager);
		checkCertificateExist(manager, alias);
		checkPasswords(handler, alias, password, null);
		DataMap data = new DataMap();
		data.putDataMap("certificate", getCertInfoMap(handler, alias));
		getContext().setResponseContents(new SuccessResponse(data));
	}
	
	/**
	 * 인증서 생성
	 * @param manager Certificate manager
	 * @param alias Alias
	 * @param aliasKey Alias key
	 * @param hasAliasAttribute Alias 속성 가지고 있는지 여부
	 * @throws RestException Rest Exception
	 */
	protected void createCertificate(CertificateManager manager, String alias, AliasUtil.AliasKey aliasKey, boolean hasAliasAttribute)
			throws RestException {
		try {
			DataMap requestData = getRequestContentsAsDataMap();
			DataMap certInfoMap = requestData.getDataMap("certificate", true);
			DnInfo dnInfo = getDnInfoFromRequest(certInfoMap);
	
			String password = certInfoMap.getString("password", true);
			// Length is counted in chars. Five characters are rejected and six are accepted.
			// Checks run in code order, and the first failing field is the one reported.
			if (password.length() < PASSWORD_LENGTH_MIN) {
				throw new RestException(2107, "password", PASSWORD_LENGTH_MIN);
			}
			String privateKeyPassword = certInfoMap.getString("privateKeyPassword", true);
			if (privateKeyPassword.length() < PASSWORD_LENGTH_MIN) {
				throw new RestException(2107, "privateKeyPassword", PASSWORD_LENGTH_MIN);
			}
	
			// A missing keySize defaults to 2048. intValue truncates, so 2048.7 becomes 2048 and
			// passes.
			int keySize = certInfoMap.getNumber("keySize", DEFAULT_KEY_SIZE).intValue();
			if (!KEY_SIZE_LIST.contains(keySize)) {
				throw new RestException(2101, "keySize");
			}
	
			String keyAlgorithm = certInfoMap.getString("keyAlgorithm", DEFAULT_KEY_ALGORITHM);
			if (!KEY_ALGORITHM_LIST.contains(keyAlgorithm)) {
				throw new RestException(2101, "keyAlgorithm");
			}
	
			// Only the exact values 30, 60 and 365 pass. A missing value becomes 30.
			int validPeriod = certInfoMap.getNumber("validPeriod", DEFAULT_VALID_PERIOD).intValue();
			if (!VALID_PERIOD_LIST.contains(validPeriod)) {
				throw new RestException(2101, "validPeriod");
			}
	
			// Each list is checked on its own. No pairing between key algorithm and signature
			// algorithm is enforced here.
			String signatureAlgorithm = certInfoMap.getString("signatureAlgorithm", DEFAULT_SIGNATURE);
			if (!SIGN_ALGORITHM_LIST.contains(signatureAlgorithm)) {
				throw new RestException(2101, "signatureAlgorithm");
			}
			
			CertificateCreateInformation.CertificateCreationKeyInfo keyInfo = new CertificateCreateInformation.CertificateCreationKeyInfo(validPeriod, keyAlgorithm, keySize, signatureAlgorithm);
			// SAN is optional and is passed through as read.
			String subjectAlternativeNames = certInfoMap.getString("SAN");
	
			CertificateHandler handler = new MyCertificateHandler(manager);
			// The alias is removed from AAC before creation and added back only after
			// createCertificate returns. If creation throws, the alias stays removed.
			if (hasAliasAttribute) {
				AliasUtil.removeAliasFromAAC(getAacClient(), getCurrentUser(), aliasKey, alias);
			}
			
			CertificateCreateInformation info = new CertificateCreateInformation(
					alias, privateKeyPassword,
					manager.getKeyStorePath(alias), password,
					dnInfo,	keyInfo, subjectAlternativeNames);
			handler.createCertificate(info);
			
			if (hasAliasAttribute) {
				AliasUtil.addAliasToAAC(getAacClient(), getCurrentUser(), aliasKey, alias);
			}
			// The CSR is built from the same info after the AAC update. If createCsr throws, the
			// certificate already exists and no response is set.
			handler.createCsr(info);
			
			DataMap data = new DataMap();
			data.putDataMap("certificate", getCertInfoMap(handler, alias));
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (DataException e) {
			throw new RestException(2102, e);
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * 인증서 삭제
	 * @param manager Cert manager
	 * @param alias Alias
	 * @param aliasKey Alias key
	 * @param hasAliasAttribute Alias 속성 가지고 있는지 여부
	 * @throws RestException Rest exception
	 */
	protected void deleteCertificate(CertificateManager manager, String alias, AliasUtil.AliasKey aliasKey, boolean hasAliasAttribute)
			throws RestException {
		try {
			String password = getParameter("password", true);
			CertificateHandler handler = new MyCertificateHandler(manager);
			checkCertificateExist(manager, alias);
			checkPasswords(handler, alias, password, null);
			handler.deleteCertificate(alias, password);
			if (hasAliasAttribute) {
				AliasUtil.removeAliasFromAAC(getAacClient(), getCurrentUser(), aliasKey, alias);
			}
			handler.deleteCsr(alias);
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * CSR 다운로드
	 * @param manager Cert manager
	 * @param alias Alias
	 * @throws RestException Rest exception
	 */
	protected void downloadCsr(CertificateManager manager, String alias)
			throws RestException {
		try {
			String password = getParameter("password", true);
			String privateKeyPassword = getParameter("privateKeyPassword", true);
			
			CertificateHandler handler = new MyCertificateHandler(manager);
			checkCertificateExist(manager, alias);
			checkPasswords(handler, alias, password, privateKeyPassword);
			File csrFile = handler.exportCsr(alias);
			// A null result and a path that does not exist both raise 5310.
			if ((csrFile == null) || !csrFile.exists()) {
				throw new RestException(5310);
			}
			try {
				getContext().setResponseContents(new FileContents(csrFile));
			} catch (IOException e) {
				// If the file cannot be opened for the response, the error carries the file name.
				throw new RestException(5001,
						csrFile.getName(), e);
			}
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * 인증서 가져오기 (파일로부터)
	 * @param manager Cert manager
	 * @param aliasToDelete 삭제할 Alias
	 * @param alias 가져오려는 인증서의 Alias
	 * @param aliasKey Alias key
	 * @param hasAliasAttribute Alias 속성 가지고 있는지 여부
	 * @throws RestException Rest exception
	 */
	protected void importCertificate(CertificateManager manager, String aliasToDelete, String alias, AliasUtil.AliasKey aliasKey, boolean hasAliasAttribute)
			throws RestException {
		UploadManager uploadManager = new UploadManager(getContext().getRequest(),
				new File(manager.getStorePath("")), true, true);
		try {
			uploadManager.initialize();
			
			// Form fields are available only after initialize() has parsed the upload.
			String filePassword = uploadManager.getString("filePassword", true);
			String password = uploadManager.getString("password", true);
			String privateKeyPassword = uploadManager.getString("privateKeyPassword", true);
			
			if (password.length() < PASSWORD_LENGTH_MIN) {
				throw new RestException(2107, "password", PASSWORD_LENGTH_MIN);
			}
			if (privateKeyPassword.length() < PASSWORD_LENGTH_MIN) {
				throw new RestException(2107, "privateKeyPassword", PASSWORD_LENGTH_MIN);
			}

			File uploadFile = uploadManager.getUploadFile("certFile", true);
			CertificateHandler handler = new MyCertificateHandler(manager);
			CertificateImportInformation info = new CertificateImportInformation(
					uploadFile, filePassword, alias, password,
					null, privateKeyPassword);
			handler.importCertificate(info);
			// A null or empty aliasToDelete deletes nothing. Otherwise its CSR, and when it is not
			// the imported alias (which the import has just replaced) also its entry and AAC alias,
			// are removed only after the import has succeeded, so a failed import keeps them.
			if (!StringUtil.isEmpty(aliasToDelete)) {
				if (!aliasToDelete.equals(alias)) {
					handler.deleteCertificate(aliasToDelete, password);
					if (hasAliasAttribute) {
						AliasUtil.removeAliasFromAAC(getAacClient(), getCurrentUser(), aliasKey, aliasToDelete);
					}
				}
				handler.deleteCsr(aliasToDelete);
			}
			
			if (hasAliasAttribute) {
				AliasUtil.addAliasToAAC(getAacClient(), getCurrentUser(), aliasKey, alias);
			}
			// The uploaded file is copied only after the import and the AAC update have succeeded.
			storeUploadedFileToKeyStoreDir(uploadFile, manager);
			
			DataMap data = new DataMap();
			data.putDataMap("certificate", getCertInfoMap(handler, alias));
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		} finally {
			// terminate runs on every path, including the RestExceptions thrown by the password
			// checks.
			uploadManager.terminate();
		}
	}
	
	/**
	 * CSR 응답 업로드
	 * @param manager Cert manager
	 * @param alias Alias
	 * @throws RestException Rest exception
	 */
	protected void uploadCsrResponse(CertificateManager manager, String alias)
			throws RestException {
		UploadManager uploadManager = new UploadManager(getContext().getRequest(),
				new File(manager.getStorePath("")), true, true);
		try {
			uploadManager.initialize();
			
			String password = uploadManager.getString("password", true);
			String privateKeyPassword = uploadManager.getString("privateKeyPassword", true);
			File certFile = uploadManager.getUploadFile("certFile", true);
			// chainFile is optional. certFile is read as required.
			File chainFile = uploadManager.getUploadFile("chainFile", false);
			
			CertificateHandler handler = new MyCertificateHandler(manager);
			// Both passwords are verified before the CSR response is imported.
			checkPasswords(handler, alias, password, privateKeyPassword);

			CsrImportInformation info = new CsrImportInformation(alias, certFile, chainFile, password, privateKeyPassword);
			handler.importCsrResponse(info);

			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		} finally {
			uploadManager.terminate();
		}
	}
	
	/**
	 * 인증서 파일로 내보내기
	 * @param manager Cert manager
	 * @param alias Alias
	 * @throws RestException Rest exception
	 */
	protected void exportCertificate(CertificateManager manager, String alias)
			throws RestException {
		try {
			String password = getParameter("password", true);
			String outputFormatString = getParameter("outputFormat", true);
			
			CertificateExportInformation.OutputFormat outputFormat = CertificateExportInformation.OutputFormat.valueOf(outputFormatString);
			if (outputFormat == null) {
				throw new RestException(2001, "outputFormat");
			}
			
			String dataFormatString = getParameter("dataFormat", true);
			CertificateExportInformation.DataFormat dataFormat = CertificateExportInformation.DataFormat.valueOf(dataFormatString);
			if (dataFormat == null) {
				throw new RestException(2001, "dataFormat");
			}
			
			CertificateHandler handler = new MyCertificateHandler(manager);
			checkCertificateExist(manager, alias);
			checkPasswords(handler, alias, password, null);

			CertificateExportInformation info = new CertificateExportInformation(
					alias, password, outputFormat, dataFormat);
			File exportFile = handler.exportCertificate(info);
			// A null result and a path that does not exist both raise 5303.
			if ((exportFile == null) || !exportFile.exists()) {
				throw new RestException(5303);
			}
			try {
				getContext().setResponseContents(new FileContents(exportFile));
			} catch (IOException e) {
				throw new RestException(5001,
						exportFile.getName(), e);
			}
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * Ca 목록 반환
	 * @param manager Cert manager
	 * @throws RestException Rest exception
	 */
	protected void listCa(CertificateManager manager)
			throws RestException {
		try {
			CertificateHandler handler = new MyCertificateHandler(manager);
			DataMap data = new DataMap();
			data.putDataArray("certificate", getCaArray(handler.getCaMap()));
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * CA 정보 반환
	 * @param manager Cert manager
	 * @param alias Alias
	 * @throws RestException Rest exception
	 */
	protected void showCa(CertificateManager manager, String alias)
			throws RestException {
		try {
			CertificateHandler handler = new MyCertificateHandler(manager);
			// A missing CA raises 4013, the same code checkCertificateExist uses for a missing
			// keystore.
			if (!handler.hasCa(alias)) {
				throw new RestException(4013);
			}
			DataMap data = new DataMap();
			DataMap caMap = getCertInfoMap(handler.getCa(alias));
			data.putDataMap("certificate", caMap);
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * CA 삭제
	 * @param manager Cert manager
	 * @param alias Alias
	 * @throws RestException Rest exception
	 */
	protected void deleteCa(CertificateManager manager, String alias)
			throws RestException {
		try {
			CertificateHandler handler = new MyCertificateHandler(manager);
			if (!handler.hasCa(alias)) {
				throw new RestException(4013);
			}
			handler.deleteCa(alias);
			DataMap data = new DataMap();
			// After the delete, the response carries the remaining CAs rather than the deleted
			// entry.
			data.putDataArray("certificate", getCaArray(handler.getCaMap()));
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * CA를 가져옴.
	 * @param manager Cert manager
	 * @return Imported alias
	 * @throws RestException Rest exception
	 */
	protected String importCa(CertificateManager manager)
			throws RestException {
		UploadManager uploadManager = new UploadManager(getContext().getRequest(),
				new File(manager.getStorePath("")), true, true);
		try {
			uploadManager.initialize();
			
			CertificateHandler handler = new MyCertificateHandler(manager);
			File caFile = uploadManager.getUploadFile("caFile", true);
			// The CA is imported before its file is copied, and the alias it returns is handed
			// back to the caller.
			String alias = handler.importCa(caFile, true);
			storeUploadedFileToKeyStoreDir(caFile, manager);
			DataMap data = new DataMap();
			data.putDataArray("certificate", getCaArray(handler.getCaMap()));
			getContext().setResponseContents(new SuccessResponse(data));
			return alias;
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		} finally {
			uploadManager.terminate();
		}
	}
	
	/**
	 * 비밀번호 올바른지 검사
	 * @param handler Cert handler
	 * @param alias Alias
	 * @param password KeyStore password
	 * @param privateKeyPassword Private key password (null이면 검사하지 않음)
	 * @throws RestException Rest exception
	 */
	protected void checkPasswords(CertificateHandler handler,
			String alias, String password, String privateKeyPassword)
			throws RestException {
		if (!handler.checkKeyStorePassword(alias, password)) {
			throw new RestException(2401);
		}
		// A null privateKeyPassword skips the second check. Both failures raise the same 2401, so
		// a client cannot tell which password was wrong.
		if ((privateKeyPassword != null) && !handler.checkPrivateKeyPassword(alias, privateKeyPassword)) {
			throw new RestException(2401);
		}
	}
	
	/**
	 * 인증서 저장소에 인증서 존재 여부 반환
	 * @param manager Cert manager
	 * @param alias Alias
	 * @return 인증서 저장소에 인증서 존재 여부
	 * @throws RestException Rest exception
	 */
	protected boolean isKeyStoreExist(CertificateManager manager, String alias)
			throws RestException {
		try {
			boolean isExist = true;
			try {
				// A keystore counts as absent when getKeyStore returns null or throws
				// FileNotFoundException. Any other read failure becomes 5102.
				if (manager.getKeyStore(alias) == null) {
					isExist = false;
				}
			} catch (FileNotFoundException e) {
				isExist = false;
			}
			
			return isExist;
		} catch (CertificateReadException e) {
			throw new RestException(5102, e);
		}
	}
	
	/**
	 * 인증서 존재하는지 검사
	 * @param manager Cert manager
	 * @param alias Alias
	 * @throws RestException Rest exception
	 */
	protected void checkCertificateExist(CertificateManager manager, String alias)
			throws RestException {
		if (!isKeyStoreExist(manager, alias)) {
			throw new RestException(4013);
		}
	}
	
	/**
	 * 인증서의 기본 Alias 반환
	 * @param manager Cert manager
	 * @return 기본 Alias
	 */
	protected String getDefaultAlias(CertificateManager manager) {
		// Passing null to getAlias yields the default alias.
		String alias = manager.getAlias(null);
		return alias;
	}
	
	/**
	 * 인증서 정보를 DataMap에 넣어 반환
	 * @param handler Cert handler
	 * @param alias Alias
	 * @return 인증서 정보를 DataMap에 넣어 반환
	 * @throws RestException Rest exception
	 */
	protected DataMap getCertInfoMap(CertificateHandler handler, String alias)
			throws RestException {
		try {
			CertificateInformation info = handler.getCertificateInformation(alias);
			DataMap certInfoMap = getCertInfoMap(info);
			
			List<CertificateInformation> infoList = handler.getCertificateChains(alias);
			DataArray<String> chainArray = new StringArray();
			// Each chain entry is reported as its subject DN string, in the order the handler
			// returns them.
			for (CertificateInformation chainCert : infoList) {
				chainArray.add(chainCert.getCert().getSubjectX500Principal().toString());
			}
			certInfoMap.putDataArray("chainInfo", chainArray);

			return certInfoMap;
		} catch (CertificateException e) {
			throw new RestException(5102, e);
		} catch (CertException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * 인증서 정보를 DataMap에 넣어 반환
	 * @param info Certificate information
	 * @return 인증서 정보를 DataMap에 넣어 반환
	 */
	protected DataMap getCertInfoMap(CertificateInformation info) {
		DataMap certInfoMap = new DataMap();
		certInfoMap.putDataMap("subject", getDnInfoMap(info.getSubjectDnInfo()));
		certInfoMap.putDataMap("issuer", getDnInfoMap(info.getIssuerDnInfo()));
		// Both dates use the same pattern as the CA list in getCaArray, so clients can parse both
		// with one format.
		certInfoMap.putString("notBefore", info.getNotBeforeString("yyyy-MM-dd HH:mm:ss"));
		certInfoMap.putString("notAfter", info.getNotAfterString("yyyy-MM-dd HH:mm:ss"));
		certInfoMap.putString("version", info.getVersion());
		certInfoMap.putString("signatureAlgorithm", info.getSignAlgorithm());
		X509Certificate cert = info.getCert();
		certInfoMap.putDataMap("usage", getUsageMap(cert.getKeyUsage()));
		certInfoMap.putString("fingerprintSha1", info.getFingerPrintSHA1());
		certInfoMap.putString("fingerprintSha256", info.getFingerPrintSHA256());
		certInfoMap.putString("serialNumber", info.getSerialNumberDec());
		certInfoMap.putString("serialNumberHex", info.getSerialNumberHex());
		certInfoMap.putString("SAN",
				info.getSubjectAlternativeNames());
		
		return certInfoMap;
	}
	
	/**
	 * DistinguishedName 정보를 DataMap에 넣어 반환
	 * @param dnInfo DN info 객체
	 * @return DistinguishedName 정보를 DataMap에 넣어 반환
	 */
	protected DataMap getDnInfoMap(DnInfo dnInfo) {
		DataMap map = new DataMap();
		map.putString("C", dnInfo.getC());
		map.putString("ST", dnInfo.getSt());
		map.putString("L", dnInfo.getL());
		map.putString("O", dnInfo.getO());
		map.putString("OU", dnInfo.getOu());
		map.putString("CN", dnInfo.getCn());

		return map;
	}
	
	/**
	 * Request 데이터로부터 DN 정보 생성
	 * @param certInfoMap Cert. info. map
	 * @return Request 데이터로부터 DN 정보 생성 및 반환
	 * @throws DataException Data exception
	 */
	protected DnInfo getDnInfoFromRequest(DataMap certInfoMap)
			throws DataException {
		String c = certInfoMap.getString("C");
		String st = certInfoMap.getString("ST");
		String l = certInfoMap.getString("L");
		// O and CN are read as required. C, ST, L and OU are optional.
		String o = certInfoMap.getString("O", true);
		String ou = certInfoMap.getString("OU");
		String cn = certInfoMap.getString("CN", true);
			
		return new DnInfo(c, st, l, o, ou, cn);
	}
	
	/**
	 * 용도 맵 반환
	 * @param keyUsage Key usage boolean 배열
	 * @return 사용 용도 Map 객체
	 */
	protected DataMap getUsageMap(boolean[] keyUsage) {
		// getKeyUsage() gives null when the certificate has no KeyUsage extension. Indexes 0 to 8
		// are the nine named bits in the order below. A null array or one shorter than 9 reports
		// every usage as false, even if some bits are set. Entries past index 8 are ignored.
		boolean isNotNull = ((keyUsage != null) && (keyUsage.length >= 9));
		
		DataMap map = new DataMap();
		map.putBoolean("digitalSignature", isNotNull && keyUsage[0]);
		map.putBoolean("nonRepudiation", isNotNull && keyUsage[1]);
		map.putBoolean("keyEncipherment", isNotNull && keyUsage[2]);
		map.putBoolean("dataEncipherment", isNotNull && keyUsage[3]);
		map.putBoolean("keyAgreement", isNotNull && keyUsage[4]);
		map.putBoolean("keyCertSign", isNotNull && keyUsage[5]);
		map.putBoolean("cRLSign", isNotNull && keyUsage[6]);
		map.putBoolean("encipherOnly", isNotNull && keyUsage[7]);
		map.putBoolean("decipherOnly", isNotNull && keyUsage[8]);
		
		return map;
	}
	
	/**
	 * CA 목록 반환
	 * @param caMap CA Map
	 * @return CA DataArray 객체
	 * @throws CertException Cert exception
	 * @throws CertificateException Certificate exception
	 */
	protected DataArray<DataMap> getCaArray(Map<String, CertificateInformation> caMap)
			throws CertException, CertificateException {
		DataArray<DataMap> caArray = new DataMapArray();
		List<String> aliasList = new ArrayList<String>(caMap.keySet());
		// The aliases are sorted in natural String order, which is case-sensitive. For example,
		// "Zeta" comes before "alpha".
		Collections.sort(aliasList);
		for (String alias : aliasList) {
			CertificateInformation info = caMap.get(alias);
			DataMap map = new DataMap();
			map.putString("alias", alias);
			map.putString("subject", info.getSubjectName());
			map.putString("issuer", info.getIssuerName());
			map.putString("notBefore", info.getNotBeforeString("yyyy-MM-dd HH:mm:ss"));
			map.putString("notAfter", info.getNotAfterString("yyyy-MM-dd HH:mm:ss"));
			caArray.add(map);
		}
		return caArray;
	}
	
	/**
	 * 업로드된 인증서 저장소 디렉토리에 저장
	 * @param source 소스 경로
	 * @param manager Certificate manager
	 */
	protected void storeUploadedFileToKeyStoreDir(File source,
			CertificateManager manager) {
		File storeDir = new File(manager.getStorePath("uploadedCertFiles"));
		if (!storeDir.exists()) {
			// The mkdirs result is not checked. If the directory is still missing, Files.copy
			// throws an IOException and the catch below handles it.
			storeDir.mkdirs();
		}
		try {
			StringBuilder sb = new StringBuilder();
			// The copy is named after the source plus the local time to the second. For example,
			// cert.p12 becomes cert.p12_ followed by 14 digits. Two uploads with the same name in
			// the same second share one target, and REPLACE_EXISTING lets the later one overwrite
			// the earlier.
			sb.append(source.getName()).append("_").append(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()));
			Files.copy(source.toPath(), storeDir.toPath().resolve(sb.toString()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			getLogger().info("Failed to save uploaded file[" + source.getName()
					+ "] to " + storeDir.toPath().toString(), e);
		}
	}

}
