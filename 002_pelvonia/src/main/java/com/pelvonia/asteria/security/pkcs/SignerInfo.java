package com.pelvonia.asteria.security.pkcs;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;

/**
 * 
 * Class that represents the SignerInfo structure defined in PKCS #7.
 * <p>
 * ASN.1 Definition of SignerInfo: 
 * <pre>
 *      SignerInfo ::= SEQUENCE {
 *              version INTEGER,
 *              sid IssuerAndSerialNumber / Certificate,
 *              digestAlgorithm AlgorithmIdentifier,
 *              authenticatedAttributes [0] IMPLICIT IDEFSet OPTIONAL,
 *              digestEncryptAlgorithm AlgorithmIdentifier,
 *              encryptedDigest OCTET STRING,
 *              unauthenticatedAttributes [1] IMPLICIT IDEFSet OPTIONAL
 *      }
 * </pre>
 * 
 *
 */

@SuppressWarnings("nls")
public class SignerInfo extends ASN1 {

	/**
	 * 식별자
	 */
	protected CertIdentifier certID;

	/**
	 * 버전 정보
	 */
	protected int version = 1;
	
	/**
	 * 서명 정보
	 */
	protected byte[] sigValue;

	/**
	 * digest 내용
	 */
	protected AlgorithmIdentifier digestAID;

	/**
	 * 서명 정보
	 */
	protected AlgorithmIdentifier signatureAID;

	/**
	 * signedAttrs
	 */
	protected byte[] signedAttrs;

	/**
	 * unsignedAttrs
	 */
	protected byte[] unsignedAttrs;

	/**
	 * Signature
	 */
	protected Signature signature;

	/**
	 * 서명 데이터를 입력 받아 SignerInfo 인스턴스를 생성한다. 
	 * @param asn1 The message to be converted into a SignerInfo instance
	 * @return A generated SignerInfo instance
	 * @throws IOException Throws an exception in case of IO error
	 * @throws InvalidASN1Exception Thrown if the ASN.1 structure of the message is unacceptable 
	 * @throws UnexpectedTypeException Thrown if an encoded type of the data used for its construction is invalid
	 */
	public static SignerInfo loadInstance(ASN1InputStream asn1) throws IOException,
			InvalidASN1Exception, UnexpectedTypeException {
		SignerInfo si = new SignerInfo();
		si.load(asn1);
		return si;
	}

	/**
	 * void 생성자
	 */
	public SignerInfo() {
	}

	/**
	 * SignerInfo 클래스의 생성자 
	 * @param sigAID The OID of a signature
	 * @param cert Signer's certificate
	 * @param pKey Private key used in a signature
	 * @param provider Provider of this instance
	 * @throws NotSupportedException Thrown if the algorithm of a signature is not supported
	 * @throws CertificateException Thrown if a process related to a certificate failed
	 * @throws NoSuchAlgorithmException Thrown if the specified algorithm is not available
	 * @throws NoSuchProviderException Thrown if the specified provider is not available
	 * @throws InvalidKeyException Thrown if the key is invalid
	 */
	public SignerInfo(String sigAID, X509Certificate cert, PrivateKey pKey,
			Provider provider) throws NotSupportedException,
			CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException {
		// defaults: SHA1 digest with RSA encryption
		this.digestAID = new AlgorithmIdentifier("1.3.14.3.2.26", 5, null);
		this.signatureAID = new AlgorithmIdentifier("1.2.840.113549.1.1.1", 5, null);

		if ("1.2.840.113549.1.1.5".equals(sigAID)) {
			// SHA1 with RSA: the defaults apply
		} else if ("1.2.840.113549.1.1.4".equals(sigAID)) {
			this.digestAID = new AlgorithmIdentifier("1.2.840.113549.2.5", 5, null);
		} else if ("1.2.840.113549.1.1.2".equals(sigAID)) {
			this.digestAID = new AlgorithmIdentifier("1.2.840.113549.2.2", 5, null);
		} else if ("1.2.840.10040.4.3".equals(sigAID)) {
			this.signatureAID = new AlgorithmIdentifier("1.2.840.10040.4.3", 5, null);
		} else {
			throw new NotSupportedException("Not supported Signature Algorithm: "
					+ sigAID);
		}
		this.certID = new CertIdentifier(cert);
		if (provider != null) {
			this.signature = Signature.getInstance(this.getAlgorithmName(),
					provider.getName());
		} else {
			this.signature = Signature.getInstance(this.getAlgorithmName());
		}
		signature.initSign(pKey);
		signedAttrs = null;
		unsignedAttrs = null;
		sigValue = null;
	}

	/**
	 * SignerInfo 메시지의 버전 번호를 반환한다. 
	 * @return Returns the version number of this SignerInfo message
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * SignerInfo 메시지의 digest 알고리즘 식별자를 반환한다.
	 * @return Returns the algorithm identifier of a digest method used in this SignerInfo
	 */
	public AlgorithmIdentifier getDigestAlgoID() {
		return digestAID;
	}

	/**
	 * SignerInfo 메시지의 서명 알고리즘 식별자를 반환한다.
	 * @return Returns the algorithm identifier of a signature used in this SignerInfo
	 */
	public AlgorithmIdentifier getSignatureAlgoID() {
		return this.signatureAID;
	}

	/**
	 * SignerInfo 메시지의 서명 속성을 반환한다.
	 * @return Returns the signed attributes of a SignerInfo
	 */
	public byte[] getSignedAttributes() {
		return signedAttrs;
	}

	/**
	 * SignerInfo 메시지 미서명 속성을 반환한다.
	 * @return Returns the unsigned attributes of a SignerInfo
	 */
	public byte[] getUnsignedAttributes() {
		return unsignedAttrs;
	}

	/**
	 * Reads the fields of this SignerInfo from the given ASN.1 stream.
	 */
	public void load(ASN1InputStream asn1) throws IOException,
			InvalidASN1Exception, UnexpectedTypeException {
		int type;
		int nLevel;

		nLevel = asn1.readType(16);
		asn1.readType(2);
		this.version = asn1.getIntValue();
		this.certID = CertIdentifier.loadInstance(asn1);
		digestAID = AlgorithmIdentifier.loadInstance(asn1);
		type = asn1.testTag();
		if (type == 0) {
			signedAttrs = asn1.getImplicitTagContents(17);
		} else {
			signedAttrs = null;
		}
		signatureAID = AlgorithmIdentifier.loadInstance(asn1);
		asn1.readType(4);
		sigValue = asn1.getContents();
		if (nLevel < asn1.getNestLevel()) {
			unsignedAttrs = asn1.getImplicitTagContents(17);
		}
	}

	/**
	 * SignerInfo 메시지의 서명 알고리즘 이름을 반환한다.
	 * @return Returns the algorithm name of a signature used in this SignerInfo
	 */
	public String getAlgorithmName() {
		String algo = "SHA1";

		if (this.digestAID != null) {
			if (this.digestAID.isSHA1()) {
				algo = "SHA1";
			} else if (this.digestAID.isMD5()) {
				algo = "MD5";
			}
		}
		algo += "with";
		if (this.signatureAID != null && this.signatureAID.isDSA()) {
			algo += "DSA";
		} else {
			algo += "RSA";
		}
		return algo;
	}

	/**
	 * 이 SignerInfo 메시지를 위한 인증서 체인을 검증한다.
	 * @param certList Certificate chain used for this validation
	 * @param trustedCerts 신뢰하는 인증서들
	 * @param safeErrs 검증 비활성화 시키기 위한 속성, null인 경우 모두 활성화
	 * @return Returns the validation result of this certificate
	 * @throws CertChainValidationException Thrown if the signer certificate not contained in the certificate chain
	 */
	public int[] validateCertificateChain(CertificateList certList,
			Certificate[] trustedCerts, int[] safeErrs)
			throws CertChainValidationException {

		if (trustedCerts == null && PKCS.getCachedPublicKey(this.certID) != null) {
			return null;
		}

		if (certList == null) {
			throw new CertChainValidationException(
					105, null,
					null, 0);
		}
		X509Certificate cert = certList.findCertificate(this.certID);
		if (cert == null) {
			int[] errors = { 105 };
			if (0 == PKCS.findError(safeErrs, errors, errors.length)) {
				return errors;
			}
			throw new CertChainValidationException(
					105, null,
					null, 0);
		}
		X509Certificate[] cas = certList.getCertificates();
		return PKCS.validateCertChain(cert, cas, trustedCerts,
				safeErrs, 0);
	}

	/**
	 * 이 SignerInfo에 대해 검증 알고리즘을 수행할 data를 서명자의 인증서와 일치되는지 확인한다.
	 * @param data Data to be verified with this SignerInfo
	 * @param certList Certificate chain used in this verification
	 * @return Returns true if the signature is valid, false otherwise
	 * @throws PKCS7Exception Thrown if verification process failed
	 */
	public boolean verify(byte[] data, CertificateList certList) throws PKCS7Exception {
		try {
			PublicKey publicKey = PKCS.getCachedPublicKey(this.certID);
			if (publicKey == null) {
				X509Certificate cert = certList.findCertificate(this.certID);
				if (cert == null) {
					throw new PKCS7Exception(
							"Signature Verification Error: No Signer Certficate");
				}
				publicKey = cert.getPublicKey();
			}
			Signature signature = Signature.getInstance(this.getAlgorithmName());
			signature.initVerify(publicKey);
			if (this.signedAttrs == null && data == null) {
				throw new PKCS7Exception(
						"Signature Verification Error: No Contents to verify");
			}
			if (this.signedAttrs != null) {
				if (data != null && !matchesMessageDigest(data)) {
					return false;
				}
				signature.update(this.signedAttrs);
			} else {
				signature.update(data);
			}
			boolean verified = signature.verify(this.sigValue);
			if (verified == false) {
				PKCS.removeCertCache(this.certID);
			}
			return verified;
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Singnature Verification Error: " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new PKCS7Exception("Signature Verification Error: " + e.getMessage());
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean matchesMessageDigest(byte[] data)
			throws NoSuchAlgorithmException, PKCS7Exception {
		Attribute attr;
		try {
			ASN1Set attrs = ASN1Set.getInstance(ASN1Primitive.fromByteArray(this.signedAttrs));
			attr = new AttributeTable(attrs).get(CMSAttributes.messageDigest);
		} catch (IOException e) {
			throw new PKCS7Exception("Signature Verification Error: Invalid Signed Attributes");
		} catch (IllegalArgumentException e) {
			throw new PKCS7Exception("Signature Verification Error: Invalid Signed Attributes");
		}
		if (attr == null || attr.getAttrValues().size() != 1) {
			return false;
		}
		ASN1Encodable value = attr.getAttrValues().getObjectAt(0);
		if (!(value instanceof ASN1OctetString)) {
			return false;
		}
		String digestName = (this.digestAID != null && this.digestAID.isMD5()) ? "MD5" : "SHA1";
		byte[] actual = MessageDigest.getInstance(digestName).digest(data);
		return MessageDigest.isEqual(((ASN1OctetString) value).getOctets(), actual);
	}

	/**
	 * Signs the given data and stores the resulting signature value.
	 */
	public void sign(byte[] data) throws PKCS7Exception {
		if (this.signature == null) {
			throw new PKCS7Exception("Not initialized to sign");
		}
		try {
			this.signature.update(data);
			this.sigValue = this.signature.sign();
		} catch (SignatureException e) {
			e.printStackTrace();
			System.out.println("provider = " + this.signature.getProvider());
			System.out.println("signature = " + this.signature.toString());
			throw new RuntimeException(e.getMessage());
		}
		this.signedAttrs = null;
		this.unsignedAttrs = null;
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.pkcs.ASN1#getEncoded()
	 */
	@Override
	public byte[] getEncoded() {
		byte[] encCertID = this.certID.getEncoded();
		byte[] encDigestAID = this.digestAID.getEncoded();
		byte[] encSigAID = this.signatureAID.getEncoded();

		// the length of signerInfo SEQUENCE
		int length = 3 + encCertID.length + encDigestAID.length + encSigAID.length + 2; // version INTEGER + 3 members + 2 OCTET STRING header
		if (this.sigValue != null) {
			length += getLengthOfLENGTH(this.sigValue.length) + this.sigValue.length;
		}
		if (this.signedAttrs != null) {
			length += this.signedAttrs.length;
		}
		if (this.unsignedAttrs != null) {
			length += this.unsignedAttrs.length;
		}
		int totalLength = 2 + getLengthOfLENGTH(length) + length;
		byte[] data = new byte[totalLength];

		int pos = 0;
		pos = writeHeader(48, length, data, pos);
		data[pos++] = 2;
		data[pos++] = 0x01; // the length of INTEGER
		data[pos++] = (byte) this.version; // the content of INTEGER
        // encCertID includes 'SEQUENCE' header
		System.arraycopy(encCertID, 0, data, pos, encCertID.length);
		pos += encCertID.length;

        // encDigestAID includes 'SEQUENCE' header
		System.arraycopy(encDigestAID, 0, data, pos, encDigestAID.length);
		pos += encDigestAID.length;

		// signedAttrs is a SET encoding; written with [0] IMPLICIT tag
		if (this.signedAttrs != null && this.signedAttrs.length > 0) {
			System.arraycopy(this.signedAttrs, 0, data, pos, this.signedAttrs.length);
			data[pos] = (byte) 0xA0;
			pos += this.signedAttrs.length;
		}

        // encSigAID includes 'SEQUENCE' header
		System.arraycopy(encSigAID, 0, data, pos, encSigAID.length);
		pos += encSigAID.length;
						
		if (this.sigValue != null) {
			pos = writeHeader(4, this.sigValue.length, data, pos);
			System.arraycopy(this.sigValue, 0, data, pos, this.sigValue.length);
			pos += this.sigValue.length;
		} else {
			data[pos++] = 4;
			data[pos++] = 0x00; // empty OCTET STRING: no signature value yet
		}
		// unsignedAttrs is a SET encoding; written with [1] IMPLICIT tag
		if (this.unsignedAttrs != null && this.unsignedAttrs.length > 0) {
			System.arraycopy(this.unsignedAttrs, 0, data, pos, this.unsignedAttrs.length);
			data[pos] = (byte) 0xA1;
			pos += this.unsignedAttrs.length;
		}
		return data;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.pkcs.ASN1#toString(java.lang.String)
	 */
	@Override
	public String toString(String indent) {
		StringBuffer str = new StringBuffer(indent).append("SignerInfo: {\n");
		str.append(indent).append("  CMSVersion: ").append(version).append('\n');
		str.append(indent).append("  SignerIdentifier: {\n");
		str.append(certID.toString(indent + "    ")).append('\n');
		str.append(indent).append("  }\n");
		str.append(indent).append("  DigestAlgorithmIdentifier: {\n");
		str.append(digestAID.toString(indent + "    ")).append('\n');
		str.append(indent).append("  }\n");
		str.append(indent).append("  [0] IMPLICIT SignedAttributes: {");
		if (this.signedAttrs != null) {
			str.append('\n').append(toHexString(indent + "    ", this.signedAttrs, true));
			str.append('\n').append(indent).append("  ");
		}
		str.append("}\n");
		str.append(indent).append("  SignatureAlgorithmIdentifier: {\n");
		str.append(signatureAID.toString(indent + "    ")).append('\n');
		
		str.append(indent).append("  }\n");
		str.append(indent).append("  SignatureValue:\n");
		str.append(toHexString(indent + "    ", this.sigValue, true)).append('\n');

		str.append(indent).append("  [1] IMPLICIT UnsignedAttributes: {");
		if (this.unsignedAttrs != null && this.unsignedAttrs.length > 0) {
			str.append('\n').append(toHexString(indent + "    ", this.unsignedAttrs, true));
			str.append('\n').append(indent).append("  ");
		}
		str.append("}\n");		
		str.append(indent).append('}');
		return str.toString();
	}
	
}
