package com.pelvonia.asteria.generic.pki.store;

import com.pelvonia.asteria.pki.KeyStoreManager;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.pki.TypeCA;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;

@Deprecated
public class UserStore 
{
	// Constant
    private final String MY_KEYSTORE_PASSWORD = "my_keystore_password";
    private final String PARTNER_STORE_PASSWORD = "partner_store_password";
    private final String PARTNER_CASTORE_PASSWORD = "partner_castore_password";
    private final String MY_KEYSTORE_PRIVATEKEY_PASSWORD = "my_keystore_privatekey_password";
    private final String ATTRIBUTE_PASSWORD_ENCRYPT = "password_encrypt";
    
    // Variable
    private boolean bExist = false;
    private User user = null;
    private String strMyStorePath = "";
    private String strPartnerStorePath = "";
    private String strPartnerCAStorePath = "";
    private AACService AACS = null;
    private AACRestClient AACSC = null;

	public UserStore()
	{
		AACSC = new AACRestClient();
	}
	
    public UserStore(AACService _aacs)
    {
    	AACS = _aacs;
    }
    
    /**
     * method for getting my store. 
     * @return A KeyStore object
     */
    public KeyStore getMyStore() throws IOException, PKIException
    {
        //check if user has a store
        if (user == null)
            return null;
        
        String strPassword = getPassword(MY_KEYSTORE_PASSWORD);
        
        return getStore(strMyStorePath, strPassword);   
    }
    
    /**
     * method for getting partners store. 
     * @return A KeyStore object
     */
    public KeyStore getPartnerStore() throws IOException, PKIException
    {
        //check if user has a store
        if (user == null)
            return null;
        
        String strPassword = getPassword(PARTNER_STORE_PASSWORD);
        
        return getStore(strPartnerStorePath, strPassword);
    }
    
    /**
     * method for getting partners CA store. 
     * @return A KeyStore object
     */
    public KeyStore getPartnerCAStore() throws IOException, PKIException
    {
        //check if user has a store
        if (user == null)
            return null;
        
        String strPassword = getPassword(PARTNER_CASTORE_PASSWORD);
        
        return getStore(strPartnerCAStorePath, strPassword);
    }    
    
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
            catch (PKIException ex) 
            {
                throw ex;
            }
            finally
            {
                is.close();
            }
            
            ks = ksm.getKeyStoreObject();
        }
        
        return ks;
    }
 
    /**
     * method for getting one partners cert. 
     * @param _strAlias the alias of the cert
     * @return  certificate
     */
    public Certificate getPartnerCert(String _strAlias) throws IOException, PKIException
    {
        File AsteriaKeyStoreFile = new File(strPartnerStorePath);
        TypeCA CA = new TypeCA(AsteriaKeyStoreFile);
        
        return CA.getCACertificate(getPassword(PARTNER_CASTORE_PASSWORD), _strAlias);
    }
     
    /**
     * method for getting the partners CA certs. 
     * @return  an ArrayList of certificates
     */
    public ArrayList<Certificate> getPartnerCACertList() throws IOException, PKIException
    {
        File AsteriaKeyStoreFile = new File(strPartnerCAStorePath);
        TypeCA CA = new TypeCA(AsteriaKeyStoreFile);
        
        return CA.getCACertArrayList(getPassword(PARTNER_CASTORE_PASSWORD));
    }
    
    /**
     *  method for adding a password for the store. 
     *  @param _strPassword the password of the store
     *  @return true if success store the password
     */
    public boolean addKeyStorePassword(String _strPassword)
    {
        return addPassword(MY_KEYSTORE_PASSWORD, _strPassword);
    }
         
    /**
     *  method for adding a password for the private key. 
     *  @param _strPassword the password of the private key
     *  @return true if success store the password
     */
    public boolean addKeyStorePrivateKeyPassword(String _strPassword)
    {
    	return addPassword(MY_KEYSTORE_PRIVATEKEY_PASSWORD, _strPassword);
    }
   
    /**
     *  method for adding a password for partners store. 
     *  @param _strPassword the password of the partners store
     *  @return true if success store the password
     */
    public boolean addPartnerStorePassword(String _strPassword)
    {
        return addPassword(PARTNER_STORE_PASSWORD, _strPassword);
    }
     
    /**
     *  method for adding a password for partners CA store. 
     *  @param _strPassword the password of the partners CA store
     *  @return true if success store the password
     */
    public boolean addPartnerCAStorePassword(String _strPassword)
    {
        return addPassword(PARTNER_CASTORE_PASSWORD, _strPassword);
    }
    
    private boolean addPassword(String _strAttributeName, String _strPassword)
    {
        if (bExist)
        {
            try
            {
                String strPassEnc = (String) user.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
                
                if (strPassEnc == null) 
                {
                	if (AACSC != null)
                    	AACSC.setAttribute(user, user.getGroup().getName(), user.getName(), ATTRIBUTE_PASSWORD_ENCRYPT, "true");
                	else
                		AACS.setAttribute(user, user.getGroup().getName(), user.getName(), ATTRIBUTE_PASSWORD_ENCRYPT, "true");
                }
                
                String strEncryptPassword = Encrypt.encryptText(_strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
                
                if (AACSC != null)
                	AACSC.setAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName, strEncryptPassword);
                else
                	AACS.setAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName, strEncryptPassword);
                
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     *  method for adding a password for the store. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @param _strPassword the password of the store
     *  @return true if success store the password
     */
    public boolean addKeyStorePassword(String _strGroupName, String _strUserName, String _strPassword)
    {
        return addPassword(_strGroupName, _strUserName, MY_KEYSTORE_PASSWORD, _strPassword);
    }

    /**
     *  method for adding a password for the private key. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @param _strPassword the password of the private key
     *  @return true if success store the password
     */
    public boolean addKeyStorePrivateKeyPassword(String _strGroupName, String _strUserName, String _strPassword)
    {
        return addPassword(_strGroupName, _strUserName, MY_KEYSTORE_PRIVATEKEY_PASSWORD, _strPassword);
    }
        
    /**
     *  method for adding a password for partners store. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @param _strPassword the password of the partners store
     *  @return true if success store the password
     */
    public boolean addPartnerStorePassword(String _strGroupName, String _strUserName, String _strPassword)
    {
        return addPassword(_strGroupName, _strUserName, PARTNER_STORE_PASSWORD, _strPassword);
    }
            
    /**
     *  method for adding a password for partners CA store. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @param _strPassword the password of the partners CA store
     *  @return true if success store the password
     */
    public boolean addPartnerCAStorePassword(String _strGroupName, String _strUserName, String _strPassword)
    {
        return addPassword(_strGroupName, _strUserName, PARTNER_CASTORE_PASSWORD, _strPassword);
    }
    
    private boolean addPassword(String _strGroupName, String _strUserName, String _strAttributeName, String _strPassword)
    {
        if (bExist)
        {
            try
            {
                User tempUser = null;
                if (AACSC != null)
                	tempUser = AACSC.getUser(user, _strGroupName, _strUserName);
                else
                	tempUser = AACS.getUser(user, _strGroupName, _strUserName);
                
                String strPassEnc = (String) tempUser.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
                
                if (strPassEnc == null) 
                {
                	if (AACSC != null)
                    	AACSC.setAttribute(user, _strGroupName, _strUserName, ATTRIBUTE_PASSWORD_ENCRYPT, "true");
                	else
                		AACS.setAttribute(user, _strGroupName, _strUserName, ATTRIBUTE_PASSWORD_ENCRYPT, "true");
                }
                
                String strEncryptPassword = Encrypt.encryptText(_strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
                
                if (AACSC != null)
                	AACSC.setAttribute(user, _strGroupName, _strUserName, _strAttributeName, strEncryptPassword);
                else
                	AACS.setAttribute(user, _strGroupName, _strUserName, _strAttributeName, strEncryptPassword);

                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        
        return false;
    }
        
    /**
     *  method for getting a password for the private key. 
     *  @return  password
     */
    public String getMyPrivateKeyPassword()
    {
    	return getPassword(MY_KEYSTORE_PRIVATEKEY_PASSWORD);
    }
    
    private String getPassword(String _strAttributeName)
    {
        if (bExist)
        {
            try
            {
                String strPassword = (String) user.getAttribute(_strAttributeName);        
                String strPassEnc = (String) user.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
                
                if (strPassEnc != null) 
                    strPassword = Encrypt.decryptText(strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
                
                return strPassword;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        
        return null;
    }
    
    /**
     *  method for removing a password of the store. 
     *  @return true if success remove the password
     */
    public boolean removeKeyStorePassword()
    {
        return removePassword(MY_KEYSTORE_PASSWORD);
    }
    
    /**
     *  method for removing a password of the private key. 
     *  @return true if success remove the password
     */
    public boolean removeKeyStorePrivateKeyPassword()
    {
    	return removePassword(MY_KEYSTORE_PRIVATEKEY_PASSWORD);
    }
     
    /**
     *  method for removing a password of the partners store. 
     *  @return true if success remove the password
     */
    public boolean removePartnerStorePassword()
    {
        return removePassword(PARTNER_STORE_PASSWORD);
    }
    
    /**
     *  method for removing a password of the partners CA store. 
     *  @return true if success remove the password
     */
    public boolean removePartnerCAStorePassword()
    {
        return removePassword(PARTNER_CASTORE_PASSWORD);
    }
    
    private boolean removePassword(String _strAttributeName)
    {
        if (bExist)
        {
            try
            {
                if (AACSC != null)
                	AACSC.removeAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName); 
                else
                	AACS.removeAttribute(user, user.getGroup().getName(), user.getName(), _strAttributeName);

                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     *  method for removing a password of the store. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @return true if success remove the password
     */
    public boolean removeKeyStorePassword(String _strGroupName, String _strUserName)
    {
        return removePassword(_strGroupName, _strUserName, MY_KEYSTORE_PASSWORD); 
    }
    
    /**
     *  method for removing a password of the private key. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @return true if success remove the password
     */
    public boolean removeKeyStorePrivateKeyPassword(String _strGroupName, String _strUserName)
    {
        return removePassword(_strGroupName, _strUserName, MY_KEYSTORE_PRIVATEKEY_PASSWORD); 
    }
     
    /**
     *  method for removing a password of the partners store. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @return true if success remove the password
     */
    public boolean removePartnerStorePassword(String _strGroupName, String _strUserName)
    {
        return removePassword(_strGroupName, _strUserName, PARTNER_STORE_PASSWORD);
    }
    
    /**
     *  method for removing a password of the partners CA store. 
     *  @param _strGroupName the name of the group
     *  @param _strUserName the name of the user
     *  @return true if success remove the password
     */
    public boolean removePartnerCAStorePassword(String _strGroupName, String _strUserName)
    {
        return removePassword(_strGroupName, _strUserName, PARTNER_CASTORE_PASSWORD); 
    }
    
    private boolean removePassword(String _strGroupName, String _strUserName, String _strAttributeName)
    {
        if (bExist)
        {
            try
            {
                if (AACSC != null)
                	AACSC.removeAttribute(user, _strGroupName, _strUserName, _strAttributeName);
                else
                	AACS.removeAttribute(user, _strGroupName, _strUserName, _strAttributeName);
                
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        
        return false;
    }
}
