package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import com.pelvonia.asteria.util.inet.sftp.util.KeyType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.edec.BCEdDSAPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * 표준 형식의 개인키 파서 (PEM; RFC7468, PKCS#8; RFC5208).
 */
public class KeyPairParserPkcs8 extends KeyPairParser {
	
	/* Elliptic Curve, Ed25519는 Java 코어 API를 이용하지 못하고 bouncycastle 라이브러리를 이용해야 한다. */
	private static String ED_EC_PROVIDER_NAME = "BC";
	
	/**
	 * {@inheritDoc}
	 * @see #isEncrypted(KeyPairParser.KeyPairData)
	 * @see #getDecryptionAlgorithmInfo(KeyPairData)
	 * @see #getDecryptionKey(String, int, String, KeyPairData)
	 */
	@Override
	protected KeyPairParser.KeyPairData extractKeyPairData (byte[] flData) {
		// Any failure here, including a null result for input that is not PEM, keeps the raw bytes
		// with _parsedObject left null. DER input therefore still reaches parsePkcs8Data, and
		// isEncrypted reports false for it.
		try {
			PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(flData), StandardCharsets.US_ASCII));
			Object parsedObject = pemParser.readObject();
			
			if (parsedObject == null) {
				throw new IOException("Invalid format");
			} else {
				return new KeyPairDataPkcs8(parsedObject);
			}
		} catch (Exception ex) {
			// PEM 형식으로 읽을 수 없으면 원본 바이트 데이터를 그대로 유지한다.
			return new KeyPairDataPkcs8(flData);
		}
	}
	
	/**
	 * 암호화된 개인키 인스턴스인지 여부를 반환한다.<br>
	 * 개인키가 EncryptedPrivateKeyInfo 타입이면 암호화된 개인키 파일이라고 판단한다.<br>
	 * EncryptedPrivateKeyInfo 타입과 PrivateKeyInfo 타입은 다음과 같이 정의된다(RFC5208).
	 * <pre><code>
	 * PrivateKeyInfo ::= SEQUENCE {
	 *   		version               Version, // = INTEGER
	 *   		privateKeyAlgorithm   PrivateKeyAlgorithmIdentifier, // = PrivateKeyAlgorithmIdentifier ::=   AlgorithmIdentifier(Algorithm-ID, ANY)  
	 *   		privateKey            PrivateKey, // = PrivateKey ::=  = OCTET STRING
	 *   		attributes            [0]  IMPLICIT Attributes OPTIONAL  // `IMPLICIT` keyword에 주의 = Attributes ::= SET OF Attribute
	 *	}
	 * EncryptedPrivateKeyInfo ::= SEQUENCE {
	 *   		encryptionAlgorithm   EncryptionAlgorithmIdentifier, // = EncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
	 *   		encryptedData         EncryptedData // = EncryptedData ::= OCTET STRING
	 * }
	 * </code></pre>
	 */
	@Override
	protected boolean isEncrypted (KeyPairParser.KeyPairData kpd) {
		// Raw-byte data has a null _parsedObject, and instanceof is false for null. Such data is
		// therefore always treated as unencrypted.
		return ((KeyPairDataPkcs8)kpd)._parsedObject instanceof PKCS8EncryptedPrivateKeyInfo;		
	}

	/**
	 * 개인키 복호화 알고리듬 정보를 반환한다.<br>
	 * PKCS#8 암호화 사양(RFC5208)에 따라 암호화 정보가 알고리듬 정보를 포함하기 때문에 항상 {@code null}을 반환한다.
	 * @param kpd 개인키 데이터.
	 * @return {@link KeyPairParserPkcs8} 클래스에서는 {@code null}.
	 */
	@Override
	protected KeyPairParser.AlgorithmInfo getDecryptionAlgorithmInfo (KeyPairParser.KeyPairData kpd)  {
		return null;
	}
	
	/**
	 * 개인키 복호화 키 정보를 반환한다.<br>
	 * PKCS#8 암호화 사양(RFC5208)에 따라 복호화는 {@link #decrypt(Cipher, KeyPairParser.KeyPairData)}에서 수행되므로 항상 {@code null}을 반환한다.
	 * @param keyAlgorithm 키 알고리듬.
	 * @param keySize 키 크기.
	 * @param passphrase 개인키 암호 문자열.
	 * @param keypairData 개인키 데이터.
	 * @return 항상 {@code null}.
	 */
	@Override
	protected Key getDecryptionKey (String keyAlgorithm, int keySize, String passphrase, KeyPairData keypairData) {
		return null;
	}
	
	/**
	 * 개인키 복호화 암호기를 생성하고 이를 반환한다.<br>
	 * PKCS#8 암호화 사양(RFC5208)에 따라 암호화 정보가 이미 복호화 정보를 포함하기 때문에 항상 {@code null}을 반환한다.<br> 
	 * 대신 복호화 시 사용할 암호 문자열을 데이터에 저장한다.
	 * @param passphrase 개인키 암호 문자열.
	 * @param keypairData 개인키 데이터.
	 * @return 항상 {@code null}.
	 * @throws FormatException 암호기 생성 시도 과정에서 오류가 발생했을 때.
	 */
	@Override
	protected Cipher createCipher (String passphrase, KeyPairParser.KeyPairData keypairData) throws FormatException {
		// decrypt 단계에서 사용하도록 암호 문자열을 keypairData에 저장해 놓는다.
		((KeyPairDataPkcs8)keypairData)._passphrase = passphrase;
		// A null cipher is passed on to decrypt, which ignores it and builds its own decryptor
		// from the stored passphrase.
		return null;
	}
	
	/**
	 * 복호화를 위한 IV(initial vector)를 반환한다.<br>
	 * PKCS#8 암호화 사양(RFC5208)에 따라 IV를 암호화 정보 데이터가 이미 포함하기 때문에 항상 {@code null}을 반환한다.
	 * @param blocksize IV 크기
	 * @param keypairData 개인키 데이터.
	 * @return 항상 {@code null}.
	 */ 
	@Override
	protected byte[] getDecryptionIv (int blocksize, KeyPairParser.KeyPairData keypairData) {
		return null;
	}
	
	/**
	 * 입력된 개인키 부분에 대한 복호화를 수행한다.<br>
	 * 개인키 데이터가 표준 형식이므로 {@link JceOpenSSLPKCS8DecryptorProviderBuilder}를 이용하여 복호화를 수행한다.
	 * @param decipher 복호기.
	 * @param keypairData 개인키 데이터.
	 * @throws PEMException 복호화 과정에서 오류가 발생했을 때.
	 * @throws IOException 복호화 과정에서 오류가 발생했을 때. 
	 */
	@Override
	protected void decrypt (Cipher decipher, KeyPairParser.KeyPairData keypairData) throws PEMException, IOException {
		try {			
			KeyPairDataPkcs8 kpData = (KeyPairDataPkcs8)keypairData;
			// _passphrase is only set by createCipher, so createCipher must run before decrypt.
			// Otherwise toCharArray is called on null.
			InputDecryptorProvider decProv = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(kpData._passphrase.toCharArray());
			// The cast holds only when isEncrypted returned true for this data. Decryption
			// failures from Bouncy Castle are rethrown as IOException below.
			kpData._keyBytes = ((PKCS8EncryptedPrivateKeyInfo)kpData._parsedObject).decryptPrivateKeyInfo(decProv).getEncoded();
			// 복호화가 완료되었으므로 parseKeyPair에서 복호화된 바이트 데이터를 사용하도록 파싱 객체를 해제한다.
			kpData._parsedObject = null;
		} catch (OperatorCreationException | PKCSException ex) {
			throw new IOException(ex);
		}
	}
		
	/**
	 * 개인키에 대한 키 페어 인스턴스를 생성하고 이를 반환한다.
	 * @param keypairData 개인키 데이터.
	 * @return 개인키에 대한 키 페어 인스턴스.
	 * @throws FormatException 명시된 개인키 형식이 유효하지 않을 때.
	 * @throws IOException 개인키 인코딩 과정에서 오류가 발생했을 때.
	 * @throws NoSuchAlgorithmException 개인키에 대한 알고리듬이 유효하지 않을 때.
	 * @throws InvalidKeySpecException 개인키에 대한 키 스팩이 유효하지 않을 때.
	 */
	@Override
	protected KeyPair parseKeyPair (KeyPairParser.KeyPairData keypairData) throws FormatException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		Object parsedObject = ((KeyPairDataPkcs8)keypairData)._parsedObject;
		
		// Other PEM object types are not converted here. If _keyBytes was never set,
		// parsePkcs8Data receives null and every format attempt fails, ending in FormatException.
		if (parsedObject != null && parsedObject instanceof PrivateKeyInfo) {
			// PEM에서 읽은 PrivateKeyInfo를 ASN1 형식의 바이트 데이터로 세팅해 둔다.
			((KeyPairDataPkcs8)keypairData)._keyBytes = ((PrivateKeyInfo)parsedObject).getEncoded();			
		}

		// keyBytes is either the raw input, the decrypted PrivateKeyInfo encoding, or the encoding
		// of a PrivateKeyInfo read from PEM.
		return parsePkcs8Data(((KeyPairDataPkcs8)keypairData)._keyBytes);
	}
	
	/**
	 * 지원되는 형식을 순서대로 시도하여 표준 개인키에 대한 키 페어 인스턴스를 생성하고 이를 반환한다.
	 * <ol type=A>
	 *   <li>RSA PKCS#8 형식</li>
	 *   <li>DSA PKCS#8 형식</li>
	 *   <li>ECDSA PKCS#8 형식</li>
	 *   <li>ED25519 PKCS#8 형식</li>
	 *   <li>모두 실패할 경우 형식 예외 발생</li>
	 * </ol>
	 * keyBytes는 다음 ASN.1 스키마(RFC5208)에 따른 구조를 가져야 한다.
	 * <pre><code>
	 * PrivateKeyInfo ::= SEQUENCE {
	 *   		version               Version, // = INTEGER
	 *   		privateKeyAlgorithm   PrivateKeyAlgorithmIdentifier, // = PrivateKeyAlgorithmIdentifier ::=   AlgorithmIdentifier(Algorithm-ID, ANY)  
	 *   		privateKey            PrivateKey, // = PrivateKey ::=  = OCTET STRING
	 *   		attributes            [0]  IMPLICIT Attributes OPTIONAL  // `IMPLICIT` keyword에 주의, = Attributes ::= SET OF Attribute
	 *	}
	 *	</code></pre>
	 * EC(ECDSA; Elliptic Curve)와 Ed25519 알고리듬은 Bouncy Castle 클래스를 이용하여 구현한다.<br>
	 * EC 공개키 점은 곡선의 기준점(Base Point)에 개인키 스칼라 d를 곱하여 구한다.
	 * <pre><code>
	 * point = base_point * d
	 * </code></pre> 
	 * @param keyBytes 개인키 데이터에 대한 ASN1 형식 바이트 데이터.
	 * @return 개인키에 대한 키 페어 인스턴스.
	 * @throws FormatException 개인키 데이터 바이트 문자열이 유효하지 않거나 지원되지 않을 때.
	 */
	private KeyPair parsePkcs8Data (byte[] keyBytes) throws FormatException {
		// The formats are tried in order, and every exception from an attempt is swallowed. That
		// includes a ClassCastException or an InvalidKeySpecException when the algorithm
		// identifier doesn't match. Only the generic FormatException reaches the caller, without
		// the underlying cause.
		try {
			return parseKeyPairPkcs8Rsa(keyBytes);
		} catch (Exception ex) {
			try {
				return parseKeyPairPkcs8Dsa(keyBytes);
			} catch (Exception ex2) {
				try {
					// The Ed25519 attempt below also looks up the "BC" provider by name. It
					// depends on this registration, which only happens once the RSA and DSA
					// attempts have failed.
					Security.addProvider(new BouncyCastleProvider()); /* BC 프로바이더를 등록한다(이미 등록되어 있으면 무시된다). */
					return parseKeyPairPkcs8Ecdsa(keyBytes);
				} catch (Exception ex3) {
					try {
						return parseKeyPairPkcs8ED25519(keyBytes);
					} catch (Exception ex4){
						IOException ioe =new IOException ("Unsupported data format.");
						throw new FormatException(ioe.getMessage(), ioe);
					}
				}
			}
		}
	}
	
	/**
	 * RSA 형식의 PKCS#8 개인키에 대한 키 페어 인스턴스를 생성한 후 이를 반환한다.
	 * @param keyBytes 개인키 데이터에 대한 ASN1 형식 바이트 데이터.
	 * @return 개인키에 대한 키 페어 인스턴스.
	 * @throws Exception 개인키 스펙 생성 과정에서 예외가 발생했을 때.
	 */
	private KeyPair parseKeyPairPkcs8Rsa (byte[] keyBytes) throws Exception {
		// 개인키 스팩을 생성하기 위해 바이트 데이터, PKCS#8 데이터를 생성한다. 
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		// KeyFactory는 일반적으로 알려진 키에 대한 작업만을 수행하도록 설계되어있다. 즉, factory는 모든 타입의 키에 대해 사용될 수 없다.
		KeyFactory factory = KeyFactory.getInstance(KeyType.RSA._algorithm);
		// private key를 생성한다.
	    RSAPrivateKey privateKey = (RSAPrivateKey)factory.generatePrivate(spec); // private key 생성
	    // public key 생성에 필요한 key spec 정보를 얻는다.
	    RSAPrivateCrtKeySpec privateKeySpec = factory.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class); // KeySpec 생성
	    // The key spec conversion requires the key to carry CRT parameters, because the public
	    // exponent comes from there. A key without them throws, and the DSA attempt runs next.
	    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(privateKey.getModulus(), privateKeySpec.getPublicExponent());
	    PublicKey publicKey = factory.generatePublic(publicKeySpec);
	    KeyPair keyPair = new KeyPair(publicKey, privateKey);
	    return keyPair;	    
	}
	
	/**
	 * DSA 형식의 PKCS#8 개인키에 대한 키 페어 인스턴스를 생성한 후 이를 반환한다.
	 * @param keyBytes 개인키 데이터에 대한 ASN1 형식 바이트 데이터.
	 * @return 개인키에 대한 키 페어 인스턴스.
	 * @throws Exception 개인키 스펙 생성 과정에서 예외가 발생했을 때.
	 */
	private KeyPair parseKeyPairPkcs8Dsa (byte[] keyBytes) throws Exception {
		// 개인키 스팩을 생성하기 위해 바이트 데이터, PKCS#8 데이터를 생성한다. 
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		// KeyFactory는 일반적으로 알려진 키에 대한 작업만을 수행하도록 설계되어있다. 즉, factory는 모든 타입의 키에 대해 사용될 수 없다.		
		KeyFactory factory = KeyFactory.getInstance(KeyType.DSA._algorithm);
		// private key를 생성한다.
		DSAPrivateKey privateKey = (DSAPrivateKey)factory.generatePrivate(spec); // private key 생성
		DSAParams dsaParams = privateKey.getParams(); // Public key 생성에 필요한 기초 DSA 파라미터 정보를 얻는다.
		/*
			파라미터 정보를 이용해 Public key를 직접 생성한다. 상수의 의미는 다음과 같다.
				· P	: prime number
				· Q	: prime number
				· G	: generator
				· Y	: public key value (y = g^x mod p)
		*/
		BigInteger decodedPrivateKey = privateKey.getX();
		// For example, with p = 23, g = 5 and x = 6, the value is y = 5^6 mod 23 = 15625 mod 23 =
		// 8.
		BigInteger public_value = dsaParams.getG().modPow(decodedPrivateKey, dsaParams.getP());
		// 공개키 값 y와 도메인 파라미터(p, q, g)로 공개키 스펙을 생성한다.
		DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(public_value, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
	    PublicKey publicKey = factory.generatePublic(publicKeySpec);
	    KeyPair keyPair = new KeyPair(publicKey, privateKey);
	    return keyPair;	    
	}

	/**
	 * ECDSA 형식의 PKCS#8 개인키에 대한 키 페어 인스턴스를 생성한 후 이를 반환한다.
	 * @param keyBytes 개인키 데이터에 대한 ASN1 형식 바이트 데이터.
	 * @return 개인키에 대한 키 페어 인스턴스.
	 * @throws Exception 개인키 스펙 생성 과정에서 예외가 발생했을 때.
	 */
	private KeyPair parseKeyPairPkcs8Ecdsa (byte[] keyBytes) throws Exception {
		// 개인키 스팩을 생성하기 위해 바이트 데이터, PKCS#8 데이터를 생성한다. 
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		// KeyFactory는 일반적으로 알려진 키에 대한 작업만을 수행하도록 설계되어있다. 즉, factory는 모든 타입의 키에 대해 사용될 수 없다.
		KeyFactory factory = KeyFactory.getInstance(KeyType.ECDSA256._algorithm, ED_EC_PROVIDER_NAME);
		// The cast to the Bouncy Castle class holds because the factory is taken from the "BC"
		// provider, not from the platform default.
		BCECPrivateKey privateKey = (BCECPrivateKey)factory.generatePrivate(spec);
		// 공개키 점은 기준점 G에 개인키 스칼라 d를 곱해 구한다.
		ECPoint publicPoint = privateKey.getParameters().getG().multiply(privateKey.getD());
		ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(publicPoint, privateKey.getParameters());
		PublicKey publicKey = factory.generatePublic(publicKeySpec);
	    KeyPair keyPair = new KeyPair(publicKey, privateKey);
	    return keyPair;	    
	}
	
	/**
	 * ED25519 형식의 PKCS#8 개인키에 대한 키 페어 인스턴스를 생성한 후 이를 반환한다.
	 * @param keyBytes 개인키 데이터에 대한 ASN1 형식 바이트 데이터.
	 * @return 개인키에 대한 키 페어 인스턴스.
	 * @throws Exception 개인키 스펙 생성 과정에서 예외가 발생했을 때.
	 */
	private KeyPair parseKeyPairPkcs8ED25519 (byte[] keyBytes) throws Exception {
		// 개인키 스팩을 생성하기 위해 바이트 데이터, PKCS#8 데이터를 생성한다. 
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		// KeyFactory는 일반적으로 알려진 키에 대한 작업만을 수행하도록 설계되어있다. 즉, factory는 모든 타입의 키에 대해 사용될 수 없다.
		KeyFactory factory = KeyFactory.getInstance(KeyType.ED25519._algorithm, ED_EC_PROVIDER_NAME);
		// As with EC, the cast relies on the factory coming from the "BC" provider.
		BCEdDSAPrivateKey key =  (BCEdDSAPrivateKey)factory.generatePrivate(spec);
		// 공개키는 BC 개인키 인스턴스에서 도출한다.
		KeyPair pair = new KeyPair(key.getPublicKey(), key);			
		return pair;
	}		
	
	/* ****************************************
	*	Inner Class - KeyPairDataPkcs8
	* ****************************************/
	
	/**
	 * 표준 형식의 PKCS#8 개인키 데이터를 유지한다.<br>
	 * PEM 파일은 ASN.1 형식의 바이트 스트림을 Base64 인코딩한 것이다.
	 */
	class KeyPairDataPkcs8 implements KeyPairParser.KeyPairData {
		/**
		 * This field is set either at construction for raw input, or by decrypt and parseKeyPair
		 * from decoded data.
		 */
		private byte[] _keyBytes;
		/**
		 * This field is null for raw input and after a successful decrypt. Otherwise it holds
		 * whatever object PEMParser returned.
		 */
		private Object _parsedObject;
		/**
		 * This field is null until createCipher stores the passphrase.
		 */
		private String _passphrase;
		
		KeyPairDataPkcs8 (Object parsedObject) {
			_parsedObject = parsedObject;			
		}
		
		KeyPairDataPkcs8 (byte[] keyBytes) {
			_keyBytes = keyBytes;
		}
	}	
}
