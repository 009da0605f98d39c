package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.security.aac.User;

/**
 * Server-wide passwords kept as attributes of the "/" group. The key store password has a single
 * attribute for all aliases, while private key passwords are kept per alias.
 */
public class SSLServerStorePasswordManager extends SSLStorePasswordManager {

    /**
     * <p>Store Password Manager 를 생성 한다. </p>
     *
     * @param user			현재 사용자
     * @throws CertificateException
     */
    public SSLServerStorePasswordManager(User user) throws CertificateException {
        super(user);
    }

    /**
     * <p>Store Password Manager 를 생성 한다. </p>
     *
     * @param user			현재 사용자
     * @param useCache		그룹 캐쉬 사용 여부
     * @throws CertificateException
     */
    public SSLServerStorePasswordManager(User user, boolean useCache) throws CertificateException {
        super(user, useCache);
    }

    /**
     * <p>해당 이름 (alias)로 등록된 KeyStore 의 패스워드를 얻어온다. </p>
     *
     * @param name	KeyStore 의 별칭
     * @return		패스워드
     */
    public char[] getKeyStorePassword(String name) {
        // The name is not used, so every alias reads the same key store password.
        return getPassword(getStorePasswordAttributeName(name));
    }

    /**
     * <p>해당 이름 (alias) KeyStore 에 패스워드를 등록한다. </p>
     *
     * @param name		KeyStore 의 별칭
     * @param password	등록할 패스워드
     * @throws CertificateException
     */
    public void setKeyStorePassword(String name, char[] password) throws CertificateException {
        setKeyStorePassword(name, password, false);
    }

    /**
     * <p>해당 이름 (alias) KeyStore 에 패스워드를 등록한다. </p>
     * <p>encrypt 를 true 로 설정하면 패스워드를 암호화 하여처리한다.</p>
     *
     * @param name		KeyStore 의 별칭
     * @param password	등록할 패스워드
     * @throws CertificateException
     */
    public void setKeyStorePassword(String name, char[] password, boolean forceEncrypt) throws CertificateException {
        // String.valueOf(char[]) throws NullPointerException on a null array, so password must not
        // be null.
        setPassword(getStorePasswordAttributeName(name), String.valueOf(password), forceEncrypt);
    }

    /**
     * <p>해당 이름 (alias) KeyStore 의 패스워드를 삭제한다. </p>
     *
     * @param name		KeyStore 의 별칭
     * @throws CertificateException
     */
    public void removeKeyStorePassword(String name) throws CertificateException {
        removePassword(getStorePasswordAttributeName(name));
    }

    /**
     * <p>해당 이름 (alias)로 등록된 개인 키의 패스워드를 읽어온다. </p>
     *
     * @param name	키를 가지는 KeyStore 의 별칭
     * @return		패스워드
     */
    public char[] getPrivateKeyPassword(String name) {
        // A null name becomes the first server alias. If "server_aliases" is unset it stays null,
        // and the unprefixed attribute is used.
        if (name == null) {
            name = this.getDefaultName();
        }
        return getPassword(getPrivateKeyPasswordAttributeName(name));
    }

    /**
     * <p>해당 이름 (alias) KeyStore 에 개인 키에 대한 패스워드를 등록한다. </p>
     *
     * @param name		등록할 패스워드를 가진 KeyStore 의 별칭
     * @param password	등록할 패스워드
     * @throws CertificateException
     */
    public void setPrivateKeyPassword(String name, char[] password) throws CertificateException {
        setPrivateKeyPassword(name, password, false);
    }

    /**
     * <p>해당 이름 (alias) KeyStore 에 개인 키에 대한 패스워드를 등록한다. </p>
     * <p>encrypt 를 true 로 설정하면 패스워드를 암호화 하여처리한다.</p>
     *
     * @param name		등록할 패스워드를 가진 KeyStore 의 별칭
     * @param password	등록할 패스워드
     * @throws CertificateException
     */
    public void setPrivateKeyPassword(String name, char[] password, boolean forceEncrypt) throws CertificateException {
        if (name == null) {
            name = this.getDefaultName();
        }
        setPassword(getPrivateKeyPasswordAttributeName(name), String.valueOf(password), forceEncrypt);
    }

    /**
     * <p>해당 이름 (alias) KeyStore 의 개인 키에 대한 패스워드를 삭제한다. </p>
     *
     * @param name		등록할 패스워드를 가진 KeyStore 의 별칭
     * @throws CertificateException
     */
    public void removePrivateKeyPassword(String name) throws CertificateException {
        // A null name is passed through as is, so this removes the unprefixed attribute rather
        // than the default alias's.
        removePassword(getPrivateKeyPasswordAttributeName(name));
    }

    /**
     * Returns the first comma-separated entry of "server_aliases", e.g. "srvA,srvB" gives "srvA".
     * A value without a comma is returned whole, and surrounding spaces are kept. Returns null
     * when the attribute is unset or cannot be read.
     */
    public String getDefaultName() {
        String aliases = getAttributeValue("server_aliases");
        if (aliases != null) {
            if (aliases.indexOf(",") == -1) {
                return aliases;
            } else {
                return aliases.substring(0,aliases.indexOf(","));
            }
        } else {
            return null;
        }
    }

    /**
     * Ignores name: setting or removing one alias's key store password affects every alias.
     */
    private String getStorePasswordAttributeName(String name) {
        return "asteria_server_keystore_password";
    }
    /**
     * The alias is joined to the attribute name with no separator, e.g. "srvA" gives
     * "srvAasteria_server_keystore_privatekey_password".
     */
    private String getPrivateKeyPasswordAttributeName(String name) {
        return (name == null) ?
            "asteria_server_keystore_privatekey_password" :
            name + "asteria_server_keystore_privatekey_password";
    }
}
