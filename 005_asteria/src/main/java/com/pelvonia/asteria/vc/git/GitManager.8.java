package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;
import com.pelvonia.ipex.stream.OutputStreamByStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.sshd.KeyPasswordProvider;
import org.eclipse.jgit.transport.sshd.ProxyData;
import org.eclipse.jgit.transport.sshd.ProxyDataFactory;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;
import org.eclipse.jgit.transport.sshd.SshdSessionFactoryBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GitManager implements VersionControlManager {

	private static final LoggerByResource log = new LoggerByResource("com.pelvonia.asteria.vc.VersionControl",
			new MessageFormatByResource("VCTL",
					ResourceBundle.getBundle(VersionControlInfoResourceBundle.class.getName())));

	private String _gitUrl;
	private String _gitBranch;
	private static final String GIT_LOCK_FILE_SUFFIX = String.format("_vc%s", ".$$$");
	private static Map<String, Set<String>> GITREPO_HOMEFOLDER_MAP = new HashMap<>();
	private static long GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = -1;

	/**
	 * Returns the items of fiList2 whose relative path also occurs in fiList1, in fiList2's order;
	 * duplicates in fiList2 are kept.
	 */
	private List<FileInfo> createCommonItemsList(List<FileInfo> fiList1, List<FileInfo> fiList2) {
		List<FileInfo> ret = new ArrayList<>();
		List<String> fiList1Names = new ArrayList<>();
		for (FileInfo fi : fiList1) {
			fiList1Names.add(fi.getRelativePath());
		}
		for (FileInfo fi : fiList2) {
			if (fiList1Names.contains(fi.getRelativePath()))
				ret.add(fi);
		}
		return ret;
	}

	private String getLockUri() {
		// url:branch
		String gitLockUri = null;
		// The lock key is "url:branch", or just the URL when no branch is set.
		if (StringUtil.isEmpty(_gitBranch)) {
			gitLockUri = _gitUrl;
		} else {
			gitLockUri = String.format("%s:%s", _gitUrl, _gitBranch);
		}
		return gitLockUri;
	}

	private static String getLockFileName(String relFilePath) {
		// For example, "a/b.xml" gives "a/b.xml_vc.$$$".
		return String.format("%s%s", relFilePath, GIT_LOCK_FILE_SUFFIX);
	}

	private static String getRepoMapFileName() {
		StringBuilder sb = new StringBuilder(128);
		sb.append(PathManager.getSystemDataPath()).append(PathManager.separator).append("vc")
				.append(PathManager.separator).append("rM");
		return sb.toString();
	}

	/**
	 * if more than one home folder using same remote repository, try to delete this
	 * lock file from other home folders also
	 * 
	 * @param relFilePath
	 * @param gitLockUri
	 * @param homeDir
	 */
	private static void deleteLockfileFromRemote(String relFilePath, String gitLockUri, File homeDir)
			throws VersionControlException, IOException {
		Set<String> conHomes = GITREPO_HOMEFOLDER_MAP.get(gitLockUri);
		// Nothing to do unless at least one other home shares the same lock key. The caller's own
		// home is skipped, and a failed delete aborts with IOException.
		if (conHomes != null && conHomes.size() > 1) {
			for (String conHome : conHomes) {
				if (conHome.equals(homeDir.getAbsolutePath())) {
					continue;
				}
				File lockFile = new File(conHome, relFilePath);
				if (lockFile.exists()) {
					if (!lockFile.delete())
						throw new IOException("Could not delete remote lock file " + lockFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * If a work home folder is deleted, deletes also its user lock files from other
	 * folders and removes the folder from the map
	 * 
	 * @param homeFolder
	 * @param userName
	 * @param gitLockUri
	 */
	public static void deleteUser(File homeFolder, String userName, String gitLockUri) {
		try {
			// useVC=false runs only the removal step. Failures are logged, not thrown.
			updateRepoMap(false, userName, gitLockUri, null, homeFolder);
		} catch (VersionControlException e) {
			log.warn(String.format("Could not delete Git user files: %s", e.getMessage()));
		}
	}

	/**
	 * Updates repository home folder map. Locks the underlying map file until the
	 * update is completed.
	 * 
	 * @param useVC      Whether to use VC or not. If true, adds user home folder to
	 *                   newLockUri list. If false, removes user home folder from
	 *                   oldLockUri list.
	 * @param userName   User whose lock files are removed from other home folders.
	 * @param oldLockUri User's old git repository url.
	 * @param newLockUri User's new git repository url.
	 * @param homeFolder User home folder.
	 * @throws VersionControlException
	 */
	public static synchronized void updateRepoMap(Boolean useVC, String userName, String oldLockUri, String newLockUri,
			File homeFolder) throws VersionControlException {
		File repoMapFile = new File(getRepoMapFileName());
		File parent = repoMapFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The file lock keeps other processes out while the map is read, changed and written. The
		// method's synchronized lock does the same for threads in this JVM.
		try (RandomAccessFile raf = new RandomAccessFile(repoMapFile, "rw");
				FileChannel channel = raf.getChannel();
				FileLock lock = channel.lock();) {
			// The map is re-read only when the file is newer than the copy in memory; a missing or
			// empty file counts as current, so the in-memory map is kept.
			if (!isRepoMapUptodate()) {
				// static repo is initiated here for first time
				InputStream is = Channels.newInputStream(channel);
				byte[] content = IOUtils.toByteArray(is);
				initRepoMap(new ByteArrayInputStream(content), repoMapFile.lastModified());
				// Rewind after reading so the new map is written from the start of the file.
				channel.position(0);
			}
			// remove old data
			if (!StringUtil.isEmpty(oldLockUri)) {
				// The old entry is dropped when the URI changes or VC is switched off; a null
				// useVC counts as off.
				if (!oldLockUri.equals(newLockUri) || useVC == null || !useVC) {
					Set<String> homeFolderList = GITREPO_HOMEFOLDER_MAP.get(oldLockUri);
					if (homeFolderList != null) {
						// remove lock files, then remove from map
						removeObsoleteLocks(homeFolder, userName, oldLockUri);
						homeFolderList.remove(homeFolder.getAbsolutePath());
						if (homeFolderList.isEmpty()) {
							GITREPO_HOMEFOLDER_MAP.remove(oldLockUri);
						}
					}
				}
			}
			if (useVC != null && useVC && !StringUtil.isEmpty(newLockUri)) {
				Set<String> otherUserHomes = GITREPO_HOMEFOLDER_MAP.get(newLockUri);
				String newHomePath = homeFolder.getAbsolutePath();
				// A home joining a key that other homes already use first gets one existing home's
				// lock files, so it sees the current locks.
				if (otherUserHomes != null && !otherUserHomes.contains(newHomePath)) {
					// copy only single homefolder lock files
					for (String otherHome : otherUserHomes) {
						initLockFiles(homeFolder, new File(otherHome));
						break;
					}
					otherUserHomes.add(newHomePath);
				} else {
					// Covers a key with no homes yet and a home already listed; adding to the set
					// again changes nothing.
					GITREPO_HOMEFOLDER_MAP.computeIfAbsent(newLockUri, key -> new HashSet<>()).add(newHomePath);
				}
			}

			// write stuff
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeRepoMap(bos);
			OutputStream os = Channels.newOutputStream(channel);
			byte[] fileContent = bos.toByteArray();
			os.write(fileContent);
			channel.truncate(((long) fileContent.length));
			GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = repoMapFile.lastModified();
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	private static void initLockFiles(File homeFolder, File otherUserHome) throws IOException {
		// Walks the whole tree, skipping the .git subtree and directories; only files ending in
		// the lock suffix are copied, keeping their relative path.
		Iterator<Path> fileStreamIter = Files.walk(otherUserHome.toPath(), Integer.MAX_VALUE)
				.filter(candidate -> !candidate.startsWith(new File(otherUserHome, ".git").toPath())
						&& candidate.getFileName().toString().endsWith(GIT_LOCK_FILE_SUFFIX)
						&& !Files.isDirectory(candidate))
				.iterator();

		while (fileStreamIter.hasNext()) {
			Path lockFilePath = fileStreamIter.next();
			String relFilePath = FileUtil
					.normalizeSeparator(FileUtil.getRelativePath(otherUserHome, lockFilePath.toFile()));
			Files.copy(lockFilePath, new File(homeFolder, relFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void removeObsoleteLocks(File homeFolder, String userName, String gitLockUri)
			throws VersionControlException, IOException {
		Iterator<Path> fileStreamIter = Files.walk(homeFolder.toPath(), Integer.MAX_VALUE)
				.filter(candidate -> !candidate.startsWith(new File(homeFolder, ".git").toPath())
						&& candidate.getFileName().toString().endsWith(GIT_LOCK_FILE_SUFFIX)
						&& !Files.isDirectory(candidate))
				.iterator();

		while (fileStreamIter.hasNext()) {
			File lockFile = fileStreamIter.next().toFile();
			String relFilePath = FileUtil.normalizeSeparator(FileUtil.getRelativePath(homeFolder, lockFile));
			try {
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), "utf-8").split("\r\n", 2);
				// A lock file is the user name, CRLF, then a message. Copies in other homes are
				// deleted only for this user's locks, but the file in this home is deleted
				// whatever its owner.
				if (userNameAndMsg != null && userNameAndMsg.length > 1 && userName.equals(userNameAndMsg[0])) {
					deleteLockfileFromRemote(relFilePath, gitLockUri, homeFolder);
				}
				boolean success = lockFile.delete();
				if (!success) {
					log.warn(String.format("Could not delete lock file %s.",
							FileUtil.normalizeSeparator(FileUtil.getRelativePath(homeFolder, lockFile))));
				}
			} catch (IOException e) {
				// relFilePath always ends with the suffix, so the index is found; the versioned
				// path is the part before it.
				String versionedFile = relFilePath.substring(0, relFilePath.indexOf(GIT_LOCK_FILE_SUFFIX));
				log.warn(String.format("Could not unlock file %s: %s", versionedFile, e.getMessage()));
			}
		}
	}

	private static void initRepoMap(InputStream is, long lastModified) throws IOException, VersionControlException {
		// Replaces the map as a whole. Repos with an empty url or without any non-empty conHome
		// are left out.
		GITREPO_HOMEFOLDER_MAP = new HashMap<>();

		DOMUtil dom = DOMUtil.newInstance();
		try {
			Document doc = dom.parse(is);
			Element root = doc.getDocumentElement();
			NodeList repoNodes = root.getElementsByTagName("repo");
			for (int i = 0; i < repoNodes.getLength(); i++) {
				Node repoNode = repoNodes.item(i);
				if (repoNode.getNodeType() == Node.ELEMENT_NODE) {
					Element repoElem = (Element) repoNode;
					String lockUri = repoElem.getAttribute("url");
					if (!StringUtil.isEmpty(lockUri)) {
						NodeList homes = repoElem.getElementsByTagName("conHome");
						Set<String> conHomeFolders = new HashSet<>();
						for (int j = 0; j < homes.getLength(); j++) {
							Node conHomeNode = homes.item(j);
							String homePath = conHomeNode.getTextContent();
							if (!StringUtil.isEmpty(homePath)) {
								conHomeFolders.add(homePath);
							}
						}
						if (!conHomeFolders.isEmpty()) {
							GITREPO_HOMEFOLDER_MAP.put(lockUri, conHomeFolders);
						}
					}
				}
			}
			GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = lastModified;
		} catch (ProcessorException e) {
			throw new VersionControlException(e);
		}
	}

	private static void writeRepoMap(OutputStream os) throws VersionControlException {
		if (GITREPO_HOMEFOLDER_MAP != null) {
			DOMUtil dom = DOMUtil.newInstance();
			Document doc = dom.createDocument();
			// create root element
			Element root = doc.createElement("repoList");
			doc.appendChild(root);
			for (String lockUri : GITREPO_HOMEFOLDER_MAP.keySet()) {
				Element repo = doc.createElement("repo");
				repo.setAttribute("url", lockUri);
				for (String homeFolder : GITREPO_HOMEFOLDER_MAP.get(lockUri)) {
					Element conHome = doc.createElement("conHome");
					DOMUtil.setChildText(conHome, homeFolder);
					repo.appendChild(conHome);
				}
				root.appendChild(repo);
			}
			try {
				try {
					XMLWriter writer = new XMLWriter(new OutputStreamByStream(os));
					writer.setIndent(true);
					writer.write(doc);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				throw new VersionControlException(e);
			}
		}
	}

	private static boolean isRepoMapUptodate() {
		boolean uptodate = true;
		File repoMapFile = new File(getRepoMapFileName());
		if (repoMapFile.exists() && repoMapFile.length() > 0) {
			if (GITREPO_HOMEFOLDER_MAP != null) {
				if (GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED < repoMapFile.lastModified()) {
					uptodate = false;
				}
			} else {
				uptodate = false;
			}
		}
		return uptodate;
	}

	private static class JavaPasswordAuthenticator extends Authenticator {
		private static JavaPasswordAuthenticator _instance = null;
		private static Map<String, String[]> PROXYHOSTS = new HashMap<String, String[]>();;

		protected static void addProxyHost(String host, String username, String password) {
			PROXYHOSTS.put(host, new String[] { username, password });
			// The first registered host installs this as the JVM-wide default; removing the last
			// host clears the default again.
			if (_instance == null) {
				_instance = new JavaPasswordAuthenticator();
				Authenticator.setDefault(_instance);
			}
		}

		protected static void removeProxyHost(String host) {
			PROXYHOSTS.remove(host);
			if (PROXYHOSTS.isEmpty() && _instance != null) {
				Authenticator.setDefault(null);
				_instance = null;
			}
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			String host = super.getRequestingHost();
			// Hosts not registered get null, so no credentials are supplied.
			if (PROXYHOSTS.containsKey(host)) {
				String[] userNamePw = PROXYHOSTS.get(host);
				return new PasswordAuthentication(userNamePw[0], userNamePw[1].toCharArray());
			}
			return null;
		}
	}

	private static class JavaProxySelector extends ProxySelector {
		/**
		 * Captured once when the class loads, so it is reused for unmatched URIs and restored when
		 * the last host is removed.
		 */
		private static final ProxySelector PROXY_DELEGATE = ProxySelector.getDefault();
		private static JavaProxySelector _instance = null;
		private static Map<String, String> PROXYHOSTS = new HashMap<String, String>();;
		private static Map<String, Integer> PROXYPORTS = new HashMap<String, Integer>();

		protected static void addProxyHost(String gitHost, String proxyHost, int port) {
			PROXYHOSTS.put(gitHost, proxyHost);
			PROXYPORTS.put(gitHost, port);
			if (_instance == null) {
				_instance = new JavaProxySelector();
				ProxySelector.setDefault(_instance);
			}
		}

		protected static void removeProxyHost(String gitHost) {
			PROXYHOSTS.remove(gitHost);
			PROXYPORTS.remove(gitHost);
			if (PROXYHOSTS.isEmpty() && _instance != null) {
				ProxySelector.setDefault(PROXY_DELEGATE);
				_instance = null;
			}
		}

		@Override
		public List<Proxy> select(URI uri) {
			String uriString = uri.toString();
			for (String gitHost : PROXYHOSTS.keySet()) {
				// Matches by substring of the lower-cased URI, so a gitHost with upper-case
				// letters never matches.
				if (uriString.toLowerCase().contains(gitHost)) {
					return Arrays.asList(new Proxy(Proxy.Type.HTTP,
							InetSocketAddress.createUnresolved(PROXYHOSTS.get(gitHost), PROXYPORTS.get(gitHost))));
				}
			}
			// With no prior default selector, unmatched URIs connect directly.
			return PROXY_DELEGATE == null ? Arrays.asList(Proxy.NO_PROXY) : PROXY_DELEGATE.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioe) {
			// Failures are only printed; the selector keeps returning the same proxy.
			if (ioe != null)
				ioe.printStackTrace();
		}
	}

	public static class GitAuthenticator {
		private boolean _isSSH;
		private String _username;
		private String _password;
		private File _sshKeyFile;
		private String _passphrase;
		private String[] _fingerprints;
		private SshdSessionFactory _sshSessionFactory;

		public GitAuthenticator(String username, String password) {
			_isSSH = false;
			_username = username;
			_password = password;
		}

		public GitAuthenticator(File sshKeyFile, String passphrase, String[] fingerprints) {
			_isSSH = true;
			_sshKeyFile = sshKeyFile;
			_passphrase = passphrase;
			_fingerprints = fingerprints;
		}

		protected void init(String gitHost, String proxyHost, int proxyPort, String proxyUsername,
				String proxyPassword) throws VersionControlException {
			// Only SSH needs setup; password access is configured per command in authenticate.
			if (_isSSH) {
				final SshdSessionFactoryBuilder builder = new SshdSessionFactoryBuilder();
				// set home and ssh directory to nonexistent folders to avoid jGit from using
				// system user ssh keys and known_hosts, eg. /home/user/.ssh/id_rsa
				builder.setHomeDirectory(new File(""));
				builder.setSshDirectory(new File(""));
				// Only the configured key file is offered as an identity.
				builder.setDefaultIdentities(fileSystem -> Arrays.asList(_sshKeyFile.toPath()));
				GitServerKeyDatabase keyDB = new GitServerKeyDatabase();
				for (String fingerprint : _fingerprints) {
					keyDB.addFingerprint(fingerprint);
				}
				// Server host keys are checked only against the configured fingerprints.
				builder.setServerKeyDatabase((homeDir, sshDir) -> keyDB);
				builder.setKeyPasswordProvider(
						fileSystem -> new KeyPasswordProvider() {

							public void setAttempts(int maxNumberOfAttempts) {
							}

							public boolean keyLoaded(URIish uri, int attempt, Exception error)
									throws IOException, GeneralSecurityException {
								// Returning false means no retry after a failed key load.
								return false;
							}

							public char[] getPassphrase(URIish uri, int attempt) throws IOException {
								return _passphrase.toCharArray();
							}
						});
				if (!StringUtil.isEmpty(proxyHost) && !StringUtil.isEmpty(gitHost)) {
					builder.setProxyDataFactory(new ProxyDataFactory() {
						public ProxyData get(InetSocketAddress remoteAddress) {
							// The proxy is used only for remote addresses whose text contains
							// gitHost; other addresses get null.
							if (remoteAddress.toString().toLowerCase().contains(gitHost)) {
								return new ProxyData(
										new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)),
										proxyUsername, proxyPassword.toCharArray());
							}
							return null;
						}
					});
				}
				_sshSessionFactory = builder.build(null);
			}
		}

		protected void authenticate(TransportCommand<?, ?> command) throws VersionControlException {
			if (_isSSH) {
				command.setTransportConfigCallback(transport -> {
					// With SSH configured, any other transport is rejected instead of connecting
					// without the key.
					if (!(transport instanceof SshTransport)) {
						throw new SshNotExceptedException();
					}
					SshTransport sshTransport = (SshTransport) transport;
					sshTransport.setSshSessionFactory(_sshSessionFactory);
				});
			} else {
				// Non-SSH commands send the username and password through JGit's credentials
				// provider.
				command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(_username, _password));
			}
		}
	}
}
