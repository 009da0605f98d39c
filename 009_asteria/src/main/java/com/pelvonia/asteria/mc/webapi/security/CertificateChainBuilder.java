/*
 * Loads certificates from one or more files and orders them into a chain from a root downward.
 * Each file is parsed as a sequence of X.509 certificates or, failing that, as a PKCS#7 bundle.
 * The issuer and subject names of every certificate are kept, and one whose two names match counts
 * as a root. A chain is built by starting at one certificate and repeatedly taking the first
 * non-root whose issuer equals the current subject.
 */
package com.pelvonia.asteria.mc.webapi.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CertificateChainBuilder {

	private List<CertificateInfo> _certificateInfos = new ArrayList<>();
	/**
	 * The value is -1 only until a constructor finishes; both constructors recount after loading,
	 * so callers see 0 or more.
	 */
	private int _rootCertificateCount = -1;

	static class CertificateInfo {
		private final X509Certificate _cert;

		private final String _issuer;
		private final String _subject;

		private final boolean _isRootCertificate;

		public CertificateInfo(X509Certificate cert) {
			_cert = cert;

			_issuer = cert.getIssuerX500Principal().getName();
			_subject = cert.getSubjectX500Principal().getName();

			// Whether a certificate is a root is decided only by comparing the two RFC 2253 name
			// strings.
			_isRootCertificate = _issuer.equals(_subject);
		}

		public X509Certificate getCertificate() {
			return _cert;
		}

		public String getIssuer() {
			return _issuer;
		}

		public String getSubject() {
			return _subject;
		}

		public boolean isRootCertificate() {
			return _isRootCertificate;
		}
	}

	public CertificateChainBuilder(File file) throws CertificateException, IOException {
		addCert(file);
		updateRootCertificateCount();
	}

	public CertificateChainBuilder(List<File> files) throws CertificateException, IOException {
		for (File file : files) {
			// Null entries in the list are skipped, and addCert skips missing or empty files.
			if (file != null) {
				addCert(file);
			}
		}
		updateRootCertificateCount();
	}

	public int getRootCertificateCount() {
		return _rootCertificateCount;
	}

	public List<Certificate> getFirstCertificateChain() {
		// Starts from the first root when any was found; otherwise it starts from the first
		// certificate loaded.
		return getFirstCertificateChain((getRootCertificateCount() > 0));
	}

	public List<Certificate> getFirstCertificateChain(boolean isRoot) {
		CertificateInfo target = null;
		for (CertificateInfo info : _certificateInfos) {
			if (isRoot) {
				if (info.isRootCertificate()) {
					target = info;
					break;
				}
			} else {
				target = info;
				break;
			}
		}
		List<Certificate> ret = new ArrayList<Certificate>();
		if (target != null) {
			ret.add(target.getCertificate());
			target = getChildCertificateInfo(target);
			while (target != null) {
				ret.add(target.getCertificate());
				target = getChildCertificateInfo(target);
			}
		}
		// The list is empty when nothing was loaded, or when isRoot is true and no root exists.
		return ret;
	}

	public void validate() throws CertificateExpiredException, CertificateNotYetValidException {
		for (CertificateInfo info : _certificateInfos) {
			// checkValidity compares each certificate against the current time; the first expired
			// or not-yet-valid certificate stops the loop with its exception.
			info.getCertificate().checkValidity();
		}
	}

	private void addCert(File file) throws CertificateException, IOException {
		if (!file.exists() || file.length() == 0) {
			return;
		}
		List<CertificateInfo> list = null;
		try {
			list = getCertificateListFromX509(file);
		} catch (CertificateException | IOException e) {
			// Any failure of the X.509 read discards what it had parsed and re-reads the whole
			// file with generateCertificates. If that also fails, the exception reaches the
			// caller.
			list = getCertificateListFromPKCS7(file);
		}
		_certificateInfos.addAll(list);
	}

	private List<CertificateInfo> getCertificateListFromX509(File file) throws CertificateException, IOException {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			List<CertificateInfo> ret = new ArrayList<>();
			// Checking available() > 0 lets one stream yield several concatenated certificates,
			// with each generateCertificate call consuming one.
			while (bis.available() > 0) {
				ret.add(new CertificateInfo((X509Certificate) certFactory.generateCertificate(bis)));
			}
			return ret;
		}
	}

	private List<CertificateInfo> getCertificateListFromPKCS7(File file) throws CertificateException, IOException {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			List<CertificateInfo> ret = new ArrayList<>();
			final Collection<? extends Certificate> certificates = certFactory.generateCertificates(bis);
			for (Certificate cert : certificates) {
				ret.add(new CertificateInfo((X509Certificate) cert));
			}
			return ret;
		}
	}

	private void updateRootCertificateCount() {
		_rootCertificateCount = 0;
		for (CertificateInfo info : _certificateInfos) {
			if (info.isRootCertificate()) {
				++_rootCertificateCount;
			}
		}
	}

	private CertificateInfo getChildCertificateInfo(CertificateInfo parent) {
		for (CertificateInfo info : _certificateInfos) {
			// Roots are never returned as children, which keeps a self-issued root from matching
			// itself as its own child.
			if (!info.isRootCertificate() && parent.getSubject().equals(info.getIssuer())) {
				return info;
			}
		}
		return null;
	}
}
