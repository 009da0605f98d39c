/*
 * Exercises the program's PKCS#7 classes against data built with Bouncy Castle. The tests open an
 * RC2 envelope for its recipient, run a chain check with and without a trust list, load and verify
 * signed attributes of indefinite BER length, and re-encode a CRL held in signed data. Each test
 * makes fresh 2048-bit RSA keys and self-signed certificates.
 */
package com.pelvonia.asteria.security.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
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

		// The envelope is loaded back from its own encoding. Decrypting it needs both the
		// recipient certificate and the matching private key.
		EnvelopedPKCS7 in = (EnvelopedPKCS7) PKCS7.loadInstance(new ByteArrayInputStream(out.getEncoded()));
		assertEquals(128, in.content.getEncryptionAID().getEffectiveKeyBits());
		assertArrayEquals(data, in.decrypt(recipient, kp.getPrivate()));
	}

	@Test
	public void aCertificateCachedByACheckThatTrustsAllIsStillCheckedAgainstATrustList() throws Exception {
		PKCS.initCertCache(true);
		X509Certificate cert = selfSigned("CN=a", rsa());
		X509Certificate other = selfSigned("CN=b", rsa());
		// A null result means the chain passed; with no trust list, the self-signed certificate
		// passes.
		assertNull(PKCS.validateCertChain(cert, new Certificate[0], null, null, 0));
		// not in the trust list: the self-signed certificate is reported, not passed from the cache
		assertNotNull(PKCS.validateCertChain(cert, new Certificate[0], new Certificate[] {other}, null, 0));
	}

	@Test
	public void signedAttributesOfIndefiniteLengthAreReadAndVerified() throws Exception {
		KeyPair kp = rsa();
		X509Certificate cert = selfSigned("CN=signer", kp);
		CMSSignedData cms = signedData(cert, kp, null);
		byte[] attrs = cms.getSignerInfos().getSigners().iterator().next().toASN1Structure().getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
		attrs[0] = (byte) 0xA0;	// as written inside the SignerInfo: [0] IMPLICIT
		// The whole structure is rewritten with definite lengths except the signed attributes,
		// which get the indefinite form.
		byte[] ber = indefinite(cms.toASN1Structure().getEncoded(ASN1Encoding.DER), attrs);

		SignedPKCS7 in = (SignedPKCS7) PKCS7.loadInstance(new ByteArrayInputStream(ber));
		// The expected value carries the SET OF tag 0x31, the form CMS signs over, rather than the
		// [0] tag used inside the SignerInfo.
		attrs[0] = 0x31;
		assertArrayEquals(attrs, in.signerInfos.firstElement().getSignedAttributes());
		assertTrue(in.verify());
	}

	@Test
	public void aRevocationListOfLoadedSignedDataIsEncodedAgain() throws Exception {
		KeyPair kp = rsa();
		X509Certificate cert = selfSigned("CN=signer", kp);
		X509CRLHolder crl = new JcaX509v2CRLBuilder(cert, new Date()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));

		PKCS7 in = PKCS7.loadInstance(new ByteArrayInputStream(signedData(cert, kp, crl).getEncoded(ASN1Encoding.DER)));
		// The program encodes the loaded data again and Bouncy Castle parses it; its CRL list must
		// hold exactly the one CRL.
		CMSSignedData out = new CMSSignedData(in.getEncoded());
		assertEquals(Collections.singletonList(crl), out.getCRLs().getMatches(null));
		assertTrue(PKCS7.loadInstance(new ByteArrayInputStream(out.getEncoded())).verify());
	}

	/** Attached SHA1withRSA signed data, with the default signed attributes and the given CRL if any. */
	private static CMSSignedData signedData(X509Certificate cert, KeyPair kp, X509CRLHolder crl) throws Exception {
		ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").build(kp.getPrivate());
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		if (crl != null)
			g.addCRL(crl);
		return g.generate(new CMSProcessableByteArray("signed text".getBytes(StandardCharsets.UTF_8)), true);
	}

	/** Re-encodes the DER elements in der with definite lengths, except that target gets an indefinite one. */
	private static byte[] indefinite(byte[] der, byte[] target) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Walks the elements of one level; p always sits on a tag byte, and each tag is read as a
		// single byte.
		for (int p = 0; p < der.length;) {
			int tag = der[p] & 0xFF, len = der[p + 1] & 0xFF, h = 2;
			// Long-form length: the low bits give the count of length bytes, read big-endian. For
			// example, 0x82 0x01 0x2C gives width 2, len 300 and a 4-byte header.
			if (len > 0x80) {
				int width = len - 0x80;
				len = 0;
				for (int j = 0; j < width; j++)
					len = len << 8 | der[p + 2 + j] & 0xFF;
				h += width;
			}
			byte[] whole = Arrays.copyOfRange(der, p, p + h + len), body = Arrays.copyOfRange(der, p + h, p + h + len);
			p += h + len;
			// The target is matched by its full encoding. The match keeps its tag and body, takes
			// the 0x80 indefinite marker as length, and is closed by two zero bytes.
			if (Arrays.equals(whole, target)) {
				out.write(tag);
				out.write(0x80);
				out.write(body, 0, body.length);
				out.write(0);
				out.write(0);
				continue;
			}
			// Bit 0x20 marks a constructed element, whose body is walked again so a nested target
			// is found; primitive bodies are kept as they are.
			if ((tag & 0x20) != 0)
				body = indefinite(body, target);
			byte[] header = new byte[6];
			// The header is rebuilt from the body's new length, since a nested rewrite changes it.
			// The value writeHeader returns is used as the count of header bytes to write.
			out.write(header, 0, ASN1.writeHeader(tag, body.length, header, 0));
			out.write(body, 0, body.length);
		}
		return out.toByteArray();
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate selfSigned(String subject, KeyPair kp) throws Exception {
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds, validity runs from one hour before now
		// to one day after, and the issuer equals the subject.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(now),
				new Date(now - 3600_000L), new Date(now + 86400_000L), new X500Name(subject), kp.getPublic());
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}
}
