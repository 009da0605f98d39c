package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.util.Parameters;

import java.io.File;
import java.io.Serializable;
import java.security.KeyPair;

/**
 * SSH client connection parameters.
 */
public class SshParameters implements Serializable {

	private static final int DEFAULT_PORT = 22;
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final KeyPairAssembler KEY_ASSEMBLER = new KeyPairAssembler();

	private String proxyType;
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private String hostname;
	private int port;
	private long connectionTimeout;
	private long readingTimeout;
	private Integer socketTrafficClass;
	private Boolean tcpNoDelay;
	private HostKeyVerificationService hostKeyVerifier;
	private String username;
	private String password;
	private KeyPair keyPair;
	private ClientAuthentication clientAuthentication;

	private static KeyPair keyPairFor(File keyFile, String filePassword) {
		try {
			return KEY_ASSEMBLER.restoreKeyPair(keyFile, filePassword);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unsupported key format.", e);
		}
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, host key verifier, username.
	 *
	 * @param proxyType            type of proxy to connect to a remote host
	 * @param proxyHost            host with proxy server
	 * @param proxyPort            port with proxy server
	 * @param proxyUsername        user name to log into proxy server
	 * @param proxyPassword        password to log into proxy server
	 * @param host                 remote host
	 * @param port                 remote SSH port
	 * @param connectionTimeout    connection timeout, 0 - indicates that the option is disabled
	 * @param readingTimeout       read timeout, 0 - indicates that the option is disabled
	 * @param socketTrafficClass   the traffic class for IPTOS reliability option
	 * @param tcpNoDelay           socket protocol details
	 * @param hostKeyVerifier      verification service for the host key
	 * @param username             username to log in
	 * @param password             OPTIONAL password to log in. To use password-less login provide a private key
	 * @param keyPair              OPTIONAL key pair to be used in private key-based login
	 * @param clientAuthentication client authentication
	 */
	public SshParameters(String proxyType, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
											 String host, int port, long connectionTimeout, long readingTimeout,
											 Integer socketTrafficClass, Boolean tcpNoDelay, HostKeyVerificationService hostKeyVerifier,
											 String username, String password, KeyPair keyPair,
											 ClientAuthentication clientAuthentication) {
		this.proxyType = proxyType;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		Parameters.assertNotNull(host);
		this.hostname = host;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.readingTimeout = readingTimeout;
		this.socketTrafficClass = socketTrafficClass;
		this.tcpNoDelay = tcpNoDelay;
		Parameters.assertNotNull(hostKeyVerifier);
		this.hostKeyVerifier = hostKeyVerifier;
		Parameters.assertNotNull(username);
		this.username = username;
		this.password = password;
		this.keyPair = keyPair;
		this.clientAuthentication = clientAuthentication;
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, host key verifier, username.
	 *
	 * @param proxyType            type of proxy to connect to a remote host
	 * @param proxyHost            host with proxy server
	 * @param proxyPort            port with proxy server
	 * @param proxyUsername        user name to log into proxy server
	 * @param proxyPassword        password to log into proxy server
	 * @param host                 remote host
	 * @param port                 remote SSH port
	 * @param connectionTimeout    connection timeout, 0 - indicates that the option is disabled
	 * @param readingTimeout       read timeout, 0 - indicates that the option is disabled
	 * @param socketTrafficClass   the traffic class for IPTOS reliability option
	 * @param tcpNoDelay           socket protocol details
	 * @param hostKeyVerifier      verification service for the host key
	 * @param username             username to log in
	 * @param password             password to log in
	 * @param keyFile              OPTIONAL private key file to be used in private key-based login
	 * @param keyFilePassword      OPTIONAL password for private key file
	 * @param clientAuthentication client authentication
	 */
	public SshParameters(String proxyType, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
											 String host, int port, long connectionTimeout, long readingTimeout, Integer socketTrafficClass,
											 Boolean tcpNoDelay, HostKeyVerificationService hostKeyVerifier,
											 String username, String password, File keyFile, String keyFilePassword,
											 ClientAuthentication clientAuthentication) {
		this(proxyType, proxyHost, proxyPort, proxyUsername, proxyPassword, host, port,
			connectionTimeout, readingTimeout, socketTrafficClass, tcpNoDelay,
			hostKeyVerifier, username, password,
			keyFile != null ? keyPairFor(keyFile, keyFilePassword) : null, clientAuthentication);
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host     remote host
	 * @param port     remote SSH port
	 * @param username username to log in
	 * @param password OPTIONAL password to log in. To use password-less login provide a private key
	 * @param keyPair  OPTIONAL key pair to be used in private key-based login
	 */
	public SshParameters(String host, int port, String username, String password, KeyPair keyPair) {
		this(null, null, 0, null, null, host, port,
			DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, null, null,
			com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService.NULL,
			username, password, keyPair, null);
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host     remote host
	 * @param username username to log in
	 * @param password password to log in
	 * @param keyPair  OPTIONAL key pair to be used in private key-based login
	 */
	public SshParameters(String host, String username, String password, KeyPair keyPair) {
		this(host, DEFAULT_PORT, username, password, keyPair);
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host            remote host
	 * @param port            remote SSH port
	 * @param username        username to log in
	 * @param password        password to log in
	 * @param keyFile         OPTIONAL private key file to be used in private key-based login
	 * @param keyFilePassword OPTIONAL password for private key file
	 */
	public SshParameters(String host, int port, String username, String password, File keyFile, String keyFilePassword) {
		this(host, port, username, password, keyFile != null ? keyPairFor(keyFile, keyFilePassword) : null);
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host     remote host
	 * @param port     remote SSH port
	 * @param username username to log in
	 * @param password OPTIONAL password to log in. To use password-less login provide a private key
	 * @param keyFile  OPTIONAL private key file to be used in private key-based login
	 */
	public SshParameters(String host, int port, String username, String password, File keyFile) {
		this(host, port, username, password, keyFile, "");
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host     remote host
	 * @param username username to log in
	 * @param password OPTIONAL password to log in. To use password-less login provide a private key
	 * @param keyFile  OPTIONAL private key file to be used in private key-based login
	 */
	public SshParameters(String host, String username, String password, File keyFile) {
		this(host, DEFAULT_PORT, username, password, keyFile);
	}

	/**
	 * Creates instance of the SSH client connection parameters without a password.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host         remote host
	 * @param port         remote SSH port
	 * @param username     username to log in
	 * @param keyFile      OPTIONAL private key file to be used in private key-based login
	 * @param keyFilePassword OPTIONAL password for private key file
	 */
	public SshParameters(String host, int port, String username, File keyFile, String keyFilePassword) {
		this(host, port, username, null, keyFile, keyFilePassword);
	}

	/**
	 * Creates instance of the SSH client connection parameters without a password.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host         remote host
	 * @param username     username to log in
	 * @param keyFile      OPTIONAL private key file to be used in private key-based login
	 * @param keyFilePassword OPTIONAL password for private key file
	 */
	public SshParameters(String host, String username, File keyFile, String keyFilePassword) {
		this(host, DEFAULT_PORT, username, keyFile, keyFilePassword);
	}

	/**
	 * Creates instance of the SSH client connection parameters without a password.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host remote host
	 * @param port remote SSH port
	 * @param username username to log in
	 * @param keyFile OPTIONAL private key file to be used in private key-based login
	 */
	public SshParameters(String host, int port, String username, File keyFile) {
		this(host, port, username, keyFile, "");
	}

	/**
	 * Creates instance of the SSH client connection parameters without a password.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host remote host
	 * @param username username to log in
	 * @param keyFile OPTIONAL private key file to be used in private key-based login
	 */
	public SshParameters(String host, String username, File keyFile) {
		this(host, DEFAULT_PORT, username, keyFile);
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host remote host
	 * @param port remote SSH port
	 * @param username username to log in
	 * @param password password to log in
	 */
	public SshParameters(String host, int port, String username, String password) {
		this(host, port, username, password, null, "");
	}

	/**
	 * Creates instance of the SSH client connection parameters.
	 * <p>
	 * Cannot be null: host, username.
	 *
	 * @param host remote host
	 * @param username username to log in
	 * @param password password to log in
	 */
	public SshParameters(String host, String username, String password) {
		this(host, DEFAULT_PORT, username, password);
	}

	/**
	 * Creates instance of the SSH client connection parameters analogical to the specified ones.
	 *
	 * @param that SSH client connection parameters to be copied
	 */
	public SshParameters(SshParameters that) {
		this(that.proxyType, that.proxyHost, that.proxyPort, that.proxyUsername, that.proxyPassword, that.hostname,
			that.port, that.connectionTimeout, that.readingTimeout, that.socketTrafficClass, that.tcpNoDelay,
			that.hostKeyVerifier, that.username, that.password, that.keyPair, that.clientAuthentication);
	}

	/**
	 * Returns proxy type.
	 *
	 * @return type of proxy to connect to a remote host
	 */
	public String getProxyType() {
		return proxyType;
	}

	/**
	 * Sets proxy type.
	 *
	 * @param value type of proxy to connect to a remote host
	 */
	public void setProxyType(String value) {
		proxyType = value;
	}

	/**
	 * Returns proxy host.
	 *
	 * @return host with proxy server
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Sets proxy host.
	 *
	 * @param valus host with proxy server
	 */
	public void setProxyHost(String valus) {
		proxyHost = valus;
	}

	/**
	 * Returns proxy port.
	 *
	 * @return port with proxy server
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Sets proxy port.
	 *
	 * @param value port with proxy server
	 */
	public void setProxyPort(int value) {
		proxyPort = value;
	}

	/**
	 * Returns username to authenticate via proxy.
	 *
	 * @return username
	 */
	public String getProxyUsername() {
		return proxyUsername;
	}

	/**
	 * Sets username to authenticate via proxy.
	 *
	 * @param value username to be used
	 */
	public void setProxyUsername(String value) {
		proxyUsername = value;
	}

	/** Same as {@link #getProxyUsername()}. */
	public String getProxyUserId() {
		return proxyUsername;
	}

	/** Same as {@link #setProxyUsername(String)}. */
	public void setProxyUserId(String value) {
		proxyUsername = value;
	}

	/**
	 * Returns password to authenticate via proxy.
	 *
	 * @return password
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * Sets password to authenticate via proxy.
	 *
	 * @param value password to be used
	 */
	public void setProxyPassword(String value) {
		proxyPassword = value;
	}

	/**
	 * Returns remote hostname.
	 *
	 * @return remote host
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Sets remote hostname.
	 *
	 * @param value remote host
	 */
	public void setHostname(String value) {
		Parameters.assertNotNull(value);
		hostname = value;
	}

	/** Same as {@link #getHostname()}. */
	public String getSshHostname() {
		return hostname;
	}

	/** Same as {@link #setHostname(String)}. */
	public void setSshHostname(String value) {
		Parameters.assertNotNull(value);
		hostname = value;
	}

	/**
	 * Returns remote port.
	 *
	 * @return SSH port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets remote port.
	 *
	 * @param value SSH port
	 */
	public void setPort(int value) {
		port = value;
	}

	/** Same as {@link #getPort()}. */
	public int getSshPort() {
		return port;
	}

	/** Same as {@link #setPort(int)}. */
	public void setSshPort(int value) {
		port = value;
	}

	/**
	 * Returns connection timeout.
	 *
	 * @return connection timeout, 0 - indicates that the option is disabled
	 */
	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Sets connection timeout
	 *
	 * @param value connection timeout, 0 - indicates that the option is disabled
	 */
	public void setConnectionTimeout(long value) {
		connectionTimeout = value;
	}

	/**
	 * Returns reading timeout.
	 *
	 * @return reading timeout, 0 - indicates that the option is disabled
	 */
	public long getReadingTimeout() {
		return readingTimeout;
	}

	/**
	 * Sets reading timeout
	 *
	 * @param value reading timeout, 0 - indicates that the option is disabled
	 */
	public void setReadingTimeout(long value) {
		readingTimeout = value;
	}

	/**
	 * Returns socket traffic class.
	 *
	 * @return traffic class for IPTOS reliability option, may be <code>null</code>
	 */
	public Integer getSocketTrafficClass() {
		return socketTrafficClass;
	}

	/**
	 * Sets socket traffic class.
	 *
	 * @param value traffic class for IPTOS reliability option, may be <code>null</code>
	 */
	public void setSocketTrafficClass(Integer value) {
		socketTrafficClass = value;
	}

	/**
	 * Returns socket TCP-no-delay option.
	 *
	 * @return TCP-no-delay option, may be <code>null</code>
	 */
	public Boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	/**
	 * Sets socket TCP-no-delay option.
	 *
	 * @param value TCP-no-delay option, may be <code>null</code>
	 */
	public void setTcpNoDelay(Boolean value) {
		tcpNoDelay = value;
	}

	/**
	 * Returns verification service for the host key.
	 *
	 * @return verification service
	 */
	public HostKeyVerificationService getHostKeyVerifier() {
		return hostKeyVerifier;
	}

	/**
	 * Sets the verification service for the host key.
	 *
	 * @param hostKeyVerifier host key verifier, not null
	 */
	public void setHostKeyVerifier(HostKeyVerificationService hostKeyVerifier) {
		Parameters.assertNotNull(hostKeyVerifier);
		this.hostKeyVerifier = hostKeyVerifier;
	}

	/**
	 * Returns username that will be logged in with.
	 *
	 * @return username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets username that will be logged in with.
	 *
	 * @param value username, not null
	 */
	public void setUsername(String value) {
		Parameters.assertNotNull(value);
		username = value;
	}

	/** Same as {@link #getUsername()}. */
	public String getSshUsername() {
		return username;
	}

	/** Same as {@link #setUsername(String)}. */
	public void setSshUsername(String value) {
		Parameters.assertNotNull(value);
		username = value;
	}

	/**
	 * Returns password of the user to log in with.
	 * The assigned value may be <code>null</code> if password is not required during authentication process.
	 *
	 * @return password, may be <code>null</code>
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets password of the user to log in with.
	 * The assigned value may be <code>null</code> if password is not required during authentication process.
	 *
	 * @param value password, may be <code>null</code>
	 */
	public void setPassword(String value) {
		password = value;
	}

	/** Same as {@link #getPassword()}. */
	public String getSshPassword() {
		return password;
	}

	/** Same as {@link #setPassword(String)}. */
	public void setSshPassword(String value) {
		password = value;
	}

	/**
	 * Returns assigned key pair used during client public key authentication.
	 * The assigned value may be <code>null</code> if none of public key authentication methods for the user are used.
	 *
	 * @return key pair, may be <code>null</code>
	 */
	public KeyPair getKeyPair() {
		return keyPair;
	}

	/**
	 * Sets key pair used during client public key authentication.
	 * The assigned value may be <code>null</code> if none of public key authentication methods for the user are used.
	 *
	 * @param value key pair, may be <code>null</code>
	 */
	public void setKeyPair(KeyPair value) {
		keyPair = value;
	}

	/**
	 * Sets private key and associated optional password that will be used during client public key authentication.
	 *
	 * @param keyFile  file with a private key, not <code>null</code>
	 * @param filePassword password string for encrypted private key
	 */
	public void setPrivateKey(File keyFile, String filePassword) {
		keyPair = keyPairFor(keyFile, filePassword);
	}

	/**
	 * Sets private key that will be used during client public key authentication.
	 *
	 * @param keyFile file with a private key, not <code>null</code>
	 */
	public void setPrivateKey(File keyFile) {
		setPrivateKey(keyFile, "");
	}

	/**
	 * Sets private key and associated optional password that will be used during client public key authentication.
	 *
	 * @param serializedKeyData serialized private key data, not <code>null</code>
	 * @param password password string for encrypted private key
	 */
	public void setPrivateKey(String serializedKeyData, String password) {
		try {
			keyPair = KEY_ASSEMBLER.restoreKeyPair(serializedKeyData, password);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unsupported key format.", e);
		}
	}

	/**
	 * Sets private key that will be used during client public key authentication.
	 *
	 * @param serializedKeyData serialized private key data, not <code>null</code>
	 */
	public void setPrivateKey(String serializedKeyData) {
		setPrivateKey(serializedKeyData, "");
	}

	/**
	 * Returns assigned client authentication, that will be used during user authentication.
	 * The assigned value may be <code>null</code> if <code>password</code> or <code>keyPair</code> parameters are used.
	 * Some server implementations does not support authentication schemes other than the ones that require user
	 * password.
	 *
	 * @return client authentication, may be <code>null</code>
	 * @see ClientAuthentication
	 */
	public ClientAuthentication getClientAuthentication() {
		return clientAuthentication;
	}

	/**
	 * Sets client authentication, that will be used during user authentication.
	 * The assigned value may be <code>null</code> if <code>password</code> or <code>keyPair</code> parameters are used.
	 * Some server implementations does not support authentication schemes other than the ones that require user
	 * password.
	 *
	 * @param value client authentication, may be <code>null</code>
	 * @see ClientAuthentication
	 */
	public void setClientAuthentication(ClientAuthentication value) {
		clientAuthentication = value;
	}

	@Override
	public String toString() {
		return "SshParameters {proxyType='" + proxyType + '\'' +
			", proxyHost='" + proxyHost + '\'' +
			", proxyPort=" + proxyPort +
			", proxyUsername='" + proxyUsername + '\'' +
			", proxyPassword='" + (proxyPassword != null ? "*****" : "null") + '\'' +
			", hostname='" + hostname + '\'' +
			", port=" + port +
			", connectionTimeout=" + connectionTimeout +
			", readingTimeout=" + readingTimeout +
			", socketTrafficClass=" + socketTrafficClass +
			", tcpNoDelay=" + tcpNoDelay +
			", hostKeyVerifier=" + hostKeyVerifier +
			", username='" + username + '\'' +
			", password='" + (password != null ? "*****" : "null") + '\'' +
			", keyPair=" + keyPair +
			", clientAuthentication=" + clientAuthentication +
			'}';
	}
}
