/*
 * Integration tests for the S/MIME sign, verify, encrypt, decrypt and mail components running in
 * compiled flows. keys runs once before all tests. It creates an RSA CA and two end-entity
 * certificates issued by it, writes JKS stores into the engine home's keystore directory, and
 * stores each store's password as an attribute of the super user. The components then find
 * certificates by partner name. flow and comp build flows whose start and components output MIME.
 * The mail test adds an SMTP connection, sends through a GreenMail server, then passes the
 * received raw message through decrypt and verify.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import static com.pelvonia.asteria.flowlibrary2.component.Components.assertCode;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.generic.admin.AdminException;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.flowlibrary2.component.smime.SimpleSmimeMailComponent;
import com.pelvonia.asteria.flowlibrary2.component.smime.SmimeDecryptComponent;
import com.pelvonia.asteria.flowlibrary2.component.smime.SmimeEncryptComponent;
import com.pelvonia.asteria.flowlibrary2.component.smime.SmimeSignComponent;
import com.pelvonia.asteria.flowlibrary2.component.smime.SmimeVerifyComponent;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S/MIME components (part 013) in flows run by the engine, with a CA, a signer and a recipient
 * that the test makes and keeps in the owner's key stores.
 */
public class SmimeComponentsIT {
	/**
	 * A minimal MIME entity: one header, a CRLF blank line, then the body text that the tests
	 * search for.
	 */
	private static final String MESSAGE = "Content-Type: text/plain; charset=us-ascii\r\n\r\nhello secure world\r\n";
	private static int count;

	@BeforeClass
	public static void keys() throws Exception {
		// start returns the engine home directory, under which the key stores are written.
		File home = FlowRunner.start();
		FlowRunner.register("SMIMESign", SmimeSignComponent.class);
		FlowRunner.register("SMIMEVerify", SmimeVerifyComponent.class);
		FlowRunner.register("SMIMEEncrypt", SmimeEncryptComponent.class);
		FlowRunner.register("SMIMEDecrypt", SmimeDecryptComponent.class);
		// A single 2048-bit RSA generator produces the CA, alice and bob key pairs.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair ca = gen.generateKeyPair();
		// Self-signed: the subject equals the issuer, the certificate is signed with its own
		// private key, and the CA flag is true.
		X509Certificate caCert = cert("CN=Test CA", ca, "CN=Test CA", ca.getPrivate(), true);
		File dir = new File(home, "keystore");
		dir.mkdirs();
		KeyStore partners = store();
		for (String name : new String[] {"alice", "bob"}) {
			KeyPair kp = gen.generateKeyPair();
			// The subject includes an E= email part matching the From and To addresses used in the
			// mail test.
			X509Certificate c = cert("CN=" + name + ",E=" + name + "@example.com", kp, "CN=Test CA", ca.getPrivate(), false);
			KeyStore mine = store();
			// The chain runs leaf first, then the CA; the key is protected by "<name>-key" under
			// alias "type_cert".
			mine.setKeyEntry("type_cert", kp.getPrivate(), (name + "-key").toCharArray(), new Certificate[] {c, caCert});
			// The file name is the name with no separator, such as alicemy_cert.store, protected
			// by "alice-store".
			save(mine, new File(dir, name + "my_cert.store"), name + "-store");
			// The partner store holds certificates only, under the names alice and bob, so asking
			// for carol finds nothing.
			partners.setCertificateEntry(name, c);
			// Both attribute keys carry the partner name as prefix, one for the store password and
			// one for the private key password.
			attribute(name + "my_keystore_password", name + "-store");
			attribute(name + "my_keystore_privatekey_password", name + "-key");
		}
		save(partners, new File(dir, "partner_cert.store"), "partners");
		attribute("partner_store_password", "partners");
		// The CA certificate goes in its own store, partner_ca.store, protected by "cas".
		KeyStore cas = store();
		cas.setCertificateEntry("ca", caCert);
		save(cas, new File(dir, "partner_ca.store"), "cas");
		attribute("partner_castore_password", "cas");
	}

	/**
	 * The serial adds the subject's hash to the current time, so certificates made in the same
	 * millisecond differ. Validity runs from 3,600,000 ms (one hour) before now to 86,400,000 ms
	 * (one day) after. The basic constraints extension is marked critical.
	 */
	private static X509Certificate cert(String subject, KeyPair kp, String issuer, PrivateKey signer, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now + subject.hashCode()),
				new Date(now - 3600_000L), new Date(now + 86400_000L), new X500Name(subject), kp.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	private static KeyStore store() throws Exception {
		// Loading with a null stream creates an empty store; a KeyStore must be loaded before
		// entries are set.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		return ks;
	}

	private static void save(KeyStore ks, File f, String password) throws Exception {
		try (OutputStream os = new FileOutputStream(f)) {
			ks.store(os, password.toCharArray());
		}
	}

	/** The key store passwords are attributes of the flow's owner, as the key store tools keep them. */
	private static void attribute(String key, String value) throws Exception {
		// The attribute is filed under the super user's group name and user name.
		User u = FlowEngine.getSuperUser();
		FlowEngine.getAACClient().setAttribute(u, u.getGroup().getName(), u.getName(), key, value);
	}

	private static Project flow(String... components) throws Exception {
		return FlowRunner.compile("Smime" + (++count), FlowRunner.chain("Main", FlowRunner.output("MIME"), components));
	}

	/**
	 * Takes name/value pairs only; a trailing unpaired argument is ignored by the loop, and the
	 * MIME output is always appended.
	 */
	private static String comp(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">");
		for (int i = 0; i + 1 < props.length; i += 2) {
			sb.append("<Property name=\"" + props[i] + "\">" + props[i + 1] + "</Property>");
		}
		return sb.append(FlowRunner.output("MIME")).append("</Component>").toString();
	}

	@Test
	public void signThenVerify() throws Exception {
		String sign = comp("SMIMESign", "SignerCert", "alice", "SignatureAlgorithm", "SHA1/RSA", "SignatureType", "multipart/signed");
		String signed = FlowRunner.text(FlowRunner.run(flow(sign), "Main", MESSAGE, null));
		assertTrue(signed, signed.contains("multipart/signed") && signed.contains("hello secure world") && signed.contains("application/pkcs7-signature"));
		// Sign and verify run in one flow; the verified output keeps the text but no longer
		// contains the signature part.
		String verified = FlowRunner.text(FlowRunner.run(flow(sign, comp("SMIMEVerify")), "Main", MESSAGE, null));
		assertTrue(verified, verified.contains("hello secure world") && !verified.contains("pkcs7-signature"));
		// a part that carries no signature is refused
		assertCode("101", FlowRunner.failure(flow(comp("SMIMEVerify")), "Main", MESSAGE, null));
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		String encrypt = comp("SMIMEEncrypt", "RecipientCert", "bob", "EncryptAlgorithm", "3DES");
		String encrypted = FlowRunner.text(FlowRunner.run(flow(encrypt), "Main", MESSAGE, null));
		assertTrue(encrypted, encrypted.contains("application/pkcs7-mime"));
		// The plain text is absent, which shows the body was encrypted.
		assertFalse(encrypted.contains("hello secure world"));
		String decrypted = FlowRunner.text(FlowRunner.run(flow(encrypt, comp("SMIMEDecrypt", "RecipientCert", "bob")), "Main", MESSAGE, null));
		assertTrue(decrypted, decrypted.contains("hello secure world"));
		// no certificate of that partner
		assertCode("17", FlowRunner.failure(flow(comp("SMIMEEncrypt", "RecipientCert", "carol", "EncryptAlgorithm", "3DES")), "Main", MESSAGE, null));
	}

	/** The key stores' manager reports a wrong store password with its PKI message (pkiadmin.xmsg). */
	@Test
	public void aWrongStorePasswordGivesThePkiMessage() throws Exception {
		try {
			// fail runs only if existPartner returns without throwing, when given a store password
			// that does not match.
			new HomeUserManager(FlowEngine.getSuperUser()).existPartner("wrong", "alice");
			fail();
		} catch (AdminException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The key or certificate store could not be used.["));
		}
	}

	/** Adds an SMTP connection to the owner's connection file and waits until the engine has read it. */
	private static void smtpConnection(String name, int port) throws Exception {
		// Creates an empty Definition document when the file is absent; the new Struct goes just
		// before the closing tag, so repeated calls append connections.
		File main = new File(FlowRunner.start(), "_connections/asconnections.xconf");
		main.getParentFile().mkdirs();
		String text = main.exists() ? Files.readString(main.toPath())
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">\n</Definition>\n";
		Files.writeString(main.toPath(), text.replace("</Definition>", " <Struct type=\"SMTPConnection\" name=\"" + name + "\">"
				+ "<Property name=\"protocol\">smtp</Property><Property name=\"host\">127.0.0.1</Property>"
				+ "<Property name=\"port\">" + port + "</Property><Property name=\"auth\">false</Property><Property name=\"timeout\">30000</Property></Struct>\n</Definition>"));
		// Polls every 200 ms for up to 7 seconds until the connection manager reports the
		// connection, and returns either way.
		long end = System.currentTimeMillis() + 7000;
		while (!FlowEngine.getConnectionManager(FlowEngine.getSuperUser()).exists("SMTPConnection", name) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	@Test
	public void smimeMailSignedAndEncrypted() throws Exception {
		// Registered here rather than in keys, so only this test adds the mail component.
		FlowRunner.register("SimpleSMIMEMail", SimpleSmimeMailComponent.class);
		// A dynamic port avoids clashing with any fixed SMTP port.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			// Putting the port in the name gives each run its own connection entry.
			String name = "smtp_h11c_" + mail.getSmtp().getPort();
			smtpConnection(name, mail.getSmtp().getPort());
			String send = "<Component parts=\"SimpleSMIMEMail\">"
					+ "<Property name=\"Connection\">" + name + "</Property>"
					+ "<Property name=\"From\">alice@example.com</Property><Property name=\"To\">bob@example.com</Property>"
					+ "<Property name=\"Subject\">secret</Property><Property name=\"SmimeType\">Both(Sign First)</Property>"
					+ "<Property name=\"SenderCert\">alice</Property><Property name=\"SignatureType\">multipart/signed</Property>"
					+ "<Property name=\"SignatureAlgorithm\">SHA1/RSA</Property><Property name=\"RecipientCert\">bob</Property>"
					+ "<Property name=\"SetSenderAsRecipient\">false</Property><Property name=\"EncryptAlgorithm\">3DES</Property></Component>";
			FlowRunner.run(FlowRunner.compile("Smime" + (++count), FlowRunner.chain("Main", FlowRunner.output("Text"), send)), "Main", "hello secure mail", null);
			// Waits up to 5000 ms for exactly one message.
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			String raw = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
			assertTrue(raw, raw.contains("application/pkcs7-mime") && !raw.contains("hello secure mail"));
			// bob decrypts it and checks alice's signature
			String opened = FlowRunner.text(FlowRunner.run(flow(comp("SMIMEDecrypt", "RecipientCert", "bob"), comp("SMIMEVerify")), "Main", raw, null));
			assertTrue(opened, opened.contains("hello secure mail"));
		} finally {
			// Stopped in finally, so the mail server shuts down even when an assertion fails.
			mail.stop();
		}
	}
}
