/*
 * Holds the settings for an SSH connection: target host, port, timeout, login name, password, an
 * optional HTTP or SOCKS5 proxy, and the key pair used for public key login. The constructors
 * chain down to the eleven-argument one, which rejects a null host or username; the shorter forms
 * fill in port 22, the default timeout and no proxy. A key file is parsed during construction, and
 * if that fails the file and its passphrase are kept so that getKeyPair parses again on each call
 * and throws IllegalArgumentException then. setKeyPair discards any such pending key file.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

import java.io.File;
import java.io.Serializable;
import java.security.KeyPair;

public class SshParameters implements Serializable {

    private static final long serialVersionUID = -6758772142922021047L;

    /**
     * Named values for _proxyType; nothing here checks that the field holds one of them.
     */
    public static final String PROXY_TYPE_HTTP = "HTTP";

    public static final String PROXY_TYPE_SOCKS5 = "SOCKS5";

    private static final int DEFAULT_PORT = 22;

    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Shared by all instances; as a static field it is not part of the serialized state.
     */
    private static final KeyPairAssembler KEY_ASSEMBLER = new KeyPairAssembler();

    private String _proxyType;

    private String _proxyHost;

    private int _proxyPort;

    private String _proxyUsername;

    private String _proxyPassword;

    private String _hostname;

    private int _port;

    private long _timeout;

    private String _username;

    private String _password;

    /**
     * _keyPair wins in getKeyPair; _keyFile and _keyFilePassword are only filled when parsing the
     * file during construction failed.
     */
    private KeyPair _keyPair;

    private File _keyFile;

    private String _keyFilePassword;

    /**
     * Rejects a relative path before checking existence, so even an existing relative path fails.
     * Any exception from restoring the key is rethrown as IllegalArgumentException with the cause
     * attached.
     */
    private static KeyPair keyPairFor(final File keyFile, final String filePassword) {

        if (!keyFile.isAbsolute()) {
            throw new IllegalArgumentException("Keyfile path is not an absolute path.");
        }

        if (!keyFile.exists()) {
            throw new IllegalArgumentException("Keyfile not found.");
        }

        try {

            KeyPair kp = KEY_ASSEMBLER.restoreKeyPair(keyFile, filePassword);
            // The algorithm name is compared ignoring case; an Ed25519 key goes through
            // convertEd25519Key, and other keys are returned as restored.
            if (kp.getPrivate().getAlgorithm().equalsIgnoreCase("ed25519")) {
                kp = KEY_ASSEMBLER.convertEd25519Key(kp);
            }

            return kp;
        } catch (final Exception e) {
            throw new IllegalArgumentException("Keyfile could not be parsed. Please check key format and passphrase.", e);
        }
    }

    public SshParameters(final String proxyType, final String proxyHost, final int proxyPort, final String proxyUsername, final String proxyPassword,
            final String host, final int port, final long timeout, final String username, final String password, final KeyPair keyPair) {

        this._proxyType = proxyType;
        this._proxyHost = proxyHost;
        this._proxyPort = proxyPort;
        this._proxyUsername = proxyUsername;
        this._proxyPassword = proxyPassword;

        // The proxy fields are assigned before this check and may all be null; only host and
        // username are required.
        if (host == null || username == null) {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }

        this._hostname = host;
        this._port = port;
        this._timeout = timeout;
        this._username = username;
        this._password = password;
        this._keyPair = keyPair;
    }

    public SshParameters(final String host, final int port, final String username, final String password, final KeyPair keyPair) {

        // No proxy: type, host, username and password are null and the proxy port is 0.
        this(null, null, 0, null, null, host, port, DEFAULT_TIMEOUT, username, password, keyPair);
    }

    public SshParameters(final String host, final String username, final String password, final KeyPair keyPair) {

        this(host, DEFAULT_PORT, username, password, keyPair);
    }

    public SshParameters(final String host, final int port, final String username, final String password, final File keyFile, final String keyFilePassword) {

        // Starts with no key pair and then tries the file; a null keyFile leaves the key pair
        // null.
        this(host, port, username, password, (KeyPair) null);
        try {
            final KeyPair pair = keyFile != null ? keyPairFor(keyFile, keyFilePassword) : null;
            this._keyPair = pair;
        } catch (final Exception e) {
            // A failed parse does not stop construction: the file and passphrase are stored so
            // getKeyPair can retry and report the error when the key is requested.
            this._keyFile = keyFile;
            this._keyFilePassword = keyFilePassword;
        }
    }

    public SshParameters(final String host, final int port, final String username, final File keyFile, final String keyFilePassword) {

        this(host, port, username, null, keyFile, keyFilePassword);
    }

    public SshParameters(final String host, final int port, final String username, final String password, final File keyFile) {

        // Passes an empty string as the key file passphrase.
        this(host, port, username, password, keyFile, "");
    }

    public SshParameters(final String host, final int port, final String username, final String password) {

        this(host, port, username, password, null, ""); // null : not use Key
    }

    public SshParameters(final SshParameters that) {

        // Copies through the main constructor, so the same null checks apply to the source's host
        // and username.
        this(that._proxyType, that._proxyHost, that._proxyPort, that._proxyUsername, that._proxyPassword, that._hostname, that._port, that._timeout, that._username,
                that._password, that._keyPair);
    }

    public String getProxyType() {

        return this._proxyType;
    }

    public void setProxyType(String value) {
        _proxyType = value;
    }

    public String getProxyHost() {

        return this._proxyHost;
    }

    public void setProxyHost(final String valus) {

        this._proxyHost = valus;
    }

    public int getProxyPort() {

        return this._proxyPort;
    }

    public void setProxyPort(final int value) {

        this._proxyPort = value;
    }

    public String getProxyUsername() {

        return this._proxyUsername;
    }

    public void setProxyUsername(final String value) {

        this._proxyUsername = value;
    }

    public String getProxyPassword() {

        return this._proxyPassword;
    }

    public void setProxyPassword(final String value) {

        this._proxyPassword = value;
    }

    public String getHostname() {

        return this._hostname;
    }

    public void setHostname(final String value) {

        // Same null rule as the constructor; setUsername applies it too.
        if (value == null) {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }

        this._hostname = value;
    }

    public int getPort() {

        return this._port;
    }

    public void setPort(final int value) {

        this._port = value;
    }

    public long getTimeout() {

        return this._timeout;
    }

    public void setTimeout(final long value) {

        this._timeout = value;
    }

    public String getUsername() {

        return this._username;
    }

    public void setUsername(final String value) {

        if (value == null) {
            throw new IllegalArgumentException("Null reference is not allowed.");
        }

        this._username = value;
    }

    public String getPassword() {

        return this._password;
    }

    public void setPassword(final String value) {

        this._password = value;
    }

    public KeyPair getKeyPair() {

        // Resolution order: a stored key pair first, then null when no key file is pending;
        // otherwise the file is parsed on this call, which repeats the parse every time and throws
        // IllegalArgumentException if it still fails.
        if (this._keyPair != null) {
            return this._keyPair;
        } else if (this._keyFile == null) {
            return null;
        } else {
            return keyPairFor(this._keyFile, this._keyFilePassword);
        }
    }

    public void setKeyPair(final KeyPair value) {

        // Clearing the file fields makes this value final for getKeyPair, even when value is null,
        // which then means no key.
        this._keyPair = value;
        this._keyFile = null;
        this._keyFilePassword = null;
    }

    @Override
    public String toString() {

        // Passwords appear as ***** when set, and the key pair is printed with its own toString.
        return "SshParameters {" +
                "proxyType='" + this._proxyType + '\'' +
                ", proxyHost='" + this._proxyHost + '\'' +
                ", proxyPort=" + this._proxyPort +
                ", proxyUsername='" + this._proxyUsername + '\'' +
                ", proxyPassword='" + (this._proxyPassword != null ? "*****" : "null") + '\'' +
                ", hostname='" + this._hostname + '\'' +
                ", port=" + this._port +
                ", username='" + this._username + '\'' +
                ", password='" + (this._password != null ? "*****" : "null") + '\'' +
                ", keyPair=" + this._keyPair + '}';
    }
}
