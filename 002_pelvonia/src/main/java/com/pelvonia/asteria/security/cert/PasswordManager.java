/*
 * Defines how the certificate code reads and stores key store and private key passwords, leaving
 * the actual storage to subclasses through getPasswordValue, setPasswordValue, removePasswordValue
 * and setAttributeValue. getPassword and setPassword add optional encryption: when
 * isPasswordEncrypted is true, values pass through encrypt before storage and through decrypt on
 * read. In this base class the trusted and partner stores use the fixed default store password,
 * and their setters and removers do nothing.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.util.Encrypt;

public abstract class PasswordManager implements Constants
{
	private static final String DEFAULT_PASSWORD_ENCRYPT = "true";
	
	public abstract char[] getKeyStorePassword(String aliasName);
	
	public abstract void setKeyStorePassword(String aliasName, char[] password) throws CertificateException;
	
	public abstract void setKeyStorePassword(String aliasName, char[] password, boolean isEncrypted) throws CertificateException;
	
	public abstract void removeKeyStorePassword(String aliasName) throws CertificateException;
	
	
	public abstract char[] getPrivateKeyPassword(String aliasName);
	
	public abstract void setPrivateKeyPassword(String aliasName, char[] password) throws CertificateException;
	
	public abstract void setPrivateKeyPassword(String aliasName, char[] password, boolean isEncrypted) throws CertificateException;

	public abstract void removePrivateKeyPassword(String aliasName) throws CertificateException;
	
	public char[] getTrustedStorePassword()
	{
		return DEFAULT_STORE_PASSWORD;
	}
	
	public void setTrustedStorePassword(char[] password)
	{
		//empty method.
	}
	
	public void removeTrustedStorePassword()
	{
		//empty method.
	}
	
	public char[] getPartnerStorePassword()
	{
		return DEFAULT_STORE_PASSWORD;
	}
	

	public void setPartnerStorePassword(char[] password)
	{
		//empty method.
	}
	
	public void removePartnerStorePassword()
	{
		//empty method.
	}
	

	protected abstract String getPasswordValue(String key);

	protected abstract void setPasswordValue(String key, String value)  throws CertificateException;

	protected abstract void removePasswordValue(String key) throws CertificateException;

	
	public abstract boolean isPasswordEncrypted();
	
	/*
	 *    method: getPassword,setPassword     
	 */
	
	protected char[] getPassword(String key)
	{
		String password = getPasswordValue(key);
		if(password == null)
		{
			return null;
		}
		// If decryption fails, decrypt returns null and the stored text is used as it is, so a
		// value saved in plain form still reads back.
		if (isPasswordEncrypted())
		{
			String decrypted = decrypt(password);
			if (decrypted != null)
			{
				password = decrypted;
			}
		}
		return password.toCharArray();
	}
	
	protected void setPassword(String key, String value) throws CertificateException
	{
		setPassword(key, value, false);
	}
	
	/**
	 * Stores a password; when forced, switches on encryption of stored passwords first.
	 */
	protected void setPassword(String key, String value, boolean isEncrypted) throws CertificateException
	{
		// Passing true writes the encryption attribute when isPasswordEncrypted is false; passing
		// false never writes or clears it.
		if (isEncrypted == true && !isPasswordEncrypted())
		{
			setAttributeValue(ATTR_PASSWORD_ENCRYPT, DEFAULT_PASSWORD_ENCRYPT);
		}
		// The choice to encrypt is re-read after that step. If encrypt fails, it returns null and
		// null is passed on to setPasswordValue.
		value = ((isPasswordEncrypted())? encrypt(value) : value);
		setPasswordValue(key, value);
	}
	
	protected abstract void setAttributeValue(String name, String value) throws CertificateException;
	
	protected void removePassword(String key) throws CertificateException
	{
		removePasswordValue(key);
	}
	
	public static String decrypt(String password)
	{
		try
		{
			// Prints and swallows any Encrypt failure, returning null instead of throwing.
			password = Encrypt.decryptText(password, ATTR_PASSWORD_ENCRYPT);
			return password;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static String encrypt(String password)
	{
		try
		{
			password = Encrypt.encryptText(password, ATTR_PASSWORD_ENCRYPT);
			// Removes CR and LF from Encrypt's output, so the stored value is a single line.
			password = password.replaceAll("[\\r\\n]", "");
			return password;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * CertificateManager substitutes this name whenever a caller passes a null name; subclasses
	 * override it.
	 */
	public String getDefaultName()
	{
		return "";
	}
}
