/*
 * Turns a PPK private key file into a Java KeyPair. extractKeyPairData reads the header lines in a
 * fixed order into a mutable KeyPairDataPutty holder. The decryption hooks then work on that same
 * holder: getDecryptionKey must run before getDecryptionIv and decrypt, because on the Argon2 path
 * it stores the IV and MAC key there. parseKeyPair then checks the Private-MAC over the plaintext
 * private blob before it rebuilds the public and private key specs. Every parse step reports bad
 * input as an exception and never returns a partial result.
 */
package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import com.pelvonia.asteria.asftp.sftpserver.SshPublicKeyUtil;
import com.pelvonia.asteria.util.inet.sftp.util.KeyType;
import com.pelvonia.asteria.util.inet.util.DataCodec;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public class KeyPairParserPutty extends KeyPairParser {
	//
	// PuTTY PPK private key format parser.
	//
	// PuTTY-User-Key-File-3: <algorithm>
	// Encryption: <algorithm>
	// Comment: <key pair comment string>
	// Public-Lines: <number of lines>
	// Base64-encoded public key blob
	// [Key-Derivation: <algorithm>]
	// [Argon2-Memory: <memory>]
	// [Argon2-Passes: <number of passes>]
	// [Argon2-Parallelism: <number of parallel computations>]
	// [Argon2-Salt: <salt string>]
	// Private-Lines: <number of lines>
	// Base64-encoded private key blob
	// Private-MAC: <hex string>
	//
	// (algorithm: ssh-rsa, ssh-dss, ssh-ed25519,
	//             ecdsa-sha2-nistp256, ecdsa-sha2-nistp384, ecdsa-sha2-nistp521)
	//

	// Format field names.
	private static final String START_LINE = "PuTTY-User-Key-File-";
	private static final String ENCRYPTION_FIELD = "Encryption";
	private static final String COMMENT_FIELD = "Comment";
	private static final String PUBLIC_LINES_FIELD = "Public-Lines";
	private static final String KEY_DERIVATION_FIELD = "Key-Derivation";
	private static final String ARGON_MEMORY_FIELD = "Argon2-Memory";
	private static final String ARGON_PASSES_FIELD = "Argon2-Passes";
	private static final String ARGON_PARALLEL_FIELD = "Argon2-Parallelism";
	private static final String ARGON_SALT_FIELD = "Argon2-Salt";
	private static final String PRIVATE_LINES_FIELD ="Private-Lines";
	private static final String MAC_FIELD ="Private-MAC";
	/**
	 * getFieldValue splits on every occurrence of this separator, so a field value that contains a
	 * colon is cut at that colon.
	 */
	private static final String KEY_SEPARATOR = ":";

	// Hash generation parameter.
	private static final String DIGEST_NAME = "SHA1";
	/**
	 * Length in bytes of one SHA-1 output. The legacy key-stretching loop fills its buffer in
	 * chunks of this size.
	 */
	private static final int DIGEST_SIZE = 20;

	// Key derivation algorithm identifiers.
	private static final String KDF_ARGON2ID_NAME = "Argon2id";
	private static final String KDF_ARGON2I_NAME = "Argon2i";
	private static final String KDF_ARGON2D_NAME = "Argon2d";

	// Map from PPK encryption algorithm to java.security encryption parameters.
	private static final Map<String, AlgorithmInfo> JCE_ENCRYPTION_ALG_MAP;
	static {
		// The keys are upper-case because getDecryptionAlgorithmInfo upper-cases the header value
		// before the lookup. The 32 matches the 256-bit AES key length.
		JCE_ENCRYPTION_ALG_MAP = new HashMap<>();
		JCE_ENCRYPTION_ALG_MAP.put("AES256-CBC",
								   new AlgorithmInfo("AES/CBC/NoPadding", "AES", 32));
	}
	/**
	 * The Argon2 output is split into the cipher key, then these 16 IV bytes, then the 32 HMAC key
	 * bytes.
	 */
	private static final int AES256_CBC_IV_SIZE = 16;
	private static final int HMAC_SHA256_KEY_SIZE = 32;
	/**
	 * For non-version-2 files without a KDF, createMacKey returns this many zero bytes as the MAC
	 * key.
	 */
	private static final int HMAC_SHA256_BLOCK_SIZE = 64;

	// Private-MAC parameters.
	private static final String MAC_KEY_PREFIX = "putty-private-key-file-mac-key";
	/**
	 * Version "2" selects a MAC key taken from a SHA-1 hash and HmacSHA1. Any other version string
	 * selects HmacSHA256.
	 */
	private static final String FORMAT_VERSION_2 = "2";

	// Supported key pair algorithms.
	private static final KeyType[] SUPPORTED_KEY_ALGORITHMS = new KeyType[] {
		KeyType.RSA, KeyType.DSA,
		KeyType.ECDSA256, KeyType.ECDSA384, KeyType.ECDSA521,
		KeyType.ED25519
	};

	/**
	 * Reads the lines strictly in header order, so a missing or reordered line fails the prefix
	 * check in getFieldValue. Every exception, including a NullPointerException at end of input,
	 * is rethrown as IllegalArgumentException("bad format").
	 */
	@Override
	protected KeyPairData extractKeyPairData(byte[] data) {
		try {
			// ISO-8859-1 maps each byte to exactly one char, so decoding never fails and the
			// header bytes round-trip unchanged for the MAC.
			BufferedReader reader = new BufferedReader(
				new StringReader(new String(data, StandardCharsets.ISO_8859_1)));

			// Read key pair algorithm type.
			String startLine = reader.readLine();
			String algorithm = getFieldValue(START_LINE, startLine);
			// The version is the text between the prefix and the first colon. For a first line
			// whose text after the prefix is "3: ssh-rsa", formatVersion is "3" and algorithm is
			// "ssh-rsa".
			String formatVersion = startLine.substring(START_LINE.length(),
													   startLine.indexOf(KEY_SEPARATOR)).trim();

			KeyType keyType = null;
			// The name is matched case-insensitively against each supported type. A name with no
			// match leaves keyType null and is rejected.
			for (KeyType keyAlgorithm : SUPPORTED_KEY_ALGORITHMS) {
				if (algorithm.equalsIgnoreCase(keyAlgorithm._name)) {
					keyType = keyAlgorithm;
					break;
				}
			}
			if (keyType == null) {
				throw new IllegalArgumentException("bad algorithm");
			}

			// Read encryption algorithm type.
			String encodingLine = reader.readLine();
			String encryptionAlgorithm = getFieldValue(ENCRYPTION_FIELD, encodingLine);

			// Read comment line.
			String commentLine = reader.readLine();
			String comment = getFieldValue(COMMENT_FIELD, commentLine);
			// The MAC covers the exact comment text, so rawComment keeps everything after the
			// first colon and drops only one leading space. The trimmed comment from getFieldValue
			// would lose trailing spaces and any text after a second colon.
			String rawComment = commentLine.substring(commentLine.indexOf(KEY_SEPARATOR) + 1);
			if (rawComment.startsWith(" ")) {
				rawComment = rawComment.substring(1);
			}

			// Read public key blob.
			String publicLine = reader.readLine();
			int publicLinesCount = Integer.parseInt(getFieldValue(PUBLIC_LINES_FIELD, publicLine));
			// The counted lines are joined without newlines before base64 decoding. readLines
			// throws if the input ends before all the lines are read.
			byte[] publicKeyData = Encoder.decode(readLines(reader, publicLinesCount).getBytes(),
												  "base64");

			// Read key derivation algorithm Type.
			String next = reader.readLine();

			// If Key-Derivation algorithm type is specified.
			String kdfAlgorithm = null;
			int argonMemory = 0;
			int argonPasses = 0;
			int argonParallelism = 0;
			byte[] argonSalt = null;

			// The Key-Derivation block is optional. When it is present, the memory, passes,
			// parallelism and salt lines must follow in exactly this order. next therefore holds
			// either this line or the Private-Lines line.
			if (next.startsWith(KEY_DERIVATION_FIELD)) {
				String kdfAlg = getFieldValue(KEY_DERIVATION_FIELD, next);

				// The names are compared case-sensitively, unlike the key algorithm.
				if (kdfAlg.equals(KDF_ARGON2ID_NAME)
						|| kdfAlg.equals(KDF_ARGON2I_NAME)
						|| kdfAlg.equals(KDF_ARGON2D_NAME)) {
					kdfAlgorithm = kdfAlg;
				} else {
					throw new IllegalArgumentException("Key derivation algorithm not supported.");
				}

				String argonMemoryLine = reader.readLine();
				argonMemory = Integer.parseInt(getFieldValue(ARGON_MEMORY_FIELD, argonMemoryLine));

				String argonPassesLine = reader.readLine();
				argonPasses = Integer.parseInt(getFieldValue(ARGON_PASSES_FIELD, argonPassesLine));

				String argonParallelLine = reader.readLine();
				argonParallelism = Integer.parseInt(getFieldValue(ARGON_PARALLEL_FIELD,
																  argonParallelLine));

				String argonSaltLine = reader.readLine();
				String saltString = getFieldValue(ARGON_SALT_FIELD, argonSaltLine);
				// The salt is written as hex text in the file.
				argonSalt = Hex.decodeHex(saltString);

				// Reads the line after the Argon2 block, which must be Private-Lines.
				next = reader.readLine();
			}

			// Read private key blob.
			String privateLine = next;
			int privateLinesCount = Integer.parseInt(getFieldValue(PRIVATE_LINES_FIELD, privateLine));
			byte[] privateKeyData = Encoder.decode(readLines(reader, privateLinesCount).getBytes(),
												   "base64");

			// Read private MAC.
			String macLine = reader.readLine();
			// The MAC stays a hex string here and is decoded only in verifyMac.
			String mac = getFieldValue(MAC_FIELD, macLine);

			KeyPairDataPutty keyPairData = new KeyPairDataPutty(keyType, encryptionAlgorithm,
										  privateKeyData, publicKeyData, comment,
										  kdfAlgorithm, argonMemory, argonPasses,
										  argonParallelism, argonSalt, mac);
			// These values are used only by verifyMac. They keep the header strings as they were
			// read, even after decrypt changes _encryptionAlgorithm.
			keyPairData._formatVersion = formatVersion;
			keyPairData._macAlgorithmName = algorithm;
			keyPairData._macEncryption = encryptionAlgorithm;
			keyPairData._macComment = rawComment;
			return keyPairData;
		} catch (Exception e) {
			throw new IllegalArgumentException("bad format");
		}
	}

	@Override
	protected boolean isEncrypted(KeyPairData keyPairData) {
		// Only "none", in any case, means plaintext. Any other value counts as encrypted, and an
		// unknown cipher name then fails in getDecryptionAlgorithmInfo.
		return !((KeyPairDataPutty)keyPairData)._encryptionAlgorithm.equalsIgnoreCase("none");
	}

	@Override
	protected AlgorithmInfo getDecryptionAlgorithmInfo(KeyPairData keyPairData) {
		// Because the value is upper-cased, "aes256-cbc" and "AES256-CBC" both find the same
		// entry.
		AlgorithmInfo info = JCE_ENCRYPTION_ALG_MAP.get(((KeyPairDataPutty)keyPairData).
													  _encryptionAlgorithm.toUpperCase());
		if (info == null) {
			throw new IllegalArgumentException("no such cipher");
		}
		return info;
	}

	@Override
	protected Key getDecryptionKey(String keyAlgorithm, int keySize, String passphrase,
								   KeyPairData keyPairData) {
		// When a KDF was declared, the key, IV and MAC key all come from Argon2. Otherwise the key
		// comes from the SHA-1 loop below, and the MAC key from createMacKey.
		if (((KeyPairDataPutty)keyPairData)._kdfAlgorithm != null) {
			return getDecryptionKeyArgon(keyAlgorithm, keySize, passphrase,
										 (KeyPairDataPutty)keyPairData);
		}
	
		try {
			KeyPairDataPutty keyPairDataPutty = (KeyPairDataPutty)keyPairData;
			keyPairDataPutty._macKey = createMacKey(keyPairDataPutty._formatVersion, passphrase);

			// Generate hash value.
			MessageDigest digest = MessageDigest.getInstance(DIGEST_NAME);
			// The buffer size is keySize rounded up to a multiple of 20. For keySize 32 it is 40
			// bytes, made of two digests with counters 0 and 1, and the first 32 bytes become the
			// key.
			byte[] hashBytes = new byte[computeHashSize(keySize)];

			int counter = 0;
			byte[] counterBuffer = new byte[4];

			// Each round hashes a 4-byte big-endian counter followed by the UTF-8 passphrase.
			// digest() resets the MessageDigest, so one round's input never carries into the next.
			for (int index = 0; index <= hashBytes.length - DIGEST_SIZE; index += DIGEST_SIZE) {
				DataCodec.writeBigEndianIntValue(counter, counterBuffer, 0);
				digest.update(counterBuffer);
				digest.update(passphrase.getBytes(StandardCharsets.UTF_8));

				System.arraycopy(digest.digest(), 0, hashBytes, index, DIGEST_SIZE);

				// The counter wraps back to 0 instead of overflowing to a negative value.
				if (counter == Integer.MAX_VALUE) {
					counter = 0;
				}
				else {
					counter++;
				}
			}

			return new SecretKeySpec(hashBytes, 0, keySize, keyAlgorithm);
		} catch (Exception e) {
			// Any failure is rethrown unchecked, carrying only the original message.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Runs Argon2 with the memory, passes, parallelism and salt read from the header, and defaults
	 * to Argon2id. Besides returning the key, it stores the IV and MAC key on the holder for
	 * getDecryptionIv and verifyMac to use.
	 */
	private Key getDecryptionKeyArgon(String keyAlgorithm, int keySize, String passphrase,
									  KeyPairDataPutty keyPairData) {
		int algorithm = Argon2Parameters.ARGON2_id;

		if (keyPairData._kdfAlgorithm.equals(KDF_ARGON2I_NAME)) {
			algorithm = Argon2Parameters.ARGON2_i;
		} else if (keyPairData._kdfAlgorithm.equals(KDF_ARGON2D_NAME)) {
			algorithm = Argon2Parameters.ARGON2_d;
		}

		Argon2Parameters.Builder builder = new Argon2Parameters.Builder(algorithm)
			.withMemoryAsKB(keyPairData._argonMemory)
			.withIterations(keyPairData._argonPasses)
			.withParallelism(keyPairData._argonParallelism)
			.withSalt(keyPairData._argonSalt);

		Argon2BytesGenerator gen = new Argon2BytesGenerator();
		gen.init(builder.build());

		// For keySize 32 this gives 80 bytes: bytes 0–31 are the AES key, 32–47 the IV, and 48–79
		// the HMAC key.
		byte[] result = new byte[keySize + AES256_CBC_IV_SIZE + HMAC_SHA256_KEY_SIZE];
		gen.generateBytes(passphrase.toCharArray(), result, 0, result.length);

		// result : AES-256-key | AES-IV | HMAC-SHA-256-key
		byte[] aesKey = new byte[keySize];
		keyPairData._aesIV = new byte[AES256_CBC_IV_SIZE];
		keyPairData._macKey = new byte[HMAC_SHA256_KEY_SIZE];

		System.arraycopy(result, 0, aesKey, 0, keySize);
		System.arraycopy(result, keySize, keyPairData._aesIV, 0, AES256_CBC_IV_SIZE);
		System.arraycopy(result, keySize + AES256_CBC_IV_SIZE, keyPairData._macKey, 0,
						 HMAC_SHA256_KEY_SIZE);

		return new SecretKeySpec(aesKey, 0, keySize, keyAlgorithm);
	}

	@Override
	protected byte[] getDecryptionIv(int blocksize, KeyPairData keyPairData) {
		// Rejects a zero or negative block size before either path runs.
		if (blocksize <= 0) {
			throw new IllegalArgumentException("bad key size.");
		}

		// Only a 16-byte block is accepted here. The returned IV is null unless getDecryptionKey
		// has already run for this holder.
		if (((KeyPairDataPutty)keyPairData)._kdfAlgorithm != null) {
			if (blocksize != AES256_CBC_IV_SIZE) {
				throw new IllegalArgumentException("Blocksize not supported.");
			}

			return ((KeyPairDataPutty)keyPairData)._aesIV;
		}
	
		// Without a KDF, the IV is all zero bytes of the cipher's block size.
		return new byte[blocksize];
	}

	@Override
	protected void decrypt(Cipher cipher, KeyPairData keyPairData)
		throws GeneralSecurityException {
		// If private key is encrypted.
		if (isEncrypted(keyPairData)) {
			// The cipher must already be initialised for decryption. Because the transformation
			// uses NoPadding, doFinal throws if the blob length is not a multiple of the block
			// size.
			KeyPairDataPutty keyPairDataPutty = (KeyPairDataPutty)keyPairData;

			byte[] decryptedData = cipher.doFinal(keyPairDataPutty._privateKeyData);

			// Replace encryption algorithm and private key.
			keyPairDataPutty._encryptionAlgorithm = "none";
			keyPairDataPutty._privateKeyData = decryptedData;
		}
	}

	@Override
	protected KeyPair parseKeyPair(KeyPairData keyPairData) throws FormatException,
			IOException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		KeyPairDataPutty keyPairDataPutty = (KeyPairDataPutty)keyPairData;

		// Checking the MAC first makes a wrong passphrase surface as an IOException, instead of as
		// parsing errors on garbage bytes. By this point _privateKeyData is the decrypted blob, so
		// the MAC is computed over plaintext.
		verifyMac(keyPairDataPutty);

		KeySpec pubSpec = restorePublicKeySpec(keyPairDataPutty._publicKeyData,
											keyPairDataPutty._keyType);
		// The private spec takes the modulus or domain parameters from the public spec, so the
		// public blob must be parsed first.
		KeySpec privSpec = restorePrivateKeySpec(keyPairDataPutty._privateKeyData,
											 pubSpec, keyPairDataPutty._keyType);

		return createKeyPair(keyPairDataPutty._keyType._algorithm, pubSpec, privSpec);
	}

	private void verifyMac(KeyPairDataPutty keyPairData) throws IOException {
		try {
			byte[] macKey = keyPairData._macKey;
			// A null key means getDecryptionKey never ran, as with an unencrypted file. The key is
			// then derived from an empty passphrase.
			if (macKey == null) {
				macKey = createMacKey(keyPairData._formatVersion, "");
			}

			Mac hmac = Mac.getInstance(FORMAT_VERSION_2.equals(keyPairData._formatVersion)
									   ? "HmacSHA1" : "HmacSHA256");
			hmac.init(new SecretKeySpec(macKey, hmac.getAlgorithm()));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Writes five length-prefixed fields in fixed order: algorithm, encryption, comment,
			// public blob, private blob. Changing this order changes the computed MAC.
			writeMacString(out, keyPairData._macAlgorithmName.getBytes(StandardCharsets.ISO_8859_1));
			writeMacString(out, keyPairData._macEncryption.getBytes(StandardCharsets.ISO_8859_1));
			writeMacString(out, keyPairData._macComment.getBytes(StandardCharsets.ISO_8859_1));
			writeMacString(out, keyPairData._publicKeyData);
			writeMacString(out, keyPairData._privateKeyData);

			byte[] expected = Hex.decodeHex(keyPairData._mac);
			// A stored MAC of a different length never compares equal.
			if (!MessageDigest.isEqual(expected, hmac.doFinal(out.toByteArray()))) {
				throw new IOException("file corrupted or bad passphrase");
			}
		} catch (GeneralSecurityException | DecoderException e) {
			throw new IOException("file corrupted or bad passphrase");
		}
	}

	private static byte[] createMacKey(String formatVersion, String passphrase)
		throws NoSuchAlgorithmException {
		// A version-2 key is the 20-byte SHA-1 of the ASCII prefix followed by the UTF-8
		// passphrase.
		if (!FORMAT_VERSION_2.equals(formatVersion)) {
			// An empty HMAC key is equivalent to a zero-filled key of the hash block size.
			return new byte[HMAC_SHA256_BLOCK_SIZE];
		}

		MessageDigest digest = MessageDigest.getInstance(DIGEST_NAME);
		digest.update(MAC_KEY_PREFIX.getBytes(StandardCharsets.US_ASCII));
		digest.update(passphrase.getBytes(StandardCharsets.UTF_8));
		return digest.digest();
	}

	/**
	 * Writes a 4-byte big-endian length followed by the bytes. A 7-byte value is written as 00 00
	 * 00 07 and then the 7 bytes.
	 */
	private static void writeMacString(ByteArrayOutputStream out, byte[] value) {
		int length = value.length;
		out.write((length >>> 24) & 0xff);
		out.write((length >>> 16) & 0xff);
		out.write((length >>> 8) & 0xff);
		out.write(length & 0xff);
		out.write(value, 0, value.length);
	}


	/**
	 * Mutable state shared by every step, from header parsing through decryption to MAC checking.
	 * Several fields are replaced or filled in as the steps run.
	 */
	class KeyPairDataPutty implements KeyPairData {
		private KeyType _keyType = null;
		private String _encryptionAlgorithm;
		private byte[] _publicKeyData;

		private String _kdfAlgorithm;
		private int _argonMemory;
		private int _argonPasses;
		private int _argonParallelism;
		private byte[] _argonSalt;

		private byte[] _privateKeyData;

		/**
		 * Set only by getDecryptionKeyArgon.
		 */
		private byte[] _aesIV;

		private String _mac;
		/**
		 * Filled in by getDecryptionKey. It stays null for unencrypted files until verifyMac
		 * derives its own key.
		 */
		private byte[] _macKey;
		private String _formatVersion;
		private String _macAlgorithmName;
		private String _macEncryption;
		private String _macComment;

		KeyPairDataPutty(KeyType keyType, String encAlg, byte[] privKeyData, byte[] pubKeyData, String comment,
						   String kdfAlg, int argonMem, int argonPass, int argonParallel, byte[] argonSalt, String mac) {
			_keyType = keyType;
			_encryptionAlgorithm = encAlg;
			_publicKeyData = pubKeyData;

			_kdfAlgorithm = kdfAlg;
			_argonMemory = argonMem;
			_argonPasses = argonPass;
			_argonParallelism = argonParallel;
			_argonSalt = argonSalt;

			_privateKeyData = privKeyData;

			_mac = mac;
		}
	}

	/**
	 * Checks the field prefix, then returns the trimmed second colon-separated piece. For
	 * "Public-Lines: 6" this gives "6". StringUtils.split drops empty pieces, so a line with no
	 * value after the colon throws ArrayIndexOutOfBoundsException, which extractKeyPairData
	 * reports as "bad format".
	 */
	private String getFieldValue(String fieldName, String s) {
		if (s == null) {
			throw new NullPointerException("Null reference is not allowed.");
		}

		if (!s.startsWith(fieldName)) {
			throw new IllegalArgumentException("bad format");
		}

		String[] elements = StringUtils.split(s, KEY_SEPARATOR);
		return elements[1].trim();
	}

	/**
	 * Joins exactly count lines with no separators. A count of zero or less returns an empty
	 * string without reading anything.
	 */
	private String readLines(BufferedReader reader, int count)
		throws IOException {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < count; i++) {
			String line = reader.readLine();

			if (line == null) {
				throw new IOException("enexpected EOF");
			}

			buf.append(line);
		}

		return buf.toString();
	}

	/**
	 * Takes the larger of keySize and 20, rounded up to a multiple of 20. keySize 32 gives 40, 20
	 * gives 20, and 0 gives 20.
	 */
	private int computeHashSize(int keySize) {
		int hashSize = keySize > DIGEST_SIZE ? keySize : DIGEST_SIZE;

		int remainder = hashSize % DIGEST_SIZE;

		if (remainder != 0) {
			hashSize += (DIGEST_SIZE - remainder);
		}

		return hashSize;
	}

	/**
	 * The blob starts with a length-prefixed algorithm name, which must match the header's key
	 * type. Garbage lengths, such as those left by a wrong passphrase, can produce negative sizes
	 * or huge allocations. Both are mapped to an IOException.
	 */
	private KeySpec restorePublicKeySpec(byte[] data, KeyType keyType)
		throws IOException, NoSuchAlgorithmException {
		InputStream in = new ByteArrayInputStream(data);

		try {
			// Read algorithm type.
			String algorithm = new String(DataCodec.readBigEndianByteValue(in),
										  StandardCharsets.US_ASCII);
			if (!keyType._name.equalsIgnoreCase(algorithm)) {
				throw new IllegalArgumentException("wrong key pair algorithm");
			}

			if (KeyType.RSA._name.equalsIgnoreCase(algorithm)) {
				BigInteger publicExponent =
					new BigInteger(DataCodec.readBigEndianByteValue(in));
				BigInteger modulus =
					new BigInteger(DataCodec.readBigEndianByteValue(in));

				return new RSAPublicKeySpec(modulus, publicExponent);
			} else if (KeyType.DSA._name.equalsIgnoreCase(algorithm)) {
				BigInteger p = new BigInteger(DataCodec.readBigEndianByteValue(in));
				BigInteger q = new BigInteger(DataCodec.readBigEndianByteValue(in));
				// The blob stores p, q, g, y in that order, while DSAPublicKeySpec takes y first.
				BigInteger g = new BigInteger(DataCodec.readBigEndianByteValue(in));
				BigInteger y = new BigInteger(DataCodec.readBigEndianByteValue(in));

				return new DSAPublicKeySpec(y, p, q, g);
			} else if (keyType._algorithm.equalsIgnoreCase(KeyType.ECDSA256._algorithm)) {
				// This applies to ECDSA_256, ECDSA_384 and ECDSA_521 since their public key
				// parts are encoded in the same format.
				return SshPublicKeyUtil.parseSshEcdsaPublicKeySpec(data);
			} else if (keyType._algorithm.equalsIgnoreCase(KeyType.ED25519._algorithm)) {
				// The Ed25519 and ECDSA parsers take the whole blob, including the name already
				// read from the stream.
				return SshPublicKeyUtil.parseSshEd25519PublicKeySpec(data);
			} else {
				throw new IllegalArgumentException("wrong key pair algorithm");
			}
		} catch (NegativeArraySizeException e) {
			// Unexpected error. (probably caused by wrong password)
			throw new IOException("file corrupted or bad passphrase");
		} catch (OutOfMemoryError e) {
			// Unexpected error. (probably caused by wrong password)
			throw new IOException("file corrupted or bad passphrase");
		}
	}

	/**
	 * The branch is chosen by the public spec's type. Only the leading private values are read
	 * from the blob: for RSA only d is used, and the three values after it are consumed but
	 * discarded.
	 */
	private KeySpec restorePrivateKeySpec(byte[] data, KeySpec pubSpec, KeyType keyType)
		throws IOException, NoSuchAlgorithmException {
		InputStream in = new ByteArrayInputStream(data);

		if (pubSpec instanceof RSAPublicKeySpec) {
			RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec)pubSpec;

			BigInteger privateExponent =
				new BigInteger(DataCodec.readBigEndianByteValue(in));

			// Skip p, q and iqmp.
			DataCodec.readBigEndianByteValue(in);
			DataCodec.readBigEndianByteValue(in);
			DataCodec.readBigEndianByteValue(in);

			return new RSAPrivateKeySpec(rsaPublicKeySpec.getModulus(),
										 privateExponent);
		} else if (pubSpec instanceof DSAPublicKeySpec) {
			DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)pubSpec;

			BigInteger x = new BigInteger(DataCodec.readBigEndianByteValue(in));

			return new DSAPrivateKeySpec(x, dsaPublicKeySpec.getP(), dsaPublicKeySpec.getQ(),
										 dsaPublicKeySpec.getG());
		} else if (pubSpec instanceof ECPublicKeySpec) {
			try {
				// The curve comes from the third dash-separated part of the key type name:
				// "ecdsa-sha2-nistp256" gives "nistp256", which is then mapped to its SEC curve
				// name.
				String algorithmNist = keyType._name.split("-")[2];
				String algSec = SshPublicKeyUtil.ECDSAKeyID.getSecName(algorithmNist);
				ECNamedCurveParameterSpec paramSpec = ECNamedCurveTable.getParameterSpec(algSec);

				BigInteger d = new BigInteger(DataCodec.readBigEndianByteValue(in));

				return new ECPrivateKeySpec(d, paramSpec);
			} catch (NegativeArraySizeException | EOFException e) {
				// Unexpected exception. (probably caused by wrong password)
				throw new IOException("Invalid format or incorrect passphrase");
			}
		} else {
			// Any other public spec type is treated as Ed25519. The raw private bytes are wrapped
			// in a PKCS#8 structure with the Ed25519 identifier.
			PrivateKeyInfo privKeyInfo =
				new PrivateKeyInfo(new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519),
								   new DEROctetString(DataCodec.readBigEndianByteValue(in)));
			return new PKCS8EncodedKeySpec(privKeyInfo.getEncoded());
		}
	}
}
