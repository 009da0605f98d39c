package com.elrorio.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrorio.FtpPeer;
import com.elrorio.inet.ftp.Ftp;
import com.elrorio.inet.ftps.Ftps;
import com.elrorio.inet.ftps.FtpsCertificateVerifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpTransfersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void ftp() throws Exception {
		File root = tmp.newFolder("root");
		try (FtpPeer peer = new FtpPeer(root, null, false)) {
			RoundTrip.run(new FtpTransfer("127.0.0.1", FtpPeer.USER, FtpPeer.PASSWORD, peer.port()), root, tmp.newFolder("work"));
		}
	}

	/** With no mode set, the server is in binary type after the login and an upload keeps a file's bytes. */
	@Test(timeout = 60000)
	public void ftpUploadIsBinaryByDefault() throws Exception {
		File root = tmp.newFolder("root");
		File local = tmp.newFile("data.bin");
		byte[] data = {'a', '\n', 'b', '\r', '\n', 0, (byte) 0xff};
		Files.write(local.toPath(), data);
		try (FtpPeer peer = new FtpPeer(root, null, false)) {
			Ftp ftp = new Ftp("127.0.0.1", FtpPeer.USER, FtpPeer.PASSWORD, peer.port());
			ftp.connect();
			try {
				ftp.upload(local, "a.bin");
			} finally {
				ftp.disconnect();
			}
			// the flow components' client
			com.pelvonia.asteria.util.inet.ftp.Ftp flowFtp = new com.pelvonia.asteria.util.inet.ftp.Ftp("127.0.0.1", FtpPeer.USER, FtpPeer.PASSWORD, peer.port());
			flowFtp.connect();
			try {
				flowFtp.upload(local, "b.bin");
			} finally {
				flowFtp.disconnect();
			}
		}
		assertArrayEquals(data, Files.readAllBytes(new File(root, "a.bin").toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(root, "b.bin").toPath()));
	}

	@Test(timeout = 60000)
	public void ftpsExplicit() throws Exception {
		secure(false);
	}

	@Test(timeout = 60000)
	public void ftpsImplicit() throws Exception {
		secure(true);
	}

	/**
	 * The round trip over FTPS (implicit: FtpsImplicitTransfer to a peer that speaks TLS from the connect on): the
	 * peer's self-signed certificate is trusted through the client's SSL context, then checked by a verifier.
	 */
	private void secure(boolean implicit) throws Exception {
		File root = tmp.newFolder("root");
		File keyStore = FtpPeer.keyStore(tmp.getRoot());
		try (FtpPeer peer = new FtpPeer(root, keyStore, implicit)) {
			FtpsTransfer ft = implicit ? new FtpsImplicitTransfer("127.0.0.1", FtpPeer.USER, FtpPeer.PASSWORD, peer.port())
					: new FtpsTransfer("127.0.0.1", FtpPeer.USER, FtpPeer.PASSWORD, peer.port());
			((Ftps) ft.getImplementation()).setContext(FtpPeer.trusting(keyStore));
			// the handshake the verifier looks at already keeps to the enabled cipher suites
			((Ftps) ft.getImplementation()).setEnabledCiphers(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
			Verifier verifier = new Verifier();
			ft.addFtpsCertificateVerifier(verifier);
			RoundTrip.run(ft, root, tmp.newFolder("work"));
			assertTrue(verifier.authorized());
			assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", verifier.cipherSuite);
			threadedFolders(ft);
		}
	}

	/** A folder tree up and back on three threads: each worker's connection takes the caller's TLS settings. */
	private void threadedFolders(FtpsTransfer ft) throws Exception {
		File up = tmp.newFolder("up");
		Files.write(new File(up, "a.txt").toPath(), RoundTrip.TEXT.getBytes(StandardCharsets.UTF_8));
		byte[] data = new byte[70000];
		new Random(1).nextBytes(data);
		assertTrue(new File(up, "sub/deeper").mkdirs());
		Files.write(new File(up, "sub/b.bin").toPath(), data);
		Files.write(new File(up, "sub/deeper/c.txt").toPath(), RoundTrip.TEXT.getBytes(StandardCharsets.UTF_8));
		File down = tmp.newFolder("down");
		ft.connect();
		try {
			ft.setBinary();
			ft.uploadDir(up, 0, false, null, 3);
			ft.setLocalDir(down);
			ft.downloadDir("up", 0, false, 3);
		} finally {
			ft.disconnect();
		}
		assertEquals(RoundTrip.TEXT, RoundTrip.read(new File(down, "up/a.txt")));
		assertArrayEquals(data, Files.readAllBytes(new File(down, "up/sub/b.bin").toPath()));
		assertEquals(RoundTrip.TEXT, RoundTrip.read(new File(down, "up/sub/deeper/c.txt")));
	}

	/** Accepts the test's self-signed certificate for CN=localhost. */
	static final class Verifier implements FtpsCertificateVerifier {
		private volatile boolean ok;
		volatile String cipherSuite;

		public boolean authorized() {
			return ok;
		}

		public void verify(SSLSession session) {
			cipherSuite = session.getCipherSuite();
			try {
				ok = session.getPeerPrincipal().getName().equals("CN=localhost");
			} catch (SSLPeerUnverifiedException e) {
				ok = false;
			}
		}
	}
}
