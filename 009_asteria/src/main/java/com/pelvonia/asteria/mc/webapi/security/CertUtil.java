/*
 * Creates key material and X.509 certificates for the web API and writes them out. generateKey
 * makes a key pair, self-signs a certificate for it with optional subject alternative names, and
 * stores both in a keystore file located through the CertificateManager. createCSR signs a PKCS#10
 * request with a stored private key and saves it as PEM, and exportCertificate writes a chain as
 * X.509 or PKCS#7 in PEM or DER. Each stage turns its failures into PKIException or CertException
 * with its own code. All members are static, and the private constructor blocks instances.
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
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.imime.ByteBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertUtil {

	/**
	 * Keystore type used by store when no keystore file exists yet for the alias.
	 */
	public static final String KEYSTORE_TYPE_JKS = "JKS";
	public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

	public static final String SHA256RSA = "sha256WithRSAEncryption";
	public static final String SHA512RSA = "sha512WithRSAEncryption";

	/** RFC 2045 */
	private static final int MIMELINEMAX = 76;

	/** 시리얼 넘버의 byte 길이 */
	private static final int SERIALNRLENGTH = 8;

	/** Line Feed */
	private static final byte[] LF = { 0x0A };

	private CertUtil() {
	}

	/**
	 * Builds the File for the directory "mc" under the system webapps path; nothing is created on
	 * disk.
	 */
	public static File getDownloadDir() {
		return new File(PathManager.getSystemWebappsPath() + File.separator + "mc");
	}

	/**
	 * keyStore 에 해당 alias 의 Certificate 정보에서 Subject DN 을 추출하여 반환하는 메소드
	 * 
	 * @param keyStore
	 * @param alias
	 * @return Subject DN 정보
	 * @throws PKIException
	 */

	public static X500Name getSubjectDN(KeyStore keyStore, String alias) throws PKIException {

		// Any failure, including a missing alias or a certificate that cannot be parsed, ends in
		// PKIException "1041" carrying only the cause's message.
		try {
			Certificate cert = keyStore.getCertificate(alias);

			// KeyStore.getCertificate returns null for an unknown alias, so this case is turned
			// into an exception instead of failing later on cert.getEncoded().
			if (cert == null)
				throw new KeyStoreException(String.format("no certificate for alias %s found.", alias));

			// Re-parsing the encoded bytes with BouncyCastle gives the subject as an X500Name, the
			// same type that DnInfo.getDn supplies to the builders here.
			X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
			X500Name subject = certHolder.getSubject();

			return subject;
		} catch (Exception ex) {
			throw new PKIException("1041", ex.getMessage());
		}
	}

	/**
	 * alias 의 개인키로 CSR 을 생성하여 파일로 저장하는 메소드
	 * 
	 * @throws CertificateException
	 * @throws CertException
	 */
	public static void createCSR(CertificateManager manager, String alias, DnInfo dn, String csrFileName, String signAlgorithm)
	        throws CertificateException, CertException {
		// A FileNotFoundException on this call path is reported with code 5308, the same code the
		// private createCSR uses when it cannot derive the public key.
		try {
			createCSR(manager, manager.getPrivateKey(alias), dn.getDn(), csrFileName, signAlgorithm);
		} catch (FileNotFoundException e) {
			throw new CertException(5308, e);
		}
	}

	/**
	 * The name is used as given, not resolved through manager.getStorePath as createCSR does.
	 * False means nothing was deleted, which includes the case where the file did not exist.
	 */
	public static boolean deleteCSR(String csrFileName) {
		return new File(csrFileName).delete();
	}

	public static void generateKey(CertificateManager manager, CertificateCreateInformation info) throws PKIException {

		// The work has three stages, each mapped to its own PKIException code: 1051 for key
		// generation, 1052 for the certificate and 1053 for storing.
		String certAlgorithm = info.getKeyInfo().getSignAlgorithm();
		X500Name subject = info.getDnInfo().getDn();
		KeyPair kp = null;
		X509Certificate selfCert;

		try {
			kp = generateKeyPair(info.getKeyInfo().getKeyAlgorithm(), info.getKeyInfo().getKeyLength());
		} catch (Exception ex) {
			throw new PKIException("1051", ex.getMessage());
		}

		try {
			// Subject and issuer are the same DN, and the certificate is signed with the new
			// pair's own private key, so the result is self-signed.
			selfCert = createCertificate(subject, subject, kp.getPublic(), kp.getPrivate(), certAlgorithm, info.getKeyInfo().getEffectivePeriod(),
			        info.getSubjectAlternativeName());
		} catch (Exception ex) {
			throw new PKIException("1052", ex.getMessage());
		}

		X509Certificate[] certsChain = new X509Certificate[1];
		certsChain[0] = selfCert;

		// 키와 인증서 저장.
		try {
			store(info.getStorePassword(), info.getAlias(), kp.getPrivate(), certsChain, info.getPrivateKeyPassword(), manager);
		} catch (Exception ex) {
			throw new PKIException("1053", ex.getMessage());
		}

		return;
	}

	public static void exportCertificate(Certificate[] chain, CertificateExportInformation.OutputFormat outputFormat,
	        CertificateExportInformation.DataFormat dataFormat, File destFile) throws CertificateException, CertException {

		// The stream creates or truncates destFile before anything is written, so a PKCS#7 export
		// with no certificates leaves an empty file.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
			if (outputFormat == CertificateExportInformation.OutputFormat.X509) {
				for (Certificate cert : chain) {
					if (dataFormat == CertificateExportInformation.DataFormat.PEM) {
						// Each certificate becomes its own PEM block with 76-character base64
						// lines separated by LF. A three-certificate chain therefore yields three
						// BEGIN/END CERTIFICATE blocks back to back.
						bos.write(appendBeginAndEndText(Base64.getMimeEncoder(MIMELINEMAX, LF).encode(cert.getEncoded()), "CERTIFICATE"));
					} else {
						// DER output is the raw encodings of the certificates concatenated, with
						// no separator.
						bos.write(cert.getEncoded());
					}
				}
			} else {
				// For PKCS#7, all certificates go into one signedData structure, which is written
				// once, either as a single PEM block titled PKCS7 or as DER.
				PKCS7 pkcs7 = PKCS7.getInstance("signedData");
				for (Certificate cert : chain) {
					pkcs7.addCertificate(cert);
				}
				if (pkcs7.getCertificates() != null && pkcs7.getCertificates().length != 0) {
					if (dataFormat == CertificateExportInformation.DataFormat.PEM) {
						bos.write(appendBeginAndEndText(Base64.getMimeEncoder(MIMELINEMAX, LF).encode(pkcs7.getEncoded()), "PKCS7"));
					} else {
						bos.write(pkcs7.getEncoded());
					}
				}
			}
		} catch (IOException e) {
			throw new CertException(5002, destFile.getName(), e);
		} catch (CertificateEncodingException | PKCS7Exception e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * KeyPair 를 생성하는 메소드
	 * 
	 * @param algorithm
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private static KeyPair generateKeyPair(String algorithm, int length) throws Exception {
		// getInstance fails for an unknown algorithm name and initialize fails for an unsupported
		// length; generateKey reports both as 1051.
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(length);
		return generator.generateKeyPair();
	}

	/**
	 * X.509 인증서를 생성하는 메소드
	 * 
	 * @param subject
	 * @param issuer
	 * @param publicKey
	 * @param privateKey
	 * @param algorithm
	 * @param effectivePeriod
	 * @param subjectAlt
	 * @return
	 * @throws Exception
	 */
	private static X509Certificate createCertificate(X500Name subject, X500Name issuer, PublicKey publicKey, PrivateKey privateKey, String algorithm,
	        int effectivePeriod, String subjectAlt) throws Exception {

		// 키 정보를 추출하여 SubjectPublicKeyInfo 를 생성한다.
		final SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

		// 시리얼 넘버를 생성하기 위한 byte 값과 시간을 설정한다.
		byte[] serialBytes = new byte[SERIALNRLENGTH];

		// SecureRandom 으로 8 Byte 의 데이터를 가져온다.
		new SecureRandom().nextBytes(serialBytes);

		// 인증서의 effective period 를 생성한다.
		// notBefore : 현재 시간 적용.
		ZonedDateTime dateTime = ZonedDateTime.now(ZoneId.systemDefault());
		// The serial above becomes BigInteger(1, bytes), a non-negative value from 0 to 2^64−1.
		// Validity starts now, and adding effectivePeriod days in the system zone sets notAfter;
		// for example, 365 gives a date one year later at the same local time.
		Date notBefore = Date.from(dateTime.toInstant());
		dateTime = dateTime.plusDays(effectivePeriod);
		Date notAfter = Date.from(dateTime.toInstant());

		// 인증서 생성 객체를 초기화한다.
		X509v3CertificateBuilder v3CertBuild = new X509v3CertificateBuilder(issuer, new BigInteger(1, serialBytes), notBefore, notAfter, subject, pubKeyInfo);

		// subject alter name
		if (!StringUtil.isEmpty(subjectAlt)) {
			// Alternative names arrive comma separated. Blank entries, such as the one between two
			// adjacent commas, are skipped after trimming.
			String[] sans = subjectAlt.split(",");
			List<GeneralName> altNames = new ArrayList<>();
			for (String san : sans) {
				san = san.trim();
				if (!StringUtil.isEmpty(san)) {
					int type = GeneralName.dNSName;
					// isIpAddress returns true for any name that InetAddress can resolve, so a
					// resolvable host name can also reach the iPAddress type here.
					if (isIpAddress(san))
						type = GeneralName.iPAddress;
					GeneralName subjectAltName;
					try {
						subjectAltName = new GeneralName(type, san);
					} catch (Exception e) {
						// When GeneralName rejects the value as an IP address, the entry is kept
						// as a dNSName instead, so a host name that took the iPAddress branch
						// still ends up as DNS.
						subjectAltName = new GeneralName(GeneralName.dNSName, san);
					}
					altNames.add(subjectAltName);
				}
			}
			// The extension is added only if at least one non-blank name remained, and it is
			// marked non-critical.
			if (!altNames.isEmpty()) {
				GeneralNames subjectAltNames = GeneralNames.getInstance(new DERSequence(altNames.toArray(new GeneralName[altNames.size()])));
				v3CertBuild.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
			}
		}

		// 설정된 정보에 따라 인증서를 서명한다.
		ContentSigner sigGen = new JcaContentSignerBuilder(algorithm).build(privateKey);

		return new JcaX509CertificateConverter().getCertificate(v3CertBuild.build(sigGen));
	}

	private static void createCSR(CertificateManager manager, Key privateKey, X500Name subject, String csrFileName, String signAlgorithm)
	        throws CertException {
		RSAPrivateCrtKey rsaCrtKey;
		PublicKey publicKey;
		try {
			// The public key is rebuilt from the RSA CRT private key's modulus and public
			// exponent, so only the private key has to be stored. A non-RSA key fails the cast and
			// is reported as 5308.
			rsaCrtKey = (RSAPrivateCrtKey) privateKey;
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(rsaCrtKey.getModulus(), rsaCrtKey.getPublicExponent());
			final KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(keySpec);
		} catch (Exception e) {
			throw new CertException(5308, e);
		}

		byte[] csrEncoded;
		try {
			// 인증서의 주체 정보 DN 을 설정한다.
			PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);

			// 내부키를 사용하여 CSR 객체에 서명을 한다.
			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(signAlgorithm);
			// The request is signed with the same private key, which proves possession of the key
			// whose public half it carries.
			ContentSigner signer = csBuilder.build(rsaCrtKey);

			// 서명된 객체를 CSR 생성 객체에 설정하여 CSR 을 생성한다.
			PKCS10CertificationRequest csr = p10Builder.build(signer);
			csrEncoded = csr.getEncoded();
		} catch (Exception e) {
			throw new CertException(5309, e);
		}

		// 생성된 CSR 을 base64 인코딩을 수행한다.
		byte[] base64Encoding = Base64.getMimeEncoder().encode(csrEncoded);

		// 인코딩된 데이타를 파일로 저장한다.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(getCsrFile(csrFileName, manager)))) {
			// The default MIME encoder used above breaks lines at 76 characters with CRLF, unlike
			// the LF used by exportCertificate. The block is titled NEW CERTIFICATE REQUEST.
			bos.write(appendBeginAndEndText(base64Encoding, "NEW CERTIFICATE REQUEST"));
		} catch (IOException e) {
			throw new CertException(5002, csrFileName, e);
		}
	}

	private static File getCsrFile(String filename, CertificateManager manager) {
		return new File(manager.getStorePath(filename));
	}

	/**
	 * KeyPair와 Certificate를 이용하여 KeyStore를 생성하는 함수이다.
	 * 
	 * @param keystorePassword
	 *            keyStore 패스워드.
	 * @param alias
	 *            keyStore 에 들어갈 alias 값.
	 * @param key
	 *            keyStore 에 들어갈 Key.
	 * @param certsChain
	 *            keyStore 에 들어갈 certificate chain.
	 * @throws Exception
	 */
	private static void store(String keystorePassword, String alias, Key key, X509Certificate[] certsChain, String privateKeyPassword, CertificateManager manager)
	        throws Exception {
		// The keystore path for this alias comes from the manager, and its directory is created if
		// missing before anything is written.
		String storePath = manager.getKeyStorePath(alias);
		// 1. 키와 인증서를 저장할 KeyStore 를 생성한다.
		KeyStore ks = null;
		File storeFile = new File(storePath);
		File storeDirectory = storeFile.getParentFile();
		if (!storeDirectory.exists()) {
			// Only the last directory level is created, so its parent must already exist. If
			// creation fails, store stops with CertException 5002 naming the keystore file.
			if (!storeDirectory.mkdir()) {
				throw new CertException(5002, storeFile.getAbsolutePath());
			}
		}
		if (storeFile.exists()) { // KeyStore 가 존재하는 경우.
			// An existing keystore is taken from the manager, so its other entries are kept and
			// written back together with the new one.
			ks = manager.getKeyStore(null);
		} else { // 존재하지 않는 경우.
			// 새로운 키스토어 파일을 생성합니다.
			ks = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
			// load(null, null) initialises an empty keystore; without it, setKeyEntry throws
			// KeyStoreException.
			ks.load(null, null);
		}

		// 2. 생성된 KeyStore 에 Key 및 CertificateChain 을 저장합니다.
		ks.setKeyEntry(getKeyStoreAlias(alias, manager), key, privateKeyPassword.toCharArray(), certsChain);

		// 3. 생성된 KeyStore 를 파일로 저장합니다.
		KeyStoreWriter writer = new FileWriter(storePath);
		try {
			// The whole keystore is written under the store password, while the entry itself is
			// protected by the private key password. The writer is closed even when writing fails.
			writer.write(ks, keystorePassword.toCharArray());
		} finally {
			writer.close();
		}
	}

	/**
	 * The caller's alias is mapped through the manager, so the entry name inside the keystore can
	 * differ from it.
	 */
	private static String getKeyStoreAlias(String alias, CertificateManager manager) {
		return manager.getAlias(alias);
	}

	/**
	 * Wraps base64 data in PEM armour: the BEGIN line, LF, the data, LF, the END line and a final
	 * LF. For the title CERTIFICATE, the first line is "-----BEGIN CERTIFICATE-----".
	 */
	private static byte[] appendBeginAndEndText(byte[] data, String title) {
		ByteBuffer buf = new ByteBuffer();
		buf.append(("-----BEGIN " + title + "-----").getBytes());
		buf.append(0x0a);
		buf.append(data);
		buf.append(0x0a);
		buf.append(("-----END " + title + "-----").getBytes());
		buf.append(0x0a);
		return buf.toByteArray();
	}

	private static boolean isIpAddress(String input) {
		try {
			// getByName accepts literal IPv4 and IPv6 text without a lookup. Other names go to the
			// resolver, so an unknown host returns false and a known one returns true.
			InetAddress address = InetAddress.getByName(input);
			if (address == null)
				return false;
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
