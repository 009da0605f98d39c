package com.pelvonia.asteria.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Keeps one java.security.KeyStore in memory. The store is loaded from a stream (or created
 * empty when the stream is null) and written back only by store(). Failures are reported as
 * PKIException with the codes of the Res bundle.
 */
public class KeyStoreManager {

	/** store type used when none is given */
	public static final String DEFAULT_TYPE = "JKS";

	/** putCertificateChain2 file types (same values as TypeCA.iTYPE_X509 / iTYPE_PKCS7) */
	public static final int iFILE_X509 = 1;
	public static final int iFILE_PKCS7 = 2;

	/** putCertificateChain2 output encodings */
	public static final int iOUTPUT_DER = 0;
	public static final int iOUTPUT_BASE64 = 1;

	private KeyStore _ks = null;

	public KeyStoreManager(InputStream is, String password) throws PKIException {
		this(is, password, DEFAULT_TYPE);
	}

	public KeyStoreManager(InputStream is, String password, String type) throws PKIException {
		try {
			_ks = KeyStore.getInstance(type);
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1003", ex.getMessage());
		}
		try {
			_ks.load(is, password == null ? null : password.toCharArray());
		}
		catch (IOException ex) {
			throw new PKIException("1000", ex.getMessage());
		}
		catch (NoSuchAlgorithmException ex) {
			throw new PKIException("1001", ex.getMessage());
		}
		catch (CertificateException ex) {
			throw new PKIException("1002", ex.getMessage());
		}
	}

	public KeyStore getKeyStoreObject() {
		return _ks;
	}

	public Enumeration<String> aliases() throws PKIException {
		try {
			return _ks.aliases();
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1004", ex.getMessage());
		}
	}

	public int size() throws PKIException {
		try {
			return _ks.size();
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1004", ex.getMessage());
		}
	}

	/** certificates of all entries, in alias order; entries without a certificate are skipped */
	public ArrayList<Certificate> aliasesCertificateList() throws PKIException {
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		Enumeration<String> e = aliases();
		while (e.hasMoreElements()) {
			Certificate cert = getCertificate(e.nextElement());
			if (cert != null)
				list.add(cert);
		}
		return list;
	}

	public Certificate getCertificate(String alias) throws PKIException {
		try {
			return _ks.getCertificate(alias);
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1006", ex.getMessage());
		}
	}

	/** chain of a key entry; a certificate entry gives a chain of its one certificate */
	public Certificate[] getCertificateChain(String alias) throws PKIException {
		try {
			Certificate[] chain = _ks.getCertificateChain(alias);
			if (chain == null) {
				Certificate cert = _ks.getCertificate(alias);
				chain = cert == null ? new Certificate[0] : new Certificate[] { cert };
			}
			return chain;
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1006", ex.getMessage());
		}
	}

	/** null when the alias has no certificate */
	public CertificateInformation getCertificateInformation(String alias) throws PKIException {
		Certificate cert = getCertificate(alias);
		if (!(cert instanceof X509Certificate))
			return null;
		return parse((X509Certificate) cert);
	}

	public Vector<CertificateInformation> getCertificateChainInfo(String alias) throws PKIException {
		Vector<CertificateInformation> v = new Vector<CertificateInformation>();
		for (Certificate cert : getCertificateChain(alias)) {
			if (cert instanceof X509Certificate)
				v.add(parse((X509Certificate) cert));
		}
		return v;
	}

	private CertificateInformation parse(X509Certificate cert) throws PKIException {
		CertificateInformation info = new CertificateInformation(cert);
		try {
			info.parse();
		}
		catch (CertificateEncodingException | IllegalArgumentException ex) {
			throw new PKIException("1009", ex.getMessage());
		}
		return info;
	}

	/** null when the alias holds no private key */
	public PrivateKey getPrivateKey(String alias, String password) throws PKIException {
		try {
			Key key = _ks.getKey(alias, password == null ? null : password.toCharArray());
			return key instanceof PrivateKey ? (PrivateKey) key : null;
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1005", ex.getMessage());
		}
		catch (NoSuchAlgorithmException ex) {
			throw new PKIException("1007", ex.getMessage());
		}
		catch (UnrecoverableKeyException ex) {
			throw new PKIException("1008", ex.getMessage());
		}
	}

	/** public key of the alias' certificate, null when there is none */
	public PublicKey getPublicKey(String alias) throws PKIException {
		Certificate cert = getCertificate(alias);
		return cert == null ? null : cert.getPublicKey();
	}

	/** sets a private key entry; certs holds the chain, leaf first */
	public void setKeyEntry(String alias, PrivateKey key, String password, Object[] certs) throws PKIException {
		Certificate[] chain = new Certificate[certs.length];
		for (int i = 0; i < certs.length; i++)
			chain[i] = (Certificate) certs[i];
		try {
			_ks.setKeyEntry(alias, key, password == null ? null : password.toCharArray(), chain);
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1013", ex.getMessage());
		}
	}

	/**
	 * Copies the entry alias of this store into target under targetAlias. A key entry keeps its
	 * chain and gets newPrivatePassword; a certificate entry is copied as a trusted certificate.
	 */
	public void setToKeyStore(String alias, String privatePassword, KeyStore target, String targetAlias,
			String newPrivatePassword) throws PKIException {
		try {
			PrivateKey key = _ks.isKeyEntry(alias) ? getPrivateKey(alias, privatePassword) : null;
			if (key != null) {
				target.setKeyEntry(targetAlias, key,
						newPrivatePassword == null ? null : newPrivatePassword.toCharArray(),
						getCertificateChain(alias));
			}
			else {
				Certificate cert = getCertificate(alias);
				if (cert == null)
					throw new PKIException("1002", alias);
				target.setCertificateEntry(targetAlias, cert);
			}
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1013", ex.getMessage());
		}
	}

	public void setCertificate(Certificate cert, String alias) throws PKIException {
		try {
			_ks.setCertificateEntry(alias, cert);
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1013", ex.getMessage());
		}
	}

	/**
	 * Imports a certificate file (DER or PEM). With all=false (X509) the first certificate is
	 * stored under alias; with all=true (PKCS7) every certificate of the file is stored, the
	 * first under alias and the following ones under alias + "_" + index.
	 */
	public void setCertificate(File file, String alias, boolean all) throws PKIException {
		Collection<? extends Certificate> certs;
		try (InputStream is = new FileInputStream(file)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			if (all)
				certs = cf.generateCertificates(is);
			else
				certs = Arrays.asList(cf.generateCertificate(is));
		}
		catch (IOException ex) {
			throw new PKIException("1015", ex.getMessage());
		}
		catch (CertificateException ex) {
			throw new PKIException("1014", ex.getMessage());
		}
		if (certs.isEmpty())
			throw new PKIException("1014", file.getPath());
		int i = 0;
		for (Certificate cert : certs) {
			setCertificate(cert, i == 0 ? alias : alias + "_" + i);
			i++;
		}
	}

	/**
	 * Imports the certificate held in the stream: a certificate file (DER or PEM), or a key store
	 * (JKS, else PKCS12) opened with password, whose first certificate is taken.
	 */
	public void setCertificateFromKeyStore(InputStream is, String alias, String password) throws PKIException {
		byte[] data;
		try {
			data = is.readAllBytes();
		}
		catch (IOException ex) {
			throw new PKIException("1015", ex.getMessage());
		}
		Certificate cert = null;
		try {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
		}
		catch (CertificateException ex) {
			KeyStoreManager src;
			try {
				src = new KeyStoreManager(new ByteArrayInputStream(data), password);
			}
			catch (PKIException jks) {
				try {
					src = new KeyStoreManager(new ByteArrayInputStream(data), password, "PKCS12");
				}
				catch (PKIException p12) {
					throw new PKIException("1022", p12.getDetail());
				}
			}
			Enumeration<String> e = src.aliases();
			while (cert == null && e.hasMoreElements())
				cert = src.getCertificate(e.nextElement());
		}
		if (cert == null)
			throw new PKIException("1014");
		setCertificate(cert, alias);
	}

	public void removeCertificate(String alias) throws PKIException {
		try {
			if (_ks.containsAlias(alias))
				_ks.deleteEntry(alias);
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1013", ex.getMessage());
		}
	}

	public void store(OutputStream os, String password) throws PKIException {
		try {
			_ks.store(os, password == null ? null : password.toCharArray());
		}
		catch (KeyStoreException ex) {
			throw new PKIException("1010", ex.getMessage());
		}
		catch (NoSuchAlgorithmException ex) {
			throw new PKIException("1001", ex.getMessage());
		}
		catch (CertificateException ex) {
			throw new PKIException("1011", ex.getMessage());
		}
		catch (IOException ex) {
			throw new PKIException("1012", ex.getMessage());
		}
	}

	/** writes the chain of alias as PEM certificates, each preceded by its names when comment is set */
	public void putCertificateChain(OutputStream os, String alias, boolean comment) throws PKIException {
		putCertificateChain2(os, alias, iFILE_X509, TypeCert.iTYPE_CERT_AND_CA, comment, iOUTPUT_BASE64);
	}

	/**
	 * Writes certificates of the chain of alias. type selects the own certificate (TypeCert.iTYPE_CERT,
	 * the first of the chain), the CA certificates (iTYPE_CA, the rest) or both. fileType X509 writes
	 * the certificates one after another, PKCS7 writes one PKCS#7 bundle. outputType selects DER or
	 * Base64 (PEM); comments are written only for Base64.
	 */
	public void putCertificateChain2(OutputStream os, String alias, int fileType, int type, boolean comment,
			int outputType) throws PKIException {
		Certificate[] chain = getCertificateChain(alias);
		List<Certificate> certs = new ArrayList<Certificate>();
		for (int i = 0; i < chain.length; i++) {
			int bit = i == 0 ? TypeCert.iTYPE_CERT : TypeCert.iTYPE_CA;
			if ((type & bit) != 0)
				certs.add(chain[i]);
		}
		boolean base64 = outputType == iOUTPUT_BASE64;
		try {
			if (fileType == iFILE_PKCS7) {
				byte[] p7 = CertificateFactory.getInstance("X.509").generateCertPath(certs).getEncoded("PKCS7");
				if (!base64) {
					os.write(p7);
				}
				else {
					if (comment) {
						for (Certificate c : certs)
							writeComment(os, c);
					}
					writePem(os, "PKCS7", p7);
				}
			}
			else if (fileType == iFILE_X509) {
				for (Certificate c : certs) {
					if (!base64) {
						os.write(c.getEncoded());
					}
					else {
						if (comment)
							writeComment(os, c);
						writePem(os, "CERTIFICATE", c.getEncoded());
					}
				}
			}
			else {
				throw new PKIException("1016", String.valueOf(fileType));
			}
			os.flush();
		}
		catch (CertificateException ex) {
			throw new PKIException("1006", ex.getMessage());
		}
		catch (IOException ex) {
			throw new PKIException("1012", ex.getMessage());
		}
	}

	private static void writeComment(OutputStream os, Certificate c) throws IOException {
		if (!(c instanceof X509Certificate))
			return;
		X509Certificate x = (X509Certificate) c;
		StringBuilder sb = new StringBuilder();
		sb.append("Subject: ").append(x.getSubjectX500Principal().getName()).append("\r\n");
		sb.append("Issuer: ").append(x.getIssuerX500Principal().getName()).append("\r\n");
		os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void writePem(OutputStream os, String label, byte[] data) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(("-----BEGIN " + label + "-----\r\n").getBytes(StandardCharsets.US_ASCII));
		buf.write(Base64.getMimeEncoder(64, new byte[] { '\r', '\n' }).encode(data));
		buf.write(("\r\n-----END " + label + "-----\r\n").getBytes(StandardCharsets.US_ASCII));
		os.write(buf.toByteArray());
	}
}
