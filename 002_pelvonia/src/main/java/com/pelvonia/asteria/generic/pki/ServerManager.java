package com.pelvonia.asteria.generic.pki;

import com.pelvonia.asteria.generic.admin.AdminException;
import com.pelvonia.asteria.generic.pki.config.ResourceManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.pki.CertificateInformation;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.pki.TypeCA;
import com.pelvonia.asteria.pki.TypeCert;
import com.pelvonia.imime.ByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * PKI 인증서 관련하여 Delegate( Proxy )로 동작하기 위함.
 * 서버 또는 클라이언트의 인증서 저장소와 CA 저장소를 관리한다.
 */

public class ServerManager {
	/**
	 * Only an exact, case-sensitive match of TYPE_SERVER selects the server stores. The
	 * constructor treats every other string, TYPE_CLIENT included, as a client.
	 */
	public static final String TYPE_SERVER = "server";
	public static final String TYPE_CLIENT = "client";
	// PKI Administration ID
	public static String ALIAS_SERVER_STORE = "type_cert";
	// Client/Server CA Administration pwd
	public static String CA_PASSWORD = "no-password";
	// 인증서 export 시, 참조하는 인증서 종류
	public static int iTYPE_X509 = 1;
	public static int iTYPE_PKCS7 = 2;

	private String STORE_DIR = "";

	private TypeCert ServerCert = null;
	private TypeCA ServerCA = null;
	private File fBuckupCert = null;
	private File fBuckupCA = null;
	/**
	 * This copies ALIAS_SERVER_STORE when the instance is created, so later changes to that static
	 * field do not reach existing instances.
	 */
	private String ALIAS_NAME = ALIAS_SERVER_STORE;
	private static final String RESTORE_CERT = "cert";
	private static final String RESTORE_CA = "ca";
	/**
	 * These are the values checkZeroCertificate returns: REMOVE_KEYSTORE_FILE (1) when the store
	 * file was deleted, NO_POINT_TO_WORRY (0) otherwise.
	 */
	public static final int NO_POINT_TO_WORRY = 0;
	public static final int REMOVE_KEYSTORE_FILE = 1;

	/**
	 * 인증서 저장소에서 사용할 ALIAS 를 지정하여 생성한다. ( 기본값 : ALIAS_SERVER_STORE )
	 */
	public ServerManager(String _strType, String _strAliasName) {
		// The alias is replaced only after the one-argument constructor has built both stores,
		// which never read ALIAS_NAME.
		this(_strType);
		ALIAS_NAME = _strAliasName;
	}

	public ServerManager(String _strType) {
		File fServerStore = null;
		File fServerCAStore = null;
		STORE_DIR = PathManager.getSystemDataPath() + File.separator + "keystore";

		ResourceManager RM = new ResourceManager();
		// A null type throws NullPointerException here before any store is built.
		if (_strType.compareTo(TYPE_SERVER) == 0) {
			String strServerStoreName = RM.getServerStore();
			fServerStore = new File(STORE_DIR + File.separator + strServerStoreName);
			String strServerCAStoreName = RM.getServerCAStore();
			fServerCAStore = new File(STORE_DIR + File.separator + strServerCAStoreName);
		} else {
			String strClientStoreName = RM.getClientStore();
			fServerStore = new File(STORE_DIR + File.separator + strClientStoreName);
			String strClientCAStoreName = RM.getClientCAStore();
			fServerCAStore = new File(STORE_DIR + File.separator + strClientCAStoreName);
		}
		ServerCert = new TypeCert(fServerStore);
		ServerCA = new TypeCA(fServerCAStore);
		// The backup fields hold the same File objects given to TypeCert and TypeCA, so backup and
		// restore act on the files those stores read.
		fBuckupCert = fServerStore;
		fBuckupCA = fServerCAStore;
	}

	public boolean checkPassword(String strKeyStorePassword,
			String strPrivateKeyPassword) {
		try {
			// Returns false both for a wrong password and for any other PKIException, so callers
			// cannot tell the two apart.
			return ServerCert.checkPassword(strKeyStorePassword,
					strPrivateKeyPassword, ALIAS_NAME);
		} catch (PKIException ex) {
			return false;
		}
	}

	public boolean checkPassword(String strKeyStorePassword) {
		try {
			return ServerCert.checkPassword(strKeyStorePassword);
		} catch (PKIException ex) {
			return false;
		}
	}

	public boolean exist() {
		return ServerCert.exist();
	}

	public boolean existCA() {
		return ServerCA.exist();
	}

	/**
	 * 현재 인증서 데이터를 백업한다. <br />
	 * 백업에 성공하면 백업된 파일의 이름을 반환하고 그렇치 않으면 "" 을 반환한다.
	 */
	public String backup() {
		File f = createBackUpFile(fBuckupCert);
		if (backup(fBuckupCert, f))
			return f.getName();
		else
			return "";
	}

	/**
	 * 현재 CA 데이터를 백업한다. <br />
	 * 백업에 성공하면 백업된 파일의 이름을 반환하고 그렇치 않으면 "" 을 반환한다.
	 */
	public String backupCA() {
		File f = createBackUpFile(fBuckupCA);
		if (backup(fBuckupCA, f))
			return f.getName();
		else
			return "";
	}

	/**
	 * 백업 파일명을 얻는다 <br />
	 * 날짜를 이름 앞에 붙인 백업 파일을 같은 폴더에 포함하는 형태로 반환한다.
	 */
	private File createBackUpFile(File targetFile) {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		// The prefix is 17 digits (4+2+2+2+2+2+3) plus a hyphen. Two backups in the same
		// millisecond get the same name, and the second overwrites the first.
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddhhmmssSSS-");
		String newFileName = SDF.format(date) + targetFile.getName();
		// The backup goes in the store's own folder, which is the only folder restore will read
		// from.
		return new File(targetFile.getParentFile(), newFileName);
	}

	/**
	 * 백업을 수행한다 <br />
	 * 대상 파일의 내용을 백업 파일로 복사한다. 대상 파일이 없거나 실패하면 false 를 반환한다.
	 */
	private boolean backup(File targetFile, File backupFile) {
		// When the target is missing, false is returned and no backup file is created.
		if (targetFile.exists()) {
			try {
				FileInputStream is = new FileInputStream(targetFile);
				int res = 0;
				// The file is read in 2048-byte chunks. A 5000-byte file reads as 2048, 2048 and
				// 904 bytes, then -1 ends the loop.
				byte[] b = new byte[2048];
				ByteBuffer bb = new ByteBuffer();

				while (res != -1) {
					res = is.read(b);
					if (res > 0)
						bb.append(b, 0, res);
				}

				is.close();

				// The whole content is written in one call. An existing file with this name is
				// truncated first.
				FileOutputStream os = new FileOutputStream(backupFile);
				os.write(bb.toByteArray());
				os.close();
				bb = null;
				b = null;
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		} else
			return false;
	}

	/**
	 * 이전 인증서 데이터로 복구한다. <br />
	 * 복구되기 전의 인증서는 날짜가 붙은 이름으로 백업된다.
	 */
	public boolean restore(String strBackupFileName) {
		return restore(RESTORE_CERT, strBackupFileName);
	}

	/**
	 * 이전 CA 데이터로 복구한다. <br />
	 * 복구되기 전의 CA 는 날짜가 붙은 이름으로 백업된다.
	 */
	public boolean restoreCA(String strBackupFileName) {
		return restore(RESTORE_CA, strBackupFileName);
	}

	/**
	 * 이전 데이터로 복구한다. <br />
	 * 복구되기 전의 데이터는 날짜가 붙은 이름으로 백업된다.
	 */
	private boolean restore(String strtype, String strBackupFileName) {
		// Both types resolve the name against the certificate store's folder, and only a plain
		// name inside that folder is accepted.
		File f = resolveBackupFile(fBuckupCert, strBackupFileName);
		if (f != null && f.exists()) {
			if (strtype.equals(RESTORE_CERT)) {
				// The current store is copied aside before it is deleted, so a restore can itself
				// be undone. If the copy back fails, that dated copy is the only one left.
				if (fBuckupCert.exists() && backup().length() == 0) return false;
				fBuckupCert.delete();
				return backup(f, fBuckupCert); // Recover
			} else {
				if (fBuckupCA.exists() && backupCA().length() == 0) return false;
				fBuckupCA.delete();
				return backup(f, fBuckupCA); // Recover
			}
		} else
			return false;
	}

	/**
	 * 저장소와 같은 폴더에 있는 백업 파일을 얻는다. 폴더 밖을 가리키면 null 을 반환한다.
	 */
	private File resolveBackupFile(File storeFile, String strBackupFileName) {
		// Taking the absolute file first means a relative store path still has a parent folder to
		// compare against.
		File dir = storeFile.getAbsoluteFile().getParentFile();
		File f = new File(dir, strBackupFileName);
		try {
			// Comparing canonical parents rejects names such as "../x" or "sub/x", because their
			// canonical parent is not the store folder.
			File parent = f.getCanonicalFile().getParentFile();
			if (parent == null || !parent.equals(dir.getCanonicalFile()))
				return null;
		} catch (IOException ex) {
			return null;
		}
		return f;
	}

	/**
	 * java Key Store 파일을 불러들인다.
	 * @deprecated
	 */
	@Deprecated
	public void importServer(File _Fnew, String _strFilePassword,
			String _strPrivatePassword, String _strPassword)
			throws AdminException {
		// The private key password is reused as the new private key password, and the alias is
		// this instance's ALIAS_NAME.
		importServer(_Fnew, _strFilePassword, _strPrivatePassword, _strPassword,
				ALIAS_NAME, _strPrivatePassword);
	}

	public void importServer(File _Fnew, String _strFilePassword,
			String _strPrivatePassword, String _strPassword, String _strAliasName, String _strNewPrivateKeyPassword)
			throws AdminException {
		try {
			ServerCert.importKeyStore(_Fnew, _strFilePassword,
					_strPrivatePassword, _strPassword, _strAliasName, _strNewPrivateKeyPassword);
		} catch (PKIException pkiex) {
			// Every PKIException becomes the same message (E, 4000). The original exception is
			// kept only as the cause.
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 요청서를 보낸 상태에서, 발급된 새 인증서를 불러 들인다.
	 */
	public void importServerCAReturn(Object[] _certs, String _strFilePassword,
			String _strPrivatePassword) throws AdminException {
		try {
			ServerCert.importCAReturn(_certs, _strFilePassword,
					_strPrivatePassword, ALIAS_NAME);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 파일을 내어보낸다.
	 */

	public void exportServer(String _strPassword, File _fOut)
			throws AdminException {
		try {
			ServerCert.exportKeyStore(_strPassword, _fOut, ALIAS_NAME);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 파일을 내어보낸다.
	 */

	public void exportServer(String _strPassword, File _fOut, int _iFileType,
			int _iType, boolean _bComment, int _iOutputCertType)
			throws AdminException {
		exportServer(_strPassword, ALIAS_NAME, _fOut, _iFileType, _iType,
				_bComment, _iOutputCertType);
	}

	public void exportServer(String _strPassword, String alias, File _fOut,
			int _iFileType, int _iType, boolean _bComment, int _iOutputCertType)
			throws AdminException {
		try {
			ServerCert.exportKeyStoreAny(_strPassword, _fOut, alias,
					_iFileType, _iType, _bComment, _iOutputCertType);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 인증서를 삭제한다.
	 */
	public void deleteServer(String _strPassword, String _strAliasName)
			throws AdminException {
		try {
			ServerCert.deleteKeyStore(_strPassword, _strAliasName);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 인증서의 정보값을 리턴한다.
	 */

	public CertificateInformation getCertInfo(String _strPassword,
			String _strAlias) throws AdminException {
		try {
			return ServerCert.getCertInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 인증서 체인의 정보값을 리턴한다.
	 */

	public Vector<CertificateInformation> getCertificateChainInfo(
			String _strPassword, String _strAlias) throws AdminException {
		try {
			return ServerCert.getCertificateChainInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 인증서의 Alias 값을 리턴한다. <br />
	 * 여러개의 인증서를 가질 수 있기 때문에 Enumeration 을 리턴한다.
	 */

	public Enumeration<String> getAliases(String _strPassword)
			throws AdminException {
		try {
			return ServerCert.getAliases(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 인증서가 하나도 없으면 저장소 파일을 삭제한다. 삭제했으면 1, 아니면 0 을 반환한다.
	 */
	public int checkZeroCertificate(String _strPassword) throws AdminException {
		Enumeration<String> enumeration = getAliases(_strPassword);
		// Delete runs only when there are no aliases, because of short-circuit evaluation. If the
		// delete fails, 0 is returned and the store is left as it is.
		if ((enumeration == null || (enumeration != null && !enumeration
				.hasMoreElements())) && fBuckupCert.delete()) {
			return 1;
		} else
			return 0;
	}

	/**
	 * CA 인증서의 정보값을 리턴한다.
	 */
	public CertificateInformation getCACertInfo(String _strPassword,
			String _strAlias) throws AdminException {
		try {
			return ServerCA.getCACertInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * CA 인증서의 Alias 값을 리턴한다. <br />
	 * 여러개의 루트 인증서를 가질 수 있기 때문에 Enumeration 을 리턴한다.
	 */
	public Enumeration<String> getCACertList(String _strPassword)
			throws AdminException {
		try {
			return ServerCA.getCACertList(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 CA 인증서를 저장한다.
	 * 
	 * @see TypeCA
	 */
	public void importServerCA(File _Fnew, String _strFilePassword,
			String _strPassword) throws AdminException {
		try {
			ServerCA.importCA(_Fnew, _strFilePassword, _strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 CA 인증서를 저장한다.
	 * 
	 * @see TypeCA
	 */
	public void importServerCA(File _Fnew, boolean _bAll, String _strPassword)
			throws AdminException {
		try {
			ServerCA.importCA(_Fnew, _bAll, _strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 CA 인증서를 삭제한다.
	 */
	public void deleteServerCA(String _strPassword, String _strAlias)
			throws AdminException {
		try {
			ServerCA.deleteCA(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 저장된 CA 인증서의 갯수를 센다
	 */
	public int serverCASize(String _strPassword) throws AdminException {
		try {
			return ServerCA.CASize(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}
}
