/*
 * Reads an SSH2 private key stored as base64 text between START_LINE and STOP_LINE, and accepts
 * only records that are not encrypted. extractKeyPairData removes the text framing, skips the
 * colon headers and splits the binary record into a KeyPairDataVandyke with the cipher name and
 * separate public and private blobs. createCipher and decrypt throw FormatException, so encrypted
 * keys are refused. parseKeyPair takes the key type from the public blob and reads the public
 * numbers from it. It then checks that the private blob names the same type and reads the private
 * numbers from there.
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
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Parse Vandike Private & Public Keys.
 */
public class KeyPairParserVandyke extends KeyPairParser {

	/**
	 * The first line only has to begin with START_LINE, and the last line only has to begin with
	 * STOP_LINE.
	 */
	private static final String START_LINE = "---- BEGIN VAN DYKE SSH2 PRIVATE KEY ----";
	private static final String STOP_LINE = "---- END VAN DYKE SSH2 PRIVATE KEY ----";
	private static final String KEY_SEPARATOR = ":";
	//supported key pair algorithms
	private static final KeyType[] SUPPORTED_KEY_ALGORITHMS = {KeyType.RSA, KeyType.DSA};


	/**
	 * @see KeyPairParser#extractKeyPairData(byte[]) extractKeyPairData
	 */
	protected KeyPairData extractKeyPairData(byte[] data)
	{
		// Null is rejected before the catch below is reached, so it surfaces as a
		// NullPointerException rather than as bad format.
		if (data == null) {
			throw new NullPointerException("Null reference is not allowed.");
		}

		try {
			String[] recordLines = restoreRecordData(new String(data, StandardCharsets.US_ASCII));
			Map<String,String> comments = new HashMap<String,String>();
			// i is the index of the first line without a colon; that line and every later one are
			// joined with no separators and decoded as base64.
			int i = restoreComments(recordLines, comments);
			StringBuffer buf = new StringBuffer();
			for(; i < recordLines.length; i++) {
				buf.append(recordLines[i]);
			}
			byte[] recordData = Encoder.decode(buf.toString().getBytes(), "base64");
			// The record fields come in a fixed order: an ignored length, the public key blob, the
			// cipher name, the private key blob, then the MAC.
			InputStream in = new ByteArrayInputStream(recordData);
			//private key data structure length (32 bit), but will be ignored
			DataCodec.readBigEndianIntValue(in);
			//public key data
			byte[] publicKeyData = DataCodec.readBigEndianByteValue(in);
			//encryption algorithm
			String encryptionAlgorithm = new String(DataCodec.readBigEndianByteValue(in), 
													StandardCharsets.US_ASCII);
			//private key data
			byte[] privateKeyData = DataCodec.readBigEndianByteValue(in);
			//MAC hash ...
			byte[] mac = DataCodec.readBigEndianByteValue(in);
			return new KeyPairDataVandyke(encryptionAlgorithm,
										comments, publicKeyData, privateKeyData, mac);
		} catch (Exception e) {
			// Every failure inside the try, such as a bad frame, bad base64 or a short read, is
			// reported as the same IllegalArgumentException without its cause.
			throw new IllegalArgumentException("bad format");
		}
	}


	/**
	 * @see KeyPairParser#isEncrypted(KeyPairData) isEncrypted
	 */
	protected boolean isEncrypted(KeyPairData keyPairData)
	{
		// Any cipher name other than none, in any letter case, counts as encrypted.
		return !((KeyPairDataVandyke)keyPairData)._encryptionAlgorithm.equalsIgnoreCase("none");
	}
	
	
	protected Cipher createCipher(String passphrase, KeyPairData keyPairData) 
	throws FormatException
	{
		// This throws for every record, so no cipher is ever created for this format.
		throw new FormatException("cannot restore ecrypted keys");
	}
	
	
	protected AlgorithmInfo getDecryptionAlgorithmInfo(KeyPairData keyPairData)
	{				
		throw new NullPointerException();
	}
	
	
	protected Key getDecryptionKey(String keyAlgorithm, int keySize, 
									String passphrase, KeyPairData keyPairData)
	{
		return null;
	}

	
	protected byte[] getDecryptionIv(int blocksize, KeyPairData keyPairData)
	{
		return null;
	}
	
	
	protected void decrypt(Cipher cipher, KeyPairData keyPairData) throws FormatException
	{		
		// Like createCipher, this throws for every record it is given.
		throw new FormatException("cannot restore ecrypted keys");
	}
	

	/**
	 * Parse key pair.
	 * 
	 * @param keyPairData KeyPairData object (private & public key data)
	 * 
	 * @return <code>KeyPair</code> object
	 */
	protected KeyPair parseKeyPair(KeyPairData keyPairData) 
	throws FormatException, IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		//parsing public key data ...
		InputStream in = new ByteArrayInputStream(((KeyPairDataVandyke)keyPairData)._publicKeyData);
		// The public blob starts with the type name, which is compared ignoring case with each
		// KeyType _name, RSA first.
		String algorithm = new String(DataCodec.readBigEndianByteValue(in), StandardCharsets.US_ASCII);
		KeyType keyType = null;
		for (KeyType keyAlgorithm : SUPPORTED_KEY_ALGORITHMS) {
			if (algorithm.equalsIgnoreCase(keyAlgorithm._name)) {
				keyType = keyAlgorithm;
				break;
			}
		}
		if (keyType == null) {
			throw new IllegalArgumentException("wrong key pair algorithm");
		}
		// The same stream carries on into the public numbers that follow the name.
		KeySpec pubSpec = restorePublicKeySpec(in, keyType);
		KeySpec privSpec = 
			restorePrivateKeySpec(((KeyPairDataVandyke)keyPairData)._privateKeyData, pubSpec, keyType);
		return createKeyPair(keyType._algorithm, pubSpec, privSpec);
	}	

	
	private String[] restoreRecordData(String data) throws IOException
	{		
		BufferedReader reader = new BufferedReader(new StringReader(data));
		String line = reader.readLine();
		if (line == null || !line.startsWith(START_LINE)) {
			throw new IllegalArgumentException("Bad format.");
		}

		List<String> lines = new ArrayList<String>();
		// Lines are kept exactly as read; there is no handling of backslash continuation lines.
		for (line = reader.readLine(); line != null; ) {
			lines.add(line);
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
		// Each header is split at its first colon and trimmed, and a repeated name keeps its last
		// value. The result is the index where the base64 body starts.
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


	private KeySpec restorePublicKeySpec(InputStream in, KeyType keyType)
	throws IOException
	{		
		if (keyType == KeyType.RSA) {
			//filling public key spec
			BigInteger publicExponent = readMpint(in);
			BigInteger modulus = readMpint(in);
			return new RSAPublicKeySpec(modulus, publicExponent);
		}
		if (keyType == KeyType.DSA) {
			//filling public key spec
			BigInteger p = readMpint(in);
			BigInteger q = readMpint(in);
			BigInteger g = readMpint(in);
			BigInteger y = readMpint(in);
			return new DSAPublicKeySpec(y, p, q, g);
		}
		throw new IllegalArgumentException("wrong key pair algorithm");
	}
	
	
	private KeySpec restorePrivateKeySpec(byte[] data, KeySpec publicKeySpec, KeyType keyType) 
	throws IOException	
	{
		InputStream in = new ByteArrayInputStream(data);
		String algorithm = new String(DataCodec.readBigEndianByteValue(in), StandardCharsets.US_ASCII);
		// The private blob repeats the type name, and it must match the name from the public blob,
		// ignoring case.
		if (!keyType._name.equalsIgnoreCase(algorithm)) {
			throw new IllegalArgumentException("wrong key pair algorithm");
		}
		if (keyType == KeyType.RSA) {
			//filling private key spec
			BigInteger modulus = readMpint(in);
			readMpint(in);
			BigInteger privateExponent = readMpint(in);
			return new RSAPrivateKeySpec(modulus, privateExponent);
		}
		if (keyType == KeyType.DSA) {
			//public key spec
			DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)publicKeySpec;
			//filling private key spec
			readMpint(in);
			readMpint(in);
			readMpint(in);
			BigInteger x = readMpint(in);
			return new DSAPrivateKeySpec(x, 
					dsaPublicKeySpec.getP(), dsaPublicKeySpec.getQ(), dsaPublicKeySpec.getG());
		}
		throw new IllegalArgumentException("wrong key pair algorithm");
	}


	private BigInteger readMpint(InputStream in) throws IOException
	{		
		// Each integer is one DataCodec byte field, read as an unsigned magnitude.
		byte[] data = DataCodec.readBigEndianByteValue(in);
		return new BigInteger(convertToPositive(data));
	}

	
	private byte[] convertToPositive(byte[] data)
	{
		// If the top bit is set, a zero byte is put in front so BigInteger reads the value as
		// positive: {0xFF} -> {0x00,0xFF} = 255.
		if (data[0] >= 0) {
			return data;
		}
		byte[] tmp = new byte[data.length + 1];
		System.arraycopy(data, 0, tmp, 1, data.length);
		return tmp;
	}


	/**
	 * Holds encrypted key pair data parsed from Vandyke file.
	 */
	class KeyPairDataVandyke implements KeyPairParser.KeyPairData {
		
		/**
		 * isEncrypted compares this with none; nothing here ever changes it.
		 */
		private String _encryptionAlgorithm;
		/**
		 * Holds the type name followed by the public numbers.
		 */
		private byte[]  _publicKeyData;
		/**
		 * Holds the type name followed by the private numbers.
		 */
		private byte[]  _privateKeyData;

		KeyPairDataVandyke(String encAlg, Map<String,String> comments, 
									byte[] pubKeyData, byte[] privKeyData, byte[] mac) {			
			_encryptionAlgorithm = encAlg;
			_publicKeyData = pubKeyData;
			_privateKeyData = privKeyData;
		}
	}
}
