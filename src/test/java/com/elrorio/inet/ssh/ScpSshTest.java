package com.elrorio.inet.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrorio.SshPeer;
import com.elrorio.inet.scp.Scp;
import com.elrorio.inet.ssh.protocol.v2.marshaling.IdentificationStringCodec;
import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.sftp.Sftp;
import com.elrorio.inet.ssh.util.KeyPairAssembler;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;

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

	/** An RSA key that puttygen wrote in the SSH.com format signs verifiably. */
	@Test
	public void sshComRsaKeySigns() throws Exception {
		String key = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----\n"
			+ "Comment: \"rsa-key-20261216\"\n"
			+ "P2/56wAAAi4AAAA3aWYtbW9kbntzaWdue3JzYS1wa2NzMS1zaGExfSxlbmNyeXB0e3JzYS\n"
			+ "1wa2NzMXYyLW9hZXB9fQAAAARub25lAAAB3wAAAdsAAAARAQABAAAD/iA7xQ8GeWV0QuMX\n"
			+ "9QMjtwl8kfWg6GVOo4/putk4YGZfHFCDsV68x+Cvz7+RzL1TKmK2iScYzcvMVNUq2hbhTH\n"
			+ "zvwJuLdHdMsw1yZdWT5/Pz77ODYLL7eeaYkHg/rBvsOcXeD9ss/YWQ1EfC/6zxDvbbc+yT\n"
			+ "1wuz3vLGgzONht/RAAAEAJR2n2sYNL/j8IQJSRU5l/7E/wOYjLuY44eNevPXgzBewVRBBN\n"
			+ "jxffLJ6FkfE6Yc9gM4E60PCfXIfWQnEGKnarejitnms/lL50BksSF3vhMCTnDm94KuED4L\n"
			+ "1EQxmieWIKTF4ejRz9PfrTDkDA9P8tcabEjJCrKafpswnxlPbqcDAAAB/REetIiE9SIi6l\n"
			+ "kpuZqJ93lyrdG6umdXWWsgyCd9i7waZmptpsOSII74aAIrIMty+xdY2Czux6IWZiO6NZEK\n"
			+ "dnMAAAIAuK+4g88f3O4xObYVsdu+3ACqxGVedQyQujRpdBx6mHtpOGJTvdnzHsxocOEgxf\n"
			+ "LfbxmJ73vZTRoidiM/KSGgqQAAAgDNyj/Fz4QURZL7o+DCmaC9udKHm11Xo0uwYlO/e0Wt\n"
			+ "kjIuonIIjzDc6VYXYrTPMlO0s2B9MmGSJNw7EaXIDdnL\n"
			+ "---- END SSH2 ENCRYPTED PRIVATE KEY ----\n";
		KeyPair pair = new KeyPairAssembler().restoreKeyPair(key.getBytes(StandardCharsets.US_ASCII), "");
		byte[] data = "signed".getBytes(StandardCharsets.US_ASCII);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(data);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	/** A peer's identification line ended by a lone CR leaves the next packet's first byte to be read. */
	@Test
	public void identificationLineEndedByCrKeepsTheNextByte() throws Exception {
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("SSH-2.0-peer\r\u0000\u0000".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("peer", ((IdentificationString) new IdentificationStringCodec().read(in)).softwareVersion);
		assertEquals(2, in.available());
	}
}
