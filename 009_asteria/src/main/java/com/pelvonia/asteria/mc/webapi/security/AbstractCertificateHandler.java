/*
 * Manages three kinds of certificate storage: per-alias key stores that hold a private key with
 * its chain, a trusted store of CA certificates, and a partner store of certificates. Every
 * operation goes through the shared CertificateManager, which supplies loaded key stores, file
 * paths and a password manager. Subclasses decide which key store, store path and CSR file name an
 * alias maps to. Changes are made on an in-memory KeyStore and then written by store(), which
 * first copies any existing file to a ".backup" sibling. Checked library exceptions are rethrown
 * as CertificateException or as CertException carrying a numeric code.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the alias-specific key store, its path and the CSR file name through the
 * abstract methods at the end. All other behaviour here is shared.
 */
abstract class AbstractCertificateHandler implements CertificateHandler {
	
	/**
	 * Source of every key store, store path and stored password used below. It is set once by the
	 * constructor.
	 */
	protected CertificateManager _certManager;
	
	protected AbstractCertificateHandler(CertificateManager certManager) {
		_certManager = certManager;
	}
	
	/**
	 * Returns false when no key store password is recorded for the alias. A null argument also
	 * gives false, because String.equals(null) is false.
	 */
	public boolean checkKeyStorePassword(String alias, String password) {	
		char[] keyStorePassword = _certManager.getPasswordManager().getKeyStorePassword(alias);			
		return keyStorePassword == null ? false : String.valueOf(keyStorePassword).equals(password);
	}
	
	public boolean checkPrivateKeyPassword(String alias, String password) {
		char[] privateKeyPassword = _certManager.getPasswordManager().getPrivateKeyPassword(alias);
		return privateKeyPassword == null ? false : String.valueOf(privateKeyPassword).equals(password);		
	}
	
	/**
	 * A FileNotFoundException from the manager is rethrown as CertificateException, so callers see
	 * one exception type for a missing store.
	 */
	public CertificateInformation getCertificateInformation(String alias) 
	throws CertificateException, CertException {		
		try {
			return new CertificateInformation(_certManager.getCertificate(alias));			
		} catch (FileNotFoundException e) {
			throw new CertificateException(e);
		}
	}
	
	/**
	 * The result keeps the order in which the manager returns the chain, with one
	 * CertificateInformation per certificate.
	 */
	public List<CertificateInformation> getCertificateChains(String alias) throws CertificateException, CertException {					
		try {
			List<CertificateInformation> ret = new ArrayList<CertificateInformation>();					
			for (X509Certificate cert: _certManager.getCertificateChain(alias)) {
				ret.add(new CertificateInformation(cert));						
			}
			return ret;
		} catch (FileNotFoundException e) {
			throw new CertificateException(e);
		}
	}
	
	/**
	 * Any existing entry for the alias is deleted first, using the store password from info, so
	 * the new key is generated without the old one in place. If generateKey then fails with
	 * PKIException (rethrown as code 5307), the old entry is already gone and the recorded
	 * passwords are unchanged.
	 */
	public void createCertificate(CertificateCreateInformation info) 
	throws CertificateException, CertException {		
		try {			
			deleteCertificate(info.getAlias(), info.getStorePassword());			
			CertUtil.generateKey(_certManager, info);						
			_certManager.getPasswordManager().setKeyStorePassword(info.getAlias(), info.getStorePassword().toCharArray(), true);
			_certManager.getPasswordManager().setPrivateKeyPassword(info.getAlias(), info.getPrivateKeyPassword().toCharArray(), true);			
		} catch (PKIException e) {
			throw new CertException(5307, e);
		}
	}
		
	/**
	 * Does nothing when the alias has no key store or the store has no entry under the mapped
	 * alias. Otherwise the private key password record is always dropped. The store file is either
	 * rewritten or removed, depending on what remains.
	 */
	public void deleteCertificate(String alias, String password) 
	throws CertificateException, CertException {			
		try {		
			KeyStore keyStore = getKeyStore(alias);			
			if (keyStore != null) {
				if (keyStore.containsAlias(getKeyStoreAlias(alias))) {
					keyStore.deleteEntry(getKeyStoreAlias(alias));						
					// If other entries remain, the store is rewritten with the given password. If
					// the deleted entry was the last one, the store path is removed from disk, the
					// manager's cache for the alias is cleared and its store password record is
					// dropped, so a later getKeyStore starts fresh.
					if (keyStore.aliases().hasMoreElements()) {						
						store(keyStore, getKeyStorePath(alias), password);
					}
					else {						
						FileUtil.deleteRecursive(new File(getKeyStorePath(alias)));
						_certManager.clearKeyStoreCache(alias);
						_certManager.getPasswordManager().removeKeyStorePassword(alias);
					}	
					_certManager.getPasswordManager().removePrivateKeyPassword(alias);
				}
			}
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}						
	}
	
	/**
	 * Copies the private key and chain from an uploaded JKS or PKCS#12 file into the alias's key
	 * store, creating an empty JKS store when none exists. The key is re-protected with the new
	 * private key password. A file that cannot be loaded gives 2204, and a key that cannot be
	 * recovered with the file password gives 2401.
	 */
	public void importCertificate(CertificateImportInformation info) 
	throws CertificateException, CertException {		
		try {
			KeyStore srcKeyStore;
			try {
				srcKeyStore = loadFromFile(info.getCertFile(), info.getFilePassword());				
			}
			catch (CertificateException e) {			
				throw new CertException(2204, e);
			}						
			KeyStore destKeyStore = getKeyStore(info.getAlias());
			if (destKeyStore == null) {
				destKeyStore = KeyStore.getInstance("JKS");
				destKeyStore.load(null, info.getKeyStorePassword().toCharArray());
			}	
			// Only the first alias of the source store is read. With an empty source store,
			// nextElement throws NoSuchElementException, which none of the catch clauses below
			// handles.
			String srcAlias = srcKeyStore.aliases().nextElement();
			Key privateKey = srcKeyStore.getKey(srcAlias, info.getFilePassword().toCharArray());
			Certificate[] certificateChain = srcKeyStore.getCertificateChain(srcAlias);						
			destKeyStore.setKeyEntry(getKeyStoreAlias(info.getAlias()), privateKey, info.getNewPrivateKeyPassword().toCharArray(), 
				certificateChain);			
			// The store is written to the path the manager reports for the alias, and both
			// passwords are recorded only after the write succeeds.
			store(destKeyStore, _certManager.getKeyStorePath(info.getAlias()), info.getKeyStorePassword());
			_certManager.getPasswordManager().setKeyStorePassword(info.getAlias(), info.getKeyStorePassword().toCharArray(), true);			
			_certManager.getPasswordManager().setPrivateKeyPassword(info.getAlias(), info.getNewPrivateKeyPassword().toCharArray(), true);
		} catch (KeyStoreException 
		| NoSuchAlgorithmException
		| java.security.cert.CertificateException
		| IOException e) {
			throw new CertificateException(e);		
		} catch (UnrecoverableKeyException e) {
			throw new CertException(2401, e);		
		}												
	}
	
	/**
	 * Writes the entry's own certificate and its remaining chain to two files in a fresh "certs"
	 * folder under the download directory, zips that folder to certs.zip and returns the zip.
	 * Returns null when the alias has no key store.
	 */
	public File exportCertificate(CertificateExportInformation info) 
	throws CertificateException, CertException {			
		try {
			File baseDir = CertUtil.getDownloadDir();
			File zipSrcDir = new File(baseDir, "certs");
			if (zipSrcDir.exists()) {
				FileUtil.deleteRecursive(zipSrcDir);
			}
			zipSrcDir.mkdir();
			// With output format "A" and date format "B", the files are named cert_A_B.cer and
			// ca_A_B.cer.
			File certFile = new File(zipSrcDir, "cert_" + info.getOutputFormat() + "_" + info.getDateFormat() + ".cer");
			File caFile = new File(zipSrcDir, "ca_" + info.getOutputFormat() + "_" + info.getDateFormat() + ".cer");
			KeyStore keyStore = _certManager.getKeyStore(info.getAlias());						
			if (keyStore == null) {
				return null;
			}			
			// A KeyStore chain begins with the entry's own certificate, so chain[0] goes to the
			// cert file and elements 1 to the end go to the CA file.
			Certificate[] chain = keyStore.getCertificateChain(getKeyStoreAlias(info.getAlias()));
			CertUtil.exportCertificate(new Certificate[] {chain[0]}, info.getOutputFormat(), info.getDateFormat(), certFile);			
			CertUtil.exportCertificate(Arrays.copyOfRange(chain, 1, chain.length), info.getOutputFormat(), info.getDateFormat(), caFile);
			// A one-certificate chain passes an empty array to the second export. Any file left
			// with length zero is removed so that the zip only holds files with content.
			if (certFile.length() == 0) {
				FileUtil.deleteRecursive(certFile);
			}
			if (caFile.length() == 0) {
				FileUtil.deleteRecursive(caFile);
			}
			// A previous certs.zip is removed before zipping. A zip failure gives 5006 and leaves
			// the certs folder in place. On success, the folder is deleted and only the zip
			// remains.
			File zipDestFile = new File(baseDir, "certs.zip");			
			if (zipDestFile.exists()) {
				FileUtil.deleteRecursive(zipDestFile);
			}
			try {
				Zip.zipFile(zipSrcDir, zipDestFile);
			} catch(Exception e) {
				throw new CertException(5006, e);
			}			
			FileUtil.deleteRecursive(zipSrcDir);
			return zipDestFile;
		} catch (FileNotFoundException e) {
			throw new CertException(5306, e);
		} catch (KeyStoreException e) {
			throw new CertException(5303, e);
		}
	}
	
	public void createCsr(CertificateCreateInformation info) 
	throws CertificateException, CertException {
		// The CSR is written under the subclass's file name for the alias, which is the same name
		// that exportCsr and deleteCsr look up.
		CertUtil.createCSR(_certManager, info.getAlias(), info.getDnInfo(), getCsrFileName(info.getAlias()), info.getKeyInfo().getSignAlgorithm());
	}	
	
	/**
	 * Returns null when no CSR file exists for the alias. Otherwise the file is zipped to csr.zip
	 * in the download directory. Any exception, including one from finding the download directory,
	 * becomes 5006.
	 */
	public File exportCsr(String alias) throws CertException {
		try {			
			File zipSrcFile = new File(_certManager.getStorePath(getCsrFileName(alias)));
			if (!zipSrcFile.exists()) {
				return null;
			}
			File baseDir = CertUtil.getDownloadDir();	
			File zipDestFile = new File(baseDir, "csr.zip");
			Zip.zipFile(zipSrcFile, zipDestFile);
			return zipDestFile;
		} catch (Exception e) {
			throw new CertException(5006, e);
		}
	}
	
	public void deleteCsr(String alias) {
		// The subclass file name is resolved to a full path through the manager before deletion.
		String csrFileName = _certManager.getStorePath(getCsrFileName(alias));
		CertUtil.deleteCSR(csrFileName);
	}
	
	/**
	 * Installs a CA-signed certificate, and an optional chain file, as the chain of the alias's
	 * existing private key, then writes the store. The chain file is listed before the certificate
	 * file. A failure to parse either file gives 2204.
	 */
	public void importCsrResponse(CsrImportInformation info) 
	throws CertificateException, CertException {
		try {
			List<File> certFiles = new ArrayList<File>();
			if (info.getChainFile() != null) {
				certFiles.add(info.getChainFile());
			}
			certFiles.add(info.getCertFile());
			CertificateChainBuilder chainBuilder;
			try {
				chainBuilder = new CertificateChainBuilder(certFiles);
			} catch (Exception e) {
				throw new CertException(2204, e);
			}
			List<Certificate> certificateList = chainBuilder.getFirstCertificateChain(true);	
			// The builder's order is reversed before it becomes the key entry chain, whose first
			// element KeyStore treats as the certificate belonging to the private key.
			Collections.reverse(certificateList);
			KeyStore keyStore = getKeyStore(info.getAlias());
			// A key store with the generated key must already exist for the alias, for example
			// from createCertificate. Without one, the call fails with 4013.
			if (keyStore == null) {
				throw new CertException(4013);			
			}
			Key privateKey = _certManager.getPrivateKey(info.getAlias());					
			keyStore.setKeyEntry(getKeyStoreAlias(info.getAlias()), privateKey,
				info.getPrivateKeypassword().toCharArray(), certificateList.toArray(new Certificate[0]));
			Key publicKey = keyStore.getCertificate(getKeyStoreAlias(info.getAlias())).getPublicKey();
			// The first certificate's public key must match the private key, otherwise the call
			// fails with 2801. At that point the in-memory entry has already been replaced, but
			// the file is not written.
			if (!KeyValidator.validate(publicKey, privateKey)) {
				throw new CertException(2801);
			}						
			store(keyStore, _certManager.getKeyStorePath(info.getAlias()), info.getKeyStorePassword());
		} catch (FileNotFoundException | KeyStoreException e) {
			throw new CertException(5306, e);
		}
	}
	
	public Map<String, CertificateInformation> getCaMap() throws CertificateException, CertException {				
		try {
			// LinkedHashMap keeps the store's enumeration order. The result is an empty map when
			// there is no trusted store, and every entry is cast to X509Certificate.
			Map<String, CertificateInformation> result = new LinkedHashMap<String, CertificateInformation>();
			KeyStore keyStore = _certManager.getTrustedKeyStore();
			if (keyStore != null) {						
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();					
					result.put(alias, new CertificateInformation((X509Certificate)keyStore.getCertificate(alias)));
				}
			}					
			return result;
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);	
		}
	}
	
	/**
	 * Adds the CA certificates from the uploaded file to the trusted store and returns the alias
	 * given to the last certificate. A new empty JKS store, protected by the trusted store
	 * password, is used when none exists yet.
	 */
	public String importCa(File caFile, boolean isAll) 
	throws CertificateException, CertException {
		try {
			KeyStore keyStore = _certManager.getTrustedKeyStore();
			if (keyStore == null) {
				keyStore = KeyStore.getInstance("JKS");
				keyStore.load(null, _certManager.getPasswordManager().getTrustedStorePassword());
			}			
			CertificateChainBuilder builder = new CertificateChainBuilder(caFile);
			// validate() reports an expired or not-yet-valid certificate, which the catch clauses
			// below map to 2802.
			builder.validate();			

			List<Certificate> caList = builder.getFirstCertificateChain();
			// One new alias is generated for each import and given to the last certificate; the
			// others in the loop get their own generated aliases.
			String alias = new UUID().toString();
			// With isAll false, only the last certificate of the chain is kept. For a
			// three-certificate chain with isAll true, indexes 0 and 1 get fresh UUIDs and index 2
			// gets the returned alias. With isAll false, the single remaining certificate is at
			// index 0, which equals n - 1 = 0, so it gets the returned alias.
			if (isAll == false) {
				List<Certificate> newList = new ArrayList<Certificate>();
				newList.add(caList.get(caList.size()-1));
				caList = newList;
			}
			int n = caList.size();			
			for (int i = 0; i < n; i++) {
				setCaCertificate(keyStore, (X509Certificate)caList.get(i), i == n - 1 ? alias : new UUID().toString());
			}

			// The trusted store is always written back with the trusted store password from the
			// password manager.
			store(keyStore, _certManager.getTrustedStorePath(), _certManager.getPasswordManager().getTrustedStorePassword());
			return alias;
		} catch (CertificateExpiredException 
		| CertificateNotYetValidException e) {
			// These two subclasses of java.security.cert.CertificateException are caught before
			// the broader clause below, so validity failures give 2802 rather than 2204.
			throw new CertException(2802, e);
		} catch (java.security.cert.CertificateException | IOException e) {
			throw new CertException(2204, e);
		} catch (NoSuchAlgorithmException 
		| KeyStoreException e) {
			throw new CertException(5102, e);
		} 
	}
	
	/**
	 * Returns false when there is no trusted store, or when no alias equals the argument exactly,
	 * which includes a null argument.
	 */
	public boolean hasCa(String alias) throws CertificateException, CertException {		
		try {
			KeyStore keyStore = _certManager.getTrustedKeyStore();
			if (keyStore == null) {
				return false;
			}
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String tmpAlias = aliases.nextElement();	
				if(tmpAlias.equals(alias)) {
					return true;
				}
			}
			return false;
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}
	}
	
	/**
	 * Requires the trusted store to exist, because there is no null check here as there is in
	 * hasCa. Returns null when the alias is not present.
	 */
	public CertificateInformation getCa(String alias) throws CertificateException, CertException {		
		try {
			KeyStore keyStore = _certManager.getTrustedKeyStore();
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String tmpAlias = aliases.nextElement();	
				if(tmpAlias.equals(alias)) {
					return new CertificateInformation((X509Certificate)keyStore.getCertificate(alias));
				}
			}
			return null;
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}
	}
	
	/**
	 * Requires the trusted store to exist. The store is rewritten with the trusted store password
	 * after the entry is removed.
	 */
	public void deleteCa(String alias) 
	throws CertificateException, CertException {		
		try {
			KeyStore keyStore = _certManager.getTrustedKeyStore();			
			keyStore.deleteEntry(alias);
			store(keyStore, _certManager.getTrustedStorePath(), _certManager.getPasswordManager().getTrustedStorePassword());						
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);			
		}		
	}
	
	/**
	 * Same as getCaMap but reads the partner store, returning an empty map when that store is
	 * missing.
	 */
	public Map<String, CertificateInformation> getPartnerMap() throws CertificateException, CertException {
		try {
			Map<String, CertificateInformation> result = new LinkedHashMap<String, CertificateInformation>();
			KeyStore keyStore = _certManager.getPartnerKeyStore();			
			if (keyStore != null) {						
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					result.put(alias, new CertificateInformation((X509Certificate)keyStore.getCertificate(alias)));
				}
			}					
			return result;
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}
	}
	
	/**
	 * Works like importCa on the partner store, except that the caller may choose the alias for
	 * the last certificate. An empty alias gets a UUID. An alias that already exists gives 2803
	 * before anything is changed.
	 */
	public String importPartner(File caFile, boolean isAll, String alias) 
	throws CertificateException, CertException {
		try {
			KeyStore keyStore = _certManager.getPartnerKeyStore();
			if (keyStore == null) {
				keyStore = KeyStore.getInstance("JKS");
				keyStore.load(null, _certManager.getPasswordManager().getPartnerStorePassword());
			}						
			CertificateChainBuilder builder = new CertificateChainBuilder(caFile);
			builder.validate();			
			List<Certificate> caList = builder.getFirstCertificateChain();			
			if (StringUtil.isEmpty(alias)) {
				alias = new UUID().toString();
			}
			else {
				if (hasPartner(alias)) {
					throw new CertException(2803);
				}
			}
			if (isAll == false) {
				List<Certificate> newList = new ArrayList<Certificate>();
				newList.add(caList.get(caList.size()-1));
				caList = newList;
			}
			int n = caList.size();			
			for (int i = 0; i < n; i++) {
				setCaCertificate(keyStore, (X509Certificate)caList.get(i), i == n - 1 ? alias : new UUID().toString());
			}
			// The partner store is written back with the partner store password from the password
			// manager.
			store(keyStore, _certManager.getPartnerStorePath(), _certManager.getPasswordManager().getPartnerStorePassword());
			return alias;
		} catch (CertificateExpiredException e) {
			// Both validity failures give 2802. Other parsing and I/O failures give 2204, and
			// store or algorithm failures give 5102, the same codes importCa uses.
			throw new CertException(2802, e);
		} catch (CertificateNotYetValidException e) {
			throw new CertException(2802, e);
		} catch (java.security.cert.CertificateException e) {
			throw new CertException(2204, e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertException(5102, e);
		} catch (KeyStoreException e) {
			throw new CertException(5102, e);
		} catch (IOException e) {
			throw new CertException(2204, e);			
		} 
	}
	
	/**
	 * Scans the partner store's aliases for an exact match. Returns false when there is no partner
	 * store.
	 */
	public boolean hasPartner(String alias) throws CertificateException, CertException {
		try {
			KeyStore keyStore = _certManager.getPartnerKeyStore();
			if (keyStore == null) {
				return false;
			}
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String tmpAlias = aliases.nextElement();
				if(tmpAlias.equals(alias)) {
					return true;
				}
			}
			return false;
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}
	}
	
	/**
	 * Requires the partner store to exist. Returns null when the alias is not found.
	 */
	public CertificateInformation getPartner(String alias) throws CertificateException, CertException {
		try {
			KeyStore keyStore = _certManager.getPartnerKeyStore();			
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String tmpAlias = aliases.nextElement();
				if(tmpAlias.equals(alias)) {
					return new CertificateInformation((X509Certificate)keyStore.getCertificate(alias));
				}
			}
			return null;
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}
	}
	
	/**
	 * Requires the partner store to exist. The store is rewritten after the entry is removed.
	 */
	public void deletePartner(String alias) 
	throws CertificateException, CertException {		
		try {
			KeyStore keyStore = _certManager.getPartnerKeyStore();			
			keyStore.deleteEntry(alias);
			store(keyStore, _certManager.getPartnerStorePath(), _certManager.getPasswordManager().getPartnerStorePassword());			
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}			
	}
	
	// Tries JKS first and falls back to PKCS#12.
	private KeyStore loadFromFile(File cert, String keyStorePassword) throws CertificateException, CertException {		
		// Only a CertificateException triggers the PKCS#12 attempt. A CertException from the JKS
		// attempt, such as 2401 for a wrong password, propagates without a second try.
		KeyStore keyStore = null;
		try {
			keyStore = loadKeyStore(cert, keyStorePassword, "JKS");
		}
		catch(CertificateException e) {
			keyStore = loadKeyStore(cert, keyStorePassword, "pkcs12");
		}
		return keyStore;
	}
	
	/**
	 * Loads a store of the given type from the file, and try-with-resources closes the stream.
	 * Load and format failures become CertificateException, which lets loadFromFile retry with the
	 * other type, while a missing store type gives 5102.
	 */
	private KeyStore loadKeyStore(File cert, String keyStorePassword, String type) throws CertificateException, CertException {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(cert))) {						
			char[] password = keyStorePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(bis, password);
			return keyStore;	
		} catch (NoSuchAlgorithmException | java.security.cert.CertificateException e) {
			throw new CertificateException(e);
		} catch (IOException e) {
			// KeyStore.load reports a wrong password as an IOException caused by
			// UnrecoverableKeyException. That case gets its own code, 2401, instead of the generic
			// CertificateException.
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw new CertException(2401, e);
			}
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			throw new CertException(5102, e);
		} 
	}
	
	private void store(KeyStore keyStore, String keyStorePath, String password) throws CertException {
		store(keyStore, keyStorePath, password.toCharArray());
	}
	
	/**
	 * Before writing, an existing file is copied to its backup path. A missing file is created
	 * along with its parent folders, so the path must have a parent directory. Preparation and
	 * write failures give 5002 with the path, and serialization failures give 5305.
	 */
	private void store(KeyStore keyStore, String keyStorePath, char[] password) throws CertException {			
		File src = new File(keyStorePath);
		try {
			if (src.exists()) {
				FileUtil.copy(src, getBackupFile(keyStorePath), true);			
			} 
			else {		
				File folder = src.getParentFile();
				if (!folder.exists()) {
					folder.mkdirs();
				}
				src.createNewFile();
			}
		} catch (IOException e) {
			throw new CertException(5002, keyStorePath, e);
		}
		// FileOutputStream truncates the file, so if the write fails part way, the backup copied
		// above holds the previous contents.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(src))) {
			keyStore.store(bos, password);					
		} catch (IOException e) {			
			throw new CertException(5002, keyStorePath, e);
		} 
		catch (KeyStoreException | NoSuchAlgorithmException | java.security.cert.CertificateException e) {
			throw new CertException(5305, e);
		}
	}
	
	/**
	 * Builds the backup path by appending ".backup" to the file name after the last '/'. For
	 * example, "/data/ks/a.jks" becomes "/data/ks/a.jks.backup", and a path with no '/' becomes
	 * "a.jks.backup", a relative path.
	 */
	private File getBackupFile(String srcFilePath) {
		srcFilePath.replace('\\', '/');
		int index = srcFilePath.lastIndexOf('/');
		String baseDir = null;
		String fileName = null;
		if (index != -1) {
			baseDir = srcFilePath.substring(0, index);
			fileName = srcFilePath.substring(index + 1);
		}
		else {
			fileName = srcFilePath;
		}
		fileName += ".backup";
		
		return new File(baseDir != null ? baseDir + "/" + fileName : fileName);
	}
	
	/**
	 * Before adding the certificate, every entry whose subject DN string equals the new
	 * certificate's is removed. Importing a certificate for an existing subject therefore replaces
	 * the older one, even when it sits under a different alias.
	 */
	private void setCaCertificate(KeyStore keyStore, X509Certificate cert, String alias) 
	throws CertificateException, CertException {
		try {
			String name = cert.getSubjectX500Principal().getName();				
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String tmpAlias = aliases.nextElement();					
				X509Certificate tmpCert = (X509Certificate) keyStore.getCertificate(tmpAlias);
				if(tmpCert.getSubjectX500Principal().getName().equals(name)) {
					keyStore.deleteEntry(tmpAlias);
				}
			}
		} catch (KeyStoreException e) {
			throw new CertException(5306, e);
		}
		try {			
			// A failure to add the entry gives 5305, which is distinct from 5306 for a failure
			// while scanning existing entries.
			keyStore.setCertificateEntry(alias, cert);	
		} catch (KeyStoreException e) {
			throw new CertException(5305, e);
		}
	}
	
	/**
	 * The caller's alias is mapped through the manager to the entry name used inside the key
	 * store.
	 */
	private String getKeyStoreAlias(String alias) {
		return _certManager.getAlias(alias);
	}	
	
	/**
	 * May return null when no store exists for the alias. The callers above check for null before
	 * using the result.
	 */
	protected abstract KeyStore getKeyStore(String alias) throws CertificateException;		
	protected abstract String getKeyStorePath(String alias);
	protected abstract String getAliasAttributeName();
	protected abstract String getCsrFileName(String alias);
}
