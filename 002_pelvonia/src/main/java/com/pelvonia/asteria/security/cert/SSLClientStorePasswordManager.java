/*
 * Password manager for the SSL client key store, reading and writing passwords as attributes
 * through the parent's getPassword and setPassword, which handle encryption. The store password
 * uses the single ATTR_SSLCLT_STORE_PASSWORD attribute whatever alias is given. Private key
 * passwords are kept per alias, under the alias followed by ATTR_SSLCLT_PRIVATEKEY_PASSWORD. The
 * default name comes from the client_aliases attribute.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.security.aac.User;

public class SSLClientStorePasswordManager extends SSLStorePasswordManager
{
	public SSLClientStorePasswordManager(User user) throws CertificateException
	{
		super(user);
	}
	
	public SSLClientStorePasswordManager(User user, boolean useCache) throws CertificateException
	{
		super(user, useCache);
	}

	@Override
	public char[] getKeyStorePassword(String aliasName)
	{
		return getPassword(getStorePasswordAttributeName(aliasName));
	}

	@Override
	public void setKeyStorePassword(String aliasName, char[] password) throws CertificateException
	{
		setKeyStorePassword(aliasName, password, false);
	}

	@Override
	public void setKeyStorePassword(String aliasName, char[] password, boolean isEncrypted) throws CertificateException
	{
		setPassword(getStorePasswordAttributeName(aliasName), new String(password), isEncrypted);
	}

	@Override
	public void removeKeyStorePassword(String aliasName) throws CertificateException
	{
		removePassword(getStorePasswordAttributeName(aliasName));
	}

	@Override
	public char[] getPrivateKeyPassword(String aliasName)
	{
		// A null alias is resolved first, because StringBuilder.append(null) would otherwise put
		// the text null into the attribute name.
		if(aliasName == null)
		{
			aliasName = getDefaultName();
		}
		return getPassword(getPrivateKeyPasswordAttributeName(aliasName));
	}

	@Override
	public void setPrivateKeyPassword(String aliasName, char[] password) throws CertificateException
	{
		setPrivateKeyPassword(aliasName, password, false);
	}

	@Override
	public void setPrivateKeyPassword(String aliasName, char[] password, boolean isEncrypted) throws CertificateException
	{
		setPassword(getPrivateKeyPasswordAttributeName(aliasName), new String(password), isEncrypted);
	}

	@Override
	public void removePrivateKeyPassword(String aliasName) throws CertificateException
	{
		removePassword(getPrivateKeyPasswordAttributeName(aliasName));
	}
	
	/**
	 * Returns the first entry of the comma separated client alias list.
	 */
	@Override
	public String getDefaultName()
	{
		String aliases = getAttributeValue("client_aliases");
		if(aliases != null)
		{
			// Example: "cl1,cl2" gives "cl1", "cl1" gives "cl1" and a missing attribute gives
			// null; no whitespace is trimmed.
			if(aliases.indexOf(",") == -1)
			{
				return aliases;
			}
			else
			{
				return aliases.substring(0, aliases.indexOf(","));
			}
		}
		return null;
	}
	
	private String getStorePasswordAttributeName(String aliasName)
	{
		// aliasName is not used, so every alias shares one store password attribute.
		return new StringBuilder().append(ATTR_SSLCLT_STORE_PASSWORD).toString();
	}
	private String getPrivateKeyPasswordAttributeName(String aliasName)
	{
		// Example: alias asteriacl gives asteriacl directly followed by
		// asteria_client_keystore_privatekey_password, with no separator.
		return new StringBuilder().append(aliasName).append(ATTR_SSLCLT_PRIVATEKEY_PASSWORD).toString();
	}

}
