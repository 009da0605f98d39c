/*
 * Base class for loading and caching Java key stores: one per name, plus an optional trusted CA
 * store and partner store. Subclasses supply file names and aliases, and a PasswordManager
 * supplies the passwords. Getters call load lazily, which reads a store that isn't cached yet and
 * keeps it in _certs, _trusted or _partners. Paths are built as base directory, KS_DIR, file name.
 * Loading a store dereferences _password, so setPasswordManager must run before any getter, and
 * the methods that read or fill the caches are synchronized on the instance.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.security.cert.reader.CertificateReadException;
import com.pelvonia.asteria.security.cert.reader.FileReader;
import com.pelvonia.asteria.security.cert.reader.KeyStoreReader;
import com.pelvonia.asteria.security.cert.reader.KeyStoreReaderFactory;
import com.pelvonia.asteria.security.cert.util.CertificateUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

public abstract class CertificateManager implements Constants
{
	/**
	 * Chooses the reader in load: true reads the path as a plain file, false hands it to
	 * KeyStoreReaderFactory.
	 */
	private boolean _isBaseDirAbsolutePath = false;
	private String _baseDir = null;
	private PasswordManager _password = null;

	/**
	 * Return base directory path.
	 * ex) /var/asteria/nodes/node-1 or D:\Asteria\nodes\node-1
	 * @return base directory path.
	 */
	public String getBaseDir()
	{
		return _baseDir;
	}
	
	/**
	 * Set base directory path.
	 * ex) /var/asteria/nodes/node-1 or D:\Asteria\nodes\node-1
	 * @param baseDir
	 */
	protected void setBaseDir(String baseDir)
	{
		_baseDir = baseDir;
	}
	
	protected void setBaseDirAbsolutePath(boolean absolute)
	{
		_isBaseDirAbsolutePath = absolute;
	}
	
	/**
	 * Return true/false
	 * @return true(absolute path)/false(relative path: from the root path saving private keys)
	 */
	protected boolean isBaseDirAbsolutePath()
	{
		return _isBaseDirAbsolutePath;
	}

	/**
	 * Return PasswordManager
	 * @return PasswordManager
	 */
	public PasswordManager getPasswordManager()
	{
		return _password;
	}
	
	protected void setPasswordManager(PasswordManager password)
	{
		_password = password;
	}

	/**
	 * Passing null skips the named store and fills only the trusted and partner caches, whose
	 * branches already absorb FileNotFoundException.
	 */
	protected synchronized void load() throws CertificateReadException
	{
		try
		{
			load(null);
		}
		catch(FileNotFoundException e)
		{
			//ignored
		}
	}

	/**
	 * Each store is read at most once: a cached named entry, or a non-null _trusted or _partners,
	 * is left alone. A missing trusted or partner file keeps its field null, so a later call tries
	 * again, while a missing named store sends FileNotFoundException to the caller. Example:
	 * load("a") with "a" cached and both side stores loaded does no I/O.
	 */
	protected synchronized void load(String keyStoreName) throws CertificateReadException, FileNotFoundException
	{
		if(keyStoreName != null)
		{
			KeyStoreInfo ksi = _certs.get(keyStoreName);
			if(ksi == null)
			{
				ksi = load(getKeyStorePath(keyStoreName), _password.getKeyStorePassword(keyStoreName));
				_certs.put(keyStoreName, ksi);
			}
		}
		// Skipped when the subclass returns no trusted store file name; the partner block below
		// follows the same rule.
		if(_trusted == null
				&& getTrustedStoreFileName() != null)
		{
			try
			{
				_trusted = load(getTrustedStorePath(), _password.getTrustedStorePassword());
			}
			catch(FileNotFoundException e)
			{
			}
		}
		if(_partners == null
				&& getPartnerStoreFileName() != null)
		{
			try
			{
				_partners = load(getPartnerStorePath(), _password.getPartnerStorePassword());
			}
			catch(FileNotFoundException e)
			{
			}
		}
		
	}

	/**
	 * Reads one store file with the given password and wraps it; the reader is closed in finally
	 * whether or not reading succeeds. Factory errors map to CertificateReadException id 2004 for
	 * a malformed URL and 2001 for configuration problems. FileNotFoundException passes through
	 * unchanged, so callers can treat a missing file separately.
	 */
	private KeyStoreInfo load(String fileName, char[] password) throws CertificateReadException, FileNotFoundException
	{
		KeyStoreReader reader;
		if(isBaseDirAbsolutePath())
		{
			reader = new FileReader(fileName);
		}
		else
		{
			try {
				reader = KeyStoreReaderFactory.getReader(fileName);
			} catch (FileNotFoundException e) {
				throw e;
			} catch (MalformedURLException e) {
				throw new CertificateReadException(2004, "url is invalid", e);
			} catch (ConfigurationException e) {
				throw new CertificateReadException(2001, e.getMessage(), e);
			}
		}
		try
		{
			KeyStore ks = reader.readByKeyStore(password);
			return new KeyStoreInfo(ks);
		}
		finally
		{
			reader.close();
		}
	}
	
	/**
	 * Return KeyStore
	 * @return KeyStore
	 */
	public synchronized KeyStore getKeyStore(String name) throws CertificateReadException, FileNotFoundException
	{
		// A null name is replaced by the password manager's default name. If that is also null,
		// load skips the named store, the lookup misses and the method returns null.
		if(name == null)
		{
			name = _password.getDefaultName();
		}
		KeyStoreInfo ksi = _certs.get(name);
		if(ksi == null)
		{
			load(name);
			ksi = _certs.get(name);
		}
		if(ksi != null)
		{
			return ksi.ks;
		}
		return null;
	}

	public synchronized void clearKeyStoreCache(String name)
	{
		// Drops only the named store, so the next getKeyStore reads its file again; the trusted
		// and partner stores stay cached, and a null name is ignored.
		if(name != null)
		{
			_certs.remove(name);
		}
	}

	/**
	 * Return PrivateKey
	 * @return PrivateKey
	 */
	public synchronized PrivateKey getPrivateKey(String name) throws CertificateException, FileNotFoundException
	{
		if(name == null)
		{
			name = _password.getDefaultName();
		}
		KeyStore ks = getKeyStore(name);
		if(ks == null)
		{
			throw new CertificateException(2003, name);
		}
		// Looks up the key under getAlias(name) with the private key password. ks.getKey returns
		// null for an unknown alias, which fails the instanceof test and ends in id 2101, like a
		// key that isn't private. KeyStore errors map to 2005, 2102 and 2103.
		try
		{
			Key key = ks.getKey(getAlias(name), _password.getPrivateKeyPassword(name));
			if(key instanceof PrivateKey)
			{
				return (PrivateKey)key;
			}
			throw new CertificateException(2101, "key is not private key");
		}
		catch(KeyStoreException e)
		{
			throw new CertificateException(2005, name, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CertificateException(2102, name, e);
		}
		catch (UnrecoverableKeyException e)
		{
			throw new CertificateException(2103, name, e);
		}
	}

	/**
	 * Return password of PrivateKey
	 * @return password of PrivateKey
	 */
	public char[] getPrivateKeyPassword(String name) throws CertificateException
	{
		// Reads only the password manager and no cached store, and is not synchronized; a null
		// password raises PasswordNotFoundException with id 2201.
		if(name == null)
		{
			name = _password.getDefaultName();
		}
		char[] password = _password.getPrivateKeyPassword(name);
		if(password == null)
		{
			throw new PasswordNotFoundException(2201, name);
		}
		return password;
	}

	/**
	 * Return X509 Certificate
	 * @param name certificate name
	 * @return X509 Certificate
	 */
	public synchronized X509Certificate getCertificate(String name) throws CertificateException, FileNotFoundException
	{
		if(name == null)
		{
			name = _password.getDefaultName();
		}
		KeyStore ks = getKeyStore(name);
		if(ks == null)
		{
			throw new CertificateException(2003, name);
		}
		try
		{
			// An unknown alias makes ks.getCertificate return null, which fails instanceof and
			// ends in id 2104, the same as an entry that isn't X.509.
			Certificate cert = ks.getCertificate(getAlias(name));
			if(cert instanceof X509Certificate)
			{
				return (X509Certificate)cert;
			}
			throw new CertificateException(2104, name);
		}
		catch(KeyStoreException e)
		{
			throw new CertificateException(2005, name, e);		
		}
	}
	
	/**
	 * Return X509 Certificate chain
	 * @param name certificate name
	 * @return X509 Certificate chain array
	 */
	public synchronized X509Certificate[] getCertificateChain(String name) throws CertificateException, FileNotFoundException
	{
		if(name == null)
		{
			name = _password.getDefaultName();
		}
		KeyStore ks = getKeyStore(name);
		if(ks == null)
		{
			throw new CertificateException(2003, name);
		}
		try
		{
			// KeyStore.getCertificateChain returns null when the alias is unknown or isn't a key
			// entry, which gives id 2104. Arrays.copyOf into X509Certificate[] throws
			// ArrayStoreException if any element isn't X.509.
			Certificate certs[] = ks.getCertificateChain(getAlias(name));
			if(certs == null)
			{
				throw new CertificateException(2104, name);
			}
			X509Certificate[] chains = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
			return chains;
		}
		catch(KeyStoreException e)
		{
			throw new CertificateException(2005,name,e);
		}
	}
	
	/**
	 * Return KeyStore for partners 
	 * @return KeyStore for partners
	 */
	public synchronized KeyStore getPartnerKeyStore() throws CertificateException
	{
		// While _partners is null, each call runs load() again, which may also read the trusted
		// store; if the subclass names no partner store, every call returns null.
		if(_partners == null)
		{
			load();
		}
		if(_partners != null
				&& _partners.ks != null)
		{
			return _partners.ks;
		}
		return null;
	}

	/**
	 * Return X509 Certificate for partners
	 * @param aliasName alias name of certification
	 * @return X509 Certificate for partners
	 */
	public synchronized X509Certificate getPartnerCertificate(String aliasName) throws CertificateException
	{
		KeyStore ks = getPartnerKeyStore();
		if(ks == null)
		{
			return null;
		}
		try
		{
			Certificate cert = null;
			// Returns null rather than throwing when there is no partner store, when the alias
			// isn't a trusted-certificate entry (a key entry alias counts too) or when the entry
			// isn't X.509.
			if(ks.isCertificateEntry(aliasName) == false)
			{
				return null;
			}
			cert = ks.getCertificate(aliasName);
			if(cert instanceof X509Certificate)
			{
				return (X509Certificate)cert;
			}
			return null;
		}
		catch(KeyStoreException e)
		{
			throw new CertificateException(2005,aliasName,e);
		}
	}
	
	/**
	 * Return X509 Certificate Array for partners
	 * @return X509 Certificate Array for partners
	 */
	public synchronized X509Certificate[] getAllPartnerCertificates() throws CertificateException
	{
		KeyStore ks = getPartnerKeyStore();
		if(ks == null)
		{
			// With no partner store the result is an empty array, never null;
			// getTrustedCertificates below does the same for the trusted store.
			return new X509Certificate[0];
		}
		try {
			return CertificateUtility.getAllCertificate(ks);
		} catch (KeyStoreException e) {
			throw new CertificateException(2005, "partner certificates", e);
		} 
	}

	/**
	 * Return KeyStore for trusted cas
	 * @return KeyStore for trusted cas
	 */
	public synchronized KeyStore getTrustedKeyStore() throws CertificateException
	{
		// A missing trusted file leaves _trusted null, so each call retries load until the file
		// appears.
		if(_trusted == null)
		{
			load();
		}
		if(_trusted != null
				&& _trusted.ks != null)
		{
			return _trusted.ks;
		}
		return null;
	}

	/**
	 * Return X509 Certificates for trusted cas
	 * @return X509 Certificate Array for trusted cas
	 */
	public synchronized X509Certificate[] getTrustedCertificates() throws CertificateException
	{
		KeyStore ks = getTrustedKeyStore();
		if(ks == null)
		{
			return new X509Certificate[0];
		}
		try
		{
			return CertificateUtility.getAllCertificate(ks);
		}
		catch(KeyStoreException e)
		{
			throw new CertificateException(2005, "trusted certificates", e);
		}
	}
	
	public String getKeyStorePath(String name)
	{
		return getStorePath(getKeyStoreFileName(name));
	}
	
	public String getPartnerStorePath()
	{
		return getStorePath(getPartnerStoreFileName());
	}
	
	public String getTrustedStorePath()
	{
		return getStorePath(getTrustedStoreFileName());
	}
	
	protected abstract String getKeyStoreFileName(String name);
	public abstract String getAlias(String name);
	protected abstract String getPartnerStoreFileName();
	protected abstract String getTrustedStoreFileName();
	
	public String getStorePath(String fileName)
	{
		// Example on Unix: base directory /var/x and file a.store give /var/x/keystore/a.store.
		return _baseDir + File.separator + KS_DIR + File.separator + fileName;
	}

	private class KeyStoreInfo
	{
		public KeyStore ks = null;
		public KeyStoreInfo(KeyStore ks)
		{
			this.ks = ks;
		}
	}

	/**
	 * Keyed by the name passed to load; a null key is never stored because load skips null names.
	 */
	private HashMap<String, KeyStoreInfo> _certs = new HashMap<String, KeyStoreInfo>();
	private KeyStoreInfo      _partners = null;
	private KeyStoreInfo      _trusted = null;

}
