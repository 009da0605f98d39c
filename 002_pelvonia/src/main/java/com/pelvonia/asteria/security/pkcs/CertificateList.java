/*
 * Holds certificates in insertion order and skips any certificate already present, using equals.
 * It can look up a certificate by CertIdentifier or by issuer name, and it encodes the whole set
 * as one tagged DER block. The lookup, encoding and toString methods cast each element to
 * X509Certificate, so they expect that only X.509 certificates are stored.
 */
package com.pelvonia.asteria.security.pkcs;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Collection of Certificates.
 */
public class CertificateList extends Vector<Certificate> {

	private static final long serialVersionUID = 9086119704951647475L;

	public CertificateList() {

	}

	public CertificateList(Certificate[] certs) {
		addCertificates(certs);
	}

	/**
	 * Duplicates are detected with contains, which uses equals. A repeated add returns false and
	 * leaves the list unchanged.
	 */
	@Override
	public boolean add(Certificate obj) {
		if (!this.contains(obj)) {
			return super.add(obj);
		}
		return false;
	}

	public X509Certificate findCertificate(CertIdentifier certID) {
		// Scans from the newest element back to the oldest, so when several certificates match,
		// the one added last is returned.
		for (int i = elementCount - 1; i >= 0; i--) {
			X509Certificate cert = (X509Certificate) elementData[i];
			if (certID.match(cert)) {
				return cert;
			}
		}
		return null;
	}

	/**
	 * Returns the first certificate whose subject name equals cert's issuer name. A self-signed
	 * cert that is in the list matches itself. There is no signature check.
	 */
	public X509Certificate findIssuer(X509Certificate cert) {
		// Get Principal of Issuer
		Principal issuerDN = cert.getIssuerX500Principal();

		for (int i = 0; i < elementCount; i++) {
			X509Certificate x509 = (X509Certificate) elementData[i];
			// Is this certificate Issuer of specified certificate ?
			if (issuerDN.equals(x509.getSubjectX500Principal())) {
				return x509;
			}
		}
		return null;
	}

	public X509Certificate[] getCertificates() {
		X509Certificate[] certs = new X509Certificate[elementCount];
		return toArray(certs);
	}

	public void addCertificates(Certificate[] certs) {
		if (certs == null) {
			return;
		}
		for (int i = 0; i < certs.length; i++) {
			add(certs[i]);
		}
	}

	/**
	 * Writes each certificate's DER one after another under a single header with tag 160. If any
	 * certificate fails to encode, the method returns null instead of writing a partial block.
	 */
	public byte[] getEncoded() {
		int length = 0;
		byte[][] encCerts = new byte[elementCount][];
		try {
			for (int i = 0; i < elementCount; i++) {
				encCerts[i] = ((X509Certificate) elementData[i]).getEncoded();
				length += encCerts[i].length;
			}
		} catch (CertificateEncodingException e) {
			return null;
		}
		// The header is 2 bytes plus the extra length bytes, followed by the summed bytes of all
		// certificates.
		int totalLength = 2 + ASN1.getLengthOfLENGTH(length) + length;
		// Create destination array
		byte[] data = new byte[totalLength];
		int pos = ASN1.writeHeader(160, length,
				data, 0);
		for (int i = 0; i < elementCount; i++) {
			System.arraycopy(encCerts[i], 0, data, pos, encCerts[i].length);
			pos += encCerts[i].length;
		}
		return data;
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Each element's own toString is wrapped in indented braces. An empty list returns "".
	 */
	public String toString(String indent) {
		StringBuffer str = new StringBuffer("");
		for (int i = 0; i < elementCount; i++) {
			str.append(indent).append("Certificate: {\n");
			str.append(elementData[i].toString()).append(indent).append("}\n");
		}
		return str.toString();
	}
}
