package com.pelvonia.asteria.security.pkcs;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * A class for handling PKCS file.
 * This class includes such information as constants and error codes.
 */
public class PKCS {

	/** Certificate validation result codes */
	public static final int	X509_OK = 0;
	/** Issuer certificate not found */
	public static final int	X509_ERR_UNABLE_TO_GET_ISSUER_CERT = 2;
	public static final int	X509_ERR_CERT_SIGNATURE_FAILURE = 7;
	public static final int	X509_ERR_CERT_NOT_YET_VALID = 9;
	public static final int	X509_ERR_CERT_HAS_EXPIRED = 10;
	/** Self-Signed Certificate */
	public static final int	X509_ERR_DEPTH_ZERO_SELF_SIGNED_CERT = 18;
	public static final int	X509_ERR_SELF_SIGNED_CERT_IN_CHAIN = 19;
	/** 'Basic Constraints' Extension errors */
	public static final int	X509_ERR_INVALID_CA = 24;
	public static final int	X509_ERR_PATH_LENGTH_EXCEEDED = 25;
	public static final int	X509_ERR_INVALID_PURPOSE = 26;
	public static final int	X509_ERR_KEYUSAGE_NO_CERTSIGN = 32;
	/** No certificate for signer */
	public static final int	X509_NO_CERT_SET = 105;
	
	/** for Key Usage Extension */
	public static final int	X509_KU_ANY				= -1;
	public static final int	X509_KU_DIGITAL_SIGNATURE = 0;
	public static final int	X509_KU_NON_REPUDIATION	= 1;
	public static final int	X509_KU_KEY_ENCIPHERMENT = 2;
	public static final int	X509_KU_DATA_ENCIPHERMENT = 3;
	public static final int	X509_KU_KEY_AGREEMENT = 4;
	public static final int	X509_KU_KEY_CERT_SIGN = 5;
	public static final int	X509_KU_CRL_SIGN = 6;
	public static final int	X509_KU_ENCIPHER_ONLY = 7;
	public static final int	X509_KU_DECIPHER_ONLY = 8;
	
	/** Default safe (ignored) errors for <code>validateCertChain()</code> */
	public static final int[]	DEF_SAFE_ERRORS =
	{
			X509_ERR_CERT_HAS_EXPIRED,
			X509_ERR_DEPTH_ZERO_SELF_SIGNED_CERT,
			X509_ERR_INVALID_CA,
			X509_ERR_PATH_LENGTH_EXCEEDED,
			X509_ERR_INVALID_PURPOSE
	};
	public static final int[]	NULL_SAFE_ERRORS = new int[0];
	
	/** States */
	private static boolean initialized = false;

	/**
	 * Initializes PKCS.
	 * @return <code>true</code> if successfully initialized,
	 *         <code>false</code> if already initialized.
	 */
	public static boolean init()
		throws NoSuchAlgorithmException
	{
		if (initialized)
			return false;
		
		initCertCache(true);
		try {
			Cipher.getInstance("RSA");
			Cipher.getInstance("DESede/CBC/PKCS5Padding");
		}
		catch (NoSuchPaddingException e) {
			throw new RuntimeException(e.getMessage());
		}
		
		initialized = true;
		return true;
	}

	/*
	 * Internal Validation Methods
	 */

	/**
	 * Performs Certificate Validation Check on the end-entity certificate.
	 * @return the number of errors written to <code>errs</code>
	 */
	private static int	validateCert(int[] errs, X509Certificate cert, boolean isTrusted, int keyUsage)
	{
		int	idx = 0;
		
		// Check Time Validity
		try {
			cert.checkValidity();
		}
		catch (CertificateNotYetValidException e) {
			errs[idx++] = X509_ERR_CERT_NOT_YET_VALID;
		}
		catch (CertificateExpiredException e) {
			errs[idx++] = X509_ERR_CERT_HAS_EXPIRED;
		}
		
		// Check designated Key Usage
		if (0 <= keyUsage && keyUsage <= 8) {
			boolean[] keyUsages = cert.getKeyUsage();
			
			if (keyUsages != null && !keyUsages[keyUsage])
				errs[idx++] = X509_ERR_INVALID_PURPOSE;
		}
		
		// Is Self-Signed Certificate?
		if (!isTrusted && cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
			errs[idx++] = X509_ERR_DEPTH_ZERO_SELF_SIGNED_CERT;
			if (cert.getVersion() >= 3) {
				// Check Basic Constraints: must be any CA
				if (cert.getBasicConstraints() < 0)
					errs[idx++] = X509_ERR_INVALID_CA;
				// Check Key Usage: must be able to issue Certificate
				boolean[] keyUsages = cert.getKeyUsage();
				if (keyUsages != null && !keyUsages[X509_KU_KEY_CERT_SIGN])
					errs[idx++] = X509_ERR_KEYUSAGE_NO_CERTSIGN;
			}
		}
		
		return idx;
	}
	
	private static int	validateCA(int[] errs, X509Certificate ca, boolean isTrusted, int caDepth)
	{
		int	idx = 0;
		
		// Check Time Validity
		try {
			ca.checkValidity();
		}
		catch (CertificateNotYetValidException e) {
			errs[idx++] = X509_ERR_CERT_NOT_YET_VALID;
		}
		catch (CertificateExpiredException e) {
			errs[idx++] = X509_ERR_CERT_HAS_EXPIRED;
		}
		
		// Check Basic Constraints
		if (ca.getVersion() >= 3) {
			int pathLen = ca.getBasicConstraints();
			if (pathLen < 0)
				errs[idx++] = X509_ERR_INVALID_CA;
			if (pathLen < caDepth)
				errs[idx++] = X509_ERR_PATH_LENGTH_EXCEEDED;
			// Check Key Usage: must be able to issue Certificate
			boolean[] keyUsage = ca.getKeyUsage();
			if (keyUsage != null && !keyUsage[X509_KU_KEY_CERT_SIGN])
				errs[idx++] = X509_ERR_KEYUSAGE_NO_CERTSIGN;
		}
		
		// Is Not-Trusted Self-Signed Certificate?
		if (!isTrusted && ca.getIssuerX500Principal().equals(ca.getSubjectX500Principal()))
			errs[idx++] = X509_ERR_SELF_SIGNED_CERT_IN_CHAIN;
		
		return idx;
	}

	/**
	 * Verifies a signature of the given certificate and returns the result.<br>
	 * 
	 * @param cert X509Certificate being verified.
	 * @param issuer the certificate whose public key verifies <code>cert</code>.
	 * @return <code>true</code> if the verification succeeded; <code>false</code> otherwise.
	 */
	public static boolean	verifyCertSignature(X509Certificate cert, X509Certificate issuer)
	{
		try {
			Signature sig = Signature.getInstance(cert.getSigAlgName());
			sig.initVerify(issuer.getPublicKey());
			sig.update(cert.getTBSCertificate());
			
			return sig.verify(cert.getSignature());
		}
		catch (CertificateEncodingException e) {
			return false;
		}
		catch (NoSuchAlgorithmException e) {
			return false;
		}
		catch (InvalidKeyException e) {
			return false;
		}
		catch (SignatureException e) {
			return false;
		}
	}

	/** 
	 * Returns the first error that is not in the safe errors, or 0 if none.
	 */
	public static int findError(int[] safeErrors, int[] errors, int errNum)
	{
		if (safeErrors == null || errors == null || errNum == 0)
			return 0;
		
		for (int i = 0; i < errNum; i++) {
			int err = errors[i];
			
			boolean isSafe = false;
			for (int j = 0; j < safeErrors.length; j++)
				if (err == safeErrors[j]) {
					isSafe = true;
					break;
				}
				
			if (!isSafe) return err;
		}
		
		return 0;
	}

	/*
	 * Certificate Validation (extra utility)
	 */

	/**
	 * Validates the given Certificate chain (cert + cas) and returns the errors.
	 * If <code>trustedCerts</code> is <code>null</code>, every certificate is
	 * treated as trusted.
	 * 
	 * @param cert the X509 Certificate to be validated
	 * @param cas CA Certificate Repository that contains Issuers
	 * @param trustedCerts the Trust Root Certificates that can end the validation chain
	 * @param safeErrs the array of safe errors that will be ignored
	 * @param keyUsage the designated key usage flag to verify Certificate purpose
	 * @return <code>null</code> if no error occurred, otherwise the (safe) errors found
	 * @throws CertChainValidationException if an error not in <code>safeErrs</code> occurred
	 */
	public static int[]	validateCertChain(X509Certificate cert,
							Certificate[] cas, Certificate[] trustedCerts, int[] safeErrs, int keyUsage)
									throws CertChainValidationException
	{
		// Check Certificate Cache for a fast trusted path: only a check that trusts every
		// certificate and asks no key usage may take it, as the cache does not keep what it was checked against
		if (trustedCerts == null && keyUsage == 0 && getCachedPublicKey(cert) != null)
			return null;
		
		X509Certificate		x509 = cert;
		X509Certificate	ca = null;
		CertificateList caList = new CertificateList(cas);
		CertificateList trustedCaList = null;
		if (trustedCerts != null)
			trustedCaList = new CertificateList(trustedCerts);
		
		int		depth = 0;
		int 	errNum = 0;
		int		error = X509_OK;
		int[]	errors = new int[20];
		
		do {
			boolean isTrusted = (trustedCaList == null) ? true : trustedCaList.contains(x509);
		
			// Verify x509 Extensions
			int[]	certErrs = new int[8];
			int		n;
			if (depth == 0)
				n = validateCert(certErrs, x509, isTrusted, keyUsage);
			else
				n = validateCA(certErrs, x509, isTrusted, depth - 1);
			if (errors.length < errNum + n + 1)
				errors = Arrays.copyOf(errors, errors.length * 2);
			System.arraycopy(certErrs, 0, errors, errNum, n);
			errNum += n;
			
			if ((error = findError(safeErrs, errors, errNum)) != 0)
				break;
			
			// Find Issuer in the CA Repository
			if (x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal())) {
				ca = x509;
			}
			else if ((ca = caList.findIssuer(x509)) == null) {
				if (isTrusted)
					break;
				
				ca = trustedCaList.findIssuer(x509);
				if (ca == null) {
					error = X509_ERR_UNABLE_TO_GET_ISSUER_CERT;
					errors[errNum++] = error;
					break;
				}
				// Since this ca is trusted, no more trust mark is needed
				isTrusted = true;
			}

			// Verify signature
			if (!verifyCertSignature(x509, ca)) {
				error = X509_ERR_CERT_SIGNATURE_FAILURE;
				errors[errNum++] = error;
				break;
			}
			
			// Trust Path?
			if (isTrusted || x509 == ca)
				break;
			
			x509 = ca; // x509 field is used for error reporting
			depth++;

		} while (true);
		
		if (errNum == 0) {
			// Chain is valid, put the certificate into the cache
			putCertCache(cert);
			return null;
		}
		
		int[]	ret = new int[errNum];
		
		System.arraycopy(errors, 0, ret, 0, errNum);
		
		if (error == X509_OK)
			return ret;
		else
			throw new CertChainValidationException(error, ret, x509, depth);
	}

	//******* CERTIFICATE CACHE *******
	/**
	 * A simple cache of validated certificates.
	 * It uses <code>CertIdentifier</code> for the key,
	 * and the certificate's <code>PublicKey</code> for its data.
	 */
	private static HashMap<CertIdentifier, PublicKey> certCache = null;
	private static int		hit = 0;
	private static int		miss = 0;

	/**
	 * Initialzies Certificate Cache storage.
	 * 
	 * @param enable <code>true</code> for enabling the Cache<br>
	 *               <code>false</code> to disable the Cache.
	 */
	public synchronized static void initCertCache(boolean enable)
	{
		if (enable) {
			certCache = new HashMap<CertIdentifier, PublicKey>();
			hit = 0;
			miss = 0;
		}
		else {
			certCache = null;
		}
	}

	/**
	 * Puts an X509Certificate to the Cache Storage.
	 */
	private synchronized static PublicKey putCertCache(X509Certificate x509)
	{
		if (certCache == null)
			return null;
		
		try {
			CertIdentifier certID = new CertIdentifier(x509);
			return certCache.put(certID, x509.getPublicKey());
		}
		catch (CertificateException e) {
			return null;
		}
	}

	/**
	 * Removes an X509Certificate from the Cache Storage.
	 */
	static PublicKey	removeCertCache(X509Certificate x509)
	{
		if (certCache == null)
			return null;
		
		try {
			return removeCertCache(new CertIdentifier(x509));
		}
		catch (CertificateException e) {
			return null;
		}
	}

	/**
	 * Removes an entry from the Cache Storage by CertIdentifier.
	 */
	synchronized static PublicKey removeCertCache(CertIdentifier certID)
	{
		if (certCache == null)
			return null;
		
		return certCache.remove(certID);
	}

	/**
	 * Gets the cached PublicKey of an X509Certificate from the Cache Storage.
	 */
	static PublicKey getCachedPublicKey(X509Certificate x509)
	{
		if (certCache == null)
			return null;
		
		try {
			return getCachedPublicKey(new CertIdentifier(x509));
		}
		catch (CertificateException e) {
			return null;
		}
	}

	/**
	 * Gets a cached PublicKey from the Cache Storage by CertIdentifier.
	 */
	synchronized static PublicKey getCachedPublicKey(CertIdentifier certID)
	{
		if (certCache == null)
			return null;
		
		PublicKey	pubKey = certCache.get(certID);
		if (pubKey != null)
			hit++;
		else
			miss++;
		
		return pubKey;
	}

	/**
	 * Returns a statistics of the Cache Storage.
	 */
	public synchronized static String getCacheStat()
	{
		if (certCache == null)
			return "Certificate Cache Disabled";
		
		return "Certificate Cache Stat: Entry[" + certCache.size() + "] Hit[" + hit + "] Miss[" + miss + "]";
	}
}
