package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.RoleException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.cert.util.AACClientManager;

/**
 * Stores passwords as attributes of one user. Reads go through the target user, and writes are
 * made by the master user, which defaults to the target user.
 */
public class UserStorePasswordManager extends PasswordManager {
    private User _user = null;
    private boolean _useCache = true;
    private User _master = null;

    public UserStorePasswordManager(User user) {
        this(user, true);
    }

    public UserStorePasswordManager(User user, boolean useCache) {
        this(user, useCache, null);
    }

    /**
     * A null targetUser is rejected. Unlike the group-based manager, nothing is fetched here: with
     * caching on, reads use the User passed in until the first write replaces it.
     */
    public UserStorePasswordManager(User targetUser, boolean useCache, User masterUser) {
        if (targetUser == null) {
            throw new NullPointerException("user is not set");
        }
        _user = targetUser;
        _useCache = useCache;
        if (masterUser == null) {
            _master = targetUser;
        } else {
            _master = masterUser;
        }
    }

    /**
     * Get key store password.
     *
     * @param name a key store name.
     * @return a password in char[]
     */
    public char[] getKeyStorePassword(String name) {
        return getPassword(getStorePasswordAttributeName(name));
    }

    /**
     * Set key store password.
     *
     * @param name a key store name.
     * @param password a password in char[]
     * @throws CertificateException
     */
    public void setKeyStorePassword(String name, char[] password) throws CertificateException {
        setKeyStorePassword(name, password, false);
    }

    /**
     * Set key store password.
     *
     * @param name a key store name.
     * @param password a password in char[]
     * @param forceEncrypt a encrypt flag
     * @throws CertificateException
     */
    public void setKeyStorePassword(String name, char[] password, boolean forceEncrypt)
        throws CertificateException {
        setPassword(getStorePasswordAttributeName(name), String.valueOf(password), forceEncrypt);
    }

    /**
     * Remove key store passowrd
     *
     * @param name a key store name.
     * @throws CertificateException
     */
    public void removeKeyStorePassword(String name) throws CertificateException {
        removePassword(getStorePasswordAttributeName(name));
    }

    /**
     * Get private key password.
     *
     * @param name a keystore store name.
     * @return a private key password in char[].
     */
    public char[] getPrivateKeyPassword(String name) {
        return getPassword(getPrivateKeyPasswordAttributeName(name));
    }

    /**
     * Set private key password.
     *
     * @param name a keystore name.
     * @param password a private key password in char[].
      * @throws CertificateException
    */
    public void setPrivateKeyPassword(String name, char[] password) throws CertificateException {
        setPrivateKeyPassword(name, password, false);
    }


     /**
     * Set private key password.
     *
     * @param name a keystore name.
     * @param password a private key password in char[].
     * @param forceEncrypt a encrypt flag
      * @throws CertificateException
    */
    public void setPrivateKeyPassword(String name, char[] password, boolean forceEncrypt)
        throws CertificateException {
        setPassword(getPrivateKeyPasswordAttributeName(name), String.valueOf(password),
                    forceEncrypt);
    }

    /**
     * Remove Private key Password
     *
     * @param name a keystore name.
     * @throws CertificateException
     */
    public void removePrivateKeyPassword(String name) throws CertificateException {
        removePassword(getPrivateKeyPasswordAttributeName(name));
    }

    /**
     * Any failure returns null, the same as an unset attribute.
     */
    protected String getPasswordValue(String attr) {
        try {
            return (String)getUser().getAttribute(attr);
        } catch (Exception e) {
            return null;
        }
    }

    protected void setPasswordValue(String attr, String password) throws CertificateException {
        setAttributeValue(attr, password);
    }

    protected void removePasswordValue(String attr) throws CertificateException {
        removeAttributeValue(attr);
    }

    /**
     * Only presence matters. A read failure reports false, so the password is then treated as not
     * encrypted.
     */
    public boolean isPasswordEncrypted() {
        try {
            return ((String)getUser().getAttribute("password_encrypt") != null);
        } catch (Exception e) {
            return false;
        }
    }

    private User getUserByAacClient()
        throws RoleException, IllegalArgumentException, AsteriaClientException {
        AACClient aac = AACClientManager.getAACClient();
        try {
            // Re-reads the target user on that user's own behalf, not the master's.
            return aac.getUser(_user, _user.getCanonicalName());
        } finally {
            aac.terminate();
        }
    }

    private void refreshUserCache()
        throws RoleException, IllegalArgumentException, AsteriaClientException {
        _user = getUserByAacClient();
    }

    /**
     * Without caching, each read opens and terminates its own client.
     */
    private User getUser()
        throws RoleException, IllegalArgumentException, AsteriaClientException {
        if (_useCache) {
            return _user;
        } else {
            return getUserByAacClient();
        }
    }

    protected void setAttributeValue(String attr, String value) throws CertificateException {
        AACClient aac = AACClientManager.getAACClient();
        try {
            // The write is made by _master on the target's canonical name. The cache is refreshed
            // only after it succeeds, and a failed refresh still throws although the write has
            // already happened.
            aac.setAttribute(_master, _user.getCanonicalName(), attr, value);
            if (_useCache) {
                refreshUserCache();
            }
        } catch (IllegalArgumentException e) {
            throw new CertificateException(
                2281,
                e.getMessage(),
                e);
        } catch (AsteriaClientException e) {
            throw new CertificateException(
                2281,
                e.getMessage(),
                e);
        } finally {
            aac.terminate();
        }
    }

    protected void removeAttributeValue(String attr) throws CertificateException {
        AACClient aac = AACClientManager.getAACClient();
        try {
            // Same order as setAttributeValue: remove as _master, then refresh the cached user.
            aac.removeAttribute(_master, _user.getCanonicalName(), attr);
            if (_useCache) {
                refreshUserCache();
            }
        } catch (IllegalArgumentException e) {
            throw new CertificateException(
                2281,
                e.getMessage(),
                e);
        } catch (AsteriaClientException e) {
            throw new CertificateException(
                2281,
                e.getMessage(),
                e);
        } finally {
            aac.terminate();
        }
    }

    /**
     * The name is prefixed without a separator, e.g. "test11" gives "test11my_keystore_password".
     * A null name is concatenated as the text "null".
     */
    private String getStorePasswordAttributeName(String name) {
        return name + "my_keystore_password";
    }

    /**
     * Same scheme as the store password, e.g. "test11" gives
     * "test11my_keystore_privatekey_password".
     */
    private String getPrivateKeyPasswordAttributeName(String name) {
        return name + "my_keystore_privatekey_password";

    }
}
