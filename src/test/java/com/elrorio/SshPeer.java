package com.elrorio;

import java.io.File;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** An Apache SSHD server on a free localhost port: password login, SFTP, SCP and a /bin/sh shell, files under root. */
public final class SshPeer implements AutoCloseable {
	public static final String USER = "tester", PASSWORD = "s3cret";
	private final SshServer server = SshServer.setUpDefaultServer();

	public SshPeer(File root) throws Exception {
		server.setHost("127.0.0.1");
		server.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(root.getParentFile(), "host.key").toPath());
		keys.setAlgorithm("RSA");
		server.setKeyPairProvider(keys);
		server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setCommandFactory(new ScpCommandFactory());
		// the prompt goes to stdout with "2>&1" and reads "$ " also for root
		server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "PS1='$ ' exec /bin/sh -i 2>&1"));
		server.start();
	}

	public int port() {
		return server.getPort();
	}

	@Override
	public void close() throws Exception {
		server.stop(true);
	}
}
