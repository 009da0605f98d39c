package com.elrorio.inet.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrorio.SshPeer;
import com.elrorio.inet.scp.Scp;
import com.elrorio.inet.sftp.Sftp;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScpSshTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void scpCopiesBothWays() throws Exception {
		File root = tmp.newFolder("root"), work = tmp.newFolder("work");
		File local = new File(work, "up.txt");
		Files.write(local.toPath(), "scp payload\n".getBytes(StandardCharsets.UTF_8));
		try (SshPeer peer = new SshPeer(root)) {
			Scp scp = new Scp(new SshParameters("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD));
			scp.connect();
			try {
				scp.upload(local, "/");
				assertEquals("scp payload\n", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), StandardCharsets.UTF_8));
				File back = new File(work, "back.txt");
				scp.download("/up.txt", back);
				assertEquals("scp payload\n", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
			} finally {
				scp.disconnect();
			}
		}
	}

	@Test(timeout = 60000)
	public void sshRunsACommandAndReadsItsOutput() throws Exception {
		try (SshPeer peer = new SshPeer(tmp.newFolder("root"))) {
			SshSession session = new SshSession("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD);
			session.connect(20000); // waits for the shell's "$ " prompt
			try {
				// the command as typed reads "sum=$((6*7))": only the shell's output has "sum=42"
				String out = session.send("echo sum=$((6*7))", 20000);
				assertTrue(out, out.contains("sum=42"));
			} finally {
				session.disconnect();
			}
		}
	}

	@Test(timeout = 60000)
	public void sftpDownloadsANestedDirectory() throws Exception {
		File root = tmp.newFolder("root"), work = tmp.newFolder("work");
		File c = new File(root, "a/b/c");
		c.mkdirs();
		Files.write(new File(root, "a/b/f.txt").toPath(), "f\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(c, "g.txt").toPath(), "g\n".getBytes(StandardCharsets.UTF_8));
		try (SshPeer peer = new SshPeer(root)) {
			Sftp sftp = new Sftp(new SshParameters("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD), work);
			sftp.connect();
			try {
				// "a/b" lands in work/b, not in work/a/b
				sftp.downloadDir("a/b", 0, 0, 0);
			} finally {
				sftp.disconnect();
			}
		}
		assertEquals("f\n", new String(Files.readAllBytes(new File(work, "b/f.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("g\n", new String(Files.readAllBytes(new File(work, "b/c/g.txt").toPath()), StandardCharsets.UTF_8));
	}

}
