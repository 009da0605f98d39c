/*
 * Turns an X509Certificate into display data. The base class is built from the certificate,
 * parse() runs, and the issuer and subject are then captured as a full name plus a DnInfo split
 * into country, state, locality, organization, unit and common name. Those snapshots are final and
 * back every getter.
 */
package com.pelvonia.asteria.mc.webapi.security;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CertificateInformation extends com.pelvonia.asteria.pki.CertificateInformation {
	private final DnInfoWithName _issuer;
	private final DnInfoWithName _subject;

	public CertificateInformation(X509Certificate cert) throws CertException {
		super(cert);
		
		try {
			// Runs before the two builders below, which read the inherited issuer and subject
			// fields.
			parse();
			_issuer = getIssuerDnInfoWithName();
			_subject = getSubjectDnInfoWithName();
		} catch(CertificateEncodingException ce) {
			ce.printStackTrace();
			// An encoding failure is printed and then rethrown as CertException with code 5304, so
			// no half-built object escapes.
			throw new CertException(5304, ce);
		}
	}
	
	public String getIssuerName() {
		return _issuer._name;
	}
	
	public DnInfo getIssuerDnInfo() {
		return _issuer._dnInfo;
	}
	
	public String getSubjectName() {
		return _subject._name;
	}
	
	public DnInfo getSubjectDnInfo() {
		return _subject._dnInfo;
	}
	
	private DnInfoWithName getSubjectDnInfoWithName() {
		return new DnInfoWithName(_subjectName, new DnInfo(_subjectCountry, _subjectState, _subjectLocality, _subjectOrganization, _subjectOrganizationalUnit, _subjectCommonName));
	}

	private DnInfoWithName getIssuerDnInfoWithName() {
		return new DnInfoWithName(_issuerName, new DnInfo(_issuerCountry, _issuerState, _issuerLocality, _issuerOrganization, _issuerOrganizationalUnit, _issuerCommonName));
	}

	/**
	 * Pairs a distinguished name's full string with its split parts, so one field holds both.
	 */
	static class DnInfoWithName {
		final String _name;
		final DnInfo _dnInfo;
		
		DnInfoWithName(String name, DnInfo dnInfo) {
			_name = name;
			_dnInfo = dnInfo;
		}
	}
}
