/*
 * Loads certificates from one or more files and orders them into a chain. Each file is parsed as a
 * sequence of X.509 certificates, or else as a certificate collection such as PKCS#7. A
 * certificate counts as a root when its issuer and subject name strings are equal. The root count
 * is computed once after all files are loaded. getFirstCertificateChain starts at the first root,
 * or at the first certificate when no root exists, and repeatedly appends the first non-root whose
 * issuer equals the current subject.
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
import java.util.List;

@SuppressWarnings("javadoc")
public class CertificateChainBuilder {

	private List<CertificateInfo> _certificateInfos;
	/**
	 * Stays -1 only while a constructor runs; updateRootCertificateCount sets the final value once
	 * all files are added.
	 */
	private int _rootCertificateCount;

	public CertificateChainBuilder(File file) throws CertificateException, IOException {
		_certificateInfos = new ArrayList<>();
		_rootCertificateCount = -1;

		addCert(file);

		updateRootCertificateCount();
	}

	/**
	 * Null entries are skipped, and addCert also skips missing or empty files silently, so an
	 * empty builder is possible and yields an empty chain.
	 */
	public CertificateChainBuilder(List<File> files) throws CertificateException, IOException {
		_certificateInfos = new ArrayList<>();
		_rootCertificateCount = -1;

		for (File file : files) {
			if (file == null) {
				continue;
			}

			addCert(file);
		}

		updateRootCertificateCount();
	}

	public int getRootCertificateCount() {
		return _rootCertificateCount;
	}

	public List<Certificate> getFirstCertificateChain() {
		return getFirstCertificateChain(getRootCertificateCount() > 0);
	}

	public List<Certificate> getFirstCertificateChain(boolean isRoot) {

		CertificateInfo target = null;
		for (CertificateInfo info : _certificateInfos) {
			if (isRoot && !info.isRootCertificate()) {
				continue;
			}
			target = info;
			break;
		}

		List<Certificate> ret = new ArrayList<Certificate>();

		if (target != null) {
			ret.add(target.getCertificate());

			CertificateInfo child = getChildCertificateInfo(target);
			while (child != null) {
				ret.add(child.getCertificate());
				child = getChildCertificateInfo(child);
			}
		}

		return ret;
	}

	/**
	 * Checks every loaded certificate against the current time and stops at the first one that is
	 * expired or not yet valid.
	 */
	public void validate() throws CertificateExpiredException, CertificateNotYetValidException {
		for (CertificateInfo info : _certificateInfos) {
			info.getCertificate().checkValidity();
		}
	}

	private void addCert(File file) throws CertificateException, IOException {

		if (!file.exists() || file.length() == 0) {
			return;
		}

		List<CertificateInfo> list = null;
		// Any CertificateException or IOException from the sequential X.509 read triggers a fresh
		// read of the whole file with generateCertificates. Certificates parsed before the failure
		// are discarded, and errors from the second read propagate.
		try {
			list = getCertificateListFromX509(file);
		} catch (CertificateException | IOException e) {
			list = getCertificateListFromPKCS7(file);
		}

		_certificateInfos.addAll(list);
	}

	private List<CertificateInfo> getCertificateListFromX509(File file) throws CertificateException, IOException {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			List<CertificateInfo> ret = new ArrayList<CertificateInfo>();
			// Reads certificate after certificate until the buffered stream reports no bytes left,
			// so files with several concatenated certificates yield all of them.
			while (bis.available() > 0) {
				ret.add(new CertificateInfo((X509Certificate) certFactory.generateCertificate(bis)));
			}

			return ret;
		}
	}

	private List<CertificateInfo> getCertificateListFromPKCS7(File file) throws CertificateException, IOException {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			List<CertificateInfo> ret = new ArrayList<CertificateInfo>();
			for (Certificate cert : certFactory.generateCertificates(bis)) {
				ret.add(new CertificateInfo((X509Certificate) cert));
			}

			return ret;
		}
	}

	private void updateRootCertificateCount() {
		_rootCertificateCount = 0;
		for (CertificateInfo info : _certificateInfos)
			if (info.isRootCertificate()) {
				_rootCertificateCount++;
			}
	}

	/**
	 * Roots are skipped so a self-signed certificate is never picked as a child; when several
	 * certificates match, the first in load order wins.
	 */
	private CertificateInfo getChildCertificateInfo(CertificateInfo parent) {
		for (CertificateInfo info : _certificateInfos) {
			if (info.isRootCertificate()) {
				continue;
			}
			if (parent.getSubject().equals(info.getIssuer())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Caches issuer and subject name strings for each certificate so that chain matching and root
	 * detection compare strings and do not re-read the certificate.
	 */
	static class CertificateInfo {

		private final X509Certificate _cert;

		private final String _issuer;

		private final String _subject;

		private final boolean _isRootCertificate;

		public CertificateInfo(X509Certificate cert) {
			_cert = cert;
			_issuer = cert.getIssuerDN().getName();
			_subject = cert.getSubjectDN().getName();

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
}
