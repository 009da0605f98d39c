/*
 * Models a PKCS7 enveloped-data message: it parses one from an ASN1InputStream, decrypts its
 * content with a recipient's private key, encrypts new content for recipients added by
 * certificate, and DER-encodes the result. Parsing fills version, the optional certificate list,
 * recipientInfos, the inherited content and unprotectedAttrs in stream order. Encryption needs
 * addRecipient first, because it wraps one freshly generated Triple-DES or RC2 key with RSA for
 * every recipient and stores the cipher text and IV in content. decrypt reverses this by
 * unwrapping the key and rebuilding the content cipher from the IV kept in content's algorithm
 * identifier.
 */
package com.pelvonia.asteria.security.pkcs;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS7 Enveloped Data 구조를 표현하는 클래스 
 */
public class EnvelopedPKCS7 extends PKCS7 {

	/* Recipient 리스트에 대한 참조 */
	protected Vector<RecipientInfo>	recipientInfos;
	/* UnprotectedAttributes 필드의 Contents (val)을 참조 */
	protected byte[]			unprotectedAttrs;
	
	
	/**
	 * Name paired with the OID returned by supportedOID; both are static, so they can be queried
	 * without an instance.
	 */
	public static String supportedInstance() {
		return "envelopedData";
	}
	
	public static String supportedOID() {
		return "1.2.840.113549.1.7.3";
	}
	
	
	/**
	 * Constructor, version을 제외한 나머지 멤버들은 null로 초기화 된다. 
	 */
	public EnvelopedPKCS7() {
		// Only version gets a value here; load or addRecipient fill the rest, so getRecipientInfos
		// and encrypt depend on one of them having run first.
		version = 0;
		recipientInfos = null;
		unprotectedAttrs = null;
	}
	
	
	@Override
	public boolean isEnveloped() {
		return true;
	}	
	
	/**
	 * ASN1 Stream으로부터 EnvelopedData 필드의 Contents에 대한 내용을 읽어들인다. 
	 * @param asn1 EnvelopedPKCS7의 Contents에 대한 ASN1InputStream
	 * @throws IOException
	 * @throws InvalidASN1Exception
	 * @throws InvalidPKCS7Exception
	 */
    @Override
    public void load (ASN1InputStream asn1) 
            throws IOException, InvalidASN1Exception, InvalidPKCS7Exception {
        try {
            // The contents must sit in an explicit [0] wrapper; readType(16) then enters the
            // SEQUENCE and readType(2) the version INTEGER, and a mismatch reported as
            // UnexpectedTypeException is rethrown below as InvalidPKCS7Exception.
            asn1.readType(0);
            if (!asn1.isTag(0))
            	throw new InvalidPKCS7Exception("Invalid Enveloped PKCS7 File: Tag is not zeno");
            asn1.readType(16);
            
            /* Version */
            asn1.readType(2);
            version = asn1.getIntValue();
            /* Certificates & Crls */
            if (asn1.testTag() == 0) {
            	// A [0] tag at this point marks the optional originator certificates; without it
            	// parsing goes straight to the recipient SET.
            	loadCertsInfo(asn1); // certList 설정
            }
            /* RecipientInfos */
            loadRecipientInfos(asn1);
            /* EncryptedContentInfo */
            content = ContentInfo.loadInstance(asn1);            
            /* UnprotectedAttributes (Optional) */
            if (asn1.getNestLevel() > 0) {
                // Reached only while the stream is still inside the enveloped SEQUENCE after the
                // content; anything left there must carry tag [1], and its SET contents are kept
                // as raw bytes.
                if (asn1.testTag() != 1)
                    throw new InvalidPKCS7Exception(
                            "Invalid Enveloped PKCS7 File: Invalid UnprotectedAttributes");
                unprotectedAttrs = asn1.getImplicitTagContents(17);
            }
        }
        catch (UnexpectedTypeException e) {
        	throw new InvalidPKCS7Exception("Invalid Enveloped PKCS7 File: "+e.getMessage());
        }
    }
	
    
	/**
	 * RecipientInfo 리스트에서 요소를 추출해 배열로 반환한다. 
	 */
	public RecipientInfo[] getRecipientInfos() {
		// With recipientInfos still null (a fresh object, or a zero-length recipient SET in load)
		// size() throws NullPointerException, so a loaded or added recipient is a precondition.
		RecipientInfo[] ris = new RecipientInfo[recipientInfos.size()];
		recipientInfos.toArray(ris);
		return ris;
	}	
	
	
	/**
	 * ASN1 Stream으로부터 RecipientInfos 필드의 Contents에 대한 내용을 읽어들인다. 
	 * @param asn1	RecipientInfos의 Contents에 대한 ASN1InputStream
	 * @throws IOException
	 * @throws InvalidASN1Exception
	 * @throws InvalidPKCS7Exception
	 */
	protected void loadRecipientInfos(ASN1InputStream asn1) 
			throws IOException, InvalidASN1Exception, InvalidPKCS7Exception {
		RecipientInfo ri;
		try {
			// The nest level reported on entering the SET is the loop's stop condition: each pass
			// reads one element, and the loop ends once the stream's level no longer equals it,
			// after the last element. A zero-length SET leaves recipientInfos null rather than
			// empty.
			int nLevel = asn1.readType(17);
			if (asn1.getLength() == 0) 
				recipientInfos = null;
			else {
				recipientInfos = new Vector<RecipientInfo>();
				do {
					// A negative testTag result is read as a key-transport RecipientInfo; tagged
					// alternatives go to the else branch.
					if (asn1.testTag() < 0) {	 // RecipientInfo 
						ri = RecipientInfo.loadInstance(asn1);
						recipientInfos.add(ri);
					}
					else {	// KeyAgreeRecipientInfo and KEKRecipientInfo 부분 미구현
						// Tags [1] and [2] are consumed with getContents so the stream moves past
						// them, but they are not added to the list, so decrypt never tries them;
						// any other tag aborts the parse.
						asn1.readType(0);
						if (asn1.isTag(1)) {
							// KeyAgreeRecipientInfo - SKIPPED
							System.out.println("KeyAgreeRecipientInfo - SKIPPED");
							asn1.getContents();
						}
						else if (asn1.isTag(2)) {
							// KEKRecipientInfo - SKIPPED
							System.out.println("KEKRecipientInfo - SKIPPED");
							asn1.getContents();
						}
						else 
							throw new InvalidPKCS7Exception("Invalid Enveloped PKCS7 File: Invalid Tag for RecipientInfo");
					}
				} while (nLevel == asn1.getNestLevel());
			}
		}
		catch (UnexpectedTypeException e) {
			throw new InvalidPKCS7Exception("Invalid Enveloped PKCS7 File: "+e.getMessage());
		}
	}
	
	
	/**
     * 연결된 컨텐트 정보와 RecipientInfos의 정보를 토대로 데이터 해독한다.
     * 
     * @param cert 복호화에 사용될 X509Certificate
     * @param pKey 복호화에 사용될 개인키
     */
	@Override
	public byte[] decrypt(X509Certificate cert, PrivateKey pKey) 
			throws PKCS7Exception, NotSupportedException, NoSuchAlgorithmException, 
			InvalidKeyException {
		byte[] data, keyValue;
		AlgorithmIdentifier algo; RecipientInfo recInfo;
		Cipher cipher;
		
		// Recipients are tried in list order. With a certificate, only matching entries are tried
		// and a BadPaddingException from either the key unwrap or the content decrypt is fatal;
		// with cert null every entry is tried and bad padding moves on. Example: cert null, three
		// entries, the first two fail padding, the third unwraps and its decrypted content is
		// returned.
		if (recipientInfos == null || recipientInfos.isEmpty()) 
			throw new PKCS7Exception("No RecipientInfo to decrypt");
		Enumeration<RecipientInfo> enumeration = recipientInfos.elements();
		while (enumeration.hasMoreElements()) {
			recInfo = enumeration.nextElement();
			if (cert != null && !recInfo.match(cert)) 
				continue;	// 매치되지 않으면 다음 RecipientInfo 처리로 넘어감
			algo = recInfo.getKeyEncriptionAlgorithm();
			keyValue = recInfo.getEncryptedKey();
			// Entries carrying no encrypted key are skipped instead of failing.
			if (keyValue == null)
				continue;
			try {
				// The unwrapped bytes become the symmetric key, and the content identifier
				// supplies the algorithm and IV for the second cipher.
				cipher = getKeyTransCipher(algo, false, pKey);
				keyValue = cipher.doFinal(keyValue);
				cipher = getContentEncCipher(content.getEncryptionAID(), keyValue);
				data = cipher.doFinal(content.getContent());
				return data;
			}
			catch (IllegalBlockSizeException e) {
				throw new RuntimeException(e.getMessage());
			}
			catch (NoSuchPaddingException e) {
				throw new PKCS7Exception(e.getMessage());
			}
			catch (BadPaddingException e) {
				if (cert == null)
					continue;	// 인증서가 지정되지 않았으면 다음 RecipientInfo로 시도
				throw new PKCS7Exception("Invalid Encrypted Key value - Bad Padding");
			}
            catch (IllegalStateException e) {
                throw new RuntimeException(e.getMessage());
            }
		}
		// Reached when no entry matched the certificate, none had a key, or, with cert null, every
		// attempt ended in bad padding.
		throw new PKCS7Exception("No match ReceipientInfo");		// RecipientInfo까지 왔지만 매치되는 인증서가 없을 때
	}

	
	/**
	 * 키 전달에 사용된 알고리즘을 지원하는지 유무를 판단하고 적절하게 Cipher 객체를 생성한다. 현재는 
	 * RSA만 지원되도록 처리한다.
	 */
	protected Cipher getKeyTransCipher(AlgorithmIdentifier algo, boolean encryptMode, Key key) 
			throws PKCS7Exception, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		Cipher cipher;
		
		// Only RSA identifiers are accepted, with PKCS#1 v1.5 padding; the same method serves
		// encrypt (public key, encryptMode true) and decrypt (private key, false).
		if (algo.isRSA()) {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			if (encryptMode)
				cipher.init(Cipher.ENCRYPT_MODE, key);
			else
				cipher.init(Cipher.DECRYPT_MODE, key);
		}
		else
		    throw new PKCS7Exception("Unsupported Key Transfer Algorithm: "+algo.getAlogrithmID());
		    
		return cipher;
	}
	
	
	/**
	 * 컨텐츠의 복호화를 위해 키로 대칭키를 사용하고 사용된 알고리즘(RC2, 3-DES)를 식별하여 적합한 
	 * 형태의 Cipher 객체를 생성한다. 
	 */
	protected Cipher getContentEncCipher(AlgorithmIdentifier algo, byte[] key)
			throws PKCS7Exception, NotSupportedException {
		SecretKeySpec	secretKey;
		IvParameterSpec 	ivParam;
		Cipher 				cipher;
		RC2ParameterSpec 	param;
		try {
			// DESedeKeySpec rejects keys shorter than 24 bytes with InvalidKeyException, which
			// ends up as PKCS7Exception below; the identifier's parameters are used directly as
			// the CBC IV, matching what encrypt stores.
			if (algo.isDESede()) {	// DES EDE3 (3-key Triple DES)
				DESedeKeySpec keySpec = new DESedeKeySpec(key);
				SecretKeyFactory skFactory = SecretKeyFactory.getInstance("DESede");
				ivParam = new IvParameterSpec(algo.getParameters());
				cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE,  skFactory.generateSecret(keySpec), ivParam);
			}
			else if (algo.isRC2()) {	// RC2
				secretKey = new SecretKeySpec(key, "RC2");
				// RC2 needs the effective key bit count from the identifier besides the IV; the
				// raw key bytes go straight into a SecretKeySpec.
				param = new RC2ParameterSpec(algo.getEffectiveKeyBits(), algo.getParameters());
				cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE,  secretKey, param);
			}
			else
                throw new NotSupportedException(
                    "Not supported Content Encryption Algorithm: "+algo.getAlogrithmID());
		}
		catch (InvalidKeyException e) {
		    // Every provider, key or parameter failure collapses to PKCS7Exception carrying only
		    // the message, so callers cannot tell the causes apart by type.
		    throw new PKCS7Exception("PKCS7 - "+e.getMessage());
		} 
		catch (InvalidKeySpecException e) { 
		    throw new PKCS7Exception("PKCS7 - "+e.getMessage());
        }
		catch (NoSuchAlgorithmException e) {
		    throw new PKCS7Exception("PKCS7 - "+e.getMessage());
		} 
		catch (NoSuchPaddingException e) {
		    throw new PKCS7Exception("PKCS7 - "+e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e) {
		    throw new PKCS7Exception("PKCS7 - "+e.getMessage());
		}
		return cipher;
	}

	
	/**
	 * Recipients 리스트에 수취인을 추가한다.
	 * @param cert 추가될 수취인의 인증서
	 * @exception CertificateException 수취인의 인증서로부터 공개키를 추출할 수 없음
	 */
	@Override
	public void addRecipient(X509Certificate cert) throws CertificateException {
		// The list is created on first add and duplicates are not checked, so adding the same
		// certificate twice makes two entries that each receive a wrapped key in encrypt.
		RecipientInfo ri = new RecipientInfo(cert);
		if (recipientInfos == null)
			recipientInfos = new Vector<RecipientInfo>(); 
		recipientInfos.add(ri);
	}
	
	
	/**
	 * 대칭키를 생성하여 데이타를 암호화하고, 그 대칭키를 각 수취인의 공개키로 암호화한다.
	 * 
	 * @param encAID	사용될 알고리즘에 대한 OID;
	 *  "1.2.840.113549.3.7"는 3-Key Triple-DES, "1.2.840.113549.3.2"는 RC2 암호화 알고리즘
	 * @param data	암호화 될 데이타
	 * @exception NotSupportedException AID가 지원되지 않을 때 발생
	 */
	@Override
	public void encrypt(String encAID, byte[] data) throws PKCS7Exception, 
			NotSupportedException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		AlgorithmIdentifier	aid = null;
		SecureRandom		srnd;
		byte[]				bIV;	// 초기화 백터(8 byte)
		AlgorithmParameterSpec param;
		byte[]  			key;
		int					keyLength;
		KeyGenerator 		keyGen;
		SecretKey 			secretKey;
		String				transformation, algorithm;
		String				ctntEncAID;
		int			prmVersion;

		// A null list stops before any key is made; a non-null but empty list passes this check.
		if (recipientInfos == null)
			throw new PKCS7Exception("No Recipients to encrypt data");
		srnd = new SecureRandom();
		bIV = new byte[8];
		srnd.nextBytes(bIV);
		param = null;
		transformation = "";
		algorithm = "";
		ctntEncAID = "";
		prmVersion = 0;
		// 168 is a default overwritten by both branches; any other OID throws before it is used.
		keyLength = 168;
		if ("1.2.840.113549.3.7".equals(encAID)) {	// 3-Key Triple DES
			param = new IvParameterSpec(bIV); 
			algorithm = "DESede";
			keyLength = 168;
			transformation = "DESede/CBC/PKCS5Padding";
			ctntEncAID = "1.2.840.113549.3.7";
		}
		else if ("1.2.840.113549.3.2".equals(encAID)) {	// RC2 (128 bit)
			// The same 8-byte IV goes into both the cipher parameters and the AlgorithmIdentifier,
			// which is how decrypt later recovers it. This branch uses 128 effective bits and a
			// 128-bit key, and it is the only one that sets prmVersion.
			param = new RC2ParameterSpec(128, bIV);
			algorithm = "RC2";
			keyLength = 128;
			transformation = "RC2/CBC/PKCS5Padding";
			ctntEncAID = "1.2.840.113549.3.2";
			prmVersion = 58;
		}
		else
			throw new NotSupportedException("Not Supported Content Encryption Algorithm: "+encAID);
		// The key comes from the same SecureRandom that produced the IV.
		keyGen = KeyGenerator.getInstance(algorithm);
		keyGen.init(keyLength, srnd);
		secretKey = keyGen.generateKey();
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, param);
			aid = new AlgorithmIdentifier(ctntEncAID, 4, bIV, prmVersion);	// 파라미터 타입: OCTET STRING
			byte[] cipherData = cipher.doFinal(data);
			// content is replaced before any recipient key is wrapped, so a failure in the loop
			// below leaves new cipher text whose key some recipients lack.
			content = new ContentInfo(OID_DATA, cipherData, aid);
		}
		catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e.getMessage());
		} 
		catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
        }
		catch (BadPaddingException e) {
			throw new RuntimeException(e.getMessage());
        }
		// Each recipient's public key wraps the same encoded symmetric key with its own RSA
		// cipher; a recipient without a public key aborts the loop after earlier entries were
		// already updated.
		key = secretKey.getEncoded();
		Enumeration<RecipientInfo> enumeration = recipientInfos.elements();
		while (enumeration.hasMoreElements()) {
			RecipientInfo recInfo = enumeration.nextElement();
			PublicKey pKey = recInfo.getPublicKey();
			if (pKey == null)
				throw new PKCS7Exception("No PublicKey in RecipientInfo");
			AlgorithmIdentifier algo = recInfo.getKeyEncriptionAlgorithm();
			Cipher cipher = getKeyTransCipher(algo, true, pKey);
			try {
				recInfo.setEncryptedKey(cipher.doFinal(key));
			} 
            catch (IllegalBlockSizeException e) {
				throw new RuntimeException(e.getMessage());
			} 
            catch (BadPaddingException e) {
				throw new RuntimeException(e.getMessage());
	        }
		}
	}
	
	
	/**
	 * ASN.1 DER 인코딩을 통해 EnvelopedPKCS7에 대한 byte 배열을 생성한다.
	 * @return ASN.1 DER로 인코딩된 바이트 배열
	 */
	@Override
	public byte[] getEncoded() {
		int i, length, recInfoLength, pos, totalLength;
		int contentLength, eDataLength;
		byte[] encRecInfos[], enc, encContent;
		byte[] data;

		// Starts at 3 for the version INTEGER: tag 2, length 1 and one value byte, so version 0
		// encodes as 2,1,0.
		length = 3;
		recInfoLength = 0;
		encRecInfos = null;
		if (recipientInfos != null && !recipientInfos.isEmpty()) {
			encRecInfos = new byte[recipientInfos.size()][];
			i = 0;
			Iterator<RecipientInfo> itr = recipientInfos.iterator();
			while (itr.hasNext()) {
				RecipientInfo ri = itr.next();
				encRecInfos[i] = ri.getEncoded();
				recInfoLength += encRecInfos[i++].length;
			}
		}			
		// Sizes are computed from the inside out, each header counted as 2 +
		// getLengthOfLENGTH(body) bytes before its body: the recipient SET and content form
		// length, the [0] wrapper gives eDataLength, and the outer SEQUENCE covers the OID plus
		// eData.
		length += 2 + getLengthOfLENGTH(recInfoLength) + recInfoLength;
		// Without content a NULL_ECONTENT constant is written in its place, so the output always
		// has an EncryptedContentInfo slot.
		encContent = NULL_ECONTENT;
		if (content != null)
			encContent = content.getEncoded();
		length += encContent.length;
		
		eDataLength = 2 + getLengthOfLENGTH(length) + length;
		// eData 
		contentLength = ASN1_OID_ENVELOPEDDATA.length + 2 + getLengthOfLENGTH(eDataLength) + eDataLength;
		// Content
		
		totalLength = 2 + getLengthOfLENGTH(contentLength) + contentLength;
		data = new byte[totalLength];
		// Writing follows the order in which the lengths were summed; writeHeader returns the
		// position after the header it wrote, and each header must take exactly the bytes counted
		// above to fill the array.
		pos = writeHeader(48, contentLength, data, 0);	// SEQUENCE
		System.arraycopy(ASN1_OID_ENVELOPEDDATA, 0, data, pos, ASN1_OID_ENVELOPEDDATA.length);
		pos += ASN1_OID_ENVELOPEDDATA.length;
		pos = writeHeader(0xA0, eDataLength, data, pos); // Context Construct, eData header
		pos = writeHeader(48, length, data, pos); // eData header
		data[pos++] = 2;	// INTEGER
		data[pos++] = 1;
		data[pos++] = (byte)version;
		// An empty recipient list still yields a SET header with length 0.
		pos = writeHeader(49, recInfoLength, data, pos);	// SET
		if (encRecInfos != null)
		  for (i = 0; i < encRecInfos.length; i++) {
            enc = encRecInfos[i];
            System.arraycopy(enc, 0, data, pos, enc.length);
            pos += enc.length;
        }
        System.arraycopy(encContent, 0, data, pos, encContent.length);  // certList와 crlList는 제외된다. 
        pos += encContent.length;
		// The result carries version, recipients and content only; unprotectedAttrs read by load
		// are not written back.
		return data;
	}
	
	
	/**
	 * EnvelopedPKCS7의 String 형태를 반환한다.
	 * @return EnvelopedPKCS7의 String 형태
	 */
	@Override
	public String toString() {
		// Output mirrors the ASN.1 layout with two-space indentation per level, printing empty
		// braces for absent optional parts.
		StringBuffer sb = new StringBuffer("EnvelopedData {\n");
		sb.append("  CMSVersion: ").append(version).append('\n');
		sb.append("  [0] IMPLICIT OriginatorInfo: {\n    [0] IMPLICIT CertificateSet {");
		if (certList != null)
			sb.append('\n').append(certList.toString("      ")).append("\n    ");
		sb.append("}\n");
		sb.append("    [1] IMPLICIT CertificateRevocationLists: {");
		if (crls != null) 
			sb.append('\n').append(crls.toString()).append("\n    ");
		sb.append("}\n  }\n");			
		sb.append("  RecipientInfos: {\n");
		if (recipientInfos != null && !recipientInfos.isEmpty()) {
			Iterator<RecipientInfo> itr = recipientInfos.iterator();
			while (itr.hasNext()) {
				RecipientInfo ri = itr.next();
				sb.append(ri.toString("    ")).append('\n');
			}
		}
		sb.append("  }\n");
		sb.append("  EncryptedContentInfo: {\n");
		if (content != null) 
			sb.append(content.toString("    ")).append('\n');
		sb.append("  }\n");
		sb.append("  [1] IMPLICIT UnprotectedAttributes: {");
		// Unprotected attributes are held only as raw bytes, so they print as hex.
		if (unprotectedAttrs != null)
			sb.append('\n').append(toHexString("    ", unprotectedAttrs, true)).append("\n  ");
		sb.append("}\n}\n");
		return sb.toString();
	}
}
