package com.pelvonia.asteria.security.pkcs;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;

/**
 * PKCS7 provides common APIs and the way to access its subtypes.<br>
 * Each subtype is registered in <code>providers</code> and
 * exposes static methods <code>supportedOID()</code> and
 * <code>supportedInstance()</code>, so that
 * <code>getInstance()</code> or <code>loadInstance()</code>
 * can create it.
 */
public abstract class PKCS7 extends ASN1
{
	/**
	 * Registered PKCS7 subtypes.
	 */
	static List<Class<? extends PKCS7>> providers = Lists.newArrayList(SignedPKCS7.class, EnvelopedPKCS7.class);

	/**
	 * Calls the public static no-argument method named <code>info</code>
	 * of <code>provider</code> via reflection.
	 * @param   provider      Class that Provides the Information
	 * @param   info          Name of the method, e.g.
	 *       <code>supportedOID</code>, <code>supportedInstance</code>
	 * 
	 * @return  Information if <code>info</code> is available,
	 *          an empty string if not or any error occurs.
	 */
	static String getProviderInfo(Class<? extends PKCS7> provider, String info)
	{
		try {
			return (String) provider.getMethod(info, (Class[]) null).invoke(null, (Object[]) null);
		}
		catch (Exception e) {
			return ("");
		}
	}

	/**
	 * Creates an empty PKCS7 instance of the specified type.
	 * @param   type        Literal value that identifies
	 *                      its PKCS7 Type (compared ignoring case)
	 * @throws  PKCS7Exception      Unsupported Type or instantiation failure.
	 */
	public static PKCS7 getInstance(String type)
		throws PKCS7Exception
	{
		for (Class<? extends PKCS7> provider : providers) {
			if (type.equalsIgnoreCase(getProviderInfo(provider, "supportedInstance"))) {
				try {
					return provider.getDeclaredConstructor().newInstance();
				}
				catch (Exception e) {
					throw new PKCS7Exception("Failed to Instantiate a PKCS7 Object");
				}
			}
		}
		throw new PKCS7Exception("NOT SUPPORTED TYPE");
	}

	/**
	 * Loads an instance.
	 * Reads the ContentInfo and creates the subtype matching its content type.
	 * @param   stream      Input Stream
	 * @return      loaded PKCS7 instance of the matching subtype.
	 * @throws  InvalidASN1Exception    Invalid ASN.1 data.
	 * @throws  InvalidPKCS7Exception   Invalid PKCS7 structure.
	 * @throws  NotSupportedException   No supported subtype is available.
	 */
	public static PKCS7 loadInstance(InputStream stream)
		throws IOException, InvalidASN1Exception, InvalidPKCS7Exception, NotSupportedException
	{
		try {
			ASN1InputStream	asn1 = new ASN1InputStream(stream);
			// Check ContentInfo Sequence
			asn1.readType(16);
			// Read Content Type OID
			asn1.readType(6);
			
			String oid = asn1.getOID();

			for (Class<? extends PKCS7> provider : providers) {
				if (oid.equalsIgnoreCase(getProviderInfo(provider, "supportedOID"))) {
					try {
						PKCS7	pkcs7 = provider.getDeclaredConstructor().newInstance();
						pkcs7.load(asn1);
						return pkcs7;
					}
					catch (IllegalAccessException | InstantiationException | NoSuchMethodException
						| InvocationTargetException | SecurityException | IllegalArgumentException e) {
						// Let exceptions fall through
						throw new RuntimeException(e.getMessage());
					}
				}
			}
			throw new NotSupportedException("Unknown Object Type: " + oid);
		}
		catch (UnexpectedTypeException e) {
			throw new InvalidPKCS7Exception("Invalid PKCS7 file: " + e.getMessage());
		}
	}
	//****************************************************************
	//* Instance Definitions
	//****************************************************************
	/** Version */
	protected int version = 0;
	/** ContentInfo */
	protected ContentInfo	content = null;
	/** CertificateList (all included certificates) */
	protected CertificateList certList = null;
	/** Certificate Revocation Lists: one byte[] holding the contents of the [1] SET as loaded */
	protected Vector<?> crls = null;
	//****************************************************************
	//* Instance Methods
	//****************************************************************
	/**
	 * Gets the OID that this PKCS implements.
	 */
	public String	getSupportedOID()
	{
		return getProviderInfo(getClass(), "supportedOID");
	}

	/**
	 * Gets the Literal value of its PKCS Type.
	 */
	public String	getType()
	{
		return getProviderInfo(getClass(), "supportedInstance");
	}

	/**
	 * Checks if this PKCS is <i>Enveloped</i> type.
	 */
	public boolean isEnveloped()
	{
		return false;// Default is false, Must Override to True
	}

	/**
	 * Checks if this PKCS is <i>Signed</i> type.
	 */
	public boolean isSigned()
	{
		return false;// Default is false, Must Override to True
	}

	/**
	 * Checks if this <i>Signed</i> PKCS has signer.<br>
	 * This method checks if attribute for signer information
	 * was included in Signed PKCS msg.
	 * @return true if signer information exist. false for no signer.
	 */
	public boolean hasSignerInfo()
	{
		return false;// Default is false, Must Override to True
	}

	/**
	 * Gets the version of this PKCS.
	 */
	public int	getVersion()
	{
		return version;
	}

	/**
	 * Gets all Certificates included in this PKCS (if it exists).
	 * @return  An array of X509Certificate if exists.
	 *          <code>null</code> if no Certificate was included in this PKCS.
	 */
	public X509Certificate[] getCertificates()
	{
		if (certList != null && !certList.isEmpty()) {
			return certList.getCertificates();
		}
		return null;
	}

	/**
	 * Adds a certificate to this PKCS.
	 */
	public void addCertificate(Certificate cert)
	{
		getCertList().add(cert);
	}

	/**
	 * Adds certificates to this PKCS. Call this for convenience
	 *  in order to add the list of CA certificates to PKCS7 object of Signed type.
	 */
	public void addCertificates(Certificate[] certs)
	{
		getCertList().addCertificates(certs);
	}

	/**
	 * Clears Certificates from this PKCS.
	 */
	public void clearCertificates()
	{
		certList = null;
	}

	/**
	 * Gets the PKCS ContentInfo's Contents in byte array
	 */
	public byte[] getContent()
	{
		if (content == null) return null;
		return content.getContent();
	}

	/*
	 * Load,Sign,Verify,...
	 */
	/**
	 * Loads PKCS file from the specified InputStream.
	 * @param   stream InputStream to be loaded
	 * @throws  InvalidASN1Exception        Invalid format of file stream
	 * @throws  InvalidPKCS7Exception       Invalid PKCS7 structure
	 * @throws  NotSupportedException       Content type OID differs from this PKCS
	 * @throws  IOException         Invalid input
	 */
	public void load(InputStream stream)
		throws IOException, InvalidASN1Exception, InvalidPKCS7Exception, NotSupportedException
	{
		try {
			ASN1InputStream asn1 = new ASN1InputStream(stream);
			// SEQUENCE
			asn1.readType(16);
			// OBJECT IDENTIFIER
			asn1.readType(6);
			
			String oid = asn1.getOID();
			if (!oid.equals(getSupportedOID()))
				throw new NotSupportedException("Unknown Object Identifier: " + oid);
			load(asn1);
			return;
		}
		catch (UnexpectedTypeException e) {
			throw new InvalidPKCS7Exception("Invalid PKCS7 file: " + e.getMessage());
		}
	}

	/**
	 * Loads PKCS Object from the specified <code>asn1</code>.
	 * This default method only dumps the stream to standard output.
	 * Subclasses provide the real implementation.
	 */
	protected void load(ASN1InputStream asn1)
		throws IOException, InvalidASN1Exception, InvalidPKCS7Exception
	{
		// Must be implemented at a subtype
		asn1.dump(System.out);
	}

	/**
	 * Loads Certificates and CRLs information.
	 */
	protected void loadCertsInfo(ASN1InputStream asn1)
		throws IOException, InvalidASN1Exception, InvalidPKCS7Exception
	{
		int	tag = asn1.testTag();
		if (tag == 0) {
			loadCertificateSet(asn1);
			tag = asn1.testTag();
		}
		if (tag == 1) loadCRLs(asn1);
	}

	/**
	 * Loads Certificates from the specified <code>asn1</code>.
	 */
	protected void loadCertificateSet(ASN1InputStream asn1)
		throws IOException, InvalidASN1Exception, InvalidPKCS7Exception
	{
		certList = null;
		try {
			asn1.readType(0);
		}
		catch (UnexpectedTypeException e) {
			throw new RuntimeException(e.getMessage());
		}
		// CertificateSet ::= SET
		if (!asn1.isTag(0) && !asn1.isType(17))
			throw new InvalidPKCS7Exception("Invalid Tag Value for CertificateSet");
		
		if (asn1.getLength() == 0) return;

		certList = new CertificateList();
		byte[] certs = asn1.getContents();

		ByteArrayInputStream bis = new ByteArrayInputStream(certs);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			while (bis.available() > 0) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
				certList.add(cert);
			}
			return;
		}
		catch (CertificateException e) {
			throw new InvalidPKCS7Exception("Invalid Certificate - " + e.getMessage());
		}
	}

	/**
	 * Loads CRLs from the specified <code>asn1</code>.
	 */
	protected void loadCRLs(ASN1InputStream asn1)
		throws IOException, InvalidASN1Exception, InvalidPKCS7Exception
	{
		try {
			asn1.readType(0);
		}
		catch (UnexpectedTypeException e) {
			throw new RuntimeException(e.getMessage());
		}
		
		// CertificateRevocationLists ::= SET
		if (!asn1.isTag(1) && !asn1.isType(17))
			throw new InvalidPKCS7Exception("Invalid Tag Value for CRLs");
		
		// CRLs are kept as read, without parsing, so that getEncoded writes them again
		crls = new Vector<byte[]>(Collections.singletonList(asn1.getContents()));
	}

	/*
	 * Verify, Decrypt
	 */
	/**
	 * Verifies the signature of the contents.<br>
	 * If <b>data == null</b>, the contents included in this PKCS are used.
	 * @param        data     data bytes to which signatures are applied,
	 *               or <code>null</code>.
	 */
	public boolean verify(byte[] data)
		throws PKCS7Exception
	{
		return false; // Must be supported via subclass
	}

	/**
	 * Verifies the signature of the contents included in this PKCS.
	 */
	public boolean verify()
		throws PKCS7Exception
	{
		return verify(null);
	}

	/**
	 * Decrypt the Contents in the PKCS7 with the specified Key
	 * and return the clear text.
	 * @param   ks      KeyStore
	 * @param   alias   Alias of the Key
	 * @param   passwd  Password for the alias' Private Key
	 * @return  Clear text contents
	 * @exception   PKCS7Exception        Something wrong, or Unsupported Algorithm
	 * @exception   KeyStoreException       KeyStore error
	 * @exception   NoSuchAlgorithmException        Unsupported algorithm
	 * @exception   UnrecoverableKeyException       Key cannot be recovered
	 * @exception   InvalidKeyException     Invalid Key
	 */
	public byte[] decrypt(KeyStore ks, String alias, char[] passwd)
		throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, InvalidKeyException, PKCS7Exception
	{
		X509Certificate	cert = (X509Certificate) ks.getCertificate(alias);
		PrivateKey pKey = (PrivateKey) ks.getKey(alias, passwd);
		return decrypt(cert, pKey);
	}

	/**
	 * Decrypt the Contents in the PKCS7 with the specified parameters.
	 * @return  Clear text contents
	 * @exception   PKCS7Exception        Something wrong, or Unsupported Algorithm
	 * @exception   NoSuchAlgorithmException        Unsupported algorithm
	 * @exception   InvalidKeyException     Invalid Key
	 */
	public byte[] decrypt(X509Certificate cert, PrivateKey pKey)
		throws PKCS7Exception, NoSuchAlgorithmException, InvalidKeyException
	{
		return null; // Must be supported via subclass
	}

	/**
	 * Adds a signer from the given KeyStore and alias,
	 * using the signature algorithm 1.2.840.113549.1.1.5 (SHA-1 with RSA).
	 */
	public void addSigner(KeyStore ks, String alias,
		char[] passwd)
		throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException, InvalidKeyException
	{
		try {
			addSigner(ks, alias, passwd, "1.2.840.113549.1.1.5");
		}
		catch (NotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Extracts PrivateKey and Certificate[] from the given KeyStore and the alias,
	 * to invoke <code>addSigner()</code>.
	 * @param sigAID SignatureAlgorithmIdentifier
	 */
	public void addSigner(KeyStore ks, String alias,
		char[] passwd, String sigAID)
		throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, NotSupportedException, CertificateException,
			InvalidKeyException
	{
		Certificate[] certs = ks.getCertificateChain(alias);
		PrivateKey	pKey = (PrivateKey) ks.getKey(alias, passwd);
		addSigner(certs, pKey, sigAID);
	}

	/**
	 * Adds a signer using the given security Provider.
	 * 
	 * @param sigAID signature algorithm ID.
	 * @param provider security provider, or <code>null</code> for the default.
	 */
	public void addSigner(Certificate[] certs, PrivateKey pKey,
		String sigAID, Provider provider)
		throws NotSupportedException, CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException
	{
		return; // Must be supported via subclass
	}

	/**
	 * Adds a signer using the default security Provider.
	 * 
	 * @param sigAID signature algorithm ID.
	 */
	public void addSigner(Certificate[] certs, PrivateKey pKey,
		String sigAID)
		throws NotSupportedException, CertificateException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		try {
			addSigner(certs, pKey, sigAID, null);
		}
		catch (NoSuchProviderException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Signs PKCS with the given data.
	 * 
	 * @param data data to be signed.
	 * @param attached <code>true</code> if attaching the contents to SignedData.
	 */
	public void sign(byte[] data, boolean attached)
		throws PKCS7Exception
	{
		// To be implemented in a sub-level
	}
	
	public void addRecipient(X509Certificate cert)
		throws CertificateException
	{
	}

	public void encrypt(String encAID, byte[] data)
		throws PKCS7Exception, NotSupportedException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException
	{
		throw new PKCS7Exception("No Recipients to encrypt data");
	}

	/**
	 * Returns the PKCS7 Object as its encoded format.
	 * The encoding depends upon the PKCS Type.
	 */
	@Override
	public abstract byte[] getEncoded();
  
	/**
	 * Verifies certificate chain for the signer.
	 */
	public int[] validateCertificateChain(Certificate[] trustedCerts, int[] safeErrs)
			throws CertChainValidationException
	{
		return null;
	}
  
	//**************************************************************
	//*
	//* Internal or Package-use Methods
	//*
	//**************************************************************
	/**
	 * Gets or creates the List of certificates in the PKCS7 object.
	 * A new list is created if it does not exist yet.
	 */
	protected CertificateList getCertList()
	{
		if (certList == null) {
			certList = new CertificateList();
		}
		return certList;
	}
  
}
