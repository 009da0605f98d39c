/*
 * Singleton that encrypts bytes in one javax.crypto Cipher call using a named transformation and
 * key. Any failure prints the stack trace and returns null.
 */
package com.pelvonia.asteria.pki.cipher;

import java.security.Key;

import javax.crypto.Cipher;

public class Encrypter {
	public static Encrypter instance = new Encrypter();

	private Encrypter() {
	}

	public byte[] encrypt(String strAlg, Key _key, byte[] _bData) {
		try {
			Cipher cipher = Cipher.getInstance(strAlg);
			cipher.init(Cipher.ENCRYPT_MODE, _key);
			byte[] data = cipher.doFinal(_bData);

			return data;
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}

		return null;
	}
}
