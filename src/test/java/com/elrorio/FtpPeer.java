/*
 * Test helper that runs an Apache FtpServer on localhost for one user whose home is the given
 * root, either as plain FTP or as FTPS with explicit or implicit TLS. The server starts in the
 * constructor and stops in close, so it fits try-with-resources. keyStore makes a self-signed
 * PKCS12 key with keytool, the constructor serves it, and trusting builds a client SSLContext that
 * accepts that certificate.
 */
package com.elrorio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** An Apache FtpServer on a free localhost port serving root to one user; plain, explicit or implicit TLS. */
public final class FtpPeer implements AutoCloseable {
	public static final String USER = "tester", PASSWORD = "s3cret";
	private final FtpServer server;
	private final Listener listener;

	/** @param keyStore null for plain FTP, else a PKCS12 file from {@link #keyStore(File)} */
	public FtpPeer(File root, File keyStore, boolean implicit) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; port() reports the port that was actually
		// bound.
		lf.setPort(0);
		if (keyStore != null) {
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keyStore);
			ssl.setKeystoreType("PKCS12");
			ssl.setKeystorePassword(PASSWORD);
			lf.setSslConfiguration(ssl.createSslConfiguration());
			// True starts TLS as soon as a client connects; false keeps the connection plain until
			// the client asks for TLS.
			lf.setImplicitSsl(implicit);
		}
		listener = lf.createListener();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.getPath());
		// WritePermission lets the user upload, overwrite and delete under the home directory.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	public int port() {
		// The constructor has already started the server, so this is the bound port rather than 0.
		return listener.getPort();
	}

	/** A self-signed server key made with the JDK's keytool; its password is {@link #PASSWORD}. */
	public static File keyStore(File dir) throws Exception {
		File ks = new File(dir, "ftps.p12");
		// Uses the keytool of the running JDK. The key and the store share PASSWORD, which is the
		// only password the constructor passes to the SSL configuration.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		// A failed keytool run fails here instead of leaving a missing or broken file for the
		// server.
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
		return ks;
	}

	/** A client context that trusts only the certificate in keyStore. */
	public static SSLContext trusting(File keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key managers mean the client sends no certificate; null randomness uses the default
		// source.
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	@Override
	public void close() {
		server.stop();
	}
}
