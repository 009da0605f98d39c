/*
 * Declares the certificate operations that the web API calls. These cover reading certificate
 * details and chains by alias; creating, importing, exporting and deleting certificates; creating,
 * exporting, deleting and answering certificate signing requests; and managing CA and partner
 * entries. Most operations can throw both CertificateException and CertException, so callers must
 * handle both.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.security.cert.CertificateException;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface CertificateHandler {
	CertificateInformation getCertificateInformation(String alias) throws CertificateException, CertException;
	
	List<CertificateInformation> getCertificateChains(String alias) throws CertificateException, CertException;
	
	void createCertificate(CertificateCreateInformation certInfo) throws CertificateException, CertException;
	void importCertificate(CertificateImportInformation certInfo) throws CertificateException, CertException;
	void deleteCertificate(String alias, String keyStorePassword) throws CertificateException, CertException;
	File exportCertificate(CertificateExportInformation certInfo) throws CertificateException, CertException;
	
	void createCsr(CertificateCreateInformation certInfo) throws CertificateException, CertException;
	/**
	 * Exporting a signing request declares only CertException.
	 */
	File exportCsr(String alias) throws CertException;
	/**
	 * Deleting a signing request declares no checked exception, so a failure here is not reported
	 * through the signature.
	 */
	void deleteCsr(String alias);
	void importCsrResponse(CsrImportInformation certInfo) throws CertificateException, CertException;

	Map<String, CertificateInformation> getCaMap() throws CertificateException, CertException;
	
	/**
	 * The flag tells the import whether the file also carries a private key.
	 */
	String importCa(File importFile, boolean withPrivateKey) throws CertificateException, CertException;
	void deleteCa(String alias) throws CertificateException, CertException;
	
	boolean hasCa(String alias) throws CertificateException, CertException;
	CertificateInformation getCa(String alias) throws CertificateException, CertException;

	/**
	 * Both password checks answer with a boolean and declare no checked exception.
	 */
	boolean checkKeyStorePassword(String alias, String keyStorePassword);
	boolean checkPrivateKeyPassword(String alias, String privateKeyPassword);

	
	Map<String, CertificateInformation> getPartnerMap() throws CertificateException, CertException;
	
	/**
	 * Unlike importCa, the caller supplies the alias that the partner entry is stored under.
	 */
	String importPartner(File importFile, boolean withPrivateKey, String partnerAlias) throws CertificateException, CertException;
	void deletePartner(String alias) throws CertificateException, CertException;
	
	boolean hasPartner(String alias) throws CertificateException, CertException;
	CertificateInformation getPartner(String alias) throws CertificateException, CertException;
}
