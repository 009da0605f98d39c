package com.pelvonia.asteria.security.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** The program's own PKCS#7 envelope and certificate chain check. */
public class PkcsTest {

	@Test
	public void anRc2EnvelopeCarriesA128BitKeyAndOpensForItsRecipient() throws Exception {
		KeyPair kp = rsa();
		X509Certificate recipient = selfSigned("CN=recipient", kp);
		byte[] data = "enveloped text".getBytes(StandardCharsets.UTF_8);
		EnvelopedPKCS7 out = new EnvelopedPKCS7();
		out.addRecipient(recipient);
		out.encrypt(AlgorithmIdentifier.AID_RC2_CBC, data);

		EnvelopedPKCS7 in = (EnvelopedPKCS7) PKCS7.loadInstance(new ByteArrayInputStream(out.getEncoded()));
		assertEquals(128, in.content.getEncryptionAID().getEffectiveKeyBits());
		assertArrayEquals(data, in.decrypt(recipient, kp.getPrivate()));
	}

	@Test
	public void aCertificateCachedByACheckThatTrustsAllIsStillCheckedAgainstATrustList() throws Exception {
		PKCS.initCertCache(true);
		X509Certificate cert = selfSigned("CN=a", rsa());
		X509Certificate other = selfSigned("CN=b", rsa());
		assertNull(PKCS.validateCertChain(cert, new Certificate[0], null, null, 0));
		// not in the trust list: the self-signed certificate is reported, not passed from the cache
		assertNotNull(PKCS.validateCertChain(cert, new Certificate[0], new Certificate[] {other}, null, 0));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate selfSigned(String subject, KeyPair kp) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(now),
				new Date(now - 3600_000L), new Date(now + 86400_000L), new X500Name(subject), kp.getPublic());
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}
}
