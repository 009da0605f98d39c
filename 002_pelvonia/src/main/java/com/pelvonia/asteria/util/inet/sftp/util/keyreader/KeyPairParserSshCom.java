/*
 * Reads an SSH2 private key stored as base64 text between START_LINE and STOP_LINE, filling in the
 * KeyPairParser hooks. extractKeyPairData removes the text framing, splits off the colon headers
 * and decodes the binary record into a KeyPairDataSshCom that holds the key type, cipher name and
 * key bytes. For a 3DES-CBC record, the key is built from chained MD5 hashes of the passphrase and
 * the IV is all zeros. decrypt then replaces the key bytes in place and marks the record as plain.
 * parseKeyPair reads the RSA or DSA numbers, each prefixed by a bit count, and builds the KeyPair.
 */
package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import com.pelvonia.asteria.util.inet.sftp.util.KeyType;
import com.pelvonia.asteria.util.inet.util.DataCodec;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Parse SSH Communication Private & Public Keys.
 */
public class KeyPairParserSshCom extends KeyPairParser {

	/**
	 * The first line only has to begin with START_LINE, and the last line only has to begin with
	 * STOP_LINE, so extra text after either marker is accepted.
	 */
	private static final String START_LINE = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
	private static final String STOP_LINE = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
	private static final String KEY_SEPARATOR = ":";
	/**
	 * restoreRecordData joins a line that ends with this backslash to the line that follows it.
	 */
	private static final String NEXT_LINE_SIGN = "\\";
	private static final String DIGEST_NAME = "MD5";
	/**
	 * Byte length of one MD5 output; getDecryptionKey fills its buffer in steps of this size.
	 */
	private static final int DIGEST_SIZE = 16;
	//supported key pair algorithms
	private static final String[] SUPPORTED_KEY_ALGORITHMS = {KeyType.RSA._algorithm, KeyType.DSA._algorithm};
	//JCE encryption algorithms
	private static final Map<String,AlgorithmInfo>_jceEncryptionAlgMap = new HashMap<String,AlgorithmInfo>();

	static {
		// This is the only cipher name registered; lookups upper-case the name first, so
		// "3des-cbc" also matches. The 24 is the byte length of a three-key DESede key.
		_jceEncryptionAlgMap.put("3DES-CBC", new AlgorithmInfo("DESede/CBC/NoPadding", "DESede", 24));
	}


	/**
	 * @see KeyPairParser#extractKeyPairData(byte[]) extractKeyPairData
	 */
	protected KeyPairData extractKeyPairData(byte[] data)
	{
		try {
			// The text is decoded as US-ASCII; the returned lines leave out the start and stop
			// lines and already have continuations joined.
			String[] recordLines = restoreRecordData(new String(data, StandardCharsets.US_ASCII));
			Map<String,String> comments = new HashMap<String,String>();
			// i becomes the index of the first line without a colon, where the base64 body starts;
			// that line and every later one are joined with no separators.
			int i = restoreComments(recordLines, comments);
			StringBuffer buf = new StringBuffer();
			for (; i < recordLines.length; i++) {
				buf.append(recordLines[i]);
			}
			byte[] recordData = Encoder.decode(buf.toString().getBytes(), "base64");
			InputStream in = new ByteArrayInputStream(recordData);
			//private key data structure length (32 bit), but will be ignored
			DataCodec.readBigEndianIntValue(in);
			//private key data structure number (32 bit), ignored
			DataCodec.readBigEndianIntValue(in);
			//keyPair algorithm
			String keyAlgorithm = new String(DataCodec.readBigEndianByteValue(in), 
											StandardCharsets.US_ASCII);
			String algorithm = null;
			// The record's type name is upper-cased and searched for each supported _algorithm
			// value as a substring, RSA before DSA; the first match is stored, not the raw name.
			for (String supAlgorithm : SUPPORTED_KEY_ALGORITHMS) {
				if (keyAlgorithm.toUpperCase().indexOf(supAlgorithm) > -1) {
					algorithm = supAlgorithm;
					break;
				}
			}
			if (algorithm == null) {
				throw new IllegalArgumentException("bad format");
			}
			//encryption algorithm
			String encryptionAlgorithm = new String(DataCodec.readBigEndianByteValue(in), 
													StandardCharsets.US_ASCII);
			//private key data
			byte[] keyPairData = DataCodec.readBigEndianByteValue(in);
			return new KeyPairDataSshCom(algorithm, encryptionAlgorithm, comments, keyPairData);
		} catch (Exception e) {
			// Every failure, including the checks above, short reads and base64 errors, is
			// reported as the same IllegalArgumentException, and the original cause is dropped.
			throw new IllegalArgumentException("bad format");
		}
	}


	/**
	 * @see KeyPairParser#isEncrypted(KeyPairData) isEncrypted
	 */
	protected boolean isEncrypted(KeyPairData keyPairData)
	{
		// Any cipher name other than none, in any letter case, counts as encrypted; decrypt sets
		// the name to none once it has run.
		return !((KeyPairDataSshCom)keyPairData)._encryptionAlgorithm.equalsIgnoreCase("none");
	}


	protected AlgorithmInfo getDecryptionAlgorithmInfo(KeyPairData keyPairData)
	{				
		// The name is upper-cased before the lookup, so only names equal to 3DES-CBC apart from
		// case are accepted; anything else throws.
		AlgorithmInfo info = 
			_jceEncryptionAlgMap.get((((KeyPairDataSshCom)keyPairData)._encryptionAlgorithm).toUpperCase());
		if (info == null) {
			throw new IllegalArgumentException("no such cipher");
		}
		return info;
	}

	
	protected Key getDecryptionKey(String keyAlgorithm, int keySize, 
									String passphrase, KeyPairData keyPairData)
	{
		try {
			// Each 16-byte block is the MD5 of the UTF-8 passphrase followed by all the bytes
			// produced so far. For keySize 24 the buffer is 32 bytes: block 0 = MD5(pass), block 1
			// = MD5(pass || block 0), and the key is the first 24 bytes.
			MessageDigest digest = MessageDigest.getInstance(DIGEST_NAME);
			byte[] hashBytes = new byte[computeHashSize(keySize)];
			// computeHashSize returns a multiple of 16, so this loop fills the whole buffer and no
			// partial block is left over.
			for (int index = 0; index <= hashBytes.length - DIGEST_SIZE; index += DIGEST_SIZE) {
                digest.update(passphrase.getBytes(StandardCharsets.UTF_8));
                digest.update(hashBytes, 0, index);
				System.arraycopy(digest.digest(), 0, hashBytes, index, DIGEST_SIZE);
			}
			return new SecretKeySpec(hashBytes, 0, keySize, keyAlgorithm);
		} catch (Exception e) {
			// Any failure, such as a null passphrase or no MD5 provider, becomes an unchecked
			// RuntimeException that carries only the message.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	
	protected byte[] getDecryptionIv(int blocksize, KeyPairData keyPairData)
	{		
		if (blocksize <= 0) {
			throw new IllegalArgumentException("bad key size.");
		}
		// The IV is blocksize zero bytes, for example 8 for DESede; nothing from the key data goes
		// into it.
		return new byte[blocksize];
	}

	
	protected void decrypt(Cipher cipher, KeyPairData keyPairData) 
	throws GeneralSecurityException
	{		
		if (isEncrypted(keyPairData)) {
			KeyPairDataSshCom kpData = (KeyPairDataSshCom)keyPairData;
			//decrypt the private key
			byte[] decryptedData = cipher.doFinal(kpData._keyPairBytes);
			// Setting the name to none and storing the plain bytes changes the shared record, so
			// isEncrypted then returns false and a second decrypt does nothing.
			kpData._encryptionAlgorithm = "none";
			kpData._keyPairBytes = decryptedData;
		}
	}


	protected KeyPair parseKeyPair(KeyPairData keyPairData) throws FormatException,
										IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{		
		//parsing key pair data ...
		InputStream in = new ByteArrayInputStream(((KeyPairDataSshCom)keyPairData)._keyPairBytes);		
		// The plain bytes wrap one more DataCodec field, and the numbers are read from inside that
		// field rather than from the outer stream.
		byte[] keyData = DataCodec.readBigEndianByteValue(in);
		in = new ByteArrayInputStream(keyData);
		String algorithm = ((KeyPairDataSshCom)keyPairData)._algorithm;
		// Only RSA is tested here; every other stored name goes to the DSA branch, and
		// extractKeyPairData only ever stores RSA or DSA.
		if (algorithm.equalsIgnoreCase("RSA")) {
			//filling public key spec
			BigInteger publicExponent = readMpint(in);
			//filling private key spec
			BigInteger privateExponent = readMpint(in);
			BigInteger modulus = readMpint(in);
			return createKeyPair(algorithm,
				new RSAPublicKeySpec(modulus, publicExponent), 
				new RSAPrivateKeySpec(modulus, privateExponent));
		}
		//algorithm is DSA:
		//filling public key spec
		readMpint(in);
		BigInteger p = readMpint(in);
		BigInteger g = readMpint(in);
		BigInteger q = readMpint(in);
		BigInteger y = readMpint(in);
		//filling private spec
		BigInteger x = readMpint(in);
		return createKeyPair(algorithm,
			new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
	}	

	
	private String[] restoreRecordData(String data) throws IOException
	{		
		BufferedReader reader = new BufferedReader(new StringReader(data));
		String line = reader.readLine();
		// Parsing stops at once unless the very first line begins with START_LINE.
		if (line == null || !line.startsWith(START_LINE)) {
			throw new IllegalArgumentException("Bad format.");
		}		
		List<String> lines = new ArrayList<String>();
		String previous = null;
		for (line = reader.readLine(); line != null; ) {			
			// When the previous line ended with a backslash, its entry is replaced by the previous
			// text followed by the current line, so a value split over three lines ends up as one
			// entry.
			if (previous != null && previous.endsWith(NEXT_LINE_SIGN)) {
				//concatenate previous and current lines
				lines.remove(lines.size() - 1);
				line = previous + line;
			}	
			lines.add(line);
			previous = line;
			line = reader.readLine();
		}
		// The last collected line must begin with STOP_LINE and is dropped. If no lines follow the
		// start line, this remove throws, and extractKeyPairData reports that as bad format.
		String tmp = lines.remove(lines.size() - 1);
		if (!tmp.startsWith(STOP_LINE)) { //the last line was not the STOP_LINE
			throw new IllegalArgumentException("bad format");
		}
		return lines.toArray(new String[lines.size()]);
	}
	
	
	private int restoreComments(String[] data, Map<String,String> comments)
	{		
		// Each header is split at its first colon and trimmed, so "Subject: a:b" gives the name
		// Subject and the value a:b. A colon at the end of a line gives an empty value, and a
		// repeated name keeps its last value. The result is the number of leading header lines.
		int i = 0;
		int index = data[i].indexOf(KEY_SEPARATOR);
		while (i < data.length && index >= 0) {
			String name = data[i].substring(0, index).trim();
			String value = (index < data[i].length() - 1) ? 
								data[i].substring(index + 1).trim() : "";
			comments.put(name, value);
			i++;
			index = data[i].indexOf(KEY_SEPARATOR);
		}
		return i;
	}


	/**
	 * Computes size of the buffer for hashing passhrase
	 */
	private int computeHashSize(int keySize)
	{
		// Rounds keySize up to a multiple of 16, with 16 as the minimum: 10 -> 16, 16 -> 16, 24 ->
		// 32.
		int hashSize = (keySize > DIGEST_SIZE) ? keySize : DIGEST_SIZE;
		int tail = hashSize % DIGEST_SIZE;
		if (tail != 0) {
			hashSize += DIGEST_SIZE - tail;
		}
		return hashSize;
	}

	
	private BigInteger readMpint(InputStream in) throws IOException
	{
		// The prefix counts bits, not bytes, so the length is rounded up: 1023 bits -> (1023+7)/8
		// = 128 bytes, and 1 bit -> 1 byte.
		int bitCount = DataCodec.readBigEndianIntValue(in);
		int length = (bitCount + 7) / 8;
		if (length == 0) {
			// A bit count of zero means the value zero, which is what a single zero byte decodes
			// to.
			return new BigInteger(new byte[1]);
		}
		try {
			byte[] data = new byte[length];
			IOUtils.readFully(in, data);
			return new BigInteger(convertToPositive(data));
		} catch (NegativeArraySizeException e) {
			throw new IOException("file corrupted or bad passphrase");
		} catch (OutOfMemoryError e) {
			throw new IOException("file corrupted or bad passphrase");
		}
	}
	
	
	private byte[] convertToPositive(byte[] data)
	{
		// The bytes are an unsigned magnitude. If the top bit is set, a zero byte is put in front
		// so the two's-complement BigInteger constructor keeps the value positive, e.g. {0x80} ->
		// {0x00,0x80} = 128. Empty arrays are returned unchanged.
		if (data.length >= 1 && data[0] < 0) {
			byte[] tmp = new byte[data.length + 1];
			System.arraycopy(data, 0, tmp, 1, data.length);
			return tmp;
		}
		return data;
	}
	

	/**
	 * Holds key pair data parsed from SSH Communication file.
	 */
	class KeyPairDataSshCom implements KeyPairParser.KeyPairData {
		
		/**
		 * Holds the matched supported name; parseKeyPair compares it with RSA.
		 */
		private String _algorithm = null;
		/**
		 * Starts as the cipher name read from the record, and decrypt replaces it with none.
		 */
		private String _encryptionAlgorithm;
		/**
		 * Holds the encrypted blob until decrypt replaces it with the plain bytes that
		 * parseKeyPair reads.
		 */
		private byte[] _keyPairBytes;
		
		KeyPairDataSshCom(String algorithm, 
						String encAlg, Map<String,String> comments, byte[] kpData) {
			_algorithm = algorithm;
			_encryptionAlgorithm = encAlg;
			_keyPairBytes = kpData;
		}
	}
}
