package com.pelvonia.asteria.security.pkcs;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * RecipientInfo of the PKCS Type <i>Enveloped</i>.
 * 
 * <pre>
 *  <code>
 *  RecipientInfo ::= SEQUENCE {
 *  	version CMSVersion,
 *  	rid RecipientIdentifier,
 *  	keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *  	encryptedKey EncryptedKey
 *  }
 *  </code>
 * </pre>
 */
public class RecipientInfo extends ASN1
{
	/**
	 * Loads an instance from an ASN1InputStream
	 * @return   RecipientInfo
	 * @throws  InvalidASN1Exception
	 * @throws  UnexpectedTypeException
	 * @throws  IOException
	 */
	public static RecipientInfo loadInstance(ASN1InputStream asn1)
		throws IOException, InvalidASN1Exception, UnexpectedTypeException
	{
		RecipientInfo	ri = new RecipientInfo();
		ri.load(asn1);
		return ri;
	}
	//****************************************************************
	//* Instance Definitions
	//****************************************************************
	protected int version = 0;
	protected CertIdentifier certID = null;// Certificate ID
	
	protected AlgorithmIdentifier	keyEncAID = null;
	protected byte[]	encryptedKey = null; // Encrypted bytes of the Symm Key with Receiver's Public Key
	
	protected PublicKey	publicKey = null; // Receiver's PublicKey
	//****************************************************************
	//* Constructors
	//****************************************************************
	/**
	 * Creates an empty RecipientInfo, to be filled by <code>load()</code>.
	 */
	public RecipientInfo()
	{
		certID = null;
		keyEncAID = null;
		encryptedKey = null;
		publicKey = null;
	}

	/**
	 * Creates a RecipientInfo identifying the given certificate,
	 * using RSA key encryption.
	 */
	public RecipientInfo(X509Certificate cert)
		throws CertificateException
	{
		certID = new CertIdentifier(cert);
		keyEncAID = new AlgorithmIdentifier("1.2.840.113549.1.1.1", 5, null);
		encryptedKey = null;
		publicKey = cert.getPublicKey();
	}
	//****************************************************************
	//* Instance Methods
	//****************************************************************
	/**
	 * Gets EncryptedKey Buffer
	 */
	public byte[] getEncryptedKey()
	{
		return encryptedKey;
	}

	/**
	 * Sets the EncryptedKey already ciphered with the receiver's public key
	 */
	public void setEncryptedKey(byte[] eKey)
	{
		encryptedKey = eKey;
	}

	/**
	 * Gets the Key Encryption AlgorithmIdentifier
	 */
	public AlgorithmIdentifier getKeyEncriptionAlgorithm()
	{
		return keyEncAID;
	}

	/**
	 * Retrieves Certificate Identifier
	 */
	public CertIdentifier getCertIdentifier()
	{
		return certID;
	}

	/**
	 * Retrieves the receiver's PublicKey.
	 */
	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	/**
	 * Loads this RecipientInfo from the ASN.1 stream.
	 */
	public void load(ASN1InputStream asn1)
		throws IOException, InvalidASN1Exception, UnexpectedTypeException
	{
		// SEQUENCE
		asn1.readType(16);
		
		// Version (INTEGER)
		asn1.readType(2);
		
		version = asn1.getIntValue();
		
		// recipientIdentifier - Load Cert Identifier
		certID = CertIdentifier.loadInstance(asn1);
		
		// Key Encryption Algorithm
		keyEncAID = AlgorithmIdentifier.loadInstance(asn1);
		
		// Encrypted Session Key (OCTET STRING)
		asn1.readType(4);
		encryptedKey = asn1.getContents();
	}

	/**
	 * Returns true if this RecipientInfo matches to the certificate's identifier
	 */
	public boolean	match(X509Certificate cert)
	{
		if (certID == null)
			return false;
		else
			return certID.match(cert);
	}

	@Override
	public byte[] getEncoded()
	{
		byte[] encCertID = certID.getEncoded();
		byte[] encEncAID = keyEncAID.getEncoded();
		
		int length = 3 + encCertID.length + encEncAID.length + 2 + getLengthOfLENGTH(encryptedKey.length) + encryptedKey.length;
		
		int totalLength = 2 + getLengthOfLENGTH(length) + length;
		byte[] data = new byte[totalLength];
		
		// SEQUENCE
		int pos = writeHeader(48, length, data, 0);
		// Version (INTEGER)
		data[pos++] = 2;
		data[pos++] = 1;
		data[pos++] = (byte) version;
		// recipientIdentifier
		System.arraycopy(encCertID, 0, data, pos, encCertID.length);
		pos += encCertID.length;
		// keyEncryptionAlgorithm
		System.arraycopy(encEncAID, 0, data, pos, encEncAID.length);
		pos += encEncAID.length;
		// encryptedKey (OCTET STRING)
		pos = writeHeader(4, encryptedKey.length, data, pos);
		System.arraycopy(encryptedKey, 0, data, pos, encryptedKey.length);
		pos += encryptedKey.length;
		return data;
	}

	@Override
	public String toString(String indent)
	{
		StringBuffer str = new StringBuffer(indent).append("KeyTransRecipientInfo: {\n");
		str.append(indent).append("  CMSVersion: ").append(version).append('\n');
		str.append(indent).append("  RecipientIdentifier: {\n");
		str.append(certID.toString(indent + "    ")).append('\n');
		str.append(indent).append("  }\n");
		str.append(indent).append("  KeyEncryptionAlgorithmIdentifier: {\n");
		str.append(keyEncAID.toString(indent + "    ")).append('\n');
		str.append(indent).append("  }\n");
		str.append(indent).append("  EncryptedKey:\n");
		str.append(toHexString(indent + "    ", encryptedKey, true)).append('\n');
		str.append(indent).append('}');
		return str.toString();
	}
}
