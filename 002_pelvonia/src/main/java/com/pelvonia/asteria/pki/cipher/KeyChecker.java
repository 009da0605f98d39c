package com.pelvonia.asteria.pki.cipher;

import com.pelvonia.imime.ByteBuffer;

import java.security.Key;

/**
 * Decides whether a private and a public key belong together by an RSA round trip of fixed text.
 */
public class KeyChecker {
	public static KeyChecker instance = new KeyChecker();
	private String TEST_DATA = "EXAMPLE_COMPANY";
	private String ENCODING = "utf-8";
	private String ALGORITHM = "RSA";

	private KeyChecker() {
	}

	// the keys match if test data encrypted with the public key decrypts back with the private key
	public boolean check(Key privateKey, Key publicKey) {
		try {
			ByteBuffer bb = new ByteBuffer(TEST_DATA, ENCODING);

			byte[] data = null;
			data = Encrypter.instance.encrypt(ALGORITHM, publicKey, bb.toByteArray());
			data = Decrypter.instance.decrypt(ALGORITHM, privateKey, data);

			String strDecrypt = new ByteBuffer(data).toString();
			// Only an exact match of the decrypted text counts.
			if (strDecrypt.compareTo(TEST_DATA) != 0)
				return false;

			return true;
		}
		catch (Exception ex) {			
		}
		// Any exception, including one caused by a null from encrypt or decrypt, yields false.
		return false;
	}
}
