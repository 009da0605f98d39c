/*
 * Runs an SFTP service on Apache SSHD and controls its lifetime through a loopback admin port. In
 * start mode, main builds the server, then accepts admin connections until one sends the stop
 * command, and finally shuts the server down; stop mode just sends that command. start reads the
 * configuration, signs in the "/asu" user against the AAC service, and sets up the host key,
 * virtual file system, SFTP subsystem and authenticators. The authenticators record each user's
 * home directory and read-only status in shared state, which the SFTP event listener checks to
 * refuse changes. The listener also tracks written and read handles to log transfers when they
 * close and to report uploads to the flow service.
 */
package com.pelvonia.asteria.asftp.sftpserver;

import com.pelvonia.asteria.asftp.FlowServiceNotifier;
import com.pelvonia.asteria.asftp.aac.RoleUtil;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUser;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager.UserManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Encrypt;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.sftp.util.KeyPairAssembler;
import com.pelvonia.asteria.util.xml.NamespaceProviderImpl;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.cipher.ECCurves;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.MappedKeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.AsyncAuthException;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.edec.BCEdDSAPrivateKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance is made per process by main; start must run before the inner authenticators and
 * listener are used, because they read the fields start sets.
 */
public class SftpServer {

	/**
	 * Name of the AAC user attribute holding the user's public key as Base64; the public key
	 * authenticator compares its decoded bytes with the encoding of the key the client offers.
	 */
	public static final String SFTP_USER_PUBLIC_KEY_ATTRIBUTE = "asteria.SftpService.pubKey";
	private static final KeyPairAssembler KEY_ASSEMBLER = new KeyPairAssembler();
	private static final String FLOW_SERVICE_CONF_FLOWSERVICE_IFX = "FLOW_SERVICE_CONF_FLOWSERVICE_IFX";
	private static final String EXTERNAL_PROCESS_NAME = "SFTPService";
	private static final String DEFAULT_LOG_SERVICE_NAME = "FtpService";
	/**
	 * Passed to SSHD as the SFTP module's maximum write data packet length.
	 */
	private static final int SFTP_WRITE_MAX_PACKET_LENGTH = 261120;
	/**
	 * Session flags set when password or public key authentication succeeds; in password-and-key
	 * mode each authenticator reads the other's flag, so both must succeed in the same session.
	 */
	private static AttributeRepository.AttributeKey<Boolean> ATTR_KEY_PASS_AUTH = new AttributeRepository.AttributeKey<>();
	private static AttributeRepository.AttributeKey<Boolean> ATTR_KEY_PK_AUTH = new AttributeRepository.AttributeKey<>();
	/**
	 * Its length also sizes the admin read buffer, so only a message of exactly this many bytes
	 * can match.
	 */
	private static String STOP_COMMAND = "stop";
	/**
	 * Static but assigned by start, so it is null until start runs.
	 */
	private static FlowServiceNotifier _flowService;
	private SshServer _sshd;
	private SftpConfiguration _config;
	private VirtualFileSystemFactory _fsFactory;
	/**
	 * True only for PASSWORDANDKEY authentication, where a single method alone never completes
	 * login.
	 */
	private boolean _requirePasswordAndPk = false;
	private User _userAsu;
	private AACClient _aacClient;
	/**
	 * Keyed by the login name the session reports, not the canonical name, and rewritten on each
	 * successful authentication, so the latest login of a name decides read-only status for all of
	 * its sessions.
	 */
	private Set<String> _readOnlyUserSet = ConcurrentHashMap.newKeySet();
	/**
	 * Hold the IDs of local file handles that had at least one successful write or read; closed
	 * removes the entry to log the transfer once per handle.
	 */
	private Set<String> uploadFileHandles = ConcurrentHashMap.newKeySet();
	private Set<String> downloadFileHandles = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		// Accepts exactly three or five arguments, for example "start -adminPort 9000" or "stop
		// -adminPort 9000 -logServiceName MyLog"; any other count or a wrong second argument is
		// rejected before anything starts.
		if (args == null || (args.length != 3 && args.length != 5)
				|| !(args[0].equalsIgnoreCase("start") || args[0].equalsIgnoreCase("stop")) || !args[1].equalsIgnoreCase("-adminPort")) {
			throw new IllegalArgumentException("Missing argument. Usage: SftpServer start|stop -adminPort <port>");
		}

		int port;
		try {
			port = Integer.parseInt(args[2]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid port. Usage: SftpServer start|stop -adminPort <port>");
		}

		String logServiceName = DEFAULT_LOG_SERVICE_NAME;
		if (args.length == 5) {
			if (!args[3].equalsIgnoreCase("-logServiceName")) {
				throw new IllegalArgumentException("Invalid argument. Usage: SftpServer start|stop -adminPort <port> -logServiceName <serviceName>");
			}
			logServiceName = args[4];
		}

		// The logger is set up before any branch logs, including the stop branch.
		Logger.initialize(logServiceName);
		Logger.configure(ResourceManager.getInstance().getDeployFileName("FLOW_CONF_ASFLOG_XCONF"), (String) null);

		if (args[0].equalsIgnoreCase("start")) {
			SftpLogger.instance.info("Start SFTPService.");
			SftpServer server = new SftpServer();
			// A startup failure does not end main: the admin port is still opened so the process
			// can be told to stop, and server.stop still runs in the outer finally.
			try {
				boolean startupError = false;
				try {
					server.start();
				} catch (Exception e) {
					SftpLogger.instance.error("SFTPService could not be started.", e);
					startupError = true;
				}

				// One thread serves the admin channel, since it handles a single connection at a
				// time.
				AsynchronousChannelGroup group = AsynchronousChannelGroup.withFixedThreadPool(1, Executors.defaultThreadFactory());

				try (AsynchronousServerSocketChannel serverSocketChannel = AsynchronousServerSocketChannel.open(group)) {
					// getByName(null) gives the loopback address, so the admin port only accepts
					// connections from the local host.
					serverSocketChannel.bind(new InetSocketAddress(InetAddress.getByName(null), port));

					while (true) {
						// The accept is issued before the stop request so the port is already
						// listening when a failed startup triggers it; the flag is cleared so the
						// request is sent once.
						Future<AsynchronousSocketChannel> acceptFuture = serverSocketChannel.accept();
						if (startupError) {
							sendStopRequest();
							startupError = false;
						}
						// Each admin connection gets one read; if it returns exactly four bytes
						// spelling "stop" in any case, the loop ends; any other input just closes
						// that connection and waits for the next.
						try (AsynchronousSocketChannel worker = acceptFuture.get()) {
							ByteBuffer buffer = ByteBuffer.allocate(STOP_COMMAND.length());
							Future<Integer> readResult = worker.read(buffer);
							Integer read = readResult.get();
							if (read == STOP_COMMAND.length() && new String(buffer.array()).equalsIgnoreCase(STOP_COMMAND)) {
								break;
							}
						}
					}

				} finally {
					group.shutdown();
				}

			} finally {
				// Runs whether the admin loop ended normally or by an exception, so SSHD, the
				// configuration and the AAC client are released in every case.
				server.stop();
			}
		} else if (args[0].equalsIgnoreCase("stop")) {
			// Stop mode connects to the same loopback port and writes the command the start-mode
			// loop waits for.
			try (Socket socket = new Socket(InetAddress.getByName(null), port)) {
				socket.getOutputStream().write(STOP_COMMAND.getBytes());
			}
		} else {
			throw new IllegalArgumentException("Illegal argument. Usage: SftpServer start|stop");
		}
	}

	public void start() throws Exception {
		// The configuration comes first because the flow service notifier and every later setting
		// read from it.
		_config = new SftpConfiguration();

		_flowService = new FlowServiceNotifier(_config, SftpLogger.instance);

		_aacClient = new AACClient();
		try {
			// If this sign-in fails, start stops here and no SSH server is made; main then logs
			// the error and keeps the admin port for stopping.
			_userAsu = _aacClient.getUser("/asu", getAsuPassword());
		} catch (Exception e) {
			SftpLogger.instance.error("User /asu failed to authenticate", e);
			throw e;
		}

		_sshd = SshServer.setUpDefaultServer();
		// Runs after setUpDefaultServer so DSA is added to the default signature list instead of
		// being replaced by it.
		checkAndSetDsaConfiguration();

		_sshd.setPort(_config.getPort());
		_sshd.setNioWorkers(_config.getMaximumConnections());
		// The configured timeout is in seconds and SSHD expects milliseconds; for example 300
		// becomes 300000.
		_sshd.getProperties().put(CoreModuleProperties.IDLE_TIMEOUT.getName(), _config.getIdleTimeout() * 1000);
		_sshd.getProperties().put(SftpModuleProperties.MAX_WRITEDATA_PACKET_LENGTH.getName(), SFTP_WRITE_MAX_PACKET_LENGTH);

		_fsFactory = new VirtualFileSystemFactory();
		_sshd.setFileSystemFactory(_fsFactory);

		KeyPair hostKeyPair = getHostKeyPair();
		// Ed25519 keys restored through Bouncy Castle are converted by the assembler before SSHD
		// gets them.
		if (hostKeyPair.getPrivate() instanceof BCEdDSAPrivateKey) {
			hostKeyPair = KEY_ASSEMBLER.convertEd25519Key(hostKeyPair);
		}
		_sshd.setKeyPairProvider(new MappedKeyPairProvider(hostKeyPair));

		SftpSubsystemFactory sftpSubSystemFactory = new SftpSubsystemFactory();
		sftpSubSystemFactory.addSftpEventListener(new AsteriaSftpEventListener());
		_sshd.setSubsystemFactories(Collections.singletonList(sftpSubSystemFactory));

		// PUBLICKEY installs only the key authenticator, PASSWORDANDKEY installs both and sets the
		// combined flag, and every other type installs only the password authenticator.
		if (_config.getAuthenticationType() == SftpConfiguration.AuthenticationType.PUBLICKEY
				|| _config.getAuthenticationType() == SftpConfiguration.AuthenticationType.PASSWORDANDKEY) {
			_sshd.setPublickeyAuthenticator(new SftpPublicKeyAuthenticator());
			if(_config.getAuthenticationType() == SftpConfiguration.AuthenticationType.PASSWORDANDKEY) {
				_sshd.setPasswordAuthenticator(new SftpPasswordAuthenticator());
				_requirePasswordAndPk = true;
			}
		} else {
			_sshd.setPasswordAuthenticator(new SftpPasswordAuthenticator());
		}
		ChannelListener chListener = new SftpChannelListener();
		_sshd.addChannelListener(chListener);
		SessionListener seListener = new SftpSessionListener();
		_sshd.addSessionListener(seListener);

		_sshd.start();
	}

	public void stop() throws IOException {
		SftpLogger.instance.info("Stop SFTPService.");
		// Each part is null-checked because start may have failed before making it.
		if (_sshd != null) {
			_sshd.stop();
		}
		if (_config != null) {
			_config.dispose();
		}
		if (_aacClient != null) {
			_aacClient.terminate();
		}
		SftpLogger.instance.info("SFTPService has stopped.");
	}

	class SftpPasswordAuthenticator implements PasswordAuthenticator {
		@Override
		public boolean authenticate(String username, String password, ServerSession session) {
			// A missing name or password fails at once, before the user manager is asked.
			if (username == null || password == null) {
				return false;
			}
			// The user object is handed to the user manager, and its virtual directory and home
			// directory are read after authentication succeeds.
			FtpUser user = new FtpUser();
			user.setName(username);
			user.setPassword(password);

			UserManager userManager = _config.getUserManager();
			if (!userManager.authenticate(username, password, user)) {
				SftpLogger.instance.warn("Authentication failed - " + user);
				return false;
			}

			// Write permission is recomputed on every login, so changed rights take effect at the
			// next login.
			if (!user.getVirtualDirectory().getWritePermission()) {
				_readOnlyUserSet.add(username);
			} else {
				_readOnlyUserSet.remove(username);
			}

			// the home directory is only known once the user has logged in
			_fsFactory.setUserHomeDir(username, new File(user.getHomeDirectory()).toPath());

			// The flag is set before the combined-mode check so that a public key attempt later in
			// the same session sees that the password has passed.
			session.setAttribute(ATTR_KEY_PASS_AUTH, true);

			// In combined mode this returns false until the key has also been accepted, so a
			// password alone never completes login.
			if (_requirePasswordAndPk) {
				if (session.getAttribute(ATTR_KEY_PK_AUTH) == null || !session.getAttribute(ATTR_KEY_PK_AUTH)) {
					SftpLogger.instance.info("Password authentication successful. Verifying public key ...");
					return false;
				}
			}

			return true;
		}
	}

	class SftpPublicKeyAuthenticator implements PublickeyAuthenticator {

		@Override
		public boolean authenticate(String username, PublicKey key, ServerSession session) throws AsyncAuthException {
			// The canonical name is used for the AAC lookup, while the read-only set and home
			// directory use the name the client sent.
			String canonicalUsername = _config.getUserManager().getCanonicalUserName(username);
			try {
				User ftpUser = _aacClient.getUser(_userAsu, canonicalUsername);
				if (ftpUser != null && !RoleUtil.hasFtpLoginRole(ftpUser)) {
					SftpLogger.instance.error("User " + canonicalUsername + " is not allowed to login to ftp service");
					return false;
				}

				String encodedPk = (String) ftpUser.getAttribute(SFTP_USER_PUBLIC_KEY_ATTRIBUTE);

				// A user without a stored key is refused without comparing anything.
				if (StringUtil.isEmpty(encodedPk)) {
					SftpLogger.instance.error("Public key not registered for user " + canonicalUsername);
					return false;
				}

				PublicKey userKey = key;
				boolean conversionIncomplete = false;
				// EC keys given with explicit curve parameters are converted to the named curve
				// so that their encoding can be compared with the stored key
				if (userKey instanceof BCECPublicKey) {
					BCECPublicKey ecPublicKey = (BCECPublicKey) userKey;
					ECParameterSpec spec = ecPublicKey.getParams();
					// Keys whose parameters are not a named curve spec are matched to a known
					// curve and rebuilt with Bouncy Castle's named parameters from the same point,
					// so that their encoding can match the stored one.
					if (!(ecPublicKey.getParams() instanceof ECNamedCurveSpec)) {
						ECCurves curve = ECCurves.fromCurveParameters(spec);
						if (curve == null) {
							// An unknown curve leaves the key unchanged; if it then does not
							// match, the log reports an unsupported curve instead of a
							// fingerprint.
							conversionIncomplete = true;
						} else {
							String algorithmNist = curve.getName();
							String algSec = SshPublicKeyUtil.ECDSAKeyID.getSecName(algorithmNist);
							ECNamedCurveParameterSpec paramSpec = ECNamedCurveTable.getParameterSpec(algSec);
							ECPublicKeySpec newSpec = new ECPublicKeySpec(ecPublicKey.getQ(), paramSpec);
							KeyFactory kfBc = KeyFactory.getInstance("EC", "BC");
							userKey = kfBc.generatePublic(newSpec);
						}
					}
				}

				byte[] providerUserKeyEncoding = userKey.getEncoded();
				// Success needs a byte-for-byte match between the offered key's encoding and the
				// decoded stored value.
				if (Arrays.equals(providerUserKeyEncoding, Encrypt.Base64.decode(encodedPk))) {
					if (!RoleUtil.hasFtpWriteRole(ftpUser)) {
						_readOnlyUserSet.add(username);
					} else {
						_readOnlyUserSet.remove(username);
					}

					_fsFactory.setUserHomeDir(username, new File(ftpUser.getCanonicalHomeDirectory()).toPath());

					// Only the first successful key check in a session logs, since the client may
					// offer the same key again while waiting for the password step.
					boolean doLog = false;
					if (session.getAttribute(ATTR_KEY_PK_AUTH) == null){
						doLog = true;
						session.setAttribute(ATTR_KEY_PK_AUTH, true);
					}

					// In combined mode the key alone is not enough; the client must still pass the
					// password authenticator in the same session.
					if (_requirePasswordAndPk) {
						if (session.getAttribute(ATTR_KEY_PASS_AUTH) == null || !session.getAttribute(ATTR_KEY_PASS_AUTH)) {
							if (doLog) SftpLogger.instance.info("Provided user key valid. Verifying password ...");
							return false;
						}
					}

					if (doLog) SftpLogger.instance.info("User " + canonicalUsername + " authenticated.");

					return true;
				} else if(conversionIncomplete) {
					SftpLogger.instance.warn("ECDSA curve not supported.");
				} else {
					// On a mismatch, the SHA-256 digest of the offered key's encoding is logged in
					// Base64 so the key can be identified.
					Security.addProvider(new BouncyCastleProvider());
					MessageDigest digest = MessageDigest.getInstance("SHA256");
					byte[] fingerprint = digest.digest(providerUserKeyEncoding);
					SftpLogger.instance.warn(String.format("Provided user key with fingerprint %s does not match.", Base64.getEncoder().encodeToString(fingerprint)));
				}

			} catch (Exception e) {
				SftpLogger.instance.error("User " + canonicalUsername + " failed to authenticate with public key", e);
			}

			// Every failure path, including any exception from the lookup or key conversion, ends
			// here with a refusal.
			return false;
		}
	}

	class AsteriaSftpEventListener implements SftpEventListener {

		@Override
		public void writing(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data,
				int dataOffset, int dataLen) throws IOException {
			// Checked on every write packet, so read-only status is enforced per request and not
			// only at open.
			if (_readOnlyUserSet.contains(session.getUsername())) {
				throw new AccessDeniedException(remoteHandle, null, "permission denied");
			}
		}

		@Override
		public void written(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data,
				int dataOffset, int dataLen, Throwable thrown) throws IOException {
			if (thrown == null) {
				// Only writes without an error mark the handle as an upload.
				uploadFileHandles.add(localHandle.getFileHandle());
			}
		}

		@Override
		public void read(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data,
				int dataOffset, int dataLen, int readLen, Throwable thrown) throws IOException {
			if (thrown == null) {
				downloadFileHandles.add(localHandle.getFileHandle());
			}
		}

		@Override
		public void removed(ServerSession session, Path path, boolean isDirectory, Throwable thrown) throws IOException {
			if (thrown == null) {
				SftpLogger.instance.info("File " + path.toFile().getName() + " deleted");
			}
		}

		@Override
		public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) throws IOException {
			// remove returns true only if the handle had a successful write, so a handle that was
			// opened and closed without writing is neither logged nor reported.
			if(uploadFileHandles.remove(localHandle.getFileHandle())) {
				SftpLogger.instance.info("File " + localHandle.getFile().toFile().getName() + " uploaded");
				try {
					// The user record is reloaded from AAC to build the user passed to the flow
					// service; any failure is only logged as a warning and does not fail the
					// close.
					String canonicalUsername = _config.getUserManager().getCanonicalUserName(session.getUsername());
					User aacUser = _aacClient.getUser(_userAsu, canonicalUsername);
					FtpUser ftpUser = new FtpUser();
					ftpUser.setName(session.getUsername());
					ftpUser.setEncodedPassword(aacUser.getPassword().getPassword());
					ftpUser.setHomeDirectory(aacUser.getCanonicalHomeDirectory());
					_flowService.notifyFileUpload(ftpUser, localHandle.getFile().toFile());
				} catch (Exception e) {
					SftpLogger.instance.warn("notify upload error", e);
				}
			}
			// A handle that was both written and read is logged as both uploaded and downloaded.
			if(downloadFileHandles.remove(localHandle.getFileHandle())) {
				SftpLogger.instance.info("File " + localHandle.getFile().toFile().getName() + " downloaded");
			}
		}

		@Override
		public void opening(ServerSession session, String remoteHandle, Handle localHandle) throws IOException {
			// Only file handles are checked, so read-only users can still open directories; a file
			// open is refused only when the access mask includes the full write-data bit.
			if (_readOnlyUserSet.contains(session.getUsername())) {
				if (localHandle instanceof FileHandle) {
					int access = ((FileHandle) localHandle).getAccessMask();
					if ((access & SftpConstants.ACE4_WRITE_DATA) == SftpConstants.ACE4_WRITE_DATA) {
						throw new AccessDeniedException(remoteHandle, null, "permission denied");
					}
				}
			}
		}

		@Override
		public void creating(ServerSession session, Path path, Map<String, ?> attrs) throws IOException {
			// The create, remove, move, link and attribute hooks below all refuse any change for
			// read-only users before the operation runs.
			if (_readOnlyUserSet.contains(session.getUsername())) {
				throw new AccessDeniedException(path.getFileName().toString(), null, "permission denied");
			}
		}

		@Override
		public void removing(ServerSession session, Path path, boolean isDirectory) throws IOException {
			if (_readOnlyUserSet.contains(session.getUsername())) {
				throw new AccessDeniedException(path.getFileName().toString(), null, "permission denied");
			}
		}

		@Override
		public void moving(ServerSession session, Path srcPath, Path dstPath, Collection<CopyOption> opts) throws IOException {
			if (_readOnlyUserSet.contains(session.getUsername())) {
				throw new AccessDeniedException(dstPath.getFileName().toString(), null, "permission denied");
			}
		}

		@Override
		public void linking(ServerSession session, Path source, Path target, boolean symLink) throws IOException {
			if (_readOnlyUserSet.contains(session.getUsername())) {
				throw new AccessDeniedException(source.getFileName().toString(), null, "permission denied");
			}
		}

		@Override
		public void modifyingAttributes(ServerSession session, Path path, Map<String, ?> attrs) throws IOException {
			if (_readOnlyUserSet.contains(session.getUsername())) {
				throw new AccessDeniedException(path.getFileName().toString(), null, "permission denied");
			}
		}
	}

	static class SftpChannelListener implements ChannelListener {
		@Override
		public void channelOpenFailure(Channel channel, Throwable reason) {
			// With a message only that text is logged; without one the exception itself is logged.
			if (reason.getMessage() != null) {
				SftpLogger.instance.error("Opening sftp channel failed: " + reason.getMessage());
			} else {
				SftpLogger.instance.error("Opening sftp channel failed", reason);
			}
		}
	}

	static class SftpSessionListener implements SessionListener {
		@Override
		public void sessionException(Session session, Throwable t) {
			// Session exceptions are logged at info level, with the throwable only when it has no
			// message.
			if (t.getMessage() != null) {
				SftpLogger.instance.info("Sftp service info: " + t.getMessage());
			} else {
				SftpLogger.instance.info("Sftp service info: ", t);
			}
		}
	}

	private void checkAndSetDsaConfiguration() {
		// DSA signatures are added only when the configuration allows them.
		if (_config.supportDsa()) {
			_sshd.getSignatureFactories().add(BuiltinSignatures.dsa);
		}
	}

	private KeyPair getHostKeyPair() throws IOException {
		File hostKeyFile = SftpConfiguration.getHostKeyFile();
		// If the key file already exists it is used as is; nothing here checks that it matches
		// what would be generated.
		if (!hostKeyFile.exists()) {
			// first start: the service makes its own RSA host key, without passphrase
			hostKeyFile.getParentFile().mkdirs();
			try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(hostKeyFile))) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				// The generated key pair has a 3072-bit modulus and is written as PEM through the
				// Bouncy Castle writer.
				generator.initialize(3072);
				writer.writeObject(generator.generateKeyPair());
			} catch (GeneralSecurityException e) {
				// Key generation errors are wrapped as IOException so start reports them as a
				// startup failure.
				throw new IOException("SFTP server key file could not be made.", e);
			}
			SftpLogger.instance.info("SFTP server key file " + hostKeyFile + " made.");
		}

		// Both a newly made and an existing key file are read back through the assembler with the
		// configured passphrase.
		return KEY_ASSEMBLER.restoreKeyPair(hostKeyFile, _config.getHostKeyPassphrase());
	}

	private static void sendStopRequest() {
		try {
			// Waits one second before asking to stop the service; an interrupt is logged and the
			// request is still sent.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			SftpLogger.instance.error("Stopping SFTPService interrupted.", e);
		}
		Control.stop(EXTERNAL_PROCESS_NAME);
	}

	private static Password getAsuPassword() throws ResourceNotFoundException, ResourceException, ProcessorException {
		// Reads the PASSWORD parameter of the FlowService-Engine accepter from the framework
		// resource document.
		Document doc = ResourceManager.getInstance().getResourceDocument(FLOW_SERVICE_CONF_FLOWSERVICE_IFX);
		XPathUtil xpath = XPathUtil.newInstance();
		NamespaceProviderImpl np = new NamespaceProviderImpl();
		// The prefix x is bound to the framework namespace so the XPath expression matches the
		// document's namespaced elements.
		np.addNamespace("x", "http://www.pelvonia.com/asteria/framework");
		xpath.setNamespaceProvider(np);
		String expr = "x:framework/x:processes/x:process[@id='FlowService-Engine']/x:accepter/x:param[@name='PASSWORD']";
		Node node = xpath.selectSingleNode(doc, expr);

		return new Password(((Element) node).getTextContent());
	}
}
