/*
 * Wraps one keystore file on disk and performs each operation by opening the file, loading it into
 * a KeyStoreManager with the caller's password, closing the stream, then reading or changing
 * entries. Changes are written back by storing the whole keystore over the same file. The only
 * shared state is the file reference, so calls need no set order. Most operations return false,
 * null or nothing when the file can't be read. Any IOException is rethrown as PKIException with
 * code "1017".
 */
package com.pelvonia.asteria.pki;

import com.pelvonia.asteria.pki.cipher.KeyChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class TypeCert {
	private File fileStore = null;

	public static final int iTYPE_CERT			= 0x01;
	public static final int iTYPE_CA			= 0x02;
	/**
	 * 0x03 is the bitwise OR of 0x01 and 0x02.
	 */
	public static final int iTYPE_CERT_AND_CA	= 0x03;

	public TypeCert(File _fCert) {
		fileStore = _fCert;
	}

	public boolean exist() {
		return fileStore.exists();
	}

	@Deprecated
	public void importKeyStore(
			File _Fnew,
			String _strFilePassword,
			String _strPrivatePassword, 
			String _strPassword, 
			String _strAlias) throws PKIException 
	{
		// Passes the source private-key password as the new password, so the imported key keeps
		// its current password.
		importKeyStore(
				_Fnew, 
				_strFilePassword, _strPrivatePassword, _strPassword, _strAlias, _strPrivatePassword);
	}

	public void importKeyStore(
			File _Fnew,
			String _strFilePassword,
			String _strPrivatePassword, 
			String _strPassword, 
			String _strAlias,
			String _strNewPrivateKeyPassword
		) throws PKIException {
		try {
			// A missing store is accepted here and created below.
			KeyStoreManager newKSM = null;
			FileInputStream isNew = null;
			// The first load uses the default keystore type. A PKIException from it triggers a
			// second attempt as PKCS12 from a freshly opened stream, because the first stream may
			// already be partly consumed.
			try {
				isNew = new FileInputStream(_Fnew);
				newKSM = new KeyStoreManager(isNew, _strFilePassword);
			} 
			catch (PKIException ex) {
				// not readable with the default type, retry as PKCS12
				isNew = new FileInputStream(_Fnew);
				newKSM = new KeyStoreManager(isNew, _strFilePassword, "PKCS12");
			}
			finally {
				if (isNew != null)
					isNew.close();
			}
	
			Enumeration<String> EM = newKSM.aliases();
			// Only the first alias of the source store is imported. An empty source makes
			// nextElement throw NoSuchElementException, which is not caught here.
			String Alias = EM.nextElement();
	
			KeyStoreManager KSM = null;
			if (exist()) {
				FileInputStream is = new FileInputStream(fileStore);
				KSM = new KeyStoreManager(is, _strPassword);
				is.close();
				// Removing the target alias first means the imported entry replaces any entry
				// already stored under that name.
				KSM.removeCertificate(_strAlias);
			}
			else {
				KSM = new KeyStoreManager(null, _strPassword);
			}
			// Copies the source entry into this store's KeyStore object under _strAlias, protected
			// by the new private-key password.
			newKSM.setToKeyStore(Alias, _strPrivatePassword, KSM.getKeyStoreObject(), _strAlias, _strNewPrivateKeyPassword);
			
			// The store is saved only after the copy succeeds, so a failure before this line
			// leaves the existing file unchanged.
			FileOutputStream os = new FileOutputStream(fileStore);
			KSM.store(os, _strPassword);
			os.close();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	/**
	 * @param _strFilePassword : keystore's password
	 * @return true : private pass check <br> false : no check
	 * @throws PKIException
	 */
	public boolean checkPassword(String _strFilePassword, String _strPrivatePassword, String _strAlias) throws PKIException {
		try {
			if (!fileStore.canRead())
				return false;

			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strFilePassword);
			is.close();

			// Returns true only when a private key comes back for this alias and key password.
			if (KSM.getPrivateKey(_strAlias, _strPrivatePassword) != null)
				return true;
			return false;
		} catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public boolean checkPassword(String _strFilePassword) throws PKIException {
		try {
			if (!fileStore.canRead())
				return false;

			FileInputStream is = new FileInputStream(fileStore);
			// The manager is discarded. The result depends only on the load finishing without an
			// exception.
			new KeyStoreManager(is, _strFilePassword);
			is.close();

			return true;
		} catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public void importCAReturn(
			Object[] _Certs,
			String _strFilePassword,
			String _strPrivatePassword,
			String _strAlias
		) throws PKIException {

		try {
			if (!fileStore.canRead())
				return;
	
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strFilePassword);
			is.close();
			// Re-sets the key entry with its existing private key and password, so only the
			// certificate chain is replaced by _Certs.
			KSM.setKeyEntry(
					_strAlias, 
					KSM.getPrivateKey(_strAlias, _strPrivatePassword), _strPrivatePassword, _Certs);
	
			KeyChecker KC = KeyChecker.instance;
			// Confirms that the stored private key matches the public key now reported for the
			// alias by doing an RSA encrypt/decrypt round trip. A mismatch throws before anything
			// is written, so the file keeps its old contents.
			boolean b = KC.check(KSM.getPrivateKey(_strAlias, _strPrivatePassword), KSM.getPublicKey(_strAlias));
			if (!b)
				throw new PKIException("1020");
	
			FileOutputStream os = new FileOutputStream(fileStore);
			KSM.store(os, _strFilePassword);
			os.close();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public void exportKeyStore(
			String _strPassword, File _fOut, String _strAlias) throws PKIException {

		if (!fileStore.canRead())
			return;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();
	
			// Builds a separate, new keystore that holds only certificates and no private key.
			KeyStoreManager newKSM = new KeyStoreManager(null, null);
			Certificate[] certs = KSM.getCertificateChain(_strAlias);
	
			for (int i = 0; i < certs.length; i++) {
				// Each certificate in the chain becomes its own entry, aliased by its subject
				// distinguished name. A certificate that isn't X.509 raises ClassCastException.
				newKSM.setCertificate(certs[i], ((X509Certificate)certs[i]).getSubjectX500Principal().getName());
			}
			FileOutputStream os = new FileOutputStream(_fOut);
			// The exported store is saved with the same password as the source store.
			newKSM.store(os, _strPassword);
			os.close();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public void exportKeyStoreX509(
			String _strPassword, File _fOut, String _strAlias, 
			boolean _bComment
		) throws PKIException {

		if (!fileStore.canRead())
			return;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();

			FileOutputStream os = new FileOutputStream(_fOut);
			// Writes the alias's chain directly to the output file. _bComment is passed through
			// unchanged.
			KSM.putCertificateChain(os, _strAlias, _bComment);
			os.close();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public void exportKeyStoreAny(
			String _strPassword, File _fOut, String _strAlias,
			int _iFileType, int _iTYpe, boolean _bComment,
			int _iOutputCertType
		) throws PKIException {

		if (!fileStore.canRead())
			return;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();
	
			FileOutputStream os = new FileOutputStream(_fOut);
			// All format and type choices are passed unchanged to putCertificateChain2.
			KSM.putCertificateChain2(os, _strAlias, _iFileType, _iTYpe, _bComment, _iOutputCertType);
			os.close();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public void deleteKeyStore(String _strPassword, String _strAliasName) throws PKIException {
		if (!fileStore.canRead())
			return;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();
	
			KSM.removeCertificate(_strAliasName);
			if (!KSM.aliases().hasMoreElements()) {
				fileStore.delete();
			}
	
			FileOutputStream os = new FileOutputStream(fileStore);
			KSM.store(os, _strPassword);
			os.close();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public CertificateInformation getCertInfo(String _strPassword, String _strAlias) throws PKIException {
		if (!fileStore.canRead())
			return null;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();
	
			return KSM.getCertificateInformation(_strAlias);
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public Enumeration<String> getAliases(String _strPassword) throws PKIException {
		if (!fileStore.canRead())
			return null;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();
	
			// The enumeration reflects the store as loaded at this moment. Later changes to the
			// file are not seen.
			return KSM.aliases();
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}

	public Vector<CertificateInformation> getCertificateChainInfo(String _strPassword, String _strAlias) throws PKIException {
		if (!fileStore.canRead())
			return null;

		try {
			FileInputStream is = new FileInputStream(fileStore);
			KeyStoreManager KSM = new KeyStoreManager(is, _strPassword);
			is.close();
	
			return KSM.getCertificateChainInfo(_strAlias);
		}
		catch (IOException ex) {			
			throw new PKIException("1017", ex.getMessage());
		}
	}
	
	
}
