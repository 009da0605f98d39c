package com.pelvonia.asteria.generic.pki;

import com.pelvonia.asteria.generic.admin.AdminException;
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
 * 사용자 인증서, 내부 CA, 파트너 인증서 저장소를 관리한다.
 */

@Deprecated
public class UserManager {

	/**
	 * myCert 는 사용자의 인증서를 저장한다. <br />
	 * myCA 는 Internal CA 를 저장 <br />
	 * PartnerCA 는 상대방의 인증서를 저장 <br />
	 */

	private TypeCert myCert = null;
	private TypeCA myCA = null;
	private TypeCA PartnerCA = null;

	/**
	 * These static fields are not final, so changing one affects every instance. ALIAS_USER_STORE
	 * is the alias used by every import and export below.
	 */
	public static String ALIAS_USER_STORE = "type_cert";

	public static int iTYPE_X509 = 1;

	public static int iTYPE_PKCS7 = 2;

	public static int iTYPE_CERT = 1;
	public static int iTYPE_CA = 2;
	public static int iTYPE_CERT_AND_CA = 3;

	/**
	 * These are the passwords used by the overloads that take none: importCA(File, boolean) uses
	 * CA_PASSWORD and importPartner(File) uses PARTNER_PASSWORD.
	 */
	public static String CA_PASSWORD = "no-password";
	public static String PARTNER_PASSWORD = "no-password";

	/**
	 * Backup and restore work on these files and must refer to the same files as myCert, myCA and
	 * PartnerCA.
	 */
	private File fBackupUserStore = null;
	private File fBackupCAStore = null;
	private File fBackupPartnerStore = null;

	private static final String RESTORE_CERT = "cert";
	private static final String RESTORE_CA = "ca";
	private static final String RESTORE_Partner = "partner";

	/**
	 * 인증서의 존재 유무 <br />
	 * 
	 * @return 내 인증서가 존재하면 true, 그렇치 않으면 false
	 */

	public boolean exist() {
		return myCert.exist();
	}

	/**
	 * CA 인증서의 존재 유무 <br />
	 * 
	 * @return CA 저장되어 있으면 true, 그렇치 않으면 false
	 */

	public boolean existCA() {
		return myCA.exist();
	}

	public boolean existPartner() {
		return PartnerCA.exist();
	}

	/**
	 * 사용자가 넣은 Partner Alias 가 존재하는 지 여부
	 */

	public boolean existPartner(String _strPassword, String _strAliasName)
			throws AdminException {
		try {
			return PartnerCA.existAlias(_strPassword, _strAliasName);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 현재 인증서 데이터를 백업한다. <br />
	 * 백업에 성공하면 백업된 파일의 이름을 반환하고 그렇치 않으면 "" 을 반환한다.
	 */
	public String backup() {
		// Returns "" when the store file does not exist, because backup(File, File) then returns
		// false.
		File f = createBackUpFile(fBackupUserStore);
		if (backup(fBackupUserStore, f))
			return f.getName();
		else
			return "";

	}

	/**
	 * 현재 CA 데이터를 백업한다. <br />
	 * 
	 * @return 백업에 성공하면 백업된 파일의 이름을 반환하고 그렇치 않으면 "" 을 반환한다.
	 */
	public String backupCA() {
		File f = createBackUpFile(fBackupCAStore);
		if (backup(fBackupCAStore, f))
			return f.getName();
		else
			return "";
	}

	/**
	 * Partner 인증서를 백업한다. <br />
	 * 백업에 성공하면 백업된 파일의 이름을 반환하고 그렇치 않으면 "" 을 반환한다.
	 */

	public String backupPartner() {
		File f = createBackUpFile(fBackupPartnerStore);
		if (backup(fBackupPartnerStore, f))
			return f.getName();
		else
			return "";
	}

	/**
	 * 백업 파일명을 얻는다 <br />
	 * 
	 * @return 날짜를 이름 앞에 붙인 백업 파일을 같은 폴더에 포함하는 형태로 반환한다.
	 * 
	 * @param
	 *            targetFile 백업할 인증서 또는 CA
	 */
	private File createBackUpFile(File targetFile) {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		// The prefix is 17 digits plus a hyphen. Backups made within the same millisecond share a
		// name, and the later one overwrites the earlier one.
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddhhmmssSSS-");
		String newFileName = SDF.format(date) + targetFile.getName();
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
				// The file is read in 2048-byte chunks, for example 2048, 2048 and 904 bytes for a
				// 5000-byte file, and -1 ends the loop.
				byte[] b = new byte[2048];
				ByteBuffer bb = new ByteBuffer();

				while (res != -1) {
					res = is.read(b);
					// Only positive counts are appended, so the final -1 adds nothing.
					if (res > 0)
						bb.append(b, 0, res);
				}

				is.close();

				// The whole content is buffered in memory and written in one call. An existing
				// file with this name is truncated.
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
	 * 
	 * @deprecated
	 */
	public boolean restoreCA(String strBackupFileName) {
		return restore(RESTORE_CA, strBackupFileName);
	}

	/**
	 * 이전 Partner 데이터로 복구한다. <br />
	 * 복구되기 전의 Partner 데이터는 날짜가 붙은 이름으로 백업된다.
	 * 
	 * @deprecated
	 */
	public boolean restorePartner(String strBackupFileName) {
		return restore(RESTORE_Partner, strBackupFileName);
	}

	/**
	 * 이전 데이터로 복구한다. <br />
	 * 복구되기 전의 데이터는 날짜가 붙은 이름으로 백업된다.
	 */
	private boolean restore(String strtype, String strBackupFileName) {
		// All three types resolve the name against the user store's folder, and only a plain name
		// in that folder is accepted.
		File f = resolveBackupFile(fBackupUserStore, strBackupFileName);
		if (f != null && f.exists()) {
			if (strtype.equals(RESTORE_CERT)) {
				// The current store is copied aside before it is deleted, so the restore can be
				// undone. If the copy back fails, that dated copy is the only one left.
				if (fBackupUserStore.exists() && backup().length() == 0) return false;
				fBackupUserStore.delete();
				return backup(f, fBackupUserStore); // Recover
			} else if (strtype.equals(RESTORE_CA)) {
				if (fBackupCAStore.exists() && backupCA().length() == 0) return false;
				fBackupCAStore.delete();
				return backup(f, fBackupCAStore); // Recover
			} else {
				if (fBackupPartnerStore.exists() && backupPartner().length() == 0) return false;
				fBackupPartnerStore.delete();
				return backup(f, fBackupPartnerStore); // Recover
			}
		} else
			return false;
	}

	/**
	 * 저장소와 같은 폴더에 있는 백업 파일을 얻는다. 폴더 밖을 가리키면 null 을 반환한다.
	 */
	private File resolveBackupFile(File storeFile, String strBackupFileName) {
		File dir = storeFile.getAbsoluteFile().getParentFile();
		File f = new File(dir, strBackupFileName);
		try {
			// Canonical parents are compared so that "../x" or "sub/x" resolve outside the folder
			// and are rejected with null.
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
	 * 
	 * @deprecated
	 */

	public void importServer(File _Fnew, String _strFilePassword,
			String _strPrivatePassword, String _strPassword)
			throws AdminException {
		try {
			// The keystore is imported under ALIAS_USER_STORE whatever aliases the imported file
			// holds.
			myCert.importKeyStore(_Fnew, _strFilePassword, _strPrivatePassword,
					_strPassword, ALIAS_USER_STORE);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 파일을 바깥으로 내어보낸다.
	 */

	public void exportServer(String _strPassword, File _fOut)
			throws AdminException {
		try {
			myCert.exportKeyStore(_strPassword, _fOut, ALIAS_USER_STORE);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 파일을 바깥으로 내어보낸다.
	 */

	public void exportServer(String _strPassword, File _fOut, int _iFileType,
			int _iType, boolean _bComment, int _iOutputCertType)
			throws AdminException {
		try {
			// The output always comes from the ALIAS_USER_STORE entry. There is no overload here
			// that takes an alias.
			myCert.exportKeyStoreAny(_strPassword, _fOut, ALIAS_USER_STORE,
					_iFileType, _iType, _bComment, _iOutputCertType);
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
			return myCert.getCertInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * @deprecated
	 */

	public Vector<CertificateInformation> getCertificateChainInfo(
			String _strPassword, String _strAlias) throws AdminException {
		try {
			return myCert.getCertificateChainInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * CA 인증서의 정보값을 리턴한다. <br />
	 * 
	 * @return 인증서의 정보값 (CertificateInformation)
	 * @deprecated
	 */

	public CertificateInformation getCACertInfo(String _strPassword,
			String _strAlias) throws AdminException {
		try {
			return myCA.getCACertInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * CA 인증서의 Alias 값을 리턴한다. <br />
	 * 여러개의 루트 인증서를 가질 수 있기 때문에 Enumeration 을 리턴한다.
	 * 
	 * @deprecated
	 */

	public Enumeration<String> getCACertList(String _strPassword)
			throws AdminException {
		try {
			return myCA.getCACertList(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 CA 인증서를 저장한다.
	 * 
	 * @see TypeCA
	 * @deprecated
	 */
	public void importCA(File _Fnew, String _strFilePassword,
			String _strPassword) throws AdminException {
		try {
			myCA.importCA(_Fnew, _strFilePassword, _strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * java Key Store 내의 CA 인증서를 저장한다.
	 * 
	 * @see TypeCA
	 * @deprecated
	 */
	public void importCA(File _Fnew, boolean _bAll, String _strPassword)
			throws AdminException {
		try {
			myCA.importCA(_Fnew, _bAll, _strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * @deprecated
	 */
	public void importCA(File _Fnew, boolean _bAll) throws AdminException {
		importCA(_Fnew, _bAll, CA_PASSWORD);
	}

	/**
	 * java Key Store 내의 CA 인증서를 삭제한다.
	 * 
	 * @deprecated
	 */

	public void deleteCA(String _strPassword, String _strAlias)
			throws AdminException {
		try {
			myCA.deleteCA(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 저장된 CA 인증서의 갯수를 센다
	 * 
	 * @deprecated
	 */
	public int CASize(String _strPassword) throws AdminException {
		try {
			return myCA.CASize(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * Partner 인증서의 정보값을 리턴한다. <br />
	 * 
	 * @return 인증서의 정보값 (CertificateInformation)
	 * @deprecated
	 */

	public CertificateInformation getPartnerCertInfo(String _strPassword,
			String _strAlias) throws AdminException {
		try {
			return PartnerCA.getCACertInfo(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * Partner 인증서의 Alias 값을 리턴한다. <br />
	 * 여러개의 인증서를 가질 수 있기 때문에 Enumeration 을 리턴한다.
	 * 
	 * @deprecated
	 */

	public Enumeration<String> getPartnerCertList(String _strPassword)
			throws AdminException {
		try {
			return PartnerCA.getCACertList(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 상대방의 인증서를 저장한다.
	 * 
	 * @see TypeCA
	 * @deprecated
	 */
	public void importPartner(File _Fnew, String _strFilePassword,
			String _strPassword) throws AdminException {
		try {
			PartnerCA.importCA(_Fnew, _strFilePassword, _strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 상대방의 인증서를 저장한다.
	 * 
	 * @return 불러들인 인증서의 Alias를 반환한다.
	 * @deprecated
	 */
	public String importPartner(File _Fnew, String _strPassword)
			throws AdminException {
		try {
			// Passing false as _bAll imports only the certificate whose alias is returned.
			return PartnerCA.importCA(_Fnew, false, _strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * PARTNER_PASSWORD 로 상대방의 인증서를 불러들인다.
	 * 
	 * @deprecated
	 */
	public String importPartner(File _Fnew) throws AdminException {
		// Uses the current value of the static PARTNER_PASSWORD, which any code can change.
		return importPartner(_Fnew, PARTNER_PASSWORD);
	}

	public void deletePartner(String _strPassword, String _strAlias)
			throws AdminException {
		try {
			PartnerCA.deleteCA(_strPassword, _strAlias);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

	/**
	 * 저장된 Partner 인증서의 갯수를 센다
	 * 
	 * @deprecated
	 */
	public int PartnerSize(String _strPassword) throws AdminException {
		try {
			return PartnerCA.CASize(_strPassword);
		} catch (PKIException pkiex) {
			throw new AdminException(PKIXMessage.getInstance().getInfo("E",
					4000), pkiex);
		}
	}

}
