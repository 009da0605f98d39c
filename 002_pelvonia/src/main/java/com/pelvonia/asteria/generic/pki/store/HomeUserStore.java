/*
 * Locates a user's keystore files under that user's home directory and keeps the keystore
 * passwords as attributes on the user record held by an account service. The constructor picks the
 * service: the no-argument form uses an AACRestClient, the other uses the given AACService, and
 * every later call tries AACSC first and falls back to AACS. One of the init methods must run
 * first, because it loads the user, builds the store paths and sets bExist; before that the store
 * getters return null and the password operations return false or null. Passwords are encrypted
 * with Encrypt before they are written, and a flag attribute on the user tells getPassword to
 * decrypt them on read.
 */
package com.pelvonia.asteria.generic.pki.store;

import com.pelvonia.asteria.generic.pki.config.ResourceManager;
import com.pelvonia.asteria.pki.KeyStoreManager;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.pki.TypeCA;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;

public class HomeUserStore
{	
	/**
	 * Attribute names under which passwords are stored; the per-certificate variants put the
	 * certificate name in front, so the certificate "web" uses the attribute
	 * "webmy_keystore_password".
	 */
	private final String MY_KEYSTORE_PASSWORD = "my_keystore_password";
	private final String PARTNER_STORE_PASSWORD = "partner_store_password";
	private final String PARTNER_CASTORE_PASSWORD = "partner_castore_password";
	private final String MY_KEYSTORE_PRIVATEKEY_PASSWORD = "my_keystore_privatekey_password";
	/**
	 * Name of the flag attribute that marks stored passwords as encrypted; the same string is also
	 * passed as the second argument to Encrypt.encryptText and decryptText.
	 */
	private final String ATTRIBUTE_PASSWORD_ENCRYPT = "password_encrypt";
	
	
	
		
	
	/**
	 * Becomes true only at the end of a successful init and guards getStore, addPassword,
	 * getPassword and removePassword.
	 */
	private boolean bExist = false;
	
	/**
	 * Stays null until init; the four store getters return null while it is null, and the
	 * current-user password methods read and write its attributes.
	 */
	private User user = null;
	
	private String strKeyStoreHomeDir = "";
	
	private String strMyStorePath = "";
	private String strPartnerStorePath = "";
	private String strPartnerCAStorePath = "";
	
	private String strUserName = "";
	private String strGroupName = "";
	
	/**
	 * Only one of these two is set by each constructor, and the non-null one decides which service
	 * every call uses.
	 */
	private AACService AACS = null;
	private AACRestClient AACSC = null;
	
	private ResourceManager RM = null;

	//------------------------------------------------------------------------------------------------------------------------------------
	// constructors
	
	public HomeUserStore()
	{
		// AACS stays null here, so every branch that tests AACSC takes the REST client path.
		RM = new ResourceManager();
		AACSC = new AACRestClient();
	}
	
	public HomeUserStore(AACService _aacs)
	{
		RM = new ResourceManager();
		AACS = _aacs;
	}
	
	public void init(User _user)
	{
		// Cleared first so that if anything below throws, such as a user with no group, the
		// instance stays marked as not ready.
		bExist = false;
		
		strUserName = _user.getName();
		strGroupName = _user.getGroup().getName();
		
		// Store files sit in a "keystore" folder inside the home directory; mkdir creates only
		// that last level, so the home directory itself must already exist.
		strKeyStoreHomeDir = _user.getHomeDirectory() + File.separator + "keystore";
		
		File fTestDir = new File(strKeyStoreHomeDir);
		
		if (!fTestDir.exists())
		{
			fTestDir.mkdir();			
		}		
		
		// For example, a home directory of /h/a and a MY_CERTIFICATE bundle value of my.jks give
		// /h/a/keystore/my.jks.
		strMyStorePath = strKeyStoreHomeDir + File.separator + RM.getUserCert();
		strPartnerCAStorePath = strKeyStoreHomeDir + File.separator + RM.getUserCA();
		strPartnerStorePath = strKeyStoreHomeDir + File.separator + RM.getUserPartner();
		
		user = _user;
		
		bExist = true;
	}
	
	/**
	 * The alias is joined straight onto the bundle file name with no separator, so the alias "web"
	 * with my.jks gives keystore/webmy.jks.
	 */
	private String getMyStorePath(String _strAlias)
	{
		return strKeyStoreHomeDir + File.separator + _strAlias + RM.getUserCert();
	}
	
	/**
	 * Looks the user up through whichever service was chosen; a null result returns false and
	 * leaves bExist false, so the instance stays unusable.
	 */
	public boolean init(String _strUserName, String _strGroupName, Password _Password) throws IOException, PKIException
	{
		bExist = false;
		
		strUserName = _strUserName;
		strGroupName = _strGroupName;
		
		if (AACSC != null) {
			user = AACSC.getUser(strGroupName, strUserName, _Password);
		} else {
			user = AACS.getUser(strGroupName, strUserName, _Password);
		}
		
		if (user == null) return false;
			
		init(user);
		
		bExist = true;
		
		return true;
	}
	
	/**
	 * Reads the store password from the user attributes, then opens the file at the path built by
	 * init.
	 */
	public KeyStore getMyStore() throws IOException, PKIException
	{
		if (user == null) return null;
		
		String strPassword = getMyStorePassword();
		
		return getStore(strMyStorePath, strPassword);
	}
	
	/**
	 * Both the password attribute and the file name carry the alias, so each alias has its own
	 * store and its own password.
	 */
	public KeyStore getMyStore(String _strAliasName) throws IOException, PKIException
	{
		if (user == null) return null;
		
		String strPassword = getMyStorePassword(_strAliasName);
		
		return getStore(getMyStorePath(_strAliasName), strPassword);
	}
	
	public KeyStore getPartnerStore() throws IOException, PKIException
	{
		if (user == null) return null;
		
		String strPassword = getPassword(PARTNER_STORE_PASSWORD);
		
		return getStore(strPartnerStorePath, strPassword);
	}
	
	public KeyStore getPartnerCAStore() throws IOException, PKIException
	{
		if (user == null) return null;
		
		String strPassword = getPassword(PARTNER_CASTORE_PASSWORD);
		
		return getStore(strPartnerCAStorePath, strPassword);
	}
		
	/**
	 * Returns null when init has not succeeded; a missing file makes FileInputStream throw
	 * FileNotFoundException, which is an IOException.
	 */
	private KeyStore getStore(String _strFilePath, String _strPassword) throws IOException, PKIException
	{
		KeyStore ks = null;
		
		if (bExist)
		{
			File AsteriaKeyStoreFile = new File(_strFilePath);		
		
			FileInputStream is = new FileInputStream(AsteriaKeyStoreFile);
			KeyStoreManager ksm = null;
			
			try
			{
				ksm = new KeyStoreManager(is, _strPassword);
			}
			catch(PKIException ex)
			{
				throw ex;
			}
			finally
			{
				// The stream is closed in finally, so it is closed both when the keystore loads
				// and when KeyStoreManager throws.
				is.close();
			}
			
			ks = ksm.getKeyStoreObject();			
		}
		
		return ks;
	}
	
	/**
	 * Unlike the store getters, this method does not check user; before init the path is empty and
	 * the password lookup returns null.
	 */
	public Certificate getPartnerCert(String _strAlias) throws IOException, PKIException
	{
        File AsteriaKeyStoreFile = new File(strPartnerStorePath);
        
        TypeCA CA = new TypeCA(AsteriaKeyStoreFile);

        return CA.getCACertificate(getPassword(PARTNER_STORE_PASSWORD), _strAlias);
	}
	
	/**
	 * Loads all certificates from the partner CA store file, using the password stored under
	 * PARTNER_CASTORE_PASSWORD.
	 */
	public ArrayList<Certificate> getPartnerCACertList() throws IOException, PKIException
	{
		File AsteriaKeyStoreFile = new File(strPartnerCAStorePath);

		TypeCA CA = new TypeCA(AsteriaKeyStoreFile);
	
		return CA.getCACertArrayList(getPassword(PARTNER_CASTORE_PASSWORD));
	}
	
	/**
	 * The add methods only choose an attribute name; the per-certificate forms put the certificate
	 * name in front of the base name.
	 */
	public boolean addKeyStorePassword(String _strPassword)
	{
		return addPassword(MY_KEYSTORE_PASSWORD, _strPassword);
	}
	
	public boolean addKeyStorePassword(String _strPassword, String _strCertName)
	{
		return addPassword(_strCertName + MY_KEYSTORE_PASSWORD, _strPassword);
	}
	
	public boolean addKeyStorePrivateKeyPassword(String _strPassword)
	{
		return addPassword(MY_KEYSTORE_PRIVATEKEY_PASSWORD, _strPassword);
	}
	
	public boolean addKeyStorePrivateKeyPassword(String _strPassword, String _strCertName)
	{
		return addPassword(_strCertName + MY_KEYSTORE_PRIVATEKEY_PASSWORD, _strPassword);
	}
	
	public boolean addPartnerStorePassword(String _strPassword)
	{
		return addPassword(PARTNER_STORE_PASSWORD, _strPassword);
	}
	
	public boolean addPartnerCAStorePassword(String _strPassword)
	{
		return addPassword(PARTNER_CASTORE_PASSWORD, _strPassword);
	}
	
	/**
	 * Sets the encryption flag on the current user the first time a password is stored, and always
	 * before the encrypted value is written, so getPassword will decrypt it. Any exception from
	 * the service or from Encrypt is caught and reported as false.
	 */
	private boolean addPassword(String _strAttributeName, String _strPassword)
	{
		if (bExist)
		{
			try
			{				
				// The flag is read from the user object cached by init, not fetched again from the
				// service.
				String strPassEnc = (String)user.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
				
				if (strPassEnc == null)
				{
					if (AACSC != null) {
						AACSC.setAttribute(user, user.getGroup().getName(), user.getName(), ATTRIBUTE_PASSWORD_ENCRYPT, "true");
					} else {
						AACS.setAttribute(user, user.getGroup().getName(), user.getName(), ATTRIBUTE_PASSWORD_ENCRYPT, "true");
					}
				}
				
				String strEncryptPassword = Encrypt.encryptText(_strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
				
				if (AACSC != null) {
					AACSC.setAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName, strEncryptPassword);
				} else {
					AACS.setAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName, strEncryptPassword);
				}

				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}
	
	// add password
	//------------------------------------------------------------------------------------------------------------------------------------------
	

	//------------------------------------------------------------------------------------------------------------------------------------------
	// change password
	
	public boolean addKeyStorePassword(String _strGroupName, String _strUserName, String _strPassword)
	{
		return addPassword(_strGroupName, _strUserName, MY_KEYSTORE_PASSWORD, _strPassword);
	}
	
	public boolean addKeyStorePassword(String _strGroupName, String _strUserName, String _strPassword, String _strCertName)
	{
		return addPassword(_strGroupName, _strUserName, _strCertName + MY_KEYSTORE_PASSWORD, _strPassword);
	}
	
	public boolean addKeyStorePrivateKeyPassword(String _strGroupName, String _strUserName, String _strPassword)
	{
		return addPassword(_strGroupName, _strUserName, MY_KEYSTORE_PRIVATEKEY_PASSWORD, _strPassword);
	}
	
	public boolean addKeyStorePrivateKeyPassword(String _strGroupName, String _strUserName, String _strPassword, String _strCertName)
	{
		return addPassword(_strGroupName, _strUserName, _strCertName + MY_KEYSTORE_PRIVATEKEY_PASSWORD, _strPassword);
	}
	
	public boolean addPartnerStorePassword(String _strGroupName, String _strUserName, String _strPassword)
	{
		return addPassword(_strGroupName, _strUserName, PARTNER_STORE_PASSWORD, _strPassword);
	}
	
	public boolean addPartnerCAStorePassword(String _strGroupName, String _strUserName, String _strPassword)
	{
		return addPassword(_strGroupName, _strUserName, PARTNER_CASTORE_PASSWORD, _strPassword);
	}
	
	/**
	 * Works on another user's record: the current user is passed as the caller, and the named
	 * group and user are the target. The target's flag is checked and set in the same way as in
	 * the single-user version. If no user is found, tempUser is null, the attribute read throws,
	 * and the method returns false.
	 */
	private boolean addPassword(String _strGroupName, String _strUserName, String _strAttributeName, String _strPassword)
	{
		if (bExist)
		{
			try
			{				
				User tempUser = null;
				
				if (AACSC != null) {
					tempUser = AACSC.getUser(user, _strGroupName, _strUserName);
				} else {
					tempUser = AACS.getUser(user, _strGroupName, _strUserName);
				}
				
				String strPassEnc = (String)tempUser.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
				
				if (strPassEnc == null)
				{
					if (AACSC != null) {
						AACSC.setAttribute(user, _strGroupName, _strUserName, ATTRIBUTE_PASSWORD_ENCRYPT, "true");
					} else {
						AACS.setAttribute(user, _strGroupName, _strUserName, ATTRIBUTE_PASSWORD_ENCRYPT, "true");
					}
				}
				
				String strEncryptPassword = Encrypt.encryptText(_strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
				
				if (AACSC != null) {
					AACSC.setAttribute(user, _strGroupName, _strUserName, _strAttributeName, strEncryptPassword);
				} else {
					AACS.setAttribute(user, _strGroupName, _strUserName, _strAttributeName, strEncryptPassword);
				}

				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}
	// change password
	//------------------------------------------------------------------------------------------------------------------------------------------

	
	//------------------------------------------------------------------------------------------------------------------------------------------
	// get password
	
	public String getMyPrivateKeyPassword()
	{
		return getPassword(MY_KEYSTORE_PRIVATEKEY_PASSWORD);
	}
	
	public String getMyPrivateKeyPassword(String _strCertName)
	{
		return getPassword(_strCertName + MY_KEYSTORE_PRIVATEKEY_PASSWORD);
	}
	
	public String getMyStorePassword()
	{
		return getPassword(MY_KEYSTORE_PASSWORD);
	}
	
	public String getMyStorePassword(String _strCertName)
	{
		return getPassword(_strCertName + MY_KEYSTORE_PASSWORD);
	}
	
	/**
	 * Returns the stored value, decrypted when the flag attribute is present. It returns null both
	 * before init and when any step throws, such as a failed decryption, so callers cannot tell
	 * these cases apart.
	 */
	private String getPassword(String _strAttributeName)
	{
		if (bExist)
		{
			try
			{
				// Values come from the user object cached at init, so this reads that snapshot
				// rather than asking the service.
				String strPassword = (String)user.getAttribute(_strAttributeName);				

				// stored passwords are encrypted once the user carries the encryption flag
				String strPassEnc = (String)user.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
				if (strPassEnc != null)
				{
					strPassword = Encrypt.decryptText(strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
				}	
				
				return strPassword;
			}
			catch(Exception e)
			{ 
				return null;
			}
		}
		
		return null;
	}
	// get password
	//------------------------------------------------------------------------------------------------------------------------------------------

	
	//------------------------------------------------------------------------------------------------------------------------------------------
	// delete password
	
	public boolean removeKeyStorePassword()
	{
		return removePassword(MY_KEYSTORE_PASSWORD);
	}
	
	public boolean removeKeyStorePassword(String _strCertName)
	{
		return removePassword(_strCertName + MY_KEYSTORE_PASSWORD);
	}
	
	public boolean removeKeyStorePrivateKeyPassword()
	{
		return removePassword(MY_KEYSTORE_PRIVATEKEY_PASSWORD);
	}
	
	public boolean removeKeyStorePrivateKeyPassword(String _strCertName)
	{
		return removePassword(_strCertName + MY_KEYSTORE_PRIVATEKEY_PASSWORD);
	}
	
	public boolean removePartnerStorePassword()
	{
		return removePassword(PARTNER_STORE_PASSWORD);
	}
	
	public boolean removePartnerCAStorePassword()
	{
		return removePassword(PARTNER_CASTORE_PASSWORD);
	}
	
	/**
	 * Removes only the named password attribute; the encryption flag stays, so any password stored
	 * later is still treated as encrypted. Service failures return false.
	 */
	private boolean removePassword(String _strAttributeName)
	{
		if (bExist)
		{
			try
			{				
				if (AACSC != null) {
					AACSC.removeAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName);
				} else {
					AACS.removeAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName);
				}

				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}
	// delete password
	//------------------------------------------------------------------------------------------------------------------------------------------
	

	//------------------------------------------------------------------------------------------------------------------------------------------
	// delete password
	
	public boolean removeKeyStorePassword(String _strGroupName, String _strUserName)
	{
		return removePassword(_strGroupName, _strUserName, MY_KEYSTORE_PASSWORD);
	}
	
	public boolean removeKeyStorePassword(String _strGroupName, String _strUserName, String _strCertName)
	{
		return removePassword(_strGroupName, _strUserName, _strCertName + MY_KEYSTORE_PASSWORD);
	}
	
	public boolean removeKeyStorePrivateKeyPassword(String _strGroupName, String _strUserName)
	{
		return removePassword(_strGroupName, _strUserName, MY_KEYSTORE_PRIVATEKEY_PASSWORD);
	}
	
	public boolean removeKeyStorePrivateKeyPassword(String _strGroupName, String _strUserName, String _strCertName)
	{
		return removePassword(_strGroupName, _strUserName, _strCertName + MY_KEYSTORE_PRIVATEKEY_PASSWORD);
	}
	
	public boolean removePartnerStorePassword(String _strGroupName, String _strUserName)
	{
		return removePassword(_strGroupName, _strUserName, PARTNER_STORE_PASSWORD);
	}
	
	public boolean removePartnerCAStorePassword(String _strGroupName, String _strUserName)
	{
		return removePassword(_strGroupName, _strUserName, PARTNER_CASTORE_PASSWORD);
	}
	
	/**
	 * Same as the single-user removal, but targets the named group and user, with the current user
	 * passed as the caller.
	 */
	private boolean removePassword(String _strGroupName, String _strUserName, String _strAttributeName)
	{
		if (bExist)
		{
			try
			{				
				if (AACSC != null) {
					AACSC.removeAttribute(user, _strGroupName, _strUserName, _strAttributeName);
				} else {
					AACS.removeAttribute(user, _strGroupName, _strUserName, _strAttributeName);
				}

				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}
	// delete password
	//------------------------------------------------------------------------------------------------------------------------------------------
}
