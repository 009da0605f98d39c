/*
 * Keeps key store and private key passwords as string attributes of the current user's root group
 * "/" on the AAC server, and supplies the storage hooks that PasswordManager calls. Reads go
 * through getGroup, which returns either the group fetched at construction or a fresh fetch on
 * each call, depending on the cache flag. Writes and removals call the server first and then
 * refetch the group, so cached reads see the change. Each server call takes a client from
 * AACClientManager and terminates it in a finally block, and server failures surface as
 * CertificateException with code 2281.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.cert.util.AACClientManager;

public abstract class SSLStorePasswordManager extends PasswordManager {
    private User _user = null;
    private Group _group = null;
    /**
     * When true, _group is a snapshot that only this class's own writes and removals renew, so
     * changes made elsewhere stay invisible until then.
     */
    private boolean _useGroupCache = true;

    /**
     * <p>Store Password Manager 를 생성 한다. </p>
     *
     * @param user			현재 사용자
     * @throws CertificateException
     */
    public SSLStorePasswordManager(User user) throws CertificateException {
        this(user, true);
    }

    /**
     * <p>Store Password Manager 를 생성 한다. </p>
     *
     * @param user			현재 사용자
     * @param useGroupCache	그룹 캐쉬 사용 여부
     * @throws CertificateException
     */
    public SSLStorePasswordManager(User user, boolean useGroupCache) throws CertificateException {
        if (user == null) {
            throw new NullPointerException("user is not set");
        }
        // _user must be assigned before the group fetch below, because getGroupByAacClient reads
        // it.
        _user = user;
        _useGroupCache = useGroupCache;
        // With caching on, the group is fetched here, so an unreachable server makes construction
        // fail instead of the first read.
        if (_useGroupCache) {
            try {
                refreshGroupCache();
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
            }
        }
    }

    protected String getPasswordValue(String attr) {
        return getAttributeValue(attr);
    }

    protected void setPasswordValue(String attr, String password) throws CertificateException {
        setAttributeValue(attr, password);
    }

    protected void removePasswordValue(String attr) throws CertificateException {
        removeAttributeValue(attr);
    }

    /**
     * Only the presence of the attribute matters: any stored value marks passwords as encrypted,
     * and a failed read counts as not encrypted.
     */
    public boolean isPasswordEncrypted() {
        return (getAttributeValue("password_encrypt") != null);
    }

    /**
     * Any failure, including a server error or a null cached group, yields null, so callers cannot
     * tell a missing attribute from an unreachable server.
     */
    protected String getAttributeValue(String attr) {
        try {
            return (String)getGroup().getAttribute(attr);
        } catch (Exception e) {
            return null;
        }
    }

    private Group getGroupByAacClient()
        throws IllegalArgumentException, AsteriaClientException {
        AACClient aac = AACClientManager.getAACClient();
        try {
            return aac.getGroup(_user, "/");
        } finally {
            aac.terminate();
        }
    }

    private void refreshGroupCache()
        throws IllegalArgumentException, AsteriaClientException {
        _group = getGroupByAacClient();
    }

    private Group getGroup()
        throws IllegalArgumentException, AsteriaClientException {
        if (_useGroupCache) {
            return _group;
        } else {
            return getGroupByAacClient();
        }
    }

    protected void setAttributeValue(String attr, String value) throws CertificateException {
        AACClient aac = AACClientManager.getAACClient();
        try {
            aac.setGroupAttribute(_user, "/", attr, value);
            // The refresh runs only after the write succeeds; if the refetch throws, the attribute
            // is already changed on the server, yet the caller gets a CertificateException and the
            // cache keeps the old group.
            if (_useGroupCache) {
                refreshGroupCache();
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
            // Same ordering as setAttributeValue: the removal is done before the refetch, so a
            // refetch failure leaves the attribute removed but the cached group stale.
            aac.removeGroupAttribute(_user, "/", attr);
            if (_useGroupCache) {
                refreshGroupCache();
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

}
