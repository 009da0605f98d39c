/*
 * Creates RSA-style key material and certificate files with Bouncy Castle and the JCA. generateKey
 * makes a key pair, signs a self-signed certificate and stores both in a keystore file. The
 * CertificateManager gives the path, alias and existing store for that keystore. createCSR looks
 * up a stored private key, derives its public key and writes a PEM PKCS#10 request.
 * exportCertificate writes a given chain as X.509 or PKCS#7, in PEM or DER. Failures are rethrown
 * as PKIException string codes or CertException numeric codes, and most of these keep only the
 * message or the cause.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;
import com.pelvonia.asteria.security.cert.writer.FileWriter;
import com.pelvonia.asteria.security.cert.writer.KeyStoreWriter;
import com.pelvonia.asteria.security.pkcs.PKCS7;
import com.pelvonia.asteria.security.pkcs.PKCS7Exception;
import com.pelvonia.imime.ByteBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

@SuppressWarnings("javadoc")
public class CertUtil {

	/**
	 * Signature algorithm names given to JcaContentSignerBuilder, for use as the sign algorithm of
	 * key info or CSRs.
	 */
	public static final String SHA256RSA = "sha256WithRSAEncryption";
	public static final String SHA512RSA = "sha512WithRSAEncryption";

	public static final String KEYSTORE_TYPE_JKS = "JKS";
	public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

	/**
	 * PEM export wraps Base64 at 76 characters per line and separates lines with the single LF
	 * byte below.
	 */
	private static final int MIMELINEMAX = 76;
	/**
	 * A serial number is built from 8 random bytes read as a non-negative BigInteger, so it lies
	 * between 0 and 2^64-1.
	 */
	private static final int SERIALNRLENGTH = 8;
	private static final byte[] LF = { (byte) 0x0a };

	private CertUtil() {
	}

	public static File getDownloadDir() {
		return new File(PathManager.getSystemWebappsPath() + File.separator + "mc");
	}

	@SuppressWarnings("restriction")
	public static X500Name getSubjectDN(KeyStore keyStore, String alias) throws PKIException {
		try {
			Certificate cert = keyStore.getCertificate(alias);
			if (cert == null) {
				throw new KeyStoreException(String.format("no certificate for alias %s found.", alias));
			}
			X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
			X500Name subject = certHolder.getSubject();
			return subject;
		} catch (Exception ex) {
			throw new PKIException("1041", ex.getMessage());
		}
	}

	/**
	 * The private key is looked up by alias through the manager. A FileNotFoundException raised
	 * there becomes CertException 5308; the private overload handles the remaining failures.
	 */
	public static void createCSR(CertificateManager manager, String alias, DnInfo dn, String csrFileName,
			String signAlgorithm) throws com.pelvonia.asteria.security.cert.CertificateException, CertException {
		try {
			createCSR(manager, manager.getPrivateKey(alias), dn.getDn(), csrFileName, signAlgorithm);
		} catch (FileNotFoundException e) {
			throw new CertException(5308, e);
		}
	}

	/**
	 * Uses the name directly as a path, whereas createCSR resolves it through
	 * manager.getStorePath. Returns false when File.delete does not remove the file.
	 */
	public static boolean deleteCSR(String csrFileName) {
		return (new File(csrFileName)).delete();
	}

	/**
	 * Runs three stages in order: key pair, self-signed certificate, then store. Each stage maps
	 * its failure to its own code: 1051, 1052 and 1053. The keystore path and alias come from the
	 * manager via info.getAlias().
	 */
	public static void generateKey(CertificateManager manager, CertificateCreateInformation info) throws PKIException {
		X509Certificate[] certsChain = null;
		String certAlgorithm = info.getKeyInfo().getSignAlgorithm();

		X500Name subject = info.getDnInfo().getDn();

		KeyPair kp = null;
		try {
			kp = generateKeyPair(info.getKeyInfo().getKeyAlgorithm(), info.getKeyInfo().getKeyLength());
		} catch (Exception ex) {
			throw new PKIException("1051", ex.getMessage());
		}

		X509Certificate selfCert = null;
		try {
			// Subject is passed as both subject and issuer, and the cert is signed with its own
			// private key, which makes it self-signed.
			selfCert = createCertificate(subject, subject, kp.getPublic(), kp.getPrivate(), certAlgorithm,
					info.getKeyInfo().getEffectivePeriod());
		} catch (Exception ex) {
			throw new PKIException("1052", ex.getMessage());
		}
		certsChain = new X509Certificate[] { selfCert };

		try {
			store(info.getStorePassword(), info.getAlias(), kp.getPrivate(), certsChain, info.getPrivateKeyPassword(),
					manager);
		} catch (Exception ex) {
			throw new PKIException("1053", ex.getMessage());
		}
	}

	public static void exportCertificate(Certificate[] chain, CertificateExportInformation.OutputFormat outputFormat,
			CertificateExportInformation.DataFormat dataFormat, File destFile)
			throws com.pelvonia.asteria.security.cert.CertificateException, CertException {
		// The destination is opened and truncated before any format check. With an empty chain in
		// the PKCS7 branch, the result is an empty file.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
			if (outputFormat == CertificateExportInformation.OutputFormat.X509) {
				// X.509 output writes certificates back to back in chain order: in PEM each gets
				// its own BEGIN/END CERTIFICATE block, in DER the encodings are simply
				// concatenated.
				for (Certificate cert : chain) {
					if (dataFormat == CertificateExportInformation.DataFormat.PEM) {
						bos.write(appendBeginAndEndText(
								Base64.getMimeEncoder(MIMELINEMAX, LF).encode(cert.getEncoded()), "CERTIFICATE"));
					} else {
						bos.write(cert.getEncoded());
					}
				}
			} else {
				// PKCS#7 output bundles the whole chain into one signedData structure and writes a
				// single block.
				PKCS7 pkcs7 = PKCS7.getInstance("signedData");

				for (Certificate cert : chain) {
					pkcs7.addCertificate(cert);
				}

				if (!(pkcs7.getCertificates() == null || pkcs7.getCertificates().length == 0)) {
					if (dataFormat == CertificateExportInformation.DataFormat.PEM) {
						bos.write(appendBeginAndEndText(
								Base64.getMimeEncoder(MIMELINEMAX, LF).encode(pkcs7.getEncoded()), "PKCS7"));
					} else { // DER
						bos.write(pkcs7.getEncoded());
					}
				}

			}
		} catch (IOException e) {
			throw new CertException(5002, destFile.getName(), e);
		} catch (CertificateEncodingException | PKCS7Exception e) {
			throw new com.pelvonia.asteria.security.cert.CertificateException(e);
		}
	}

	/**
	 * For example, ("RSA", 2048) asks the JCA generator for a 2048-bit RSA pair; an unknown
	 * algorithm or unsupported size raises an exception, which generateKey turns into 1051.
	 */
	private static KeyPair generateKeyPair(String algorithm, int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(bits);
		return generator.generateKeyPair();
	}

	private static X509Certificate createCertificate(X500Name subject, X500Name issuer, PublicKey publicKey,
			PrivateKey privateKey, String algorithm, int effectivePeriod) throws Exception {

		SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
		byte[] serialBytes = new byte[SERIALNRLENGTH];
		new SecureRandom().nextBytes(serialBytes);

		// Validity runs from now to now plus effectivePeriod days in the system time zone. For
		// example, 365 gives a certificate that expires one year later at the same local time.
		ZonedDateTime dateTime = ZonedDateTime.now(ZoneId.systemDefault());
		Date notBefore = Date.from(dateTime.toInstant());
		dateTime = dateTime.plusDays(effectivePeriod);
		Date notAfter = Date.from(dateTime.toInstant());

		X509v3CertificateBuilder v3CertBuild = new X509v3CertificateBuilder(issuer, new BigInteger(1, serialBytes),
				notBefore, notAfter, subject, pubKeyInfo);
		ContentSigner sigGen = new JcaContentSignerBuilder(algorithm).build(privateKey);

		return new JcaX509CertificateConverter().getCertificate(v3CertBuild.build(sigGen));
	}

	/**
	 * The private key must be an RSAPrivateCrtKey, because the public key is rebuilt from its
	 * modulus and public exponent. Any other key type fails the cast and becomes 5308, and a
	 * signing or encoding failure becomes 5309.
	 */
	private static void createCSR(CertificateManager manager, Key privateKey, X500Name subject, String csrFileName,
			String signAlgorithm) throws CertException {

		// derive the public key from the RSA private key
		RSAPrivateCrtKey rsaCrtKey;
		PublicKey publicKey;
		try {
			rsaCrtKey = (RSAPrivateCrtKey) privateKey;
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(rsaCrtKey.getModulus(), rsaCrtKey.getPublicExponent());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(keySpec);
		} catch (Exception e) {
			throw new CertException(5308, e);
		}

		// do create csr
		byte[] csrEncoded;
		try {
			PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(subject,
					publicKey);
			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(signAlgorithm);
			ContentSigner signer = csBuilder.build(rsaCrtKey);
			PKCS10CertificationRequest csr = p10Builder.build(signer);
			csrEncoded = csr.getEncoded();
		} catch (Exception e) {
			throw new CertException(5309, e);
		}

		// The default MIME encoder uses 76-character lines separated by CRLF, so CSR bodies end
		// lines with CRLF, while exported certificates use LF.
		byte[] base64Encoding = Base64.getMimeEncoder().encode(csrEncoded);

		// The request file path comes from manager.getStorePath; a write failure becomes
		// CertException 5002 with the given file name.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(getCsrFile(csrFileName, manager)))) {
			bos.write(appendBeginAndEndText(base64Encoding, "NEW CERTIFICATE REQUEST"));
		} catch (IOException e) {
			throw new CertException(5002, csrFileName, e);
		}
	}

	private static File getCsrFile(String filename, CertificateManager manager) {
		return new File(manager.getStorePath(filename));
	}

	private static void store(String keystorePassword, String alias, Key key, X509Certificate[] certsChain,
			String privateKeyPassword, CertificateManager manager) throws Exception {

		// The keystore location depends only on the alias through the manager.
		String storePath = manager.getKeyStorePath(alias);
		KeyStore ks = null;

		File storeFile = new File(storePath);
		File storeDirectory = storeFile.getParentFile();
		// mkdir creates only the last directory level, so a missing grandparent directory also
		// ends in CertException 5002.
		if (!storeDirectory.exists() && !storeDirectory.mkdir()) {
			throw new CertException(5002, storeFile.getAbsolutePath());
		}

		// An existing store file is reused through manager.getKeyStore(null) so that other entries
		// survive; otherwise an empty JKS is created in memory.
		if (storeFile.exists()) {
			ks = manager.getKeyStore(null);
		} else {
			ks = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
			ks.load(null, null);
		}

		// KeyStore.setKeyEntry replaces any entry already held under the same mapped alias.
		ks.setKeyEntry(getKeyStoreAlias(alias, manager), key, privateKeyPassword.toCharArray(), certsChain);

		KeyStoreWriter writer = new FileWriter(storePath);
		try {
			writer.write(ks, keystorePassword.toCharArray());
		} finally {
			writer.close();
		}
	}

	private static String getKeyStoreAlias(String alias, CertificateManager manager) {
		return manager.getAlias(alias);
	}

	/**
	 * Builds "-----BEGIN title-----\n" + data + "\n-----END title-----\n". For example, title
	 * "PKCS7" yields the PKCS7 armor lines around the Base64 body.
	 */
	private static byte[] appendBeginAndEndText(byte[] data, String title) {
		ByteBuffer buf = new ByteBuffer();
		buf.append(("-----BEGIN " + title + "-----").getBytes());
		buf.append(10); // LF
		buf.append(data);
		buf.append(10);
		buf.append(("-----END " + title + "-----").getBytes());
		buf.append(10);
		return buf.toByteArray();
	}
}
