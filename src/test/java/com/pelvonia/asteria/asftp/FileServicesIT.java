/*
 * Integration tests that start the AAC framework on a fresh data folder, create one user with the
 * FTP login and write roles through its REST client, and then have that user store and fetch the
 * same bytes through two file services. The FTP test starts a second framework from the shipped
 * FTP service configuration on a free port. The SFTP test runs the SFTP server in a separate JVM
 * and stops it through its admin port. Both tests compare the read-back content, then read the
 * file straight from the user's home folder under the data folder.
 */
package com.pelvonia.asteria.asftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrorio.filetransfer.FtpTransfer;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP service (conf/ftpservice.ifx under framework.Main) and the SFTP service (SftpServer start,
 * as asmon starts it) let an AAC user with the FTP roles, served by conf/aac.ifx, put and get a file
 * in the user's home folder.
 */
public class FileServicesIT {
	/**
	 * Holds newline characters, so any line-end conversion during a transfer would show up in the
	 * string comparisons.
	 */
	private static final byte[] CONTENT = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fresh data folder under the temporary root, set before each test and shared by the services
	 * and by home().
	 */
	private File data;
	/**
	 * The running AAC framework, stopped after each test.
	 */
	private Framework aac;

	@Before
	public void startAacWithAnFtpUser() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());
		int port = Framework.freePort();
		// Starts AAC from its shipped configuration with the shipped port value swapped for a free
		// one; the REST client below talks to that same port.
		aac = Framework.start(data, "aac.ifx", Framework.shipped("aac.ifx").replace(">21384<", ">" + port + "<"), port);
		AACRestClient client = new AACRestClient("http://localhost:" + port);
		// Fetches the asu user with an empty password; that user is then the caller for creating
		// the test user and granting it both roles.
		User asu = client.getUser("/", "asu", new Password(new char[0]));
		client.createUser(asu, "/", "carol", new Password("carolpw".toCharArray()));
		// Both roles are granted before any service starts, so each test finds the user fully set
		// up.
		client.addRole(asu, "/", "carol", "asteria.FtpService.login");
		client.addRole(asu, "/", "carol", "asteria.FtpService.write");
	}

	@After
	public void stopAac() throws Exception {
		// Runs after each test, even a failed one, so each test's AAC process ends before the next
		// test makes a new data folder.
		aac.stop();
	}

	/**
	 * The user's home folder inside the data folder; the assertions read the uploaded file from
	 * here directly, not through the service.
	 */
	private File home() {
		return new File(data, "home/carol");
	}

	@Test
	public void ftpServicePutsAndGetsAFile() throws Exception {
		int port = Framework.freePort();
		// A second framework on the same data folder, with the shipped port value in the FTP
		// configuration replaced by a free one, as for AAC.
		Framework ftp = Framework.start(data, "ftpservice.ifx",
				Framework.shipped("ftpservice.ifx").replace(">21<", ">" + port + "<"), port);
		try {
			FtpTransfer client = new FtpTransfer("127.0.0.1", "carol", "carolpw", port);
			client.connect();
			// Binary mode keeps the newlines in CONTENT byte for byte, so the comparisons below
			// hold.
			client.setBinary();
			File local = tmp.newFile("up.txt");
			Files.write(local.toPath(), CONTENT);
			client.upload(local, "up.txt");
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			// Downloads into memory, so the bytes the service returns are checked apart from the
			// file on disk.
			client.download(got, "up.txt");
			client.disconnect();

			assertEquals(new String(CONTENT, StandardCharsets.UTF_8), got.toString(StandardCharsets.UTF_8));
			assertEquals(new String(CONTENT, StandardCharsets.UTF_8),
					new String(Files.readAllBytes(new File(home(), "up.txt").toPath()), StandardCharsets.UTF_8));
			// a wrong password is refused
			FtpTransfer wrong = new FtpTransfer("127.0.0.1", "carol", "wrong", port);
			try {
				wrong.connect();
				fail("a wrong password logged in");
			} catch (Exception e) {
				assertTrue(String.valueOf(e), String.valueOf(e).contains("530"));
			}
		} finally {
			// Stops the FTP framework even after a failed assertion; AAC is stopped by the @After
			// method.
			ftp.stop();
		}
	}

	@Test
	public void sftpServiceMakesItsHostKeyThenPutsAndGetsAFile() throws Exception {
		// the port of the sftpconfig.xconf inside asteria.jar (none in the data folder)
		int port = 2222;
		// A free admin port, so the stop command in the finally block reaches this very server
		// process.
		int adminPort = Framework.freePort();
		File out = new File(tmp.getRoot(), "sftp.out");
		// Runs the server in its own JVM from the install's lib jars, with the system property
		// pointing it at the test data folder; stdout and stderr go to one file that failure
		// messages quote.
		Process sftp = new ProcessBuilder(java(), "-Dasteria.data.home=" + data.getPath(), "-cp", classpath(),
				"com.pelvonia.asteria.asftp.sftpserver.SftpServer", "start", "-adminPort", String.valueOf(adminPort))
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			// Blocks until the fixed port accepts a connection or the process dies, so the key
			// file check runs only after startup.
			waitForPort(port, sftp, out);
			// The starting server is expected to have written its host key into the data folder's
			// keystore.
			assertTrue(new File(data, "data/keystore/sftpserver.key").isFile());

			SshClient ssh = SshClient.setUpDefaultClient();
			ssh.start();
			// Connecting and password authentication are each bounded by 30 seconds.
			try (ClientSession session = ssh.connect("carol", "127.0.0.1", port).verify(30000).getSession()) {
				session.addPasswordIdentity("carolpw");
				session.auth().verify(30000);
				try (SftpClient client = SftpClientFactory.instance().createSftpClient(session)) {
					// The write stream is closed before the read opens, so the upload is complete
					// when it is read back.
					try (OutputStream o = client.write("up.txt")) {
						o.write(CONTENT);
					}
					try (InputStream in = client.read("up.txt")) {
						assertEquals(new String(CONTENT, StandardCharsets.UTF_8),
								new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			} finally {
				ssh.stop();
			}
			// Besides the read-back, the file must exist with the same content in the user's home
			// folder.
			assertEquals(new String(CONTENT, StandardCharsets.UTF_8),
					new String(Files.readAllBytes(new File(home(), "up.txt").toPath()), StandardCharsets.UTF_8));
		} finally {
			// Stops the server with a second short-lived JVM through the admin port, waiting at
			// most 30 seconds; then waits up to 30 seconds for the server itself and kills it if
			// it is still running.
			new ProcessBuilder(java(), "-Dasteria.data.home=" + data.getPath(), "-cp", classpath(),
					"com.pelvonia.asteria.asftp.sftpserver.SftpServer", "stop", "-adminPort", String.valueOf(adminPort))
					.inheritIO().start().waitFor(30, TimeUnit.SECONDS);
			if (!sftp.waitFor(30, TimeUnit.SECONDS)) {
				sftp.destroyForcibly();
			}
		}
		// The captured output is read only to serve as the message of the exit-code assertion, so
		// a nonzero exit shows what the server printed.
		String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertEquals(log, 0, sftp.exitValue());
	}

	private static String java() {
		// The java launcher of the JVM running the tests, so the child process uses the same
		// runtime.
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	private static String classpath() {
		return new File(Install.HOME, "lib").getPath() + File.separator + "*";
	}

	private static void waitForPort(int port, Process process, File out) throws Exception {
		// Polls about every 300 ms for up to 60 seconds; a successful connect returns at once, and
		// try-with-resources closes the probe socket.
		long end = System.currentTimeMillis() + 60000;
		// Stops polling early once the process has exited, so a crashed server fails fast instead
		// of waiting out the minute.
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		// Reached on timeout or process exit; the server's captured output goes into the message.
		throw new AssertionError("port " + port + " not opened:\n"
				+ new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
